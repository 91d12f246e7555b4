package kz.dalteto;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Settings;
import kz.dalteto.data.MarketJsonParser;
import kz.dalteto.model.Suggestion;
import kz.dalteto.ui.fragment.AdvertListUpdatable;
import kz.dalteto.ui.widget.ScoreView;

/**
 * Static access to the app's stored settings. {@link #init(Context)} must run first (the
 * Application does it). Every write is applied at once, so callers never commit.
 */
public final class AppSettings {
    private static final String TAG = Logger.makeLogTag("AppSettings");

    private static final String PREFS_NAME = "app_settings";
    private static final String LIST_APPEARANCE_KEY = "list_appearance";
    private static final String SECTIONS_LIST_KEY = "sections_list";
    private static final String SECTIONS_CATEGORY_KEY = "sections_category";
    private static final String SECTION_COUNTER_KEY = "section_counter_";
    private static final String SUGGESTIONS_KEY = "last_suggestions";
    private static final String EMAIL_KEY = "last_saved_email";
    private static final String CURRENCY_KEY = "currency";
    private static final String LAST_REVIEWED_VERSION_KEY = "last_reviewed_version";

    private static final String DEFAULT_CURRENCY = "KZT";

    /**
     * How many selected suggestions are kept, the newest first.
     */
    private static final int SUGGESTIONS_LIMIT = 5;

    /**
     * Advert views after which the rating prompt asks its first question.
     */
    private static final int LIKE_QUESTION_VIEWS = 5;

    private static SharedPreferences sPreferences;
    private static Settings.Editor sEditor;

    public static void init(@NonNull Context context) {
        sPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sEditor = new PreferencesEditor(sPreferences);
    }

    @NonNull
    public static Settings.Editor getEditor() {
        return sEditor;
    }

    // region list appearance

    /**
     * @return {@link AdvertListUpdatable#GRID} or {@link AdvertListUpdatable#LIST}; grid until
     * the user chooses
     */
    public static int getListChangeAppearance() {
        return sEditor.getInt(LIST_APPEARANCE_KEY, AdvertListUpdatable.GRID);
    }

    public static void saveListAppearance(int listType) {
        sEditor.putInt(LIST_APPEARANCE_KEY, listType);
    }

    // endregion

    // region sections

    /**
     * Keeps the chosen section path and the category it led to; nulls clear them.
     */
    public static void saveSectionsList(@Nullable List<Long> sections, @Nullable Category category) {
        if (sections == null) {
            sEditor.remove(SECTIONS_LIST_KEY);
        } else {
            sEditor.putString(SECTIONS_LIST_KEY, TextUtils.join(",", sections));
        }
        if (category == null) {
            sEditor.remove(SECTIONS_CATEGORY_KEY);
        } else {
            sEditor.putLong(SECTIONS_CATEGORY_KEY, category.getId());
        }
    }

    public static void saveSectionCounters(@NonNull Map<Long, Long> counters) {
        for (Map.Entry<Long, Long> counter : counters.entrySet()) {
            sEditor.putLong(SECTION_COUNTER_KEY + counter.getKey(), counter.getValue());
        }
    }

    /**
     * @return the last saved advert count of the section, or 0
     */
    public static long getCounterByKey(long sectionId) {
        return sEditor.getLong(SECTION_COUNTER_KEY + sectionId, 0);
    }

    // endregion

    // region suggestions

    /**
     * Puts the suggestion first in the saved list, dropping an older one with the same query.
     */
    public static synchronized void saveSelectedSuggestion(@NonNull Suggestion suggestion) {
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode saved = mapper.createArrayNode();
        saved.add(toJson(mapper, suggestion));
        for (Suggestion old : getLastSavedSuggestions()) {
            if (saved.size() < SUGGESTIONS_LIMIT && !TextUtils.equals(old.getQuery(), suggestion.getQuery())) {
                saved.add(toJson(mapper, old));
            }
        }
        sEditor.putString(SUGGESTIONS_KEY, saved.toString());
    }

    @NonNull
    public static List<Suggestion> getLastSavedSuggestions() {
        String saved = sEditor.getString(SUGGESTIONS_KEY, "");
        if (!saved.isEmpty()) {
            try {
                return MarketJsonParser.parseSuggestionList(new ObjectMapper().readTree(saved));
            } catch (IOException e) {
                Logger.e(TAG, "Error reading saved suggestions", e);
            }
        }
        return new ArrayList<>();
    }

