/*
 * Defines loader positions as int constants and the contract to query, start and stop a loader at
 * a position. With SOURCE retention, @IntDef only lets lint check that arguments are one of the
 * four constants; nothing is checked at runtime. The nested interfaces each supply the view id for
 * one position.
 */
package kz.dalteto.ui.widget;

import android.support.annotation.IdRes;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Loadable {
    int TOP = 0;
    int BOTTOM = 1;
    int FULL = 2;
    int ANY = 3;

    boolean isLoaderLoading(@LoaderPosition int position);

    void startLoader(@LoaderPosition int position);

    void stopLoader(@LoaderPosition int position);


    @IntDef({TOP, BOTTOM, FULL, ANY})
    @Retention(RetentionPolicy.SOURCE)
    @interface LoaderPosition {

    }

    interface TopLoadable extends Loadable {
        @IdRes
        int getTopId();
    }

    interface BottomLoadable extends Loadable {
        @IdRes
        int getBottomId();
    }

    interface FullLoadable extends Loadable {
        @IdRes
        int getFullId();
    }
}
