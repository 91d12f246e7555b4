package kz.dalteto;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the user sees on a screen of the home and search jobs: the texts of views, found after a
 * layout pass so that lists have made their rows.
 */
final class BrowseScreens {

    private BrowseScreens() {
    }

    /**
     * Plays the window manager for a started activity: its window is shown and has the focus, as
     * on a device (widgets such as drop-downs check both).
     */
    static <T extends Activity> T shown(ActivityController<T> controller) {
        controller.windowFocusChanged(true);
        ReflectionHelpers.callInstanceMethod(controller.get().getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Lays the view out at a phone's size, as a frame would. */
    static View layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    static View layout(Activity activity) {
        return layout(activity.getWindow().getDecorView());
    }

    /** The shown texts of the views with the id, in screen order. */
    static List<String> texts(Activity activity, int id) {
        return texts(layout(activity), id);
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    /** The shown view with the id whose text is the given one, or null. */
    static TextView find(Activity activity, int id, String text) {
        return find(layout(activity), id, text);
    }

    /** The list row (a direct child of a list) that holds the view with the id and text. */
    static View row(Activity activity, int id, String text) {
        return row(layout(activity), id, text);
    }

    static View row(View root, int id, String text) {
        View view = find(root, id, text);
        while (view != null && !(view.getParent() instanceof RecyclerView)
                && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    static TextView find(View view, int id, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, int id, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }
}