    private static JsonNode toJson(@NonNull ObjectMapper mapper, @NonNull Suggestion suggestion) {
        ObjectNode node = mapper.createObjectNode();
        node.put(Suggestion.QUERY, suggestion.getQuery());
        if (suggestion.getCategories() != null) {
            ArrayNode categories = node.putArray(Suggestion.CATEGORIES);
            for (Integer category : suggestion.getCategories()) {
                categories.add(category);
            }
        }
        node.put(Suggestion.IS_SHOWN, suggestion.isShown() ? 1 : 0);
        if (suggestion.getTargetCategory() != null) {
            ArrayNode targets = node.putArray(Suggestion.TARGET_CATEGORY);
            for (Integer category : suggestion.getTargetCategory()) {
                targets.add(category);
            }
        }
        node.put(Suggestion.IS_TARGET_PAGE_SHOWN, suggestion.isTargetPageShown() ? 1 : 0);
        node.put(Suggestion.NUMBER_QUERIES, suggestion.getNumberQueries());
        return node;
    }

    // endregion

    public static void saveEmail(@Nullable String email) {
        sEditor.putString(EMAIL_KEY, email);
    }

    @Nullable
    public static String getLastSavedEmail() {
        return sEditor.getString(EMAIL_KEY, null);
    }

    /**
     * @return the currency code prices are sorted in
     */
    @NonNull
    public static String getCurrency() {
        return sEditor.getString(CURRENCY_KEY, DEFAULT_CURRENCY);
    }

    // region rating prompt (ScoreView)

    /**
     * @param increment true counts one more search, false resets the count
     */
    public static void saveSearchesCount(boolean increment) {
        sEditor.putInt(ScoreView.COUNT_SEARCHES_KEY, increment ? getSearchesCount() + 1 : 0);
    }

    public static int getSearchesCount() {
        return sEditor.getInt(ScoreView.COUNT_SEARCHES_KEY, 0);
    }

    /**
     * @param increment true counts one more advert view, false resets the count
     */
    public static void saveAdvertsViewCount(boolean increment) {
        sEditor.putInt(ScoreView.COUNT_ADVERT_VIEWS_KEY, increment ? getAdvertsViewCount() + 1 : 0);
    }

    public static int getAdvertsViewCount() {
        return sEditor.getInt(ScoreView.COUNT_ADVERT_VIEWS_KEY, 0);
    }

    /**
     * @return true until the user has answered the prompt in this version of the app
     */
    public static boolean isCurrentVersionNeedsReview() {
        return sEditor.getInt(LAST_REVIEWED_VERSION_KEY, -1) < BuildConfig.VERSION_CODE;
    }

    public static void saveLastReviewedVersion() {
        sEditor.putInt(LAST_REVIEWED_VERSION_KEY, BuildConfig.VERSION_CODE);
        sEditor.putBoolean(ScoreView.IS_REVIEWED_KEY, true);
    }

    /**
     * The first question is due when the prompt was left unanswered, an advert was saved to
     * favorites, or enough adverts were viewed since the counters were reset.
     */
    public static boolean isLikeQuestionNeeded() {
        return sEditor.getBoolean(ScoreView.NOTHING_SELECTED_KEY, false)
                || sEditor.getBoolean(ScoreView.IS_FAVORITE_SAVED, false)
                || getAdvertsViewCount() >= LIKE_QUESTION_VIEWS;
    }

    // endregion

    /**
     * The SDK's key-value editor over the app's preferences file.
     */
    private static class PreferencesEditor implements Settings.Editor {
        private final SharedPreferences mPreferences;

        PreferencesEditor(SharedPreferences preferences) {
            mPreferences = preferences;
        }

        @Override
        public void putInt(@NonNull String key, int value) {
            mPreferences.edit().putInt(key, value).apply();
        }

        @Override
        public void putLong(@NonNull String key, long value) {
            mPreferences.edit().putLong(key, value).apply();
        }

        @Override
        public void putBoolean(@NonNull String key, boolean value) {
            mPreferences.edit().putBoolean(key, value).apply();
        }

        @Override
        public void putString(@NonNull String key, @Nullable String value) {
            mPreferences.edit().putString(key, value).apply();
        }

        @Override
        public int getInt(@NonNull String key, int defaultValue) {
            return mPreferences.getInt(key, defaultValue);
        }

        @Override
        public long getLong(@NonNull String key, long defaultValue) {
            return mPreferences.getLong(key, defaultValue);
        }

        @Override
        public boolean getBoolean(@NonNull String key, boolean defaultValue) {
            return mPreferences.getBoolean(key, defaultValue);
        }

        @Override
        public String getString(@NonNull String key, String defaultValue) {
            return mPreferences.getString(key, defaultValue);
        }

        @Override
        public void remove(@NonNull String key) {
            mPreferences.edit().remove(key).apply();
        }

        @Override
        public void clear() {
            mPreferences.edit().clear().apply();
        }
    }

    private AppSettings() {
    }
}
