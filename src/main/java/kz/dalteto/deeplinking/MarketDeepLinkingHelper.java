/*
 * Fills a search builder from a deep link's path and query. Path segments are read from the end
 * backwards: "--" segments are treated as SEO parameters, and the first plain segment as a
 * category. Query parameters are parsed and added afterwards. Two link parameter names are renamed
 * to the names the base helper expects, and a text parameter also sets the builder's free text.
 */
package kz.dalteto.deeplinking;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.search.DeepLinkingSearchHelper;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.util.Logger;

public class MarketDeepLinkingHelper extends DeepLinkingSearchHelper {

    /**
     * Query names that differ from parameter names. For example, "term" is handled as "text" and
     * "photo" as "hasphoto".
     */
    private static final Map<String, String> HARDCODED_PARAMETER_NAMES = new HashMap<String, String>() {{
        put("term", "text");
        put("photo", "hasphoto");
    }};

    private static final String TAG = Logger.makeLogTag("MarketDeepLinkingHelper");

    public MarketDeepLinkingHelper(@Nullable SearchQueryBuilder builder) {
        super(builder);
    }

    @NonNull
    public Map<Parameter, Object> setParamsToBuilder(@NonNull Uri data) {
        Map<Parameter, Object> parameters = new HashMap<>();
        List<String> pathSegments = data.getPathSegments();
        // The loop stops at index 1, so segment 0, which holds the region in DeepLinkUriParser, is
        // never read. For example, [almaty, phones, brand--apple] parses "brand--apple" as
        // parameters, then takes "phones" as the category and stops.
        for (int i = pathSegments.size() - 1; i > 0; i--) {
            String segment = pathSegments.get(i);
            if (segment.contains(DeepLinkUriParser.PARAMS_PATTERN)) {
                Map<Parameter, Object> seoParameters = getSEOParamsMap(segment);
                addParamsFromSEO(seoParameters);
                parameters.putAll(seoParameters);
                if(seoParameters.isEmpty()){
                    Logger.e(TAG, "Error parsing seo params",new IllegalArgumentException("SEO params list is empty " + segment));
                }
            } else {
                Category category = getCategory(segment);
                addCategory(category);
                if(category == null){
                    Logger.e(TAG, "Error parsing category",new IllegalArgumentException("Category is null. Segment name " + segment));
                }
                // Only one category is taken. Segments to its left are ignored, even if they
                // contain "--".
                break;
            }
        }
        String query = data.getQuery();
        if (query != null && !query.isEmpty()) {
            Map<List<String>, Object> listParamsNames = getParamsNamesMap(query);
            if(listParamsNames.isEmpty()){
                Logger.e(TAG, "Error parsing query", new IllegalArgumentException("Query parameters is empty " + query + " Path " +  data.getPath()));
            }
            addParams(listParamsNames);
            Map<Parameter, Object> paramsMap = getParamsObjectsMap(listParamsNames);
            // Query parameters are merged after path parameters, so on a duplicate key the query
            // value replaces the path value in the returned map.
            parameters.putAll(paramsMap);
        }
        return parameters;
    }

    @NonNull
    @Override
    protected String getParameterName(@NonNull String name) {
        // Names without a hard-coded mapping go to the base implementation.
        return HARDCODED_PARAMETER_NAMES.containsKey(name) ? HARDCODED_PARAMETER_NAMES.get(name) : super.getParameterName(name);
    }

    @NonNull
    @Override
    protected SearchQueryBuilder addOneStringParam(@NonNull String name, @NonNull Object value, @NonNull SearchQueryBuilder searchQueryBuilder) {
        // The name is compared after mapping, so both "term" and "text" set the free text before
        // the base class handles the parameter.
        if ("text".equals(getParameterName(name))) {
            searchQueryBuilder.setText(String.valueOf(value));
        }
        return super.addOneStringParam(name, value, searchQueryBuilder);
    }
}
