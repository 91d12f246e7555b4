/*
 * Shared catalogue of content URIs, MIME types and column names for the providers and database
 * helpers. Each nested table class builds its URIs from a caller-given authority through
 * buildBaseUri, appends a fixed path and optionally an id, and pairs with a columns interface
 * naming its SQLite columns. MIME types join the Android dir or item cursor prefix with the
 * table's path. Paged URIs carry an encoded query "limit=offset,count", which CoreContentProvider
 * reads back with getQueryParameter("limit").
 */
package kz.albevo.sdk.database;

import android.net.Uri;
import android.provider.BaseColumns;

class Contractor {
    /**
     * Item and dir prefixes are suffixed with "." and a path, e.g. the favorite item type ends in
     * ".favorite_adverts".
     */
    private static final String BASE_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.torvilio_sdk";
    private static final String BASE_CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.torvilio_sdk";
    /**
     * Used with encodedQuery so the comma is not percent-encoded; offset 20 and count 10 give
     * "limit=20,10", which SQLite reads as skip 20, take 10.
     */
    protected final static String LIMIT = "limit=";
    private static final String PATH_PARAMETER = "parameter";
    private static final String PATH_DEPENDENT = "dependent";
    private static final String PATH_CATEGORY = "category";
    private static final String PATH_SECTION = "section";
    private static final String PATH_SORT = "sort";
    /**
     * Doubles as the SQL table name: FavoriteContentProvider passes it to insert and table(), and
     * it equals the name in FavoriteDatabase's CREATE TABLE.
     */
    public final static String PATH_FAVORITE = "favorite_adverts";
    private static final String PATH_PHONE_RULE = "phone_rule";

    private static Uri buildBaseUri(String authority) {
        return Uri.parse("content://" + authority);
    }

    /**
     * Phone rule URIs and MIME types, with columns from PhoneRuleColumns and _id from BaseColumns.
     */
    static class PhoneRuleTable implements BaseColumns, PhoneRuleColumns {
        static final String CONTENT_TYPE = BASE_CONTENT_TYPE_DIR + "." + PATH_PHONE_RULE;
        static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + "." + PATH_PHONE_RULE;

        static Uri buildContentUri(String authority) {
            return buildBaseUri(authority).buildUpon().appendPath(PATH_PHONE_RULE).build();
        }

        static Uri buildContentUri(String authority, long  id) {
            return buildContentUri(authority).buildUpon().appendPath(id + "").build();
        }

        static Uri buildContentUri(String authority, int limit, int offset) {
            return buildBaseUri(authority).buildUpon().encodedQuery(LIMIT + offset + "," + limit).appendPath(PATH_PHONE_RULE).build();
        }
    }
    interface PhoneRuleColumns {
        String PHONE_RULE_ID = "phone_rule_id";
        String PHONE_RULE_FORMAT = "phone_rule_format";
        String PHONE_RULE_COUNTRY = "phone_rule_country";
        String PHONE_RULE_REGION = "phone_rule_region";
        String PHONE_RULE_DESCRIPTION = "phone_rule_description";
    }

    /**
     * Favorites URIs and types; the matching columns are created by FavoriteDatabase.
     */
    public static class FavoriteAdvertsTable implements FavoriteAdvertsColumns, BaseColumns {
        protected final static String CONTENT_TYPE = BASE_CONTENT_TYPE_DIR + "." + PATH_FAVORITE;
        protected final static String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + "." + PATH_FAVORITE;

        protected static Uri buildContentUri(String authority) {
            return buildBaseUri(authority).buildUpon().appendPath(PATH_FAVORITE).build();
        }

        protected static Uri buildFavoriteUri(String authority, String favoriteId) {
            return buildContentUri(authority).buildUpon().appendPath(favoriteId).build();
        }

        protected static Uri buildParameterUri(String authority, int offset, int limit) {
            return buildContentUri(authority).buildUpon().encodedQuery(LIMIT + offset + "," + String.valueOf(limit)).build();
        }
    }

