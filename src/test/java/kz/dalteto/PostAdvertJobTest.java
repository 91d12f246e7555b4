/*
 * Walks a user through posting an advert in the app, with Robolectric driving the screens and a
 * stub server holding the data. The main test goes from the drawer through photos, parameters and
 * contacts to the save. It then checks the stored advert, My adverts and the search. The other
 * tests each stop at one step and check that a bad input keeps the user there. The helpers build
 * each step's screen from the intent the previous screen fired, so a step can only be reached
 * after the steps before it have run.
 */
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
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.model.Suggestion;
import kz.dalteto.ui.adapter.AdvertPostAdapter;
import kz.dalteto.ui.AdvertPostContactActivity;
import kz.dalteto.ui.AdvertPostParamActivity;
import kz.dalteto.ui.AdvertPostPhotoActivity;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.MyAdvertsActivity;
import kz.dalteto.ui.RegionChooserActivity;
import kz.dalteto.ui.SearchResultActivity;

import static kz.dalteto.JobSteps.confirm;
import static kz.dalteto.JobSteps.dialog;
import static kz.dalteto.JobSteps.field;
import static kz.dalteto.JobSteps.galleryFile;
import static kz.dalteto.JobSteps.idle;
import static kz.dalteto.JobSteps.image;
import static kz.dalteto.JobSteps.loadRegions;
import static kz.dalteto.JobSteps.map;
import static kz.dalteto.Screens.next;
import static kz.dalteto.Screens.shows;
import static kz.dalteto.JobSteps.string;
import static kz.dalteto.Screens.find;
import static kz.dalteto.Screens.snackbar;
import static kz.dalteto.Screens.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: post a new advert. Photos from the gallery and the camera, the category by the
 * title's suggestion, the parameters, the contacts, the save on the server, My adverts, and the
 * search once the server publishes the advert; then the checks each step makes.
 */
public class PostAdvertJobTest extends MarketTestCase {

    @Test
    public void postsAnAdvertFromTheStart() throws Exception {
        // The dictionary and the regions are loaded first, because the category dialog and the
        // region chooser are read from them.
        syncDictionary();
        loadRegions();
        // The user is signed in before the home screen is built, and the contacts step later
        // expects the email and phone to be filled in for this user.
        User.signIn("user@example.com", "secret");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.navigation_drawer_item_post_advert).performClick();
        AdvertPostPhotoActivity photos = next(home, AdvertPostPhotoActivity.class);

        // Two gallery files of 800x600 and 1600x1200 pass the size check that
        // tooSmallPhotoIsRefused shows failing at 300x200.
        pickFromGallery(photos, image(galleryFile("a.jpg"), 800, 600), image(galleryFile("b.jpg"), 1600, 1200));
        takeWithCamera(photos, 1024, 768);
        RecyclerView grid = photos.findViewById(R.id.activity_advert_post_photo_recycler_view);
        // Photos are processed in the background, so the grid reaches three items (two from the
        // gallery, one from the camera) only after that work has finished.
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        photos.findViewById(R.id.activity_advert_post_photo_send_button).performClick();

        AdvertPostParamActivity params = next(photos, AdvertPostParamActivity.class);
        RecyclerView form = chooseCategory(params, "Black smartphone", "Smartphones");
        ((EditText) field(form, "price").findViewById(R.id.layout_post_input_edit_text)).setText("150000");
        params.findViewById(R.id.activity_advert_post_send).performClick();

