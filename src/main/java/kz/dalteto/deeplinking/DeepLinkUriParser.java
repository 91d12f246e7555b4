/*
 * Turns an incoming link into the Intent for the screen it should open. dispatchUri first unwraps
 * a link carried in a deffer parameter, and keeps it only when its host is a market.kz host. It
 * then tries, in order, an advert id in the path, a user activation link, a search or section path
 * and the bare main page; anything else opens in DeepLinkingWebActivity. Links that are not web
 * URLs, and deffer targets with another host, go to MainActivity. Search links become a
 * SearchQueryBuilder, filled through MarketDeepLinkingHelper, DatabaseManager section lookups and
 * a region taken from the first path segment.
 */
package kz.dalteto.deeplinking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.ApiCredential;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.database.DatabaseManager;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.RegionManager;
import kz.dalteto.model.Region;
import kz.dalteto.ui.AdvertActivity;
import kz.dalteto.ui.DeepLinkingWebActivity;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.ui.MyProfileActivity;
import kz.dalteto.ui.SearchResultActivity;
import kz.dalteto.ui.widget.filter.SearchSavedState;
import kz.dalteto.util.AppUtils;

public class DeepLinkUriParser {
    private static final String TAG = Logger.makeLogTag("DeepLinkUriParser");
    /**
     * Takes the trailing number after the last dash of an /a/ path. For example,
     * "/a/iphone-7-12345/" gives group 1 = "12345", because the greedy name part backtracks to the
     * final "-digits" before the end.
     */
    private static final Pattern ADVERT_ID_PATTERN = Pattern.compile("\\/a\\/[\\w\\d-]+-(\\d+)[\\/]?$");
    /**
     * For example, "/cabinet/42/abc/" gives id "42" and token "abc". Both parts must be followed
     * by a slash, so "/cabinet/42/abc" does not match.
     */
    private static final Pattern USER_ID_TOKEN_PATTERN = Pattern.compile("(\\d+)\\/(.+)\\/");
    /**
     * Group 1 is everything after "deffer=" up to the next '&'. It is null when "deffer=" is
     * directly followed by '&'.
     */
    private static final Pattern DEFFER_PATTERN = Pattern.compile("deffer=([^&]+)?");
    public static final Pattern MARKET_URL_PATTERN = Pattern.compile("(market\\.kz)");
    private static final String MARKET_KZ_APP = "marketkzapp";

    private static final String CABINET = "cabinet";
    private static final String DEFFER = "deffer";
    private static final String SEARCH_TIP = "k--";
    public static final String PARAMS_PATTERN = "--";
    private static final String DEFAULT_ENCODING = "UTF-8";
    public static final Long UNKNOWN_LONG_VALUE = -1L;

    private static final String SECTION = "section";
    private static final String EMPTY_PATH_PATTERN = "/";

    @NonNull
    public Intent dispatchUri(Context context, Uri data) {
        Intent intent;
        // A non-null result replaces data, so every later routing step works on the wrapped link
        // and not on the outer one.
        Uri defferUri = getDefferUri(data);
        if (defferUri != null) {
            String host = defferUri.getHost();
            if (host == null || !isMarketHost(host)) {
                final String errorMessage = "Could not parse url " + defferUri.toString();
                Logger.e(TAG, errorMessage, new DeepLinkingException(errorMessage));
                return MainActivity.createIntent(context);
            }
            data = defferUri;
        }
        // Input that is not a web URL goes to MainActivity.
        if (!Patterns.WEB_URL.matcher(data.toString()).matches()) {
            intent = MainActivity.createIntent(context);
        } else {
            final String path = data.getPath();
            // Advert links win over every other route. getAdvertId returns UNKNOWN_LONG_VALUE when
            // the path does not match.
            long advertId = getAdvertId(path);
            if (advertId != UNKNOWN_LONG_VALUE) {
                intent = AdvertActivity.createIntent(context, advertId);
            } else {
                // A null result means the link is not an activation link, so routing continues
                // with the section and main-page checks.
                intent = getUserActivityIntent(context, data);
                if (intent == null) {
                    // The section check comes before the main-page check. Because
                    // isSectionPresents has found at least one segment, getSearchResultIntent can
                    // rely on a last path segment.
                    if (isSectionPresents(data)) {
                        intent = getSearchResultIntent(context, data);
                    } else if (isMainPage(data)) {
                        intent = MainActivity.createIntent(context);
                    } else {
                        final String errorMessage = "Could not parse url " + data.toString();
                        Logger.e(TAG, errorMessage, new DeepLinkingException(errorMessage));
                        // The fallback opens the original URL inside the app and logs it as an
                        // error.
                        intent = DeepLinkingWebActivity.createIntent(context, data.toString(), context.getString(R.string.app_name));
                    }
                }
            }
        }
        return intent;
    }