    /**
     * Column names used in FavoriteDatabase's CREATE TABLE statement and read by
     * FavoriteContentProvider.
     */
    interface FavoriteAdvertsColumns {
        String FAVORITE_ID = "favorite_id";
        String FAVORITE_ADVERT_JSON = "favorite_advert_json";
        String FAVORITE_ADVERT_ADDED_DATE = "added_date";
        String FAVORITE_ADVERT_IS_FAVORITE = "is_favorite";
        String FAVORITE_ADVERT_IS_TO_SEND = "is_to_send";
        String FAVORITE_ADVERT_STORAGE = "storage";
        String FAVORITE_ADVERT_NOTE = "note";
    }

    /**
     * Builds only URIs here, and declares no MIME types.
     */
    public static class SectionCategoryTable implements SectionCategoryColumns, BaseColumns {

        protected static Uri buildSectionCategoryUri(String authority) {
            return buildBaseUri(authority).buildUpon().appendPath(PATH_SECTION).appendPath(PATH_CATEGORY).build();
        }

        protected static Uri buildSectionCategoryUri(String authority, String sectionId) {
            return buildSectionCategoryUri(authority).buildUpon().appendPath(sectionId).build();
        }

        protected static Uri buildSectionSectionUri(String authority) {
            return buildBaseUri(authority).buildUpon().appendPath(PATH_SECTION).appendPath(PATH_SECTION).build();
        }

        protected static Uri buildSectionSectionUri(String authority, String parentId) {
            return buildSectionSectionUri(authority).buildUpon().appendPath(parentId).build();
        }

