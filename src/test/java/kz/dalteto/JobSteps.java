package kz.dalteto;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.Parameter;
import kz.dalteto.data.RegionManager;
import kz.dalteto.ui.adapter.AdvertPostAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the screens of the job tests: presses dialog buttons, finds the posting
 * form's fields; and the files a gallery or camera app would hand back.
 */
final class JobSteps {

    private JobSteps() {
    }


    /**
     * The region list as a new process loads it once from the dictionary. The app keeps its
     * region manager for the life of the process, so tests after the first load it again here.
     */
    static void loadRegions() {
        try {
            Constructor<RegionManager> load = RegionManager.class.getDeclaredConstructor();
            load.setAccessible(true);
            load.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JPEG image of the given size, as a gallery or camera app would leave it. */
    static File image(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static File galleryFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery/" + name);
    }



    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }


    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** A JSON object of the server's store. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object object) {
        return (Map<String, Object>) object;
    }

    /** The row of the posting form that edits the named parameter, if it is laid out. */
    static View field(RecyclerView form, String name) {
        List<Parameter> list = ((AdvertPostAdapter) form.getAdapter()).getList();
        for (int i = 0; list != null && i < list.size(); i++) {
            if (name.equals(list.get(i).getName())) {
                RecyclerView.ViewHolder holder = form.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }
}
