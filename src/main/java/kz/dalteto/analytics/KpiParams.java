/*
 * Attribute keys for KPI events; REGION is also the lookup key in an advert's data map.
 */
package kz.dalteto.analytics;

class KpiParams {
    static final String ADVERT_ID = "advert_id";
    static final String ADVERT_STORAGE = "advert_storage";
    static final String USER_ID = "user_id";
    static final String SECTION = "section";
    static final String CATEGORY = "category";
    static final String REGION = "region";
}