        /**
         * Returns path segment index 2, the id appended by either overload taking an id: [section,
         * category, 42] gives "42". Fewer than three segments throw IndexOutOfBoundsException.
         */
        protected static String getSectionId(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    interface SectionCategoryColumns {
        String SECTION_ID = "section_id";
        String CATEGORY_ID = "category_id";
        String CATEGORY_TYPE = "category_type";
        String SECTION_POSITION = "section_position";

    }

    public static class SectionTable implements SectionColumns, BaseColumns {
        protected static final String CONTENT_TYPE = BASE_CONTENT_TYPE_DIR + "." + PATH_SECTION;
        protected static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + "." + PATH_SECTION;

        protected static Uri buildContentUri(String authority) {
            return buildBaseUri(authority).buildUpon().appendPath(PATH_SECTION).build();
        }

        protected static Uri buildSectionUri(String authority, String sectionId) {
            return buildContentUri(authority).buildUpon().appendPath(sectionId).build();
        }
    }

    interface SectionColumns {
        String SECTION_ID = "section_id";
        String SECTION_NAME = "section_name";
        String SECTION_VERSION = "section_version";
        String SECTION_UPDATED_AT = "section_updated_at";
        String SECTION_LABEL = "section_label";
        String SECTION_LABEL_KAZ = "section_label_kaz";
        String SECTION_LABEL_ENG = "section_label_eng";
    }

    public static class DependentTable implements DependentColumns, BaseColumns {

        protected static Uri buildContentUri(String authority) {
            return ParameterTable.buildContentUri(authority).buildUpon().appendPath(PATH_DEPENDENT).build();
        }

        protected static Uri buildDependentParameterUri(String authority, String dependentId) {
            return buildContentUri(authority).buildUpon().appendPath(dependentId).build();
        }
    }

    interface DependentColumns {
        String PARAMETER_ID = "parameter_id";
        String DEPENDENT_ID = "dependent_id";
        String DEPENDENT_KEY = "dependent_key";
    }

    /**
     * Sort URIs; SortColumns reuses the same category_id and parameter_id strings as
     * CategoryColumns and ParameterColumns.
     */
    public static class SortTable implements SortColumns, BaseColumns {
        protected static final String CONTENT_TYPE = BASE_CONTENT_TYPE_DIR + "." + PATH_SORT;
        protected static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + "." + PATH_SORT;

        protected static Uri buildContentUri(String authority) {
            return buildBaseUri(authority).buildUpon().appendPath(PATH_SORT).build();
        }

        protected static Uri buildSortUri(String authority, String sortId) {
            return buildContentUri(authority).buildUpon().appendPath(sortId).build();
        }
    }

    interface SortColumns {
        String SORT_TYPE_ID = "sort_type_id";
        String CATEGORY_ID = "category_id";
        String PARAMETER_ID = "parameter_id";
    }

    public static class CategoryTable implements CategoryColumns, BaseColumns {
        protected static final String CONTENT_TYPE = BASE_CONTENT_TYPE_DIR + "." + PATH_CATEGORY;
        protected static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + "." + PATH_CATEGORY;

        protected static Uri buildContentUri(String authority) {
            return buildBaseUri(authority).buildUpon().appendPath(PATH_CATEGORY).build();
        }

        protected static Uri buildCategoryUri(String authority, String categoryId) {
            return buildContentUri(authority).buildUpon().appendPath(categoryId).build();
        }
    }

    interface CategoryColumns {
        String CATEGORY_ID = "category_id";
        String CATEGORY_NAME = "category_name";
        String CATEGORY_VERSION = "category_version";
        String CATEGORY_UPDATED_AT = "category_updated_at";
        String CATEGORY_LABEL = "category_label";
        String CATEGORY_LABEL_KAZ = "category_label_kaz";
        String CATEGORY_LABEL_ENG = "category_label_eng";
    }

    /**
     * Also implements HtmlValueColumns, so html value column names are reachable through
     * ParameterTable.
     */
    public static class ParameterTable implements ParameterColumns, HtmlValueColumns, BaseColumns {
        protected static final String CONTENT_TYPE = BASE_CONTENT_TYPE_DIR + "." + PATH_PARAMETER;
        protected static final String CONTENT_ITEM_TYPE = BASE_CONTENT_TYPE_ITEM + "." + PATH_PARAMETER;

        protected static Uri buildContentUri(String authority) {
            return buildBaseUri(authority).buildUpon().appendPath(PATH_PARAMETER).build();
        }

        protected static Uri buildParameterCategory(String authority, String categoryId) {
            return buildContentUri(authority).buildUpon().appendPath(PATH_CATEGORY).appendPath(categoryId).build();
        }

        protected static Uri buildParameterCategorySortType(String authority, String categoryId, String sortTypeId) {
            // The literal "sort" equals PATH_SORT, giving
            // .../parameter/category/<categoryId>/sort/<sortTypeId>.
            return buildParameterCategory(authority, categoryId).buildUpon().appendPath("sort").appendPath(sortTypeId).build();
        }

        protected static Uri buildParameterUri(String authority, String parameterId) {
            // Same result as buildContentUri followed by appending parameterId.
            return buildBaseUri(authority).buildUpon().appendPath(PATH_PARAMETER).appendPath(parameterId).build();
        }

        protected static Uri buildParameterUri(String authority, int offset, int limit) {
            // Arguments are (offset, limit), as in FavoriteAdvertsTable: offset 40 and limit 20
            // give ?limit=40,20.
            return buildContentUri(authority).buildUpon().encodedQuery(LIMIT + offset + "," + limit).build();
        }
    }

    interface ParameterColumns {
        String PARAMETER_ID = "parameter_id";
        String PARAMETER_LABEL = "parameter_label";
        String PARAMETER_LABEL_KAZ = "parameter_label_kaz";
        String PARAMETER_LABEL_ENG = "parameter_label_eng";
        String PARAMETER_VALIDATOR = "parameter_validator";
        String PARAMETER_VERSION = "parameter_version";
        String PARAMETER_UPDATED_AT = "parameter_updated_at";
        String PARAMETER_NAME = "parameter_name";
        String PARAMETER_TYPE = "parameter_type";
        String PARAMETER_FORM_LABEL = "parameter_form_label";
        String PARAMETER_REQUIRED = "parameter_required";
        String PARAMETER_PARENT_ID = "parameter_parent_id";
        String PARAMETER_HAS_DEPENDENTS = "parameter_has_dependents";
        String PARAMETER_IS_MODERATED = "parameter_is_moderated";

    }

    interface HtmlValueColumns {
        String HTML_VALUE_TYPE = "html_value_type";
        String HTML_VALUE_ELEMENT = "html_value_element";
        String HTML_VALUE_ELEMENT_SEARCH = "element_search";
        String HTML_VALUE_VALUES = "html_value_values";
    }
}
