package kz.dalteto.data;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;
import kz.dalteto.model.Region;

/**
 * The Singleton class which holds all the available
 * regions known by the application.
 */
public class RegionManager {
    /**
     * Tag shared by every log line this class writes.
     */
    private static final String TAG = Logger.makeLogTag(RegionManager.class.getSimpleName());

    //---- Shared Regions Map
    //------------------------------------------------------------------------------
    @Nullable
    private static Map<String, Region> mRegions = null;

    //---- Singleton reference
    //------------------------------------------------------------------------------
    private static final RegionManager sRegionManager = new RegionManager();

    /**
     * Runs once, while the class is first initialised, so the first access to RegionManager starts
     * the background load. AsyncTask.execute must be called on the main thread, so that first
     * access has to happen there.
     */
    private RegionManager() {
        loadRegions();
    }

    public static RegionManager getInstance() {
        return sRegionManager;
    }

    //---- Methods
    //------------------------------------------------------------------------------

    /**
     * The method which is invoked at initialization time
     * of this object. Its purpose is to load the region
     * values in the background if they are not loaded yet.
     */
    private void loadRegions() {
        // Only the constructor calls this, so at most one load starts per process. A later
        // setRegions(null) does not start another one.
        if (mRegions == null) {
            final RegionTask task = new RegionTask();
            task.execute();
        }
    }

    /**
     * Retrieves the map of regions. The result of this call
     * can change throughout the usage of the application.
     *
     * @return A map of root regions or null if none were found
     */
    @Nullable
    public Map<String, Region> getRegions() {
        // Null until the background task has finished. It can also be replaced later through
        // setRegions, so callers should not hold on to the result.
        return mRegions;
    }

    /**
     * Retrieves a region from the map of root regions, based on the key parameter.
     * The key composes of many key values separated by a forward slash (/).
     *
     * @param key The key for the region we want to obtain. Can be composed of
     *            many parts (region/city/district)
     * @return The region that matches the criteria. NULL can be returned if there is
     * no match
     */
    @Nullable
    public Region getRegion(@NonNull String key) {
        Region region = null;
        if (mRegions != null) {
            Map<String, Region> lastChildRegions = mRegions;
            // Example: "10/20/30" is looked up as 10, then 20 among its children, then 30 among
            // those.
            final String[] keyParts = key.split("/");
            for (String keyPart : keyParts) {
                region = lastChildRegions.get(keyPart);
                // If a part is not found, the result is null. If a matched region has no children,
                // the walk stops there and that region is returned, even when the key has more
                // parts left.
                if (region != null && region.hasChildren()) {
                    lastChildRegions = region.getChildRegions();
                } else {
                    // We found the last region. Stop this !
                    break;
                }
            }
        }

        return region;
    }

    /**
     * Get the filtered result based on the query sent as
     * parameter.
     *
     * @param query The query to use as a filter to find most similar
     *              names from the values set
     * @return A list of matching results based on the query or null
     * if none were found
     */
    @Nullable
    public List<Region> filter(@Nullable String query) {
        List<Region> result = null;
        // A null or empty query returns null, not an empty list. The same happens while the
        // regions are not loaded yet.
        if (mRegions != null && !TextUtils.isEmpty(query)) {
            result = new ArrayList<>();
            Collection<Region> regioList = mRegions.values();
            for (Region region : regioList) {
                // Depth-first walk, so each parent comes before its children. A parent and its
                // child can both match and both be added.
                appendChildFilters(result, query, region);
            }
        }
        return result;
    }

    /**
     * Set a list of regions to be the new insight of
     * RegionManager
     *
     * @param regions Map of new loaded regions
     */
    public void setRegions(@Nullable Map<String, Region> regions) {
        // Stores the given reference as it is. Nothing is posted on the bus from here; only
        // RegionTask posts OnRegionLoaded.
        mRegions = regions;
    }

    /**
     * Attempts to get a region based on its english value by looking
     * through the values of the region parameter.
     *
     * @param key The english value of the region we want to obtain
     * @return The region object that we need or null if we can't
     * find a region with the specified value
     */
    @Nullable
    @WorkerThread
    public static Region getRegionByEnValue(@NonNull String key) {
        Region region = null;
        final MarketApiClient mTorvilioApiClient = MarketApiClient.getMarketInstance();
        final Parameter parameter = mTorvilioApiClient.getParameter("region");
        if (parameter != null && parameter.getHtmlValuesDescriptor() != null) {
            final List<HtmlValue> htmlValues = parameter.getHtmlValues();
            if (htmlValues != null) {
                for (HtmlValue htmlValue : htmlValues) {
                    String valueEn = htmlValue.getValueEn();
                    // When the entry has no type, String.valueOf gives the text "null", unlike
                    // setRegionValue, which uses "unknown".
                    final String regionType = String.valueOf(htmlValue.getRawValue(TYPE));
                    if (key.equals(valueEn)) {
                        region = new Region(htmlValue.getKey(), htmlValue.getValue(), regionType);
                        break;
                    }
                }
            }
        }

        return region;
    }

