/*
 * Drives an autocomplete search box whose dropdown is filled with search suggestions from the
 * server. As the user types, the text view asks SuggestionAdapter for its Filter.
 * SuggestionFilter.performFiltering fetches suggestions through MarketApiClient off the main
 * thread and expands the top one into extra per-category entries. publishResults then replaces the
 * adapter contents. The adapter renders each row as the query text, followed by a coloured
 * category phrase for category entries, and convertResultToString decides what text a chosen row
 * puts into the box.
 */
package kz.dalteto.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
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
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.Suggestion;
import kz.dalteto.model.SuggestionResponse;

public class TextSearchFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = Logger.makeLogTag("TextSearchFragment");

    /**
     * Created in onViewCreated, so it is null before the view exists; it holds the suggestion list
     * that SuggestionFilter rewrites on every filter pass.
     */
    private SuggestionAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppCompatAutoCompleteTextView searchTextView = (AppCompatAutoCompleteTextView) view.findViewById(R.id.fragment_text_search_ac_text_view);
        searchTextView.setOnItemClickListener(this);

        // The row layout is also kept as mResource and inflated by createViewFromResource, which
        // casts the inflated root to TextView, so any layout passed here needs a TextView root.
        mAdapter = new SuggestionAdapter(getContext(), android.R.layout.simple_dropdown_item_1line);
        searchTextView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows come from publishResults, so the item is either a plain suggestion or a category
        // entry built in performFiltering; only category entries carry a selected category.
        Suggestion item = (Suggestion) parent.getAdapter().getItem(position);
        if (item.getSelectedCategory() != null) {

        }
    }

    /**
     * Keeps the Suggestion list shown in the dropdown and draws each row itself, so category
     * entries get a styled suffix instead of ArrayAdapter's plain toString text.
     */
    private class SuggestionAdapter extends ArrayAdapter<Suggestion> implements Filterable {
        private Filter mFilter;
        @LayoutRes
        private int mResource;

        public SuggestionAdapter(Context context, @LayoutRes int resource) {
            super(context, resource);
            this.mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(LayoutInflater.from(getContext()), position, convertView, parent);
        }

        private View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
            TextView text = null;
            // A recycled row is reused as it is; only a missing row inflates a new one from
            // mResource.
            if (convertView == null) {
                text = (TextView) inflater.inflate(mResource, parent, false);
            } else {
                text = (TextView) convertView;
            }

            Suggestion item = getItem(position);
            SpannableStringBuilder spannable = new SpannableStringBuilder(item.getQuery());
            if (item.getSelectedCategory() != null) {
                int color = ContextCompat.getColor(text.getContext(), R.color.fragment_text_search_light_steel);
                // start is taken before the append so the span covers only the added phrase: for a
                // query of 5 characters the colour runs from index 5 to the new end, and the query
                // keeps the default colour.
                int start = spannable.length();

                String inString = " " + text.getContext().getString(R.string.fragment_text_search_in_category, item.getSelectedCategory().getLabel());
                spannable.append(inString);

                int end = spannable.length();
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at
                // either edge of the phrase.
                spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.setText(spannable);
            return text;
        }

        @Override
        public Filter getFilter() {
            // Created once per adapter and then reused, so every filter pass goes through the same
            // SuggestionFilter bound to this adapter.
            if (mFilter == null) {
                mFilter = new SuggestionFilter(this);
            }
            return mFilter;
        }
    }

    /**
     * Turns the typed text into suggestion rows: performFiltering builds the list, publishResults
     * copies it into the adapter, and convertResultToString picks the text a chosen row writes
     * into the box.
     */
    private class SuggestionFilter extends Filter {
        SuggestionAdapter mSuggestionAdapter;

        public SuggestionFilter(SuggestionAdapter suggestionAdapter) {
            this.mSuggestionAdapter = suggestionAdapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            try {
                // Runs on the Filter's worker thread, so the API calls here and in the category
                // loop stay off the main thread.
                SuggestionResponse suggestions = MarketApiClient.getMarketInstance().getSearchSuggestions(constraint.toString(), 5L, 0L, 0L);
                if (suggestions.getSuggestions() != null) {
                    List<Suggestion> suggestionList = new ArrayList<>(suggestions.getSuggestions().size());
                    // Example: with suggestions A (categories 3, 7, 9) and B, the list becomes A,
                    // A in 3, A in 7, B, so count is 4. The third category and any categories of
                    // later suggestions are ignored.
                    for (int i = 0; i < suggestions.getSuggestions().size(); i++) {
                        Suggestion suggestion = suggestions.getSuggestions().get(i);
                        suggestionList.add(suggestion);

                        // The top suggestion also gets entries for up to two of its categories
                        if (i == 0 && suggestion.getCategories() != null) {
                            for (int j = 0; j < suggestion.getCategories().size() && j < 2; j++) {
                                int catId = suggestion.getCategories().get(j);
                                Category category = MarketApiClient.getMarketInstance().getCategory(catId);
                                suggestionList.add(new Suggestion(suggestion, category));
                            }
                        }
                    }

                    // When the response has no suggestion list, values stays null and count stays
                    // 0, which publishResults treats as no rows.
                    filterResults.values = suggestionList;
                    filterResults.count = suggestionList.size();
                }
            } catch (MalformedURLException | ServerResponseException | NoConnectionException | AuthenticationException e) {
                // A failed request also returns the empty FilterResults, so the dropdown is
                // cleared rather than left with stale rows.
                handleException(e);
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (mSuggestionAdapter != null) {
                // Notification is switched off so that clear and addAll don't each refresh the
                // list; the single notifyDataSetChanged below publishes the final state.
                mSuggestionAdapter.setNotifyOnChange(false);
                mSuggestionAdapter.clear();
                // A count of 0 covers both failures and empty responses, where values may be null,
                // so addAll only runs with a real list.
                if (results.count > 0) {
                    mSuggestionAdapter.addAll((Collection<? extends Suggestion>) results.values);
                }
                mSuggestionAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Returns only the query, so choosing a category entry fills the box without the
            // coloured category phrase that the row shows.
            return ((Suggestion) resultValue).getQuery();
        }
    }
}
