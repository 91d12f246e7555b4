package kz.dalteto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user sees on a screen of the home and search jobs: the texts of views, found after a
 * layout pass so that lists have made their rows.
 */
final class BrowseScreens {

    private BrowseScreens() {
    }

    /** Lays the activity's window out at a phone's size, as a frame would. */
    static View layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return decor;
    }

    /** The shown texts of the views with the id, in screen order. */
    static List<String> texts(Activity activity, int id) {
        List<String> out = new ArrayList<>();
        collect(layout(activity), id, out);
        return out;
    }

    /** The shown view with the id whose text is the given one, or null. */
    static TextView find(Activity activity, int id, String text) {
        return find(layout(activity), id, text);
    }

    /** The list row (a direct child of a list) that holds the view with the id and text. */
    static View row(Activity activity, int id, String text) {
        View view = find(activity, id, text);
        while (view != null && !(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static TextView find(View view, int id, String text) {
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