    /**
     * Parses a tree of regions matching the search string and appends the results
     * to a given filters list
     *
     * @param filters The list to append values to
     * @param query   The query
     * @param region  The current region
     */
    private void appendChildFilters(List<Region> filters, @NonNull String query, Region region) {
        // Recursion depth equals the depth of the region tree.
        if (region.matches(query)) {
            filters.add(region);
        }
        if (region.hasChildren()) {
            for (Region childRegion : region.getChildRegionList()) {
                appendChildFilters(filters, query, childRegion);
            }
        }
    }

    //---- Parsing methods
    //------------------------------------------------------------------------------
    private static final String TYPE = "type";
    private static final String VALUE_EN = "value_en";


    /**
     * The background task which is used to parse regions
     */
    private static class RegionTask extends AsyncTask<Void, Void, Map<String, Region>> {

        @Override
        protected Map<String, Region> doInBackground(Void... params) {
            final MarketApiClient mTorvilioApiClient = MarketApiClient.getMarketInstance();
            final Parameter region = mTorvilioApiClient.getParameter("region");
            return region != null ? parseRegions(region) : null;
        }

        @Override
        protected void onPostExecute(Map<String, Region> result) {
            // Runs on the main thread. The map is set before the event is posted, so subscribers
            // already see it through getRegions.
            super.onPostExecute(result);
            RegionManager.getInstance().setRegions(result);
            final OnRegionLoaded onRegionLoaded = new OnRegionLoaded();
            TorvilioBus.getBus().post(onRegionLoaded);
        }
    }

    /**
     * Parses a series of regions captured from the server.
     *
     * @param region The region parameter
     * @return A map of root regions which includes all other existing regions
     */
    private static Map<String, Region> parseRegions(@NonNull Parameter region) {
        // A mismatch is only logged at debug level; parsing continues anyway.
        if (region.getId() != 57) {
            Logger.d(TAG, "Id of the region parameter is different than what expected. " +
                    "Parameter=" + region);
        }
        // The root map keeps the order in which the server lists the values.
        Map<String, Region> regions = new LinkedHashMap<>();
        if (region.getHtmlValuesDescriptor() != null && region.getHtmlValuesDescriptor().hasHtmlValues()) {
            final List<HtmlValue> htmlValues = region.getHtmlValues();
            for (int valueIndex = 0; valueIndex < htmlValues.size(); valueIndex++) {
                Map<String, Region> lastRegions = regions;
                final HtmlValue htmlValue = htmlValues.get(valueIndex);
                final String key = htmlValue.getKey();
                final String[] keyParts = key.split("/");
                // Builds the tree from slash-separated keys. A missing ancestor is created on the
                // way, and only the last part receives this entry's value. An ancestor created
                // this way stays without a value until its own entry is parsed, whether that entry
                // comes before or after its children.
                for (int level = 0; level < keyParts.length; level++) {
                    final String keyPart = keyParts[level];
                    Region currRegion = lastRegions.get(keyPart);
                    if (currRegion == null) {
                        String newRegionKey = "";
                        // Example with distinct parts: for "10/20/30", node "20" is created with
                        // key "10/20" and node "30" with the full key.
                        if (level < keyParts.length - 1) {
                            List<String> keyValues = new ArrayList<>(Arrays.asList(keyParts));
                            int offset = keyValues.size() - 1;
                            while (offset > level) {
                                keyValues.remove(offset);
                                offset -= 1;
                            }
                            newRegionKey = TextUtils.join("/", keyValues);
                        } else {
                            newRegionKey = htmlValue.getKey();
                        }
                        // The region does not exist. Create it
                        currRegion = new Region(newRegionKey);
                        lastRegions.put(keyPart, currRegion);
                    }
                    // An entry whose key repeats an earlier one reuses the existing node and
                    // overwrites its values.
                    if (level == keyParts.length - 1) {
                        setRegionValue(currRegion, htmlValue);
                    } else {
                        lastRegions = currRegion.getChildRegions();
                    }
                }
            }
        }
        return regions;
    }

    /**
     * Initialize a region based on the value container (HtmlValue)
     *
     * @param region The region to initialize with the value
     * @param value  The value container
     */
    private static void setRegionValue(Region region, HtmlValue value) {
        region.setValue(value.getValue());
        final Object rawValue = value.getRawValue(TYPE);
        // A missing type becomes "unknown". Missing coordinates or zoom leave the Region's own
        // defaults untouched. Values that cannot be converted fall back to 0.0 for coordinates and
        // 13 for zoom.
        region.setType(rawValue != null ? String.valueOf(rawValue) : "unknown");
        Object latitude = value.getRawValue("la");
        if (latitude != null) {
            region.setLatitude(Utils.convertToDouble(latitude, Region.DEFAULT_LOCATION));
        }
        final Object longitude = value.getRawValue("lo");
        if (longitude != null) {
            region.setLongitude(Utils.convertToDouble(longitude, Region.DEFAULT_LOCATION));
        }
        final Object zoom = value.getRawValue("z");
        if (zoom != null) {
            region.setZoom(Utils.convertToInt(zoom, Region.DEFAULT_ZOOM));
        }
    }

    /**
     * Carries no data; receivers read getRegions() after it arrives.
     */
    public static class OnRegionLoaded {
    }
}
