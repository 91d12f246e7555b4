/*
 * Builds one fixed search and checks it twice: first as the nested map toRequestParams returns,
 * then as the query string a GET request makes from that map. The map keeps scalars flat and nests
 * filters and ordering under query and orderBy. The query string flattens every nested level into
 * bracketed keys, with list positions written as indices.
 */
package kz.albevo.sdk;

import org.junit.Test;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.search.OrderBy;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.network.JsonRequest;
import kz.albevo.sdk.network.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The request parameters of a search for a text in a category and a region, within a price range,
 * cheapest first.
 */
public class SearchQueryBuilderTest {

    /**
     * Sets no offset, which the first test relies on to see offset left out.
     */
    private static SearchQueryBuilder search() {
        return new SearchQueryBuilder()
                .setCatId(12)
                .setText("audi a4")
                .putToData("region", "almaty")
                .setRangeToSystemData("price-KZT", 1000000, 5000000)
                .addOrderBy(new OrderBy("price-KZT", OrderBy.ASCENDING, true))
                .setStorageId(Storage.LIVE)
                .setLimit(20)
                .setWithAdverts(true);
    }

    /**
     * Takes alternating keys and values: an odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void requestParameters() {
        final Map<String, Object> params = search().toRequestParams();

        // The single category id is sent as a one-element list, withAdverts true as 1 and
        // Storage.LIVE as live. The price range becomes a from/to map under system_data, and the
        // ascending order becomes a list of name/sort maps.
        final Map<String, Object> expected = map(
                "catId", Collections.singletonList(12),
                "text", "audi a4",
                "storageId", "live",
                "limit", 20,
                "withAdverts", 1,
                "query", map(
                        "data", map("region", "almaty"),
                        "system_data", map("price-KZT", map("from", 1000000, "to", 5000000))),
                "orderBy", map(
                        "system_data", Collections.singletonList(map("name", "price-KZT", "sort", "asc"))));
        assertEquals(expected, params);
        assertFalse("offset 0 is not sent", params.containsKey("offset"));
    }

    @Test
    public void requestQueryString() throws Exception {
        // The anonymous subclass fixes the host to a local address and gives no credentials, so
        // the URL depends only on the path and the parameters.
        final Request<?> request = new JsonRequest(Request.Method.GET, APIClient.ADVERTS_SEARCH) {
            @Override
            protected String getHostString() {
                return "http://127.0.0.1:18080";
            }

            @Override
            protected String getCredentialsString() {
                return null;
            }
        };
        request.setParams(search().toRequestParams());

        final String url = request.getUrl();
        final String prefix = "http://127.0.0.1:18080/v1/adverts/search.json?";
        assertEquals(prefix, url.substring(0, prefix.length()));
        final Set<String> pairs = new HashSet<>();
        // Pairs are split on & and decoded one at a time, which holds as long as no value contains
        // & or =. Decoding turns the encoded brackets and the space back into plain text.
        for (String pair : url.substring(prefix.length()).split("&")) {
            pairs.add(URLDecoder.decode(pair, "UTF-8"));
        }
        // Compared as a set, so the order in which the request writes the pairs does not matter.
        assertEquals(new HashSet<>(Arrays.asList(
                "catId[0]=12",
                "text=audi a4",
                "storageId=live",
                "limit=20",
                "withAdverts=1",
                "query[data][region]=almaty",
                "query[system_data][price-KZT][from]=1000000",
                "query[system_data][price-KZT][to]=5000000",
                "orderBy[system_data][0][name]=price-KZT",
                "orderBy[system_data][0][sort]=asc")), pairs);
    }
}
