package kz.dalteto.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.dalteto.R;
import kz.dalteto.ui.widget.EndlessScrollListener;

/**
 * Фрагмент для вывода результатов поиск.
 */

public class SearchAdvertsListFragment extends AdvertsListFragment<AdvertsListFragment.OnAdvertListViewActions, EndlessScrollListener>
    implements AdvertListUpdatable {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it; the container only supplies layout params.
        return inflater.inflate(R.layout.fragment_list_adverts, container, false);
    }

    /**
     * EndlessListener is created here
     * @param onAdvertListViewActions Simple setter of actions triggering methods that handle them.
     */
    @Override
    protected void setupListeners(OnAdvertListViewActions onAdvertListViewActions) {
        super.setupListeners(onAdvertListViewActions);
        // The listener is built after the superclass setup and receives the
        // mOnAdvertListViewActions field, not the method argument.
        mEndlessScrollListener = new EndlessScrollListener<>(5);
        mEndlessScrollListener.setListener(mOnAdvertListViewActions);
    }
}
