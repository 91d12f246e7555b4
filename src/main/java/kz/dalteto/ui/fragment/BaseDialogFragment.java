/*
 * Base dialog fragment that shows and hides up to three loading indicators, top, bottom and full,
 * found in its view by ids that subclasses return. The indicators are gathered into a sparse array
 * after the view is created and cleared when it is destroyed. Start and stop calls from a
 * background thread are posted to the UI thread. The dialog window is set to full screen each time
 * it starts.
 */
package kz.dalteto.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.LoadableView;
import kz.dalteto.util.AppUtils;

public class BaseDialogFragment extends DialogFragment implements Loadable.TopLoadable,
        Loadable.BottomLoadable, Loadable.FullLoadable {
    private SparseArray<LoadableView> mLoadersMap;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLoaders(view);
    }

    /**
     * Only positions whose id is not NO_ID are added. The base class returns NO_ID for all three,
     * so the map stays empty unless a subclass overrides the ids.
     */
    protected void initLoaders(View view) {
        mLoadersMap = new SparseArray<>();

        if (getBottomId() != View.NO_ID) {
            mLoadersMap.put(Loadable.BOTTOM, (LoadableView) view.findViewById(getBottomId()));
        }
        if (getTopId() != View.NO_ID) {
            mLoadersMap.put(Loadable.TOP, (LoadableView) view.findViewById(getTopId()));
        }
        if (getFullId() != View.NO_ID) {
            mLoadersMap.put(Loadable.FULL, (LoadableView) view.findViewById(getFullId()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the map holds no views after the view is gone.
        mLoadersMap.clear();
    }

    @Override
    public int getBottomId() {
        return View.NO_ID;
    }

    @Override
    public int getTopId() {
        return View.NO_ID;
    }

    @Override
    public int getFullId() {
        return View.NO_ID;
    }

    @Override
    public void startLoader(final int position) {
        // Ignored when the fragment is not added, since getActivity may then be null.
        if (isAdded()) {
            // On the main thread it runs at once; from any other thread it is posted through
            // runOnUiThread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AppUtils.startLoader(mLoadersMap, position);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.startLoader(mLoadersMap, position);
                    }
                });
            }
        }
    }

    @Override
    public void stopLoader(final int position) {
        if (isAdded()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AppUtils.stopLoader(mLoadersMap, position);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.stopLoader(mLoadersMap, position);
                    }
                });
            }
        }
    }

    @Override
    public boolean isLoaderLoading(int position) {
        return AppUtils.isLoading(mLoadersMap, position);
    }

    /**
     * Does nothing when there is no dialog or window.
     */
    protected void setSize(int width, int height) {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    width,
                    height
            );
        }
    }
}
