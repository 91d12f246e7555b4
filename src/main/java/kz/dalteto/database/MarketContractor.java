/*
 * Defines the URI path, MIME types and URI helpers for the common_parameters table, which the
 * provider and the database manager share.
 */
package kz.dalteto.database;

import android.net.Uri;
import android.provider.BaseColumns;

class MarketContractor {
    private static final String BASE_CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.market";
    private static final String BASE_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.market";

    static final String COMMON_PARAMETERS_PATH = "common_parameters";
    protected static final String LIMIT = "limit=";

    private static Uri buildBaseUri(String authority) {
        return Uri.parse("content://" + authority);
    }


    protected interface CommonParametersColumns {
        String PARAMETER_ID = "parameter_id";
    }


    protected static class CommonParametersTable implements BaseColumns, CommonParametersColumns {
        /**
         * For example, the directory type becomes
         * vnd.android.cursor.dir/vnd.market.common_parameters.
         */
        protected static final String CONTENT_TYPE = MarketContractor.BASE_CONTENT_TYPE_DIR + "." + COMMON_PARAMETERS_PATH;
        protected static final String CONTENT_ITEM_TYPE = MarketContractor.BASE_CONTENT_TYPE_ITEM + "." + COMMON_PARAMETERS_PATH;


        protected static Uri buildContentUri(String authority) {
            return buildBaseUri(authority).buildUpon().appendPath(COMMON_PARAMETERS_PATH).build();
        }

        protected static Uri buildCommonParametersUri(String authority, long parameterId) {
            return buildContentUri(authority).buildUpon().appendPath("" + parameterId).build();
        }

        /**
         * Returns the segment after common_parameters, such as "42"; a URI with fewer than two
         * segments throws IndexOutOfBoundsException.
         */
        protected static String getParameterId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }
}
