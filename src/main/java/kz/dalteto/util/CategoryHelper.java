/*
 * Picks a category's display name: estate category names found in sEstateKeys get a localized
 * string resource, and any other category keeps the label it carries.
 */
package kz.dalteto.util;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import kz.albevo.sdk.api.models.Category;
import kz.dalteto.R;

public class CategoryHelper {
    /**
     * Keys are the same strings as the constants in EstateCategory, each mapped to the string
     * resource shown for it. The double-brace form fills an anonymous HashMap subclass once, when
     * the class loads. The map is public, static and mutable, so an entry changed elsewhere
     * changes every later lookup.
     */
    public static Map<String, Integer> sEstateKeys = new HashMap<String, Integer>() {{
        put("prodam-kvartiru", R.string.fragment_category_prodam_kvartiru);
        put("sdam-kvartiru", R.string.fragment_category_sdam_kvartiru);
        put("kuplu-kvartiru", R.string.fragment_category_kuplu_kvartiru);
        put("snimu-kvartiru", R.string.fragment_category_snimu_kvartiru);

        put("prodam-dom", R.string.fragment_category_prodam_dom);
        put("sdam-dom", R.string.fragment_category_sdam_dom);
        put("kuplyu-dom", R.string.fragment_category_kuplyu_dom);
        put("snimu-dom", R.string.fragment_category_snimu_dom);

        put("prodam-komnatu", R.string.fragment_category_prodam_komnatu);
        put("sdam-komnatu", R.string.fragment_category_sdam_komnatu);
        put("kuplyu-komnatu", R.string.fragment_category_kuplyu_komnatu);
        put("snimu-komnatu", R.string.fragment_category_snimu_komnatu);

        put("prodam-uchastok", R.string.fragment_category_prodam_uchastok);
        put("sdam-uchastok", R.string.fragment_category_sdam_uchastok);
        put("kuplyu-uchastok", R.string.fragment_category_kuplyu_uchastok);
        put("snimu-uchastok", R.string.fragment_category_snimu_uchastok);

        put("prodam-ofis", R.string.fragment_category_prodam_ofis);
        put("sdam-ofis", R.string.fragment_category_sdam_ofis);
        put("kuplyu-ofis", R.string.fragment_category_kuplyu_ofis);
        put("snimu-ofis", R.string.fragment_category_snimu_ofis);

        put("prodam-zdanie", R.string.fragment_category_prodam_zdanie);
        put("snimuu-zdanie", R.string.fragment_category_snimuu_zdanie);
        put("sdam-zdanie", R.string.fragment_category_sdam_zdanie);
        put("kuplyu-zdanie", R.string.fragment_category_kuplyu_zdanie);

        put("prodam-magazin", R.string.fragment_category_prodam_magazin);
        put("sdam-magazin", R.string.fragment_category_sdam_magazin);
        put("kuplyu-magazin", R.string.fragment_category_kuplyu_magazin);
        put("snimu-magazin", R.string.fragment_category_snimu_magazin);

        put("prodam-prombazu", R.string.fragment_category_prodam_prombazu);
        put("sdam-prombazu", R.string.fragment_category_sdam_prombazu);
        put("kuplyu-prombazu", R.string.fragment_category_kuplyu_prombazu);
        put("snimu-prombazu", R.string.fragment_category_snimu_prombazu);

        put("prodam-prochee", R.string.fragment_category_prodam_prochee);
        put("sdam-prochee", R.string.fragment_category_sdam_prochee);
        put("snimu-prochee", R.string.fragment_category_snimu_prochee);
        put("kuplyu-prochee", R.string.fragment_category_kuplyu_prochee);
    }};

    public static String getCategoryValidName(@NonNull Category category, Context context) {
        String categoryName = category.getName();
        // Example: a category named "sdam-dom" gives the text of
        // R.string.fragment_category_sdam_dom. A name not in the map returns category.getLabel()
        // without touching context. Lookup is by exact, case-sensitive name.
        return sEstateKeys.containsKey(categoryName) ?
                context.getString(sEstateKeys.get(categoryName)) :
                category.getLabel();
    }
}
