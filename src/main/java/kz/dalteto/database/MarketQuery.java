/*
 * Holds the table names and the join expression for the common_parameters queries that the
 * provider builds.
 */
package kz.dalteto.database;

import kz.albevo.sdk.database.Query;

public class MarketQuery extends Query {

    protected static class MarketTable implements Query.Tables {
        static final String COMMON_PARAMS = MarketContractor.COMMON_PARAMETERS_PATH;
        /**
         * Yields parameter LEFT JOIN common_parameters ON
         * parameter.parameter_id=common_parameters.parameter_id, which keeps every parameter row
         * even when it has no match.
         */
        static final String COMMON_PARAMS_JOIN_PARAMETERS =
                "parameter" + " LEFT JOIN " + MarketTable.COMMON_PARAMS + " ON "
                        + "parameter" + "." + "parameter_id"
                        + "=" + MarketTable.COMMON_PARAMS + "." + MarketContractor.CommonParametersColumns.PARAMETER_ID;
    }

    protected static String PARAMETER_TABLE = "parameter";
    protected static String[] PARAMETER_PROJECTION = Query.ParameterQuery.PROJECTION;
}
