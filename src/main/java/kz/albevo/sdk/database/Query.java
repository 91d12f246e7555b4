/*
 * Collects the column lists of the SDK's queries on categories, sections, parameters and favorite
 * adverts. The names come from Contractor, and the readers named on each interface take a cursor's
 * values by index, so index i of a PROJECTION is column i of the result. Adding a column at the
 * end keeps the earlier indexes valid, while inserting or reordering shifts them. Each array is a
 * shared constant reference, but its elements can still be changed, so callers must not write into
 * it; SelectionBuilder.mapColumns copies it for this reason.
 */
package kz.albevo.sdk.database;

/**
 * Projections of the SDK's queries. The readers take the columns by position, so each PROJECTION
 * must keep its order.
 */
public class Query {

    /**
     * Marks the table-name holders of an app's own queries.
     */
    public interface Tables {
    }

    /**
     * Read by DatabaseManager.getCategory(Cursor).
     */
    public interface CategoryQuery {
        /**
         * Seven columns: id at 0, version at 1, name at 2, the default, English and Kazakh labels
         * at 3 to 5, and the update time at 6.
         */
        String[] PROJECTION = {
                Contractor.CategoryTable.CATEGORY_ID,
                Contractor.CategoryTable.CATEGORY_VERSION,
                Contractor.CategoryTable.CATEGORY_NAME,
                Contractor.CategoryTable.CATEGORY_LABEL,
                Contractor.CategoryTable.CATEGORY_LABEL_ENG,
                Contractor.CategoryTable.CATEGORY_LABEL_KAZ,
                Contractor.CategoryTable.CATEGORY_UPDATED_AT
        };
    }

    /**
     * Read by DatabaseManager.getSection(Cursor).
     */
    public interface SectionQuery {
        /**
         * Uses the same seven-column layout as categories, so the two readers can share index
         * positions.
         */
        String[] PROJECTION = {
                Contractor.SectionTable.SECTION_ID,
                Contractor.SectionTable.SECTION_VERSION,
                Contractor.SectionTable.SECTION_NAME,
                Contractor.SectionTable.SECTION_LABEL,
                Contractor.SectionTable.SECTION_LABEL_ENG,
                Contractor.SectionTable.SECTION_LABEL_KAZ,
                Contractor.SectionTable.SECTION_UPDATED_AT
        };
    }

    /**
     * Read by DatabaseManager.getParameter(Cursor).
     */
    public interface ParameterQuery {
        /**
         * Eighteen columns: indexes 0 to 12 hold the parameter's own fields, 13 to 15 its HTML
         * value element, type and values, 16 the parent id and 17 the search element.
         */
        String[] PROJECTION = {
                Contractor.ParameterTable.PARAMETER_ID,
                Contractor.ParameterTable.PARAMETER_VERSION,
                Contractor.ParameterTable.PARAMETER_NAME,
                Contractor.ParameterTable.PARAMETER_LABEL,
                Contractor.ParameterTable.PARAMETER_LABEL_ENG,
                Contractor.ParameterTable.PARAMETER_LABEL_KAZ,
                Contractor.ParameterTable.PARAMETER_FORM_LABEL,
                Contractor.ParameterTable.PARAMETER_TYPE,
                Contractor.ParameterTable.PARAMETER_VALIDATOR,
                Contractor.ParameterTable.PARAMETER_REQUIRED,
                Contractor.ParameterTable.PARAMETER_IS_MODERATED,
                Contractor.ParameterTable.PARAMETER_HAS_DEPENDENTS,
                Contractor.ParameterTable.PARAMETER_UPDATED_AT,
                Contractor.ParameterTable.HTML_VALUE_ELEMENT,
                Contractor.ParameterTable.HTML_VALUE_TYPE,
                Contractor.ParameterTable.HTML_VALUE_VALUES,
                Contractor.ParameterTable.PARAMETER_PARENT_ID,
                Contractor.ParameterTable.HTML_VALUE_ELEMENT_SEARCH
        };
    }

    /**
     * Read by FavoriteDatabaseManager.getFavoriteAdvertisement(Cursor).
     */
    public interface FavoriteAdverts {
        /**
         * Seven columns: the id at 0, the advert's JSON at 1, the date added at 2, the favorite
         * and to-send flags at 3 and 4, the storage at 5 and the note at 6.
         */
        String[] PROJECTION = {
                Contractor.FavoriteAdvertsTable.FAVORITE_ID,
                Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_JSON,
                Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_ADDED_DATE,
                Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_IS_FAVORITE,
                Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_IS_TO_SEND,
                Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_STORAGE,
                Contractor.FavoriteAdvertsTable.FAVORITE_ADVERT_NOTE
        };
    }
}
