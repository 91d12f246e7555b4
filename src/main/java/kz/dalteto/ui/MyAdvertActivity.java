/*
 * Shows one of the user's own adverts in two swipeable tabs, a management tab and a preview tab,
 * both built from the advert and optional status passed in the launch intent. When a fragment
 * reports an update through onAdvertUpdated, the advert is reloaded by id and storage id through a
 * loader. On success the activity finishes and starts a fresh copy of itself with the reloaded
 * advert and the same status, so both tabs are rebuilt from the new data. A failed load goes to
 * handleException.
 */
package kz.dalteto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.Counter;
import kz.albevo.sdk.network.Response;
import kz.dalteto.R;
import kz.dalteto.data.advert.AdvertisementLoader;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.callback.OnClickServiceListener;
import kz.dalteto.ui.fragment.AdvertDetailsFragment;
import kz.dalteto.ui.fragment.AdvertManagementFragment;
import kz.dalteto.ui.fragment.BaseFragment;

public class MyAdvertActivity extends BaseActivity
		implements OnClickServiceListener, LoaderManager.LoaderCallbacks<Response<Advertisement>> {


	/**
	 * Loader id for the advert reload, the only loader this activity starts.
	 */
	private static final int RC_UPDATE_ADVERTISEMENT = 1;
	private static final String IS_UPDATED_KEY = "is_updated";
	private static final String ADVERT_KEY = "advert";
	private static final String STATUS_KEY = "status";

	private MarketAdvertisement mAdvertisement;
	private Counter.Status mStatus;

	/**
	 * Status may be null; it then comes back as null in onCreate and is handed to the management
	 * tab as is.
	 */
	public static Intent createIntent(Context context, MarketAdvertisement advertisement, @Nullable Counter.Status status)
	{
		Intent intent = new Intent(context, MyAdvertActivity.class);
		intent.putExtra(ADVERT_KEY, advertisement);
		intent.putExtra(STATUS_KEY, status);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = initToolbar(R.id.layout_toolbar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.activity_my_advert_advertisement);

		// Both fields are read here, before the adapter is created, because the pager fragments
		// take them as arguments when they are built.
		mAdvertisement = getIntent().getParcelableExtra(ADVERT_KEY);
		mStatus = (Counter.Status)getIntent().getSerializableExtra(STATUS_KEY);

		ViewPager viewPager = (ViewPager)findViewById(R.id.activity_my_advert_view_pager);
		TabLayout tabLayout = (TabLayout)findViewById(R.id.activity_my_advert_tab_layout);

		AdvertDetailsAdapter adapter = new AdvertDetailsAdapter(getSupportFragmentManager());
		assert viewPager != null;
		viewPager.setAdapter(adapter);
		assert tabLayout != null;
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	protected int getContentView()
	{
		return R.layout.activity_my_advert;
	}

	@Override
	public int getFullId()
	{
		return R.id.layout_progress_full_screen;
	}

	@Nullable
	@Override
	protected String getLoaderIdlingResourceName()
	{
		return MyAdvertActivity.class.getSimpleName();
	}

	@Override
	public void onAdvertUpdated(@NonNull Advertisement advertisement)
	{
		// The reload is keyed by the updated advert's id and storage id, not by the advert held in
		// mAdvertisement.
		Bundle bundle = AdvertisementLoader.createBundle(advertisement.getId(), advertisement.getStorageId());
		// restartLoader with this fixed id drops any earlier loader and starts a new load with
		// these args, so every update in the same instance reloads the advert.
		getSupportLoaderManager().restartLoader(RC_UPDATE_ADVERTISEMENT, bundle, this);
	}

	@Override
	public Loader<Response<Advertisement>> onCreateLoader(int id, Bundle args)
	{
		return new AdvertisementLoader(this, args);
	}

	@Override
	public void onLoadFinished(Loader<Response<Advertisement>> loader, Response<Advertisement> data)
	{
		if (data.isSuccess())
		{
			// Finish comes before the new instance is started, and overridePendingTransition(0, 0)
			// after each call turns off the exit and enter animations, so the swap to fresh data
			// shows no transition.
			MarketAdvertisement advertisement = new MarketAdvertisement(data.result);
			Intent intent = createIntent(this, advertisement, mStatus);
			finish();
			overridePendingTransition(0, 0);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		else
		{
			handleException(data.exception);
		}
	}

	@Override
	public void onLoaderReset(Loader<Response<Advertisement>> loader)
	{
		//ignored
	}

	/**
	 * mAdvertTabs maps pager position to tab kind, and getItem and getPageTitle both switch on it,
	 * so reordering the array reorders fragments and titles together.
	 */
	private class AdvertDetailsAdapter extends FragmentStatePagerAdapter
	{
		public static final int MANAGEMENT_TAB = 0;
		public static final int PREVIEW_TAB = 1;

		private final int[] mAdvertTabs = { MANAGEMENT_TAB, PREVIEW_TAB };

		public AdvertDetailsAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			BaseFragment fragment;
			switch (mAdvertTabs[position])
			{
				case MANAGEMENT_TAB:
					// Only the management tab receives the status; the preview tab receives the
					// advert and a fixed true flag.
					fragment = AdvertManagementFragment.newInstance(mAdvertisement, mStatus);
					break;
				case PREVIEW_TAB:
					fragment = AdvertDetailsFragment.newInstance(mAdvertisement, true);
					break;
				default:
					throw new IllegalArgumentException(position + " is not defined");
			}
			return fragment;
		}

		@Override
		public int getCount()
		{
			return mAdvertTabs.length;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			String string;
			switch (mAdvertTabs[position])
			{
				case MANAGEMENT_TAB:
					string = getString(R.string.fragment_advert_management_title);
					break;
				case PREVIEW_TAB:
					string = getString(R.string.fragment_advert_preview_title);
					break;
				default:
					throw new IllegalArgumentException(position + " is not defined");
			}
			return string;
		}
	}
}
