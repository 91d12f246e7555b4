package kz.dalteto;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.model.Suggestion;
import kz.dalteto.ui.AdvertPostContactActivity;
import kz.dalteto.ui.AdvertPostParamActivity;
import kz.dalteto.ui.AdvertPostPhotoActivity;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.MyAdvertsActivity;
import kz.dalteto.ui.SearchResultActivity;

import static kz.dalteto.JobSteps.confirm;
import static kz.dalteto.JobSteps.dialog;
import static kz.dalteto.JobSteps.field;
import static kz.dalteto.JobSteps.galleryFile;
import static kz.dalteto.JobSteps.idle;
import static kz.dalteto.JobSteps.image;
import static kz.dalteto.JobSteps.map;
import static kz.dalteto.JobSteps.next;
import static kz.dalteto.JobSteps.shows;
import static kz.dalteto.JobSteps.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: post a new advert (issue 12). Photos from the gallery and the camera, the category by the
 * title's suggestion, the parameters, the contacts, the save on the server, My adverts, and the
 * search once the server publishes the advert; then the checks each step makes.
 */
public class PostAdvertJobTest extends MarketTestCase {

    @Test
    public void postsAnAdvertFromTheStart() throws Exception {
        syncDictionary();
        User.signIn("user@example.com", "secret");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.navigation_drawer_item_post_advert).performClick();
        AdvertPostPhotoActivity photos = next(home, AdvertPostPhotoActivity.class);

        pickFromGallery(photos, image(galleryFile("a.jpg"), 800, 600), image(galleryFile("b.jpg"), 1600, 1200));
        takeWithCamera(photos, 1024, 768);
        RecyclerView grid = photos.findViewById(R.id.activity_advert_post_photo_recycler_view);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        photos.findViewById(R.id.activity_advert_post_photo_send_button).performClick();

        AdvertPostParamActivity params = next(photos, AdvertPostParamActivity.class);
        ((EditText) params.findViewById(R.id.layout_post_category_title_edit)).setText("Black smartphone");
        params.findViewById(R.id.layout_post_category_text_view).performClick();
        waitFor(() -> dialog() != null && JobSteps.findText(dialog().getWindow().getDecorView(), "Smartphones") != null);
        ((android.view.View) JobSteps.findText(dialog().getWindow().getDecorView(), "Smartphones").getParent().getParent()).performClick();
        RecyclerView form = params.findViewById(R.id.activity_advert_post_param_recycler_view);
        waitFor(() -> field(form, "price") != null);
        ((EditText) field(form, "price").findViewById(R.id.layout_post_input_edit_text)).setText("150000");
        params.findViewById(R.id.activity_advert_post_send).performClick();

        AdvertPostContactActivity contacts = next(params, AdvertPostContactActivity.class);
        TextView city = contacts.findViewById(R.id.fragment_advert_contact_city_value_text_view);
        waitFor(() -> city.length() > 0 && shows(contacts, "+7 (701) 111-22-33"));
        assertEquals("user@example.com", ((EditText) contacts.findViewById(R.id.activity_advert_post_contact_email)).getText().toString());
        contacts.findViewById(R.id.activity_advert_post_contact_save_button).performClick();
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.dialog_advert_contact_success_descr) != null);

        Map<String, Object> posted = sServer.getStore().adverts.get(sServer.getStore().adverts.size() - 1);
        Map<String, Object> data = map(posted.get("data"));
        assertEquals("Black smartphone", data.get("title"));
        assertEquals("150000", String.valueOf(data.get("price")));
        assertEquals("1/11", data.get("region"));
        assertEquals("+7 (701) 111-22-33", data.get("phones"));
        assertEquals(30L, ((Number) map(posted.get("service_data")).get("cat_id")).longValue());
        assertEquals(3, ((List<?>) posted.get("Files")).size());
        assertEquals(1, ((Number) map(map(map(posted.get("service_data")).get("status")).get("moder")).get("value")).intValue());

        confirm();
        MyAdvertsActivity mine = next(contacts, MyAdvertsActivity.class);
        waitFor(() -> shows(mine, "Black smartphone"));
        assertTrue(shows(mine, string(R.string.api_counter_name_moder_fmt, 1).replace("(1)", "(")));

        sServer.getStore().publish(((Number) posted.get("id")).longValue());
        mine.findViewById(R.id.navigation_drawer_item_search).performClick();
        MainActivity search = next(mine, MainActivity.class);
        AutoCompleteTextView text = search.findViewById(R.id.layout_text_suggestion_text);
        text.setText("Black smartphone");
        waitFor(() -> text.getAdapter() != null && text.getAdapter().getCount() > 0);
        int found = -1;
        for (int i = 0; i < text.getAdapter().getCount(); i++) {
            if ("black smartphone".equalsIgnoreCase(((Suggestion) text.getAdapter().getItem(i)).getQuery())) {
                found = i;
            }
        }
        text.showDropDown();
        for (int i = 0; i <= found; i++) {
            key(text, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(text, KeyEvent.KEYCODE_ENTER);
        SearchResultActivity results = next(search, SearchResultActivity.class);
        waitFor(() -> shows(results, "Black smartphone"));
    }

    private static void key(android.view.View view, int code) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Plays the gallery: it hands back the chosen image files. */
    private static void pickFromGallery(AdvertPostPhotoActivity photos, File... files) {
        photos.findViewById(R.id.activity_advert_post_photo_attach_gallery).performClick();
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        picked.setClipData(clip);
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivity(), Activity.RESULT_OK, picked);
    }

    /** Plays a camera app: it writes the picture where the intent asks and answers OK. */
    private static void takeWithCamera(AdvertPostPhotoActivity photos, int width, int height) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);

        photos.findViewById(R.id.activity_advert_post_photo_attach_camera).performClick();
        Intent capture = shadowOf(photos).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(output.getPath()), width, height);
        shadowOf(photos).receiveResult(capture, Activity.RESULT_OK, null);
    }
}
