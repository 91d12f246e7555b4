/*
 * Adds a suggestion step in front of the category picker. When given a title and no preselected
 * category, it runs a search aggregation over adverts matching the title and lists up to three of
 * the returned categories, each with its root section label and icon. Tapping a suggestion selects
 * it through the inherited onCategorySelected; the "other" button drops the loader and reveals the
 * full category list. mIsSuggestionVisible decides which panel shows, is saved along with the
 * current category, and gates setSelectedCategory. The dialog cannot be cancelled, and while
 * resumed it handles the back key itself.
 */
package kz.dalteto.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.network.Response;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.loader.AggregationLoader;
import kz.dalteto.model.AggregationResponse;
import kz.dalteto.ui.widget.Loadable;

/**
 * Used to search and select category
 */
public class SuggestionCategoryDialogFragment extends CategoryDialogFragment
		implements LoaderManager.LoaderCallbacks<Response<AggregationResponse>>, DialogInterface.OnKeyListener
{
	/**
	 * At most this many suggestion rows are shown.
	 */
	private static final int AGGREGATION_LIMIT = 3;

	/**
	 * Advert count requested by the search. The suggestions come from the response's category
	 * counts, not from the adverts.
	 */
	private static final int ADVERT_LIMIT = 1;

	/**
	 * Loader id used by both initLoader and destroyLoader.
	 */
	private static final int RC_SUGGESTION = 10;

	private static final String TITLE_KEY = "title";

	private static final String IS_SUGGESTION_VISIBLE = "is_suggestion_visible";

	/**
	 * True while the suggestion panel replaces the category list.
	 */
	private boolean mIsSuggestionVisible;

	@Nullable
	private String mTitle;

	private View mSuggestionHolderView;

	private LinearLayout mSuggestionsLayout;

	@NonNull
	public static SuggestionCategoryDialogFragment newInstance(String title)
	{
		return newInstance(title, null);
	}

	@NonNull
	public static SuggestionCategoryDialogFragment newInstance(String title, @Nullable Category category)
	{
		// With a category, the ids of its parent sections are added to the arguments through
		// createBundle. Cancelling is disabled, so back and outside taps do not close the dialog;
		// onKey decides instead.
		SuggestionCategoryDialogFragment fragment = new SuggestionCategoryDialogFragment();
		Bundle args = new Bundle();

		if (category != null)
		{
			MarketApiClient apiClient = MarketApiClient.getMarketInstance();
			List<Long> parentsIds = apiClient.getParentSections(category);

			args.putAll(createBundle(parentsIds));
		}

		args.putString(TITLE_KEY, title);
		fragment.setArguments(args);

		fragment.setCancelable(false);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Assumes arguments exist; newInstance always sets them.
		mTitle = getArguments().getString(TITLE_KEY);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.dialog_fragment_suggestion_categories, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mSuggestionHolderView = view.findViewById(R.id.dialog_fragment_suggestion_categories_suggestion);
		mSuggestionsLayout = (LinearLayout) view.findViewById(R.id.dialog_fragment_suggestion_categories_linear_layout);
		Button otherCategoriesButton = (Button) view.findViewById(R.id.dialog_fragment_suggestion_categories_other_button);
		otherCategoriesButton.setOnClickListener(this);

		// Searches only with a non-empty title and no current category; otherwise it goes straight
		// to the full list.
		if (!TextUtils.isEmpty(mTitle) && mCategory == null)
		{
			startSearchLoader(mTitle);
		}
		else
		{
			showSuggestionView(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean(IS_SUGGESTION_VISIBLE, mIsSuggestionVisible);
		outState.putParcelable("category", mCategory);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null)
		{
			boolean isSuggestionShown = savedInstanceState.getBoolean(IS_SUGGESTION_VISIBLE);

			// The category is restored only when the list is showing, because setSelectedCategory
			// does nothing while suggestions are visible.
			showSuggestionView(isSuggestionShown);

			if (!isSuggestionShown)
			{
				mCategory = savedInstanceState.getParcelable("category");
				setSelectedCategory();
			}
		}
	}

	@Override
	public int getFullId()
	{
		return R.id.layout_progress_full_screen;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Dialog dialog = getDialog();
		if (dialog != null)
		{
			// The key listener is attached only while resumed and removed in onPause.
			dialog.setOnKeyListener(this);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Dialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.setOnKeyListener(null);
		}
	}

	@Override
	public Loader<Response<AggregationResponse>> onCreateLoader(int id, Bundle args)
	{
		// Shows the full-screen progress as the loader is created; onLoadFinished stops it.
		startLoader(Loadable.FULL);

		return new AggregationLoader(getContext(), args);
	}

	@Override
	public void onLoadFinished(Loader<Response<AggregationResponse>> loader, Response<AggregationResponse> response)
	{
		stopLoader(Loadable.FULL);

		if (response.isSuccess())
		{
			final AggregationResponse aggregation = response.result;

			// Maps category id to count; only the keys are used.
			Map<Long, Long> map = aggregation.getCategoryCount();
			if (map.size() == 0)
			{
				showSuggestionView(false);
			}
			else
			{
				// Clears rows from any earlier delivery before adding new ones.
				mSuggestionsLayout.removeAllViewsInLayout();

				// Show at most AGGREGATION_LIMIT categories
				Set<Long> categoryIds = map.keySet();
				// With 5 ids this gives 3 rows; with 2 ids, 2 rows. Which ids come first follows
				// the map's iteration order, not the counts.
				final int shownCategoryCount = Math.min(categoryIds.size(), AGGREGATION_LIMIT);
				int i = 0;
				Iterator<Long> iterator = categoryIds.iterator();

				// Iterates over first shownCategoryCount category ids
				while (i < shownCategoryCount && iterator.hasNext())
				{
					Long categoryId = iterator.next();

					View view = inflateSuggestionView(categoryId);
					mSuggestionsLayout.addView(view);

					i++;
				}

				showSuggestionView(true);
			}
		}
		else
		{
			// A failed response falls back to the full list.
			showSuggestionView(false);
		}
	}

	@Override
	public void onLoaderReset(Loader<Response<AggregationResponse>> loader)
	{
		// Nothing to do
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.dialog_fragment_suggestion_categories_other_button:
				// Destroying the loader stops a late result from bringing the suggestions back.
				getLoaderManager().destroyLoader(RC_SUGGESTION);

				showSuggestionView(false);
				// Runs after the flag is set to false, so the selection is applied.
				setSelectedCategory();
				break;

			default:
				super.onClick(v);
				break;
		}
	}

	@UiThread
	private void startSearchLoader(String title)
	{
		SearchQueryBuilder searchBuilder = new SearchQueryBuilder();
		// Default ordering is removed and the title is sent as a query-string search.
		searchBuilder.removeAllOrderBy();
		searchBuilder.setText(title);
		searchBuilder.putToExtra("queryType", "query_string");
		searchBuilder.setLimit(ADVERT_LIMIT);

		Bundle args = AggregationLoader.createBundle(searchBuilder);
		getLoaderManager().initLoader(RC_SUGGESTION, args, this);
	}

	@UiThread
	private View inflateSuggestionView(long categoryId)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.layout_item_suggestion, mSuggestionsLayout, false);

		SuggestionViewHolder holder = new SuggestionViewHolder(view);
		holder.onBind(categoryId);

		return view;
	}

	@UiThread
	private void showSuggestionView(boolean show)
	{
		mSuggestionHolderView.setVisibility(show ? View.VISIBLE : View.GONE);
		mCategoryRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
		// When suggestions are hidden, the section block keeps its current visibility instead of
		// being forced visible.
		mSectionBlock.setVisibility(show ? View.GONE : mSectionBlock.getVisibility());

		mIsSuggestionVisible = show;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// Every back event is consumed, both down and up, but only the down event acts. Outside a
		// Section the dialog is dismissed; inside one, navigateUp's return decides whether the
		// event counts as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			handled = true;

			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if (mCategory == null || !(mCategory instanceof Section))
				{
					dismiss();
				}
				else
				{
					handled = mCategoryAdapter.navigateUp(mCategory);
				}
			}
		}

		return handled;
	}

	@Override
	protected boolean hasMultiCategory()
	{
		// Only a single category can be selected.
		return false;
	}

	@Override
	public void onSectionSelected(Category section)
	{
		// Records the entered section as current, so onKey's back handling navigates up from it.
		mCategory = section;
		setSelectedCategory();
	}

	@UiThread
	private void setSelectedCategory()
	{
		// Does nothing while suggestions are shown.
		if (!mIsSuggestionVisible)
		{
			mCategoryAdapter
					.setUpSelectedCategory(mCategory, mSectionBlock, mSectionImage, mSectionName);
		}
	}

	/**
	 * Built once per inflated row and not recycled; it binds one category id.
	 */
	private class SuggestionViewHolder implements View.OnClickListener
	{
		private View mItemView;

		private ImageView mSectionIconImageView;

		private TextView mSectionTextView;

		private TextView mCategoryName;

		public SuggestionViewHolder(View itemView)
		{
			mItemView = itemView;

			mSectionIconImageView = (ImageView) itemView.findViewById(R.id.layout_item_suggestion_icon);
			mCategoryName = (TextView) itemView.findViewById(R.id.layout_item_suggestion_category_text);
			mSectionTextView = (TextView) itemView.findViewById(R.id.layout_item_suggestion_section_text);
		}

		public void onBind(long categoryId)
		{
			MarketApiClient apiClient = MarketApiClient.getMarketInstance();
			Category category = apiClient.getCategory(categoryId);

			if (category == null)
			{
				// An unknown id hides the row, but the row is still added and uses one of the
				// AGGREGATION_LIMIT slots.
				mItemView.setVisibility(View.GONE);
				return;
			}

			Section section = apiClient.getRootSection(category);

			// The tag carries the category to onClick.
			mItemView.setTag(category);
			mItemView.setOnClickListener(this);
			mCategoryName.setText(category.getLabel());

			if (section != null)
			{
				mSectionTextView.setText(section.getLabel());

				int iconResource = apiClient.getIconResource(section);
				mSectionIconImageView.setImageResource(iconResource);
			}
			else
			{
				// A category with no root section is hidden, even though its name was already set.
				mItemView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View v)
		{
			Category category = (Category) v.getTag();
			onCategorySelected(category);
		}
	}
}