    @NonNull
    private String decodeUrl(@NonNull Uri data) {
        return decodeUrl(data.toString());
    }

    @NonNull
    private String decodeUrl(@NonNull String data) {
        // Falls back to the undecoded input if Uri.decode returns null.
        String url = Uri.decode(data);
        return url != null ? url : data;
    }

    public static boolean isMarketHost(@NonNull String host) {
        Matcher matcher = MARKET_URL_PATTERN.matcher(host);
        while (matcher.find()) {
            if (matcher.end() == host.length() && (matcher.start() == 0 || host.charAt(matcher.start() - 1) == '.')) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private Uri getDefferUri(@NonNull Uri data) {
        String defferFullUrl = data.toString();
        Matcher defferPattern = DEFFER_PATTERN.matcher(defferFullUrl);
        // If the raw string has no "deffer=", the whole link is decoded and searched again, which
        // catches a parameter whose '=' arrived percent-encoded.
        if (!defferPattern.find()) {
            defferPattern = DEFFER_PATTERN.matcher(decodeUrl(data));
        }
        Uri uri = null;
        // find(0) resets the matcher, so group(1) is read from whichever matcher was kept above.
        // The captured value is decoded once more before parsing, so an encoded target such as
        // "https%3A%2F%2F…" becomes a usable Uri.
        if (defferPattern.find(0) && defferPattern.group(1) != null) {
            String url = decodeUrl(defferPattern.group(1));
            uri = Uri.parse(url);
        }
        return uri;
    }

    private static long getAdvertId(String path) {
        final long advertId;
        Matcher matcher = ADVERT_ID_PATTERN.matcher(path);
        // A miss is logged at warning level and returns UNKNOWN_LONG_VALUE, and dispatchUri then
        // tries the other routes.
        if (matcher.find()) {
            String id = matcher.group(1);
            advertId = Utils.convertToLong(id, UNKNOWN_LONG_VALUE);
        } else {
            advertId = UNKNOWN_LONG_VALUE;
            final String errorMessage = String.format("Couldn't compile %s with %s pattern", path, ADVERT_ID_PATTERN.pattern());
            Logger.w(TAG, String.format("Couldn't compile %s with %s pattern", path, ADVERT_ID_PATTERN.pattern()),
                    new DeepLinkingException(errorMessage));
        }
        return advertId;
    }

    @Nullable
    private static Intent getUserActivityIntent(Context context, Uri data) {
        Intent userActivityIntent = null;
        // This applies only to the app scheme or to paths under /cabinet/.
        if (MARKET_KZ_APP.equals(data.getScheme()) || data.getPath().startsWith("/" + CABINET + "/")) {
            final String path = data.getPath();
            Matcher matcher = USER_ID_TOKEN_PATTERN.matcher(path);
            if (matcher.find()) {
                long userId = Utils.convertToLong(matcher.group(1), UNKNOWN_LONG_VALUE);
                String apiToken = matcher.group(2);
                // If conversion yields UNKNOWN_LONG_VALUE, no intent is made and dispatch
                // continues. On success the activation is reported to analytics before the profile
                // screen is built with the token and the id.
                if (userId != UNKNOWN_LONG_VALUE) {
                    Analytics.getInstance().sendEvent("activate_sucsess", "auth");
                    userActivityIntent = MyProfileActivity.createIntent(context, new ApiCredential(apiToken, userId));
                }
            }
        }
        return userActivityIntent;
    }

    private static boolean isSectionPresents(@NonNull Uri data) {
        boolean isPresent = false;
        List<String> pathSegments = data.getPathSegments();
        DatabaseManager dbManager = DatabaseManager.getInstance();
        for (int i = 0; i < pathSegments.size(); i++) {
            String sectionName = pathSegments.get(i);
            // A segment counts when it is the literal "section" or a name DatabaseManager knows as
            // a section. The loop stops at the first hit.
            isPresent = SECTION.equals(sectionName) || dbManager.isSection(sectionName);
            if (isPresent) {
                break;
            }
        }
        return isPresent;
    }

    @Nullable
    private static Section getSection(@NonNull String name) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        return dbManager.getSectionByName(name);
    }

    @NonNull
    private static Intent getSearchResultIntent(Context context, Uri data) {
        List<String> pathSegments = data.getPathSegments();
        final String segmentName = data.getLastPathSegment();
        Category category = null;
        SearchQueryBuilder builder = new SearchQueryBuilder();
        builder.setStorageId(Storage.LIVE);
        builder.setWithAdverts(true);
        MarketDeepLinkingHelper deepLinkingSearchHelper = new MarketDeepLinkingHelper(builder);
        SearchSavedState searchSavedState = new SearchSavedState();
        // There are three shapes. A last segment starting with "k--" is a text search. A plain
        // last segment with no "--" and no query string is a section or category name. Anything
        // else is parsed as parameters.
        if (segmentName.startsWith(SEARCH_TIP)
                || (!segmentName.contains(PARAMS_PATTERN) && TextUtils.isEmpty(data.getQuery()))) {
            if (segmentName.startsWith(SEARCH_TIP)) {
                // A category is read from the previous segment only when there are more than two
                // segments. For example, [almaty, phones, k--iphone-case] uses "phones", while
                // [almaty, k--x] adds none.
                if (pathSegments.size() > 2) {
                    String preLastSegment = pathSegments.get(pathSegments.size() - 2);
                    category = deepLinkingSearchHelper.getCategory(preLastSegment);
                    deepLinkingSearchHelper.addCategory(category);
                }
                // For example, "k--iphone-case" becomes the search text "iphone case".
                String searchTip = segmentName.substring(SEARCH_TIP.length()).replace("-", " ");
                builder.setText(searchTip);
            } else {
                // The name is looked up as a section first, then as a category. If both lookups
                // fail, the null category is still passed on and the failure is logged.
                category = getSection(segmentName);
                if (category == null) {
                    category = deepLinkingSearchHelper.getCategory(segmentName);
                }
                deepLinkingSearchHelper.addCategory(category);
                if (category == null) {
                    Logger.e(TAG, "Error parsing category",new DeepLinkingException("Category was not found. Segment name " + segmentName + " Path " + data.getPath()));
                }
            }
        } else {
            // In this branch the local category stays null. The helper adds any category from the
            // path to the builder itself, and the saved filter state is built only when some
            // parameter was parsed.
            Map<Parameter, Object> paramsMap = deepLinkingSearchHelper.setParamsToBuilder(data);
            if (paramsMap.isEmpty()) {
                Logger.w(TAG, "Error parsing parameters", new DeepLinkingException("Parameters list is empty. Segment " + segmentName + " Path " + data.getPath()));
            } else {
                searchSavedState.createSavedState(paramsMap);
            }
        }
        // The region is applied to the builder and also passed to the activity, so both use the
        // same value.
        Region region = getRegion(data);
        AppUtils.setRegionToBuilder(builder, region);
        return SearchResultActivity.newInstance(context, category , builder, searchSavedState, region);
    }

    @NonNull
    private static Region getRegion(@NonNull Uri data) {
        final String regionName;
        Region region = null;
        List<String> pathSegments = data.getPathSegments();
        // The first segment is read as the English region value, for example "almaty" in
        // "/almaty/phones". When the path is empty or the name is unknown, the default region is
        // used.
        if (!pathSegments.isEmpty()) {
            regionName = pathSegments.get(0);
            region = RegionManager.getRegionByEnValue(regionName);
        }
        if (region == null) {
            region = AppUtils.getDefaultRegion();
        }
        return region;
    }

    private boolean isMainPage(Uri data) {
        String path = data.getPath();
        // Both "/" and an empty path count as the main page.
        return path.equals(EMPTY_PATH_PATTERN) || path.isEmpty();
    }
}
