/*
 * Shows search suggestions in an autocomplete dropdown and fetches them through a filter. When the
 * user types, SuggestionFilter asks MarketApiClient for suggestions, or uses the last saved
 * suggestions if the text is empty. It adds category entries for the first hit and then hands the
 * list to setData, which replaces the adapter's contents. getView builds each row from one
 * Suggestion: it highlights the typed prefix, shows an optional category label and shows either an
 * arrow or a restore icon. Arrow taps go to the listener passed to setSuggestionItemClickListener,
 * which must be set before rows can be tapped.
 */
package kz.dalteto.ui.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.Suggestion;
import kz.dalteto.model.SuggestionResponse;
import kz.dalteto.util.AppUtils;

public class SuggestionAdapter extends ArrayAdapter<Suggestion> implements Filterable {

    /**
     * Created on the first getFilter call and reused after that, so every query runs through the
     * same filter.
     */
    private Filter mFilter;
    @LayoutRes
    private int mResource;
    private SuggestionItemClickListener mListener;

    /**
     * Receives taps on a row's arrow icon, separately from the dropdown's normal item selection.
     */
    public interface SuggestionItemClickListener {
        void onSuggestionArrowClicked(@NonNull Suggestion suggestion);
    }

    public SuggestionAdapter(Context context, @LayoutRes int resource) {
        super(context, resource);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        return createViewFromResource(inflater, position, convertView, parent);
    }

    /**
     * Inflates a row only when there is no recycled view. Because a reused row may still show an
     * old item's state, every visibility below is set in both branches.
     */
    private View createViewFromResource(LayoutInflater inflater, final int position, View convertView, ViewGroup parent) {
        View view = convertView == null ? inflater.inflate(mResource, parent, false) : convertView;

        TextView text = (TextView) view.findViewById(R.id.layout_text_search_line);
        Suggestion item = getItem(position);
        setUpSpannableText(item, text);

        TextView category = (TextView) view.findViewById(R.id.layout_text_search_line_category);
        if (item.getSelectedCategory() != null) {
            category.setText(item.getSelectedCategory().getLabel());
            category.setVisibility(View.VISIBLE);
        } else {
            category.setVisibility(View.GONE);
        }

        // Hides the divider under the last row only, so no separator line follows the final entry.
        if (getCount() - 1 == position) {
            view.findViewById(R.id.layout_text_search_divider).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.layout_text_search_divider).setVisibility(View.VISIBLE);
        }

        ImageView restoreSearch = (ImageView) view.findViewById(R.id.layout_text_search_line_restore);
        ImageView arrowImg = (ImageView) view.findViewById(R.id.layout_text_search_arrow);

        // A new listener is set on each bind, so it always captures this row's current position.
        // Without a registered listener a tap throws rather than being ignored.
        arrowImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSuggestionArrowClicked(getItem(position));
                } else {
                    throw new NullPointerException(SuggestionItemClickListener.class.getSimpleName() + " is null");
                }
            }
        });

        // Suggestions marked as shown in the app get the restore icon in place of the arrow.
        // INVISIBLE keeps the row layout the same in both cases.
        if (item.isShownInApp()) {
            arrowImg.setVisibility(View.INVISIBLE);
            restoreSearch.setVisibility(View.VISIBLE);
        } else {
            arrowImg.setVisibility(View.VISIBLE);
            restoreSearch.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Replaces the whole list rather than appending to it. A null collection leaves the adapter
     * empty, which is what a failed filter run produces, because its values stay null.
     */
    public void setData(Collection<? extends Suggestion> suggestions) {
        clear();
        if (suggestions != null) {
            addAll(suggestions);
        }
        notifyDataSetChanged();
    }

    public void setSuggestionItemClickListener(SuggestionItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SuggestionFilter(this);
        }
        return mFilter;
    }

    /**
     * Static, so it keeps only the adapter reference passed to it and not an implicit outer
     * instance.
     */
    private static class SuggestionFilter extends Filter {

        private static final String TAG = Logger.makeLogTag(SuggestionFilter.class.getSimpleName());

        private SuggestionAdapter mSuggestionAdapter;

        public SuggestionFilter(SuggestionAdapter suggestionAdapter) {
            mSuggestionAdapter = suggestionAdapter;
        }

        /**
         * Runs on the Filter's worker thread, so the blocking network calls here do not stall the
         * UI. A null constraint is treated as empty text.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            try {
                String constraintString;
                if (constraint == null) {
                    constraint = "";
                }
                constraintString = constraint.toString();

                List<Suggestion> suggestionsList;
                // Non-empty text goes to the server; empty text falls back to the locally saved
                // recent suggestions.
                if (!AppUtils.isEmpty(constraintString)) {
                    SuggestionResponse suggestions = MarketApiClient.getMarketInstance()
                            .getSearchSuggestions(constraint.toString(), 5L, 0L, 0L);
                    suggestionsList = suggestions.getSuggestions();
                } else {
                    suggestionsList = AppSettings.getLastSavedSuggestions();
                }

                // Each suggestion records the text it was found for, so setUpSpannableText can
                // highlight it later.
                List<Suggestion> newSuggestionList = new ArrayList<>(suggestionsList.size());
                for (int i = 0; i < suggestionsList.size(); i++) {
                    Suggestion suggestion = suggestionsList.get(i);
                    suggestion.setConstraint(constraintString);
                    newSuggestionList.add(suggestion);
                    // Only the first suggestion is expanded, into at most two extra entries from
                    // its first two category ids. For categories [10, 20, 30] the list becomes:
                    // first suggestion, category 10 entry, category 20 entry, then the remaining
                    // suggestions. Ids that getCategory cannot resolve are skipped.
                    if (i == 0 && suggestion.getCategories() != null) {
                        for (int j = 0; j < suggestion.getCategories().size() && j < 2; j++) {
                            int catId = suggestion.getCategories().get(j);
                            Category category = MarketApiClient.getMarketInstance()
                                    .getCategory(catId);
                            if (category != null) {
                                Suggestion suggestionCat = new Suggestion(suggestion, category);
                                suggestionCat.setConstraint(constraintString);
                                suggestionCat.setShownInApp(suggestion.isShownInApp());
                                newSuggestionList.add(suggestionCat);
                            }
                        }
                    }
                }
                filterResults.values = newSuggestionList;
                filterResults.count = newSuggestionList.size();
            } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (mSuggestionAdapter != null) {
                mSuggestionAdapter.setNotifyOnChange(true);
                mSuggestionAdapter.clear();
                mSuggestionAdapter.setData((Collection<? extends Suggestion>) results.values);
            }
        }

        /**
         * Puts the suggestion's query into the text field when the user picks it.
         */
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Suggestion) resultValue).getQuery();
        }

    }

    /**
     * Colours the first min(constraint length, query length) characters of the query. The span is
     * placed by length only; the characters are not compared. With query "phone case" and
     * constraint "pho", characters 0 to 3 ("pho") are coloured. Plain text is used when either
     * string is empty.
     */
    private void setUpSpannableText(@NonNull Suggestion item, TextView text) {
        String query = item.getQuery();
        String constraint = item.getConstraint();
        if (AppUtils.isEmpty(constraint) || AppUtils.isEmpty(query)) {
            text.setText(query);
        } else {
            SpannableStringBuilder spannable = new SpannableStringBuilder(query);
            int color = ContextCompat.getColor(text.getContext(), R.color.layout_text_search_line_selected);
            int start = 0;
            int end = Math.min(constraint.length(), query.length());
            if (end > start) {
                spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setText(spannable);
            } else {
                text.setText(query);
            }
        }
    }


}