        AdvertPostContactActivity contacts = contacts(params);
        TextView city = contacts.findViewById(R.id.fragment_advert_contact_city_value_text_view);
        // The contacts screen fills the city and the phone after it opens, so the test waits for
        // both before it reads them.
        waitFor(() -> city.length() > 0 && shows(contacts, "+7 (701) 111-22-33"));
        city.performClick();
        // The intent is only peeked, not taken, so that it is still there for
        // getNextStartedActivityForResult when the chooser's result is handed back below.
        RegionChooserActivity chooser = Robolectric.buildActivity(RegionChooserActivity.class,
                shadowOf(contacts).peekNextStartedActivityForResult().intent).setup().get();
        // The region is tapped first and then the city inside it, as the chooser lists a region's
        // cities once the region is opened.
        tap(chooser, "East region");
        tap(chooser, "Eastfield");
        shadowOf(contacts).receiveResult(shadowOf(contacts).getNextStartedActivityForResult().intent,
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("Eastfield", city.getText().toString());
        assertEquals("user@example.com", ((EditText) contacts.findViewById(R.id.activity_advert_post_contact_email)).getText().toString());
        // Switching WhatsApp on for the phone row is why "whatsapp-phones" is expected to equal
        // "phones" in the saved data.
        contacts.findViewById(R.id.layout_item_contact_phone_whatsapp).performClick();
        contacts.findViewById(R.id.activity_advert_post_contact_save_button).performClick();
        // The success dialog appears only after the server answers, so the wait checks for its
        // description view and not just for any dialog.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.dialog_advert_contact_success_descr) != null);
        assertEquals(string(R.string.activity_advert_contact_success_descr),
                ((TextView) dialog().findViewById(R.id.dialog_advert_contact_success_descr)).getText().toString());

        // The newest entry in the store's advert list is taken to be the advert this test has just
        // saved.
        Map<String, Object> posted = sServer.getStore().adverts.get(sServer.getStore().adverts.size() - 1);
        Map<String, Object> data = map(posted.get("data"));
        assertEquals("Black smartphone", data.get("title"));
        assertEquals("150000", String.valueOf(data.get("price")));
        // The city chosen in the chooser must reach the server as this region code.
        assertEquals("kz/3/31", data.get("region"));
        assertEquals("+7 (701) 111-22-33", data.get("phones"));
        assertEquals("+7 (701) 111-22-33", data.get("whatsapp-phones"));
        // The category picked from the title's suggestions is expected to be saved with id 30.
        assertEquals(30L, ((Number) map(posted.get("service_data")).get("cat_id")).longValue());
        assertEquals(3, ((List<?>) posted.get("Files")).size());
        // The new advert must be saved with a moderation status value of 1, which is read through
        // the nested service_data, status and moder maps.
        assertEquals(1, ((Number) map(map(map(posted.get("service_data")).get("status")).get("moder")).get("value")).intValue());

        // Confirming the success dialog is what opens My adverts.
        confirm();
        MyAdvertsActivity mine = next(contacts, MyAdvertsActivity.class);
        waitFor(() -> shows(mine, "Black smartphone"));
        // My adverts must show the moderation counter formatted with the number 2.
        assertTrue(shows(mine, string(R.string.api_counter_name_moder_fmt, 2)));

        // Only a published advert can be found, so the store publishes it by the id the server
        // gave it.
        sServer.getStore().publish(((Number) posted.get("id")).longValue());
        mine.findViewById(R.id.navigation_drawer_item_search).performClick();
        MainActivity search = next(mine, MainActivity.class);
        AutoCompleteTextView text = search.findViewById(R.id.layout_text_suggestion_text);
        text.setText("Black smartphone");
        // The suggestions arrive asynchronously; the loop waits until one of them matches the
        // title, compared without regard to case.
        waitFor(() -> suggestion(text, "black smartphone") >= 0);
        text.showDropDown();
        // The loop runs index + 1 times because the first DOWN selects row 0 of the drop-down. For
        // example, a match at index 2 takes three presses to reach it.
        for (int i = 0; i <= suggestion(text, "black smartphone"); i++) {
            key(text, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // ENTER on the selected suggestion starts the search and opens the results screen.
        key(text, KeyEvent.KEYCODE_ENTER);
        SearchResultActivity results = next(search, SearchResultActivity.class);
        waitFor(() -> shows(results, "Black smartphone"));
    }

    @Test
    public void sendWaitsForPhotosStillProcessing() throws Exception {
        // This test is about the moment the user presses send, so it starts at the photo step
        // without signing in.
        AdvertPostPhotoActivity photos = photoStep();
        // A slow device: the photo's processing runs only after the user has pressed send.
        PausedExecutorService processing = new PausedExecutorService();
        // The paused executor holds the photo's background work until runAll, so the work can be
        // made to run after the send.
        ShadowPausedAsyncTask.overrideExecutor(processing);
        pickFromGallery(photos, image(galleryFile("a.jpg"), 800, 600));
        // Pending fragment transactions are run so that the picked photo's UI exists before send
        // is pressed.
        photos.getSupportFragmentManager().executePendingTransactions();
        photos.findViewById(R.id.activity_advert_post_photo_send_button).performClick();
        // Running the held work only after the click reproduces a device that finishes processing
        // late.
        processing.runAll();
        idle();

        // The screen must ask the user to wait and must start no next screen.
        assertEquals(string(R.string.activity_advert_photo_wait_please), snackbar(photos));
        assertNull(shadowOf(photos).getNextStartedActivity());
    }

    @Test
    public void tooSmallPhotoIsRefused() throws Exception {
        AdvertPostPhotoActivity photos = photoStep();
        // A 300x200 image is too narrow, so the screen refuses it, says so in a snackbar and
        // leaves the grid empty.
        pickFromGallery(photos, image(galleryFile("small.jpg"), 300, 200));

        waitFor(() -> snackbar(photos) != null);
        assertEquals(string(R.string.activity_advert_photo_error_width_too_small), snackbar(photos));
        assertEquals(0, ((RecyclerView) photos.findViewById(R.id.activity_advert_post_photo_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void categoryIsRequired() {
        AdvertPostParamActivity params = paramStep();
        ((EditText) params.findViewById(R.id.layout_post_category_title_edit)).setText("Black smartphone");
        params.findViewById(R.id.activity_advert_post_send).performClick();

        assertTrue(shows(params, string(R.string.fragment_advert_post_category_error)));
        assertNull(shadowOf(params).getNextStartedActivity());
    }

    @Test
    public void blankTitleIsRefused() {
        AdvertPostParamActivity params = paramStep();
        chooseCategory(params, "Volta One", "Cars");
        EditText title = params.findViewById(R.id.layout_post_category_title_edit);
        // A title of spaces only counts as empty and gets the required-field error.
        title.setText("   ");
        params.findViewById(R.id.activity_advert_post_send).performClick();

        assertEquals(string(R.string.input_required_field), title.getError().toString());
        assertNull(shadowOf(params).getNextStartedActivity());
    }

    @Test
    public void parameterValidatorRefusesTheValue() {
        AdvertPostParamActivity params = paramStep();
        RecyclerView form = chooseCategory(params, "Volta One", "Cars");
        ((EditText) field(form, "auto-god").findViewById(R.id.layout_post_input_edit_text)).setText("1900");
        params.findViewById(R.id.activity_advert_post_send).performClick();

        CharSequence error = ((EditText) field(form, "auto-god").findViewById(R.id.layout_post_input_edit_text)).getError();
        // Only the prefix is compared: formatting the message with an empty argument gives the
        // text before the minimum, so the test does not depend on the minimum's value.
        assertTrue(error.toString().startsWith(string(R.string.validator_number_min_fmt, "")));
        assertNull(shadowOf(params).getNextStartedActivity());
    }

    @Test
    public void requiredParameterLeftEmptyIsRefused() {
        AdvertPostParamActivity params = paramStep();
        RecyclerView form = chooseCategory(params, "Volta One", "Cars");
        params.findViewById(R.id.activity_advert_post_send).performClick();
        // Pending work is run so that the selector row has shown its error view before isShown is
        // checked.
        idle();

        // The "auto-marka" selector is required and left unset, so its own error text view must be
        // shown.
        TextView makeError = field(form, "auto-marka").findViewById(R.id.layout_post_selector_error_text_view);
        assertTrue(makeError.isShown());
        assertEquals(string(R.string.fragment_advert_post_fill_required), makeError.getText().toString());
        assertNull(shadowOf(params).getNextStartedActivity());
    }

    @Test
    public void emailMustBeGivenAndValid() {
        AdvertPostContactActivity contacts = contactStep();
        EditText email = contacts.findViewById(R.id.activity_advert_post_contact_email);
        // The first save has an empty email, and the second has an address with no "@"; each must
        // leave its own error on the field.
        contacts.findViewById(R.id.activity_advert_post_contact_save_button).performClick();
        assertEquals(string(R.string.activity_advert_contact_error_email_empty), email.getError().toString());

        email.setText("seller.example.com");
        contacts.findViewById(R.id.activity_advert_post_contact_save_button).performClick();
        assertEquals(string(R.string.activity_advert_contact_error_email_invalid), email.getError().toString());
        assertSaveNotStarted(contacts);
    }

    @Test
    public void regionMustBeChosen() {
        AdvertPostContactActivity contacts = contactStep();
        ((EditText) contacts.findViewById(R.id.activity_advert_post_contact_email)).setText("guest@example.com");
        contacts.findViewById(R.id.activity_advert_post_contact_save_button).performClick();

        assertEquals(string(R.string.activity_advert_contact_city_hint),
                ((TextView) contacts.findViewById(R.id.fragment_advert_contact_city_value_text_view)).getError().toString());
        assertSaveNotStarted(contacts);
    }

    @Test
    public void phoneMustFitItsMask() {
        AdvertPostContactActivity contacts = contactStep();
        EditText phone = phoneRow(contacts);
        // A number cut short of the mask's length must be refused as unfinished.
        phone.setText("+7 (701) 12");
        contacts.findViewById(R.id.activity_advert_post_contact_save_button).performClick();

        assertEquals(string(R.string.layout_item_contacts_phones_unfinished), phone.getError().toString());
        assertSaveNotStarted(contacts);
    }

    @Test
    public void emptyPhoneListSaysWhyTheSaveStopped() {
        AdvertPostContactActivity contacts = contactStep();
        ((EditText) contacts.findViewById(R.id.activity_advert_post_contact_email)).setText("guest@example.com");
        contacts.findViewById(R.id.activity_advert_post_contact_save_button).performClick();

        assertEquals(string(R.string.layout_item_contacts_phones_empty), phoneRow(contacts).getError().toString());
        assertSaveNotStarted(contacts);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serverFieldErrorsAreShownInTheDialog() throws Exception {
        // The server's dictionary wants longer descriptions than the form checks before the save.
        List<Object> rules = (List<Object>) sServer.getStore().parameter("text").get("validators");
        // The extra rule goes into the stub server's dictionary only, so the form's own checks
        // pass and the server rejects the 8-character description "Like new".
        rules.add("lengthmin(20)");
        try {
            // Signing in fills the email and phone, so the only thing wrong is the description,
            // and the save reaches the server.
            User.signIn("user@example.com", "secret");
            AdvertPostParamActivity params = paramStep();
            RecyclerView form = chooseCategory(params, "Black smartphone", "Smartphones");
            ((EditText) field(form, "price").findViewById(R.id.layout_post_input_edit_text)).setText("150000");
            ((EditText) params.findViewById(R.id.activity_advert_post_param_description_edittext)).setText("Like new");
            params.findViewById(R.id.activity_advert_post_send).performClick();
            AdvertPostContactActivity contacts = contacts(params);
            waitFor(() -> shows(contacts, "+7 (701) 111-22-33"));
            contacts.findViewById(R.id.activity_advert_post_contact_save_button).performClick();

            waitFor(() -> dialog() != null);
            // The dialog must show the server's field error as the formatted minimum-length
            // message with 20.
            assertEquals(string(R.string.validator_length_min_fmt, 20),
                    ((TextView) dialog().findViewById(R.id.dialog_advert_contact_error_text_view)).getText().toString());
        } finally {
            // The rule is removed in finally because the server's store outlives this test, and
            // other tests would otherwise meet the longer minimum.
            rules.remove("lengthmin(20)");
        }
    }

    @Test
    public void leavingWithDataEnteredAsksToDiscard() {
        AdvertPostParamActivity params = paramStep();
        RecyclerView form = chooseCategory(params, "Black smartphone", "Smartphones");
        ((EditText) field(form, "price").findViewById(R.id.layout_post_input_edit_text)).setText("150000");
        // With a category and a price entered, back must not leave at once but ask the user to
        // discard the advert.
        params.onBackPressed();

        assertEquals(string(R.string.activity_advert_create_discard_title),
                ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(params.isFinishing());
        // Confirming the discard dialog is what finishes the screen.
        confirm();
        assertTrue(params.isFinishing());
    }

    /** The first step as the drawer and the search screen open it. */
    private AdvertPostPhotoActivity photoStep() {
        // The same dictionary and regions setup as in the main test, so that any test can begin at
        // this step.
        syncDictionary();
        loadRegions();
        return Robolectric.buildActivity(AdvertPostPhotoActivity.class,
                AdvertPostPhotoActivity.createIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
    }

    /** The parameters step, reached without photos. */
    private AdvertPostParamActivity paramStep() {
        AdvertPostPhotoActivity photos = photoStep();
        // Send is allowed with no photos, which is how this step is reached without picking any.
        photos.findViewById(R.id.activity_advert_post_photo_send_button).performClick();
        AdvertPostParamActivity params = next(photos, AdvertPostParamActivity.class);
        RecyclerView form = params.findViewById(R.id.activity_advert_post_param_recycler_view);
        // The adapter's list is null until the screen has built its form, so the wait marks the
        // step as ready.
        waitFor(() -> ((AdvertPostAdapter) form.getAdapter()).getList() != null);
        return params;
    }

    /** Types the title and takes the category the title suggests; returns the category's form. */
    private static RecyclerView chooseCategory(AdvertPostParamActivity params, String title, String category) {
        ((EditText) params.findViewById(R.id.layout_post_category_title_edit)).setText(title);
        // Tapping the category view opens the dialog of categories suggested for the title.
        params.findViewById(R.id.layout_post_category_text_view).performClick();
        waitFor(() -> dialog() != null && find(dialog().getWindow().getDecorView(), category) != null);
        ((View) find(dialog().getWindow().getDecorView(), category).getParent().getParent()).performClick();
        RecyclerView form = params.findViewById(R.id.activity_advert_post_param_recycler_view);
        // Both categories used here have a "price" field, so its appearance marks the category's
        // form as loaded.
        waitFor(() -> field(form, "price") != null);
        return form;
    }

    /** The contacts step of a guest, after a smartphone's parameters. */
    private AdvertPostContactActivity contactStep() {
        // The user is not signed in here, so the contact fields start empty and each validation
        // test fills only what it needs.
        AdvertPostParamActivity params = paramStep();
        RecyclerView form = chooseCategory(params, "Black smartphone", "Smartphones");
        ((EditText) field(form, "price").findViewById(R.id.layout_post_input_edit_text)).setText("150000");
        params.findViewById(R.id.activity_advert_post_send).performClick();
        AdvertPostContactActivity contacts = contacts(params);
        waitFor(() -> phoneRow(contacts) != null);
        return contacts;
    }

    /**
     * The contacts step. The device has no Play services, so the app offers to install them, and
     * the user declines.
     */
    private static AdvertPostContactActivity contacts(AdvertPostParamActivity params) {
        AdvertPostContactActivity contacts = next(params, AdvertPostContactActivity.class);
        // The prompt to install Play services is cancelled, otherwise it would be the dialog seen
        // by later checks; assertSaveNotStarted, for instance, expects no dialog.
        dialog().cancel();
        return contacts;
    }

    /**
     * A save that had started would show a dialog, and the button must stay enabled because
     * validation stopped it before that.
     */
    private static void assertSaveNotStarted(AdvertPostContactActivity contacts) {
        assertTrue(contacts.findViewById(R.id.activity_advert_post_contact_save_button).isEnabled());
        assertNull(dialog());
    }

    private static EditText phoneRow(AdvertPostContactActivity contacts) {
        RecyclerView phones = contacts.findViewById(R.id.activity_advert_post_contact_recycler_view);
        // Null while the phone list has no rows yet; contactStep waits on this until the first row
        // appears.
        return phones.getChildCount() == 0 ? null
                : (EditText) phones.getChildAt(0).findViewById(R.id.layout_item_contact_phone_input);
    }

    /** The position of the query among the suggestions the search field lists, or -1. */
    private static int suggestion(AutoCompleteTextView text, String query) {
        // The adapter is null until the field first filters, and the loop then returns -1.
        for (int i = 0; text.getAdapter() != null && i < text.getAdapter().getCount(); i++) {
            // The comparison ignores case because the field lists suggestions in lower case, such
            // as "black smartphone".
            if (query.equalsIgnoreCase(((Suggestion) text.getAdapter().getItem(i)).getQuery())) {
                return i;
            }
        }
        return -1;
    }

    /** A key the user presses on the keyboard. */
    private static void key(android.view.View view, int code) {
        // Both the down and the up event are sent, as a key press on a real keyboard would send
        // them.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Plays the gallery: it hands back the chosen image files. */
    private static void pickFromGallery(AdvertPostPhotoActivity photos, File... files) {
        photos.findViewById(R.id.activity_advert_post_photo_attach_gallery).performClick();
        Intent picked = new Intent();
        // The first file starts the clip and the rest are added as items, so at least one file is
        // needed: an empty array fails here.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        picked.setClipData(clip);
        // The result answers the intent the gallery button started, as the system would deliver
        // it.
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivity(), Activity.RESULT_OK, picked);
    }

    /** Plays a camera app: it writes the picture where the intent asks and answers OK. */
    private static void takeWithCamera(AdvertPostPhotoActivity photos, int width, int height) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera activity with an IMAGE_CAPTURE filter is registered, so the capture intent has
        // an app to resolve to.
        packages.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);

        photos.findViewById(R.id.activity_advert_post_photo_attach_camera).performClick();
        Intent capture = shadowOf(photos).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The image is written at the path the app passed in EXTRA_OUTPUT, and the result carries
        // no data, since the file is the answer.
        image(new File(output.getPath()), width, height);
        shadowOf(photos).receiveResult(capture, Activity.RESULT_OK, null);
    }
}
