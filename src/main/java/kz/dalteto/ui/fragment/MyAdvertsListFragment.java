/*
 * Lists the user's own adverts for one counter status, such as live or archive, inside the tabs of
 * MyAdvertsActivity. A counter is required in the arguments, and the advert list is written back
 * into the arguments on every update, so a recreated view can start from the latest list. When
 * that list is empty on a fresh start, adverts are requested by the fragment's tag key through
 * OnAdvertsListRequest. For the live status, the empty view gains a link to the archive tab when
 * the archive holds adverts, and a separate button opens the screen for posting an advert.
 */
package kz.dalteto.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Counter;
import kz.dalteto.R;
import kz.dalteto.ui.AdvertPostPhotoActivity;
import kz.dalteto.ui.MyAdvertsActivity;
import kz.dalteto.ui.widget.EndlessScrollListenerByKey;

/**
 * This is a list fragment with adverts
 */
public class MyAdvertsListFragment extends AdvertsListFragment<AdvertsListFragment.OnAdvertListViewActions,
        EndlessScrollListenerByKey> implements View.OnClickListener {

    /**
     * Keys for the arguments and the saved state; ADVERTS is written to both.
     */
    private static final String COUNTER = "counter";
    private static final String ARCHIVE_COUNTER = "archive_counter";
    private static final String ADVERTS = "adverts";
    /**
     * Status and count of the list this fragment shows; onCreate refuses to proceed without it.
     */
    private Counter mCounter;
    /**
     * Archive count shown in the live list's empty view; it is taken from the saved state if
     * present, otherwise from the activity.
     */
    private Counter mArchiveCounter;
    /**
     * The fragment's tag, captured in onAttach and used as the key when requesting adverts.
     */
    private String mKey;

    public static MyAdvertsListFragment newInstance(@NonNull Counter counter, @NonNull List<Advertisement> adverts) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(COUNTER, counter);
        arguments.putParcelableArrayList(ADVERTS, new ArrayList<>(adverts));
        MyAdvertsListFragment fragment = new MyAdvertsListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Starts with an empty list, so onViewStateRestored requests adverts on a fresh start.
     */
    public static MyAdvertsListFragment newInstance(@NonNull Counter counter) {
        return newInstance(counter, new ArrayList<Advertisement>());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_my_adverts, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle parameters = getArguments();
        // Fails immediately when the fragment was created without newInstance's counter, since
        // onViewCreated and getStatus read it.
        if (!parameters.containsKey(COUNTER)) {
            throw new IllegalStateException("Instance should contain counter");
        }
        mCounter = parameters.getParcelable(COUNTER);
        // Adverts in this list always belong to the current user.
        mIsOwnCabinet = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.fragment_list_my_adverts_new).setOnClickListener(this);
        if (savedInstanceState != null) {
            mArchiveCounter = savedInstanceState.getParcelable(ARCHIVE_COUNTER);
        }
        if (mCounter.getStatus().equals(Counter.Status.LIVE)) {
            ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.adverts_list_empty_view);
            setupAvailableArchiveView(viewGroup);
        }
        mListType = R.layout.layout_item_advert_list;
    }

    private void setupAvailableArchiveView(ViewGroup viewGroup) {
        if (mArchiveCounter == null) {
            // Requires the host to be MyAdvertsActivity; its counter may be null, which is treated
            // as a count of zero.
            mArchiveCounter = ((MyAdvertsActivity) getActivity()).getCounter(Counter.Status.ARCHIVE);
        }
        long advertCount = mArchiveCounter != null ? mArchiveCounter.getCount() : 0;
        // With 3 archived adverts the title format receives 3; with none, no link is added.
        if (advertCount > 0) {

            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_available_archive, viewGroup, false);
            TextView title = (TextView) view.findViewById(R.id.fragment_list_my_adverts_remain_archive_title);
            String text = getString(R.string.fragment_list_my_adverts_archive_title_fmt, advertCount);
            title.setText(text);
            view.findViewById(R.id.fragment_list_my_adverts_remain_archive).setOnClickListener(this);
            viewGroup.addView(view);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAdvertisements != null) {
            outState.putParcelableArrayList(ADVERTS, new ArrayList<>(mAdvertisements));
        }

        if (mArchiveCounter != null) {
            outState.putParcelable(ARCHIVE_COUNTER, mArchiveCounter);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments hold the latest list because onUpdateAdvertsList copies every update into
        // them.
        if (arguments.containsKey(ADVERTS)) {
            mAdvertisements = arguments.getParcelableArrayList(ADVERTS);
        } else {
            mAdvertisements = new ArrayList<>();
        }
        // Adverts are fetched only on a fresh start with nothing stored. The cast requires
        // mOnAdvertListViewActions to implement OnAdvertsListRequest, otherwise it throws.
        if (savedInstanceState == null && mAdvertisements.isEmpty()) {
            mAdvertisements = ((OnAdvertsListRequest) mOnAdvertListViewActions).requestAdverts(mKey);
        }
        onUpdateAdvertsList(mAdvertisements, true);
    }

    @Override
    public void onUpdateAdvertsList(@NonNull List<Advertisement> adverts, boolean isToClear) {
        super.onUpdateAdvertsList(adverts, isToClear);
        Bundle arguments = getArguments();
        // Copied into a new ArrayList, so the arguments keep their own list object for the next
        // restore.
        arguments.putParcelableArrayList(ADVERTS, new ArrayList<>(adverts));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mKey = getTag();
        // mEndlessScrollListener must already exist at this point, since setupListeners is what
        // creates it. The request key and the scroll listener's key both come from the same tag.
        mEndlessScrollListener.setKey(getTag());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_list_my_adverts_new:
                // Opens the posting screen, passing null as the second argument.
                Intent advertIntent = AdvertPostPhotoActivity.createIntent(getActivity(), null);
                startActivity(advertIntent);
                break;
            case R.id.fragment_list_my_adverts_remain_archive:
                ((MyAdvertsActivity) getActivity()).switchToTab(Counter.Status.ARCHIVE);
                break;
        }
    }

    @Override
    protected void setupListeners(OnAdvertListViewActions listViewActions) {
        super.setupListeners(listViewActions);
        // A new scroll listener is made on each setup and reports to the host activity, which must
        // implement EndlessScrollListenerByKey.Listener.
        mEndlessScrollListener = new EndlessScrollListenerByKey();
        mEndlessScrollListener.setListener((EndlessScrollListenerByKey.Listener) getActivity());
    }

    @Nullable
    public Counter.Status getStatus() {
        // Null until onCreate has read the counter.
        return mCounter != null ? mCounter.getStatus() : null;
    }

}
