/*
 * Lists the signed-in user's adverts in one pager tab per counter. A counters loader fetches the
 * counters; its callback keeps the chosen ones and starts one MyAdvertsLoader each, with the
 * loader id equal to the counter's index. Each finished page is cached under the counter label and
 * pushed to that tab's fragment. Once every counter has a response, the pager adapter is built or
 * refreshed. Swipe refresh and an OK result from MyAdvertActivity drop the cache and reload the
 * counters. Endless scrolling asks for further pages through a map from fragment tag to label.
 */
package kz.dalteto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Counter;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.data.loader.CountersLoader;
import kz.dalteto.data.loader.MyAdvertsLoader;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.model.CounterMyAdvertsResponse;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.fragment.AdvertListUpdatable;
import kz.dalteto.ui.fragment.AdvertsListFragment;
import kz.dalteto.ui.fragment.BaseFragment;
import kz.dalteto.ui.fragment.MyAdvertsListFragment;
import kz.dalteto.ui.fragment.OnAdvertsListRequest;
import kz.dalteto.ui.widget.EndlessScrollListenerByKey;
import kz.dalteto.ui.widget.Loadable;

public class MyAdvertsActivity extends BaseNavigationActivity implements LoaderManager.LoaderCallbacks<Response<CounterMyAdvertsResponse>>,
		OnAdvertsListRequest, SwipeRefreshLayout.OnRefreshListener, EndlessScrollListenerByKey.Listener, ViewPager.OnPageChangeListener
{
	private static final String TAG = Logger.makeLogTag("MyAdvertsActivity");

	private static final String COUNTER_SEARCHES =  "counter_searches";
	private static final String COUNTERS_LIST =  "counters_list";

	/**
	 * Request code for MyAdvertActivity; only an OK result with this code triggers a reload.
	 */
	private static final int MY_ADVERT_REQUEST_CODE = 1;
	/**
	 * Delay in milliseconds passed to the counters loader after returning from an edited advert.
	 */
	private static final long REFRESH_DELAY = 1200;

	/**
	 * Maps counter label to the tab fragment that shows it; filled in instantiateItem and used to
	 * push new pages.
	 */
	private HashMap<String, AdvertListUpdatable> mListeners;
	private ViewPager mViewPager;

	private TabLayout mTabLayout;

	/**
	 * Page cache keyed by counter label; null means nothing is cached, for example right after a
	 * refresh.
	 */
	private HashMap<String, CounterMyAdvertsResponse> mCounterSearchResponses;
	// Can be the overall amount of live, archive, draft, moderation, limit adverts.
	private List<Counter> mCounters;

	private MyAdvertsPagerAdapter mAdapter;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 *  Save list of advert fragments tags by counter.
	 *  Needed to ensure that request is conducted from
	 *  the same fragment, which has created it.
	 */
	HashMap<String, String> mFragmentsTagByCounter = new HashMap<>();

	//binding this indexes to loader ids in the adapter
	private static final int L_LIVE = 0;
	/**
	 * Of these indexes, only L_COUNTER is used in the shown code, as the counters loader id.
	 */
	private static final int L_ARCHIVE = 1;
	private static final int L_MODER = 2;
	private static final int L_DELETE = 3;
	private static final int L_LIMIT_PAY = 4;
	private static final int L_COUNTER = 5;

	/**
	 * Marks a load with no delay and, in onLoadFinished, a loader whose results are ignored.
	 */
	private static final int UNDEFINED_LOADER = -1;


	@Override
	protected int getContentView()
	{
		return R.layout.activity_my_adverts;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		User user = User.getCurrentUser();
		// Without a signed-in user the activity finishes and logs out before any view or loader is
		// set up.
		if (user == null)
		{
			finish();
			onLogout();
			return;
		}

		ActionBar actionBar = initToolbar(R.id.layout_toolbar);
		actionBar.setTitle(R.string.fragment_drawer_my_adverts);
		actionBar.setDisplayHomeAsUpEnabled(true);

		mTabLayout = (TabLayout)findViewById(R.id.activity_my_adverts_tablayout);

		mViewPager = (ViewPager)findViewById(R.id.activity_my_adverts_viewpager);
		// Support state events.
		mViewPager.addOnPageChangeListener(this);

		mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.activity_my_adverts_swiperefresh);
		// Set on/off refresh.
		mSwipeRefreshLayout.setOnRefreshListener(this);

		mListeners = new HashMap<>();
		// After recreation the counters are reloaded with restartLoader rather than reused, and
		// the value -1 adds no delay.
		loadCounters(savedInstanceState != null, UNDEFINED_LOADER);
	}

	/**
	 * Enables or disables the whole swipe-refresh gesture, not the spinner.
	 */
	private void toggleRefreshing(boolean flag)
	{
		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setEnabled(flag);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (mCounterSearchResponses != null)
		{
			outState.putSerializable(COUNTER_SEARCHES, mCounterSearchResponses);
		}

		if (mCounters != null)
		{
			// mCounters is copied into an ArrayList because putParcelableArrayList takes only that
			// type.
			outState.putParcelableArrayList(COUNTERS_LIST, new ArrayList<>(mCounters));
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.containsKey(COUNTER_SEARCHES))
		{
			mCounterSearchResponses = (HashMap<String, CounterMyAdvertsResponse>)savedInstanceState.getSerializable(COUNTER_SEARCHES);
		}

		if (savedInstanceState.containsKey(COUNTERS_LIST))
		{
			// Restoring counters rebuilds the tabs at once from the saved list, before the
			// counters loader started in onCreate delivers.
			mCounters = savedInstanceState.getParcelableArrayList(COUNTERS_LIST);
			setupAdapter();

		}

		// Loadable.ANY doubles as the swipe-refresh index. Stopping it ends a refresh animation
		// left over from before recreation.
		stopLoader(Loadable.ANY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// An OK result drops the cache and reloads after the delay; a cancelled result with this
		// code is dropped without a super call.
		if(requestCode == MY_ADVERT_REQUEST_CODE && resultCode == RESULT_OK)
		{
			//Don't leave old data with overall statistics and amount of counters.
			mCounterSearchResponses = null;
			startLoader(Loadable.FULL);
			loadCounters(true, REFRESH_DELAY);
		}
		else if(requestCode != MY_ADVERT_REQUEST_CODE)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public Loader<Response<CounterMyAdvertsResponse>> onCreateLoader(int id, Bundle args)
	{
		return new MyAdvertsLoader(this, args);
	}

	@Override
	public void onLoadFinished(Loader<Response<CounterMyAdvertsResponse>> loader, Response<CounterMyAdvertsResponse> response)
	{
		//Loader work is finished. Need to stop progress bar if it's in swipe refresh mode.
		stopLoader(Loadable.ANY);

		// A result stored under its label replaces any earlier page for that counter.
		if(loader.getId() != UNDEFINED_LOADER && response.isSuccess())
		{
			if (mCounterSearchResponses == null)
			{
				mCounterSearchResponses = new HashMap<>();
			}

			CounterMyAdvertsResponse counterResponse = response.result;
			//unlock scrolling
			counterResponse.setIsLoading(false);

			// Offset 0 or less marks a first page, so the fragment clears its list instead of
			// appending.
			boolean needToClearList = counterResponse.getOffset() <= 0;

			String key = getKeyByCounter(counterResponse.getCounter());
			mCounterSearchResponses.put(key, counterResponse);

			// The adapter is set up only when every counter has a response. With three tabs, the
			// first two arrivals only update the cache; the third builds the tabs.
			if (mCounterSearchResponses.size() == mCounters.size())
			{
				setupAdapter();
			}

			if(mListeners.containsKey(key))
			{
				mListeners.get(key).onUpdateAdvertsList(counterResponse.getAdvertisements(), needToClearList);
			}
		}
		else if(!response.isSuccess())
		{
			handleException(response.exception);
			// On failure the loader id is used as an index into mCounters to clear that counter's
			// loading flag, so scrolling can request the page again.
			if (mCounterSearchResponses != null && mCounters != null && loader.getId() >= 0 && loader.getId() < mCounters.size())
			{
				CounterMyAdvertsResponse failed = mCounterSearchResponses.get(getKeyByCounter(mCounters.get(loader.getId())));
				if (failed != null)
				{
					failed.setIsLoading(false);
				}
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Response<CounterMyAdvertsResponse>> loader)
	{ }

	@Override
	public void onAdvertSelected(AdvertsListFragment listFragment, Advertisement advert,
								 int position, View clickedView)
	{
        final MarketAdvertisement item = new MarketAdvertisement(advert);

		// The cast assumes every list fragment here is a MyAdvertsListFragment.
		MyAdvertsListFragment fragment = (MyAdvertsListFragment)listFragment;

		Counter.Status status = fragment.getStatus();
		if (status != null)
		{
			// LIVE, ARCHIVE and REJECTED open the advert screen for a result; DRAFT opens the
			// photo-posting screen without one; other statuses do nothing.
			switch (status)
			{
				case LIVE:
				case ARCHIVE:
				case REJECTED:
					startActivityForResult(MyAdvertActivity.createIntent(this, item, status), MY_ADVERT_REQUEST_CODE);
					break;
				case DRAFT:

						Intent intent = AdvertPostPhotoActivity.createIntent(this, advert);
					startActivity(intent);

					break;
			}
		}
	}

	@Override
	public void onNeedToLoadMore(@Nullable String key)
	{
		// The key is the requesting fragment's tag, turned into a counter label so the page goes
		// to the fragment that asked.
		String counterLabel =  mFragmentsTagByCounter.get(key);
		if(mCounterSearchResponses != null && mCounterSearchResponses.containsKey(counterLabel))
		{
			Counter counter = mCounterSearchResponses.get(counterLabel).getCounter();
			CounterMyAdvertsResponse response = mCounterSearchResponses.get(counterLabel);
			// The loading flag blocks a second request while one is in flight.
			if (response == null || response.isLoading())
			{
				return;
			}
			//lock for scrolling until loader will deliver data
			response.setIsLoading(true);
			long currentOffset = response.getOffset();
			// Pages are requested in steps of 20: with offset 0, 20 adverts held and a count of
			// 45, the next request uses offset 20. The loader id is the counter's tab index,
			// matching the ids set when counters load.
			if (response.getAdvertisements().size() < counter.getCount())
			{
				Bundle bundle = MyAdvertsLoader.createBundle((int)currentOffset + 20, counter);
				getSupportLoaderManager().restartLoader(getCounterIndex(counter.getStatus()), bundle, this);
			}
		}
	}

	@Override
	public void onNeedToLoadMore()
	{ /* do nothing */ }

	@Override
	public void onRefresh()
	{
		User user = User.getCurrentUser();
		if (user == null)
		{
			// With no user the spinner is stopped and nothing reloads.
			stopLoader(Loadable.ANY);
		}
		else
		{
			//Don't leave old data with overall statistics and amount of counters.
			mCounterSearchResponses = null;
			// Shows the spinner for a refresh started in code. stopLoader(Loadable.ANY) in either
			// onLoadFinished ends it.
			mSwipeRefreshLayout.setRefreshing(true);
			loadCounters(true, UNDEFINED_LOADER);
		}
	}

	/**
	 * @return full-screen progress bar id.
	 */
	@Override
	public int getFullId()
	{
		return R.id.layout_progress_full_screen;
	}

	@NonNull
	@Override
	public List<Advertisement> requestAdverts(String counterLabel)
	{
		// With nothing cached for the label an empty list is returned, so callers never get null.
		if(mCounterSearchResponses == null || !mCounterSearchResponses.containsKey(counterLabel))
		{
			return new ArrayList<>();
		}
		else
		{
			return mCounterSearchResponses.get(counterLabel).getAdvertisements();
		}
	}

	/**
	 * Stops the progress bar by the loader idx and ends the swipe refresh
	 * animation when needed.
	 * @param idx loader index.
	 */
	@Override
	public void stopLoader(int idx)
	{
		super.stopLoader(idx);
		// Only Loadable.ANY ends the swipe animation. Other indexes stop just the progress bar
		// handled by the base class.
		if(idx == Loadable.ANY && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Counter labels are the keys of the cache and listener maps, so two counters with the same
	 * label would share entries.
	 */
	private String getKeyByCounter(Counter counter)
	{
		return counter.getLabel();
	}

	/**
	 * The first call creates the adapter and links the tabs; later calls swap in the new counter
	 * list and notify the adapter.
	 */
	private void setupAdapter()
	{
		if (mAdapter == null)
		{
			mAdapter = new MyAdvertsPagerAdapter(getSupportFragmentManager(), mCounters);
			mViewPager.setAdapter(mAdapter);
			mTabLayout.setupWithViewPager(mViewPager);
		}
		else
		{
			mAdapter.setCounters(mCounters);
		}
	}

	private int getLoaderId(Counter counter)
	{
		switch (counter.getStatus())
		{
			case LIVE:
				return L_LIVE;
			case ARCHIVE:
				return L_ARCHIVE;
			case MODER:
				return L_MODER;
			case DELETE:
				return L_DELETE;
			case LIMIT_PAY:
				return L_LIMIT_PAY;
			case REJECTED:
			case DRAFT:
			default:
				return UNDEFINED_LOADER;
		}
	}

	/**
	 * Linear search; returns null when counters are not loaded yet or none has the status.
	 */
	@Nullable
	public Counter getCounter(Counter.Status status)
	{
		if(mCounters != null)
		{
			for(Counter counter : mCounters)
			{
				if(counter.getStatus().equals(status))
				{
					return counter;
				}
			}
		}
		return null;
	}

	public void switchToTab(Counter.Status status)
	{
		mViewPager.setCurrentItem(getCounterIndex(status), true);
	}

	/**
	 * Returns 0 when no counter has the status, so switchToTab then falls back to the first tab.
	 */
	private int getCounterIndex(Counter.Status status)
	{
		for (int i = 0; i < mCounters.size(); i++)
		{
			if (mCounters.get(i).getStatus().equals(status))
			{
				return i;
			}
		}

		return 0;
	}

	/**
	 * A positive delay is passed to the counters loader through its bundle; otherwise no args are
	 * given. A restore restarts the loader for fresh data, while initLoader reuses an existing
	 * one.
	 */
	private void loadCounters(boolean isRestore, long delay)
	{
		startLoader(Loadable.FULL);
		LoaderManager loaderManager = getSupportLoaderManager();
		Bundle args = null;
		if (delay > 0)
		{
			args = CountersLoader.createBundle(delay);
		}
		if(isRestore)
		{
			loaderManager.restartLoader(L_COUNTER, args, mCounterLoaderCallback);
		}
		else
		{
			loaderManager.initLoader(L_COUNTER, args, mCounterLoaderCallback);
		}
	}

	private LoaderManager.LoaderCallbacks<Response<List<Counter>>> mCounterLoaderCallback = new LoaderManager.LoaderCallbacks<Response<List<Counter>>>()
	{
		@Override
		public Loader<Response<List<Counter>>> onCreateLoader(int id, Bundle args)
		{
			Loader<Response<List<Counter>>> result;
			if (args != null)
			{
				// getBaseContext() is passed rather than the activity.
				result = new CountersLoader(getBaseContext(), args);
			}
			else
			{
				result = new CountersLoader(getBaseContext());
			}
			return result;
		}

		@Override
		public void onLoadFinished(Loader<Response<List<Counter>>> loader, Response<List<Counter>> response)
		{
			stopLoader(Loadable.ANY);
			if(response.isSuccess())
			{
				// Each success replaces the counter list, and loader ids are given in order as
				// counters are kept. For LIVE with 0, ARCHIVE with 0, MODER with 2 and DRAFT with
				// 4, only LIVE (id 0) and MODER (id 1) are kept.
				mCounters = new ArrayList<>();
				for(int i = 0, counter = 0; i < response.result.size(); i++)
				{
					Counter item = response.result.get(i);
					// Live counters are always shown, others only when not empty; drafts never.
					if( (item.getStatus() == Counter.Status.LIVE ||
							item.getCount() > 0) && item.getStatus() != Counter.Status.DRAFT)
					{
						mCounters.add(item);
						Bundle bundle = MyAdvertsLoader.createBundle(0, item);
						getSupportLoaderManager().restartLoader(counter++, bundle, MyAdvertsActivity.this);
					}
				}
			}
			else
			{
				handleException(response.exception);
			}
		}

		@Override
		public void onLoaderReset(Loader<Response<List<Counter>>> loader)
		{
			// Do nothing.
		}
	};

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Do nothing.
	}

	@Override
	public void onPageSelected(int position)
	{
		// Do nothing.
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// Swipe refresh works only while the pager is idle, so a sideways drag does not also pull
		// to refresh.
		toggleRefreshing(state == ViewPager.SCROLL_STATE_IDLE);
	}

	@Override
	@Subscribe
	public void onUnreadCountLoaded(MessageEvent.UnreadCountLoadEvent event)
	{
		if (event.isSuccess())
		{
			setUnreadCount(event.getResponse().getUnread());
		}
	}

	private class MyAdvertsPagerAdapter extends FragmentPagerAdapter
	{
		private List<Counter> mCounters;

		public MyAdvertsPagerAdapter(FragmentManager fm, List<Counter> counters)
		{
			super(fm);

			mCounters = counters;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			Counter counter = mCounters.get(position);
			// The label is used as the format string with the count as its argument, so a %d in
			// the label becomes the count.
			return String.format(counter.getLabel(), counter.getCount());
		}

		@Override
		public Fragment getItem(int position)
		{
			Counter counter = mCounters.get(position);

			// A fragment built after its page is cached starts with those adverts; otherwise it
			// starts empty and is filled later through onUpdateAdvertsList.
			if (mCounterSearchResponses != null)
			{
				CounterMyAdvertsResponse counterResponse = mCounterSearchResponses.get(getKeyByCounter(counter));
				if (counterResponse != null)
				{
					List <Advertisement> advertisementList = counterResponse.getAdvertisements();

					return MyAdvertsListFragment.newInstance(counter, advertisementList);
				}
			}

			return MyAdvertsListFragment.newInstance(counter);
		}

		// Listeners are registered here rather than in getItem(), since
		// the FragmentPagerAdapter may reuse an already created fragment.
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			AdvertListUpdatable fragment = (AdvertListUpdatable)
					super.instantiateItem(container, position);

			Counter counter = mCounters.get(position);
			String key = getKeyByCounter(counter);

			mFragmentsTagByCounter.put(((BaseFragment)fragment).getTag(), key);
			mListeners.put(key, fragment);

			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			mListeners.remove(position);
		}

		@Override
		public int getCount()
		{
			// Zero tabs until counters arrive.
			return mCounters == null ? 0 : mCounters.size();
		}

		public void setCounters(List<Counter> counters)
		{
			// The new list replaces the adapter's own reference; notifyDataSetChanged makes the
			// pager re-read count and titles.
			mCounters = counters;
			notifyDataSetChanged();
		}

	}
}
