/*
 * Collects the parameters of a search request through chained setters: category ids, filter values
 * for 'data' and 'system_data', sort orders, storage, text, paging, an adverts flag and free extra
 * entries. toRequestParams then flattens them into one request map. Filters live in query, whose
 * two inner maps, keyed DATA_KEY and SYSTEM_DATA_KEY, are created by the no-arg constructor and
 * fetched with query.get(...) by most methods without null checks. A stored List means or-values,
 * a map holding NON_OR_KEY means a plain array, and a map with from/to keys means a range. Sort
 * orders sit in three lists keyed data, system_data and relevance. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package kz.albevo.sdk.api.models.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

public class SearchQueryBuilder implements Parcelable {

    private static final String TAG = Logger.makeLogTag("SearchQueryBuilder", "kt-sdk_");

    /**
     * FROM_KEY and TO_KEY are the only keys the range setters write into a parameter's range map;
     * removeRangeParameter drops the whole parameter once both are gone.
     */
    public static final String FROM_KEY = "from";
    public static final String TO_KEY = "to";
    /**
     * DATA_KEY and SYSTEM_DATA_KEY name both inner filter maps of query and two of the sort lists
     * in mOrderBy, and are reused as keys of the output 'query' and 'orderBy' maps.
     */
    public static final String DATA_KEY = "data";
    public static final String SYSTEM_DATA_KEY = "system_data";
    /**
     * RELEVANCE_KEY only keys a sort list in mOrderBy; addOrderBy routes orders whose
     * isRelevance() is true there, and that list is sent under orderBy only when it is non-empty.
     */
    public static final String RELEVANCE_KEY = "relevance";

    /**
     * It is necessary for DATA_KEY and SYSTEM_DATA_KEY. This key will be used as the map key:
     *  Map<String, Object> e.g.:
     *
     *  {
     *      "NON_OR_KEY": [
     *          "value_1",
     *          "value_2"
     *      ]
     *  }
     *
     *  System will force to use OR if request contains an array.
     *
     *  To force to use non_or you just provide an array with key = NON_OR_KEY.
     */
    public static final String NON_OR_KEY = "nonOrKey";

    /**
     * Category ids; setCatIds may swap in the caller's own list, after which the add and clear
     * methods change that same list object.
     */
    private List<Integer> catIds;
    /**
     * Each inner map holds parameter name to value, where the value is a scalar, a List of
     * or-values, a from/to range map, or a map with NON_OR_KEY holding a list.
     */
    private Map<String, Map<String, Object>> query;
    /**
     * Entries copied straight to the top level of toRequestParams after everything else, so they
     * overwrite built-in keys of the same name; equals, hashCode and toString ignore them.
     */
    private Map<String, Object> mExtra;
    /**
     * Three sort lists, keyed DATA_KEY, SYSTEM_DATA_KEY and RELEVANCE_KEY; the order methods call
     * get(...) and then clear, add or remove on them without null checks.
     */
    private Map<String, List<OrderBy>> mOrderBy;
    private Storage storageId;
    private String text;
    /**
     * A limit or offset of 0 is left out of the request map, so 0 means the value is not sent.
     */
    private int limit;
    private int offset;
    private boolean withAdverts;

    /**
     * Creates every container the other methods dereference unchecked: the two inner query maps,
     * the three sort lists and the extra map. text stays null, limit and offset 0, withAdverts
     * false, and storageId UNKNOWN so toRequestParams omits it.
     */
    public SearchQueryBuilder() {
        catIds = new ArrayList<>();

        query = new HashMap<>();

        HashMap<String, Object> data = new HashMap<>();
        query.put(DATA_KEY, data);

        HashMap<String, Object> systemData = new HashMap<>();
        query.put(SYSTEM_DATA_KEY, systemData);

        mOrderBy = new HashMap<>();
            ArrayList<OrderBy> dataSorts = new ArrayList<>();
            mOrderBy.put(DATA_KEY, dataSorts);

            ArrayList<OrderBy> systemDataSorts = new ArrayList<>();
            mOrderBy.put(SYSTEM_DATA_KEY, systemDataSorts);

            ArrayList<OrderBy> nonDataSorts = new ArrayList<>();
            mOrderBy.put(RELEVANCE_KEY, nonDataSorts);

        mExtra = new HashMap<>();
        storageId = Storage.UNKNOWN;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: catIds, query, mOrderBy,
     * mExtra, storage name, text, limit, offset, then withAdverts as a byte. Changing one side
     * without the other misreads every following field.
     */
    public SearchQueryBuilder(Parcel pc) {
        catIds = (List<Integer>) pc.readValue(getClass().getClassLoader());

        query = (Map<String, Map<String, Object>>) pc.readValue(getClass().getClassLoader());
        mOrderBy = (Map<String, List<OrderBy>>) pc.readValue(getClass().getClassLoader());
        mExtra = (Map<String, Object>) pc.readValue(getClass().getClassLoader());

        // Storage.valueOf needs the exact constant name, which is why writeToParcel writes
        // storageId.name(); an unknown name makes valueOf throw IllegalArgumentException.
        storageId = Storage.valueOf(pc.readString());
        text = pc.readString();
        limit = pc.readInt();
        offset = pc.readInt();
        // withAdverts travels as one byte, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        withAdverts = pc.readByte() != 0;
    }

    /**
     * Returns a copy of the ids, so changing the result does not touch the builder. If catIds is
     * null, a fresh empty list is stored in the field and that same instance is returned.
     */
    public List<Integer> getCatIds() {
        List<Integer> ids;
        if (catIds == null) {
            ids = new ArrayList<>();
            catIds = ids;
        } else {
            ids = new ArrayList<>(catIds);
        }
        return ids;
    }

    /**
     * A null argument clears the current list in place. Otherwise the caller's list object is
     * stored without copying, so later changes on either side show up in both.
     */
    public SearchQueryBuilder setCatIds(List<Integer> catIds) {
        if (catIds == null) {
            this.catIds.clear();
        } else
            this.catIds = catIds;

        return this;
    }

    /**
     * Clears the current ids, then appends each argument in order: setCadIds(3, 5) leaves [3, 5]
     * whatever was there before.
     */
    public SearchQueryBuilder setCadIds(Integer... newCatIds) {
        catIds.clear();
        Collections.addAll(catIds, newCatIds);
        return this;
    }

    /**
     * Clears previous catIds and sets new one
     * @param id new catId
     */
    public SearchQueryBuilder setCatId(Integer id) {
        catIds.clear();
        catIds.add(id);
        return this;
    }

    /**
     * Duplicates are kept: adding 4 twice gives two entries of 4, and toRequestParams sends the
     * list as it is.
     */
    public SearchQueryBuilder addCatId(Integer catId) {
        catIds.add(catId);
        return this;
    }

    /**
     * Appends the elements in the collection's iteration order, after any ids already present.
     */
    public SearchQueryBuilder addCatIds(Collection<? extends Integer> collection) {
        catIds.addAll(collection);
        return this;
    }

    public SearchQueryBuilder addCatIds(Integer... catIds) {
        Collections.addAll(this.catIds, catIds);
        return this;
    }

    /**
     * Returns a shallow copy of map object containing current {@link SearchQueryBuilder} query params.
     * The inner maps are shared with the current {@link SearchQueryBuilder} object
     */
    public Map<String, Map<String, Object>> getQuery() {
        return new HashMap<>(query);
    }

    /**
     * Removes a value from mExtra parameters list
     */
    public void removeFromExtra(Object key) {
        mExtra.remove(key);
    }

    /**
     * Puts a value to the {@link #mExtra} list.
     * @param key Key, String.
     * @param value Query value, I.e. 'brand' => 'audi'.
     */
    public void putToExtra(String key, Object value) {
        // Example: putToExtra("limit", 50) after setLimit(20) sends limit 50, because
        // toRequestParams merges extras after the built-in keys.
        mExtra.put(key, value);
    }

    /**
     * Adds a parameter to the Data list.
     */
    @NonNull
    public SearchQueryBuilder putToData(String parameterName, Object value) {
        // Replaces whatever the parameter held, including a range or a non-or map. A List stored
        // here is sent later as an 'or' list.
        query.get(DATA_KEY).put(parameterName, value);
        return this;
    }

    /**
     * Java picks this overload at compile time only when the argument's static type is
     * List<Object>. The list itself is stored, not copied, so the caller's later changes show up
     * in the query; addTo copies it before appending.
     */
    @NonNull
    public SearchQueryBuilder putToData(@NonNull String parameterName, @NonNull List<Object> orValues) {
        query.get(DATA_KEY).put(parameterName, orValues);
        return this;
    }

    @NonNull
    public SearchQueryBuilder putToSystemData(@NonNull String parameterName, @NonNull Object value) {
        // Same replacement rule as putToData, applied to the system_data map.
        query.get(SYSTEM_DATA_KEY).put(parameterName, value);
        return this;
    }

    @NonNull
    public SearchQueryBuilder putToSystemData(@NonNull String parameterName, @NonNull List<Object> orValues) {
        query.get(SYSTEM_DATA_KEY).put(parameterName, orValues);
        return this;
    }

    /**
     * Sets a parameter of type range.
     */
    @NonNull
    public SearchQueryBuilder setRangeToData(@NonNull String parameterName,
                                             @NonNull Object from,
                                             @NonNull Object to) {
        // Example: setRangeToData("price", 100, 500) leaves data.price = {from: 100, to: 500},
        // which paramsCopy sends unchanged.
        return setRangeTo(DATA_KEY, parameterName, from, to);
    }

    @NonNull
    public SearchQueryBuilder setRangeToSystemData(@NonNull String parameterName,
                                                   @NonNull Object from,
                                                   @NonNull Object to) {
        return setRangeTo(SYSTEM_DATA_KEY, parameterName, from, to);
    }

    /**
     * Any earlier value of the parameter, whether scalar, list or range, is dropped. The new range
     * map always holds both bounds.
     */
    @NonNull
    private SearchQueryBuilder setRangeTo(@NonNull String dataKey,
                                          @NonNull String parameterName,
                                          @NonNull Object from,
                                          @NonNull Object to) {

        query.get(dataKey).remove(parameterName);

        HashMap<String, Object> range = new HashMap<>(2);
        range.put(FROM_KEY, from);
        range.put(TO_KEY, to);

        query.get(dataKey).put(parameterName, range);
        return this;
    }

    @NonNull
    public SearchQueryBuilder setFromRangeToData(@NonNull String parameterName, @NonNull Object from) {
        return setFromRangeTo(DATA_KEY, parameterName, from);
    }

    @NonNull
    public SearchQueryBuilder setFromRangeToSystemData(@NonNull String parameterName, @NonNull Object from) {
        return setFromRangeTo(SYSTEM_DATA_KEY, parameterName, from);
    }

    /**
     * Unlike addFromRangeTo, this drops an existing upper bound: a parameter holding {from: 1, to:
     * 9} becomes {from: 5} after setting from to 5.
     */
    @NonNull
    private SearchQueryBuilder setFromRangeTo(String dataKey, @NonNull String parameterName, @NonNull Object from) {

        query.get(dataKey).remove(parameterName);

        HashMap<String, Object> range = new HashMap<>(1);
        range.put(FROM_KEY, from);

        query.get(dataKey).put(parameterName, range);
        return this;
    }

    @NonNull
    public SearchQueryBuilder addFromRangeToData(@NonNull String parameterName, @NonNull Object from) {
        return addFromRangeTo(DATA_KEY, parameterName, from);
    }

    @NonNull
    public SearchQueryBuilder addFromRangeToSystemData(@NonNull String parameterName, @NonNull Object from) {
        return addFromRangeTo(SYSTEM_DATA_KEY, parameterName, from);
    }

    /**
     * Keeps an existing bound. If the parameter already holds any Map, from is put into that same
     * map, so {to: 9} becomes {from: 5, to: 9}. A missing, scalar or list value is replaced by a
     * new {from: ...} map. A map holding NON_OR_KEY also receives the key, but paramsCopy then
     * sends only its array.
     */
    @NonNull
    private SearchQueryBuilder addFromRangeTo(@NonNull String dataKey, @NonNull String parameterName, @NonNull Object from) {

        Object object = query.get(dataKey).get(parameterName);

        if (object instanceof Map) {
            ((Map)object).put(FROM_KEY, from);
        } else {
            setFromRangeTo(dataKey, parameterName, from);
        }

        return this;
    }

    @NonNull
    public SearchQueryBuilder setToRangeToData(@NonNull String parameterName, @NonNull Object to) {
        return setToRangeTo(DATA_KEY, parameterName, to);
    }

    @NonNull
    public SearchQueryBuilder setToRangeToSystemData(@NonNull String parameterName, @NonNull Object to) {
        return setToRangeTo(SYSTEM_DATA_KEY, parameterName, to);
    }

    /**
     * Mirror of setFromRangeTo for the upper bound, so an existing from is discarded.
     */
    @NonNull
    private SearchQueryBuilder setToRangeTo(@NonNull String dataKey, @NonNull String parameterName, @NonNull Object to) {

        query.get(dataKey).remove(parameterName);

        HashMap<String, Object> range = new HashMap<>(1);
        range.put(TO_KEY, to);

        query.get(dataKey).put(parameterName, range);
        return this;
    }

    /**
     * Same merge rule as addFromRangeTo, but for the upper bound in the data map: {from: 1}
     * becomes {from: 1, to: 9}; any non-map value is replaced by a fresh {to: ...} map.
     */
    @NonNull
    public SearchQueryBuilder addToRangeToData(@NonNull String parameterName, @NonNull Object to) {

        Object object = query.get(DATA_KEY).get(parameterName);

        if (object instanceof Map) {
            ((Map)object).put(TO_KEY, to);
        } else {
            setToRangeToData(parameterName, to);
        }

        return this;
    }

    /**
     * Same merge rule as addToRangeToData, applied to system_data.
     */
    @NonNull
    public SearchQueryBuilder addToRangeToSystemData(@NonNull String parameterName, @NonNull Object to) {

        Object object = query.get(SYSTEM_DATA_KEY).get(parameterName);

        if (object instanceof Map) {
            ((Map)object).put(TO_KEY, to);
        } else {
            setToRangeToSystemData(parameterName, to);
        }

        return this;
    }

    /**
     * Generic form of the two methods above, taking the inner map key as an argument.
     */
    @NonNull
    private SearchQueryBuilder addToRangeTo(@NonNull String dataKey,
                                            @NonNull String parameterName,
                                            @NonNull Object to) {

        Object object = query.get(dataKey).get(parameterName);

        if (object instanceof Map) {
            ((Map)object).put(TO_KEY, to);
        } else {
            setToRangeTo(dataKey, parameterName, to);
        }

        return this;
    }

    /**
     * Non-recursion adding to 'from'/'to' parameter
     * It'll try to find parameterName in map mapKey and if will success
     * to find it than will try to add 'rangeName' value to it,
     * otherwise creates new range map with 'rangeName' value
     */
    @NonNull
    public SearchQueryBuilder addToRange(@NonNull String mapKey,
                                         @NonNull String parameterName,
                                         @NonNull String rangeName,
                                         @Nullable Object obj) {
        // Only an existing inner map is touched; with the no-arg constructor that means data or
        // system_data, so any other mapKey leaves the builder unchanged. rangeName is stored as
        // given, and a null obj is stored as a null bound.
        if (query.containsKey(mapKey)) {
            Object object = query.get(mapKey).get(parameterName);
            if (object instanceof Map) {
                ((Map)object).put(rangeName, obj);
            } else {
                HashMap<String, Object> range = new HashMap<>(1);
                range.put(rangeName, obj);
                query.get(mapKey).put(parameterName, range);
            }
        }
        return this;
    }

    /**
     * Puts a parameter to the map mapName of the query, if that map exists.
     * Use specific methods like putToData or putToSystemData
     */
    @NonNull
    public SearchQueryBuilder addParameterToMap(@NonNull String mapName, @NonNull String paramName, @NonNull Object value) {
        // An unknown mapName is ignored and nothing is logged; for a known one the value replaces
        // paramName as putToData does.
        if (query.containsKey(mapName)) {
            query.get(mapName).put(paramName, value);
        }
        return this;
    }

    /**
     * Same as removeParameterFromData
     */
    @NonNull
    public SearchQueryBuilder removeParameterFromDataNonOrArray(@NonNull String parameterName) {
        return removeParameterFromData(parameterName);
    }

    /**
     * Same as removeParameterFromData but for system_data object
     */
    @NonNull
    public SearchQueryBuilder removeParameterFromSystemDataNonOrArray(@NonNull String parameterName) {
        return removeParameterFromSystemData(parameterName);
    }

    @NonNull
    public SearchQueryBuilder removeParameterFromData(@NonNull String parameterName) {
        // Removing a parameter that is absent changes nothing.
        query.get(DATA_KEY).remove(parameterName);
        return this;
    }

    @NonNull
    public SearchQueryBuilder removeParameterFromData(@NonNull String parameterName, @NonNull Object value) {
        // List values lose one element, matched by equals. For any other value the whole parameter
        // is removed, whatever value is given.
        Object object = query.get(DATA_KEY).get(parameterName);

        if (object instanceof List) {
            ((List) object).remove(value);
        } else {
            removeParameterFromData(parameterName);
        }

        return this;
    }

    /**
     * This calls List.remove(int), so an int argument removes by position, and a position outside
     * the list throws IndexOutOfBoundsException. A boxed Integer argument instead selects the
     * Object overload and removes by value. A non-list value drops the whole parameter.
     */
    @NonNull
    public SearchQueryBuilder removeParameterFromData(@NonNull String parameterName, int index) {
        Object object = query.get(DATA_KEY).get(parameterName);

        if (object instanceof List) {
            ((List) object).remove(index);
        } else {
            removeParameterFromData(parameterName);
        }

        return this;
    }

    @NonNull
    public SearchQueryBuilder removeRangeFromParameterFromData(@NonNull String parameterName) {
        return removeRangeParameter(DATA_KEY, parameterName, FROM_KEY);
    }

    @NonNull
    public SearchQueryBuilder removeRangeToParameterFromData(@NonNull String parameterName) {
        return removeRangeParameter(DATA_KEY, parameterName, TO_KEY);
    }

    @NonNull
    public SearchQueryBuilder removeParameterFromSystemData(@NonNull String parameterName) {
        query.get(SYSTEM_DATA_KEY).remove(parameterName);
        return this;
    }

    @NonNull
    public SearchQueryBuilder removeParameterFromSystemData(@NonNull String parameterName, @NonNull Object value) {
        // Same list-or-whole-parameter rule as the data overload, on the system_data map.
        Object object = query.get(SYSTEM_DATA_KEY).get(parameterName);

        if (object instanceof List) {
            ((List) object).remove(value);
        } else {
            removeParameterFromSystemData(parameterName);
        }

        return this;
    }

    @NonNull
    public SearchQueryBuilder removeParameterFromSystemData(@NonNull String parameterName, int index) {
        Object object = query.get(SYSTEM_DATA_KEY).get(parameterName);

        if (object instanceof List) {
            ((List) object).remove(index);
        } else {
            removeParameterFromSystemData(parameterName);
        }

        return this;
    }

    @NonNull
    public SearchQueryBuilder removeRangeFromParameterFromSystemData(@NonNull String parameterName) {
        return removeRangeParameter(SYSTEM_DATA_KEY, parameterName, FROM_KEY);
    }

    @NonNull
    public SearchQueryBuilder removeRangeToParameterFromSystemData(@NonNull String parameterName) {
        return removeRangeParameter(SYSTEM_DATA_KEY, parameterName, TO_KEY);
    }

    /**
     * Removes one bound from a range map and drops the parameter once the map is empty. For
     * example, {from: 1, to: 9} without from becomes {to: 9}, and removing to then deletes the
     * parameter. Missing or non-map values are left alone.
     */
    @NonNull
    private SearchQueryBuilder removeRangeParameter(@NonNull String dataKey, @NonNull String parameterName, String key) {
        Object object = query.get(dataKey).get(parameterName);

        if (object instanceof Map) {
            ((Map)object).remove(key);

            if (((Map)object).size() == 0) {
                query.get(dataKey).remove(parameterName);
            }
        }
        return this;
    }

    /**
     * Same as method #setToNonOrArray, modifies query.data object
     */
    @NonNull
    public SearchQueryBuilder setToDataNonOrArray(@NonNull String parameterName, @NonNull Object value) {
        return setToNonOrArray(DATA_KEY, parameterName, value);
    }

    /**
     * Same as setToDataNonOrArray but for system_data object
     */
    @NonNull
    public SearchQueryBuilder setSystemDataNonOrArray(@NonNull String parameterName, @NonNull Object value) {
        return setToNonOrArray(SYSTEM_DATA_KEY, parameterName, value);
    }

    /**
     * Method sets a parameter in the dataKey map of the query.
     * This method provide an array which will tell the system not to {@code use 'OR'}
     * e.g.:
     *
     * {
     *      'catId': 1,
     *      'query': {
     *          'data': {
     *              'brand': {
     *                 'nonOrKey' : [
     *                      'audi',
     *                      'mersedes'
     *                 ]
     *              }
     *          },
     *          'system_data' : {
     *              'region': 6,
     *              'city': 'Naryn'
     *          }
     *      }
     * }
     *
     * @param dataKey - {@link SearchQueryBuilder#DATA_KEY} or {@link SearchQueryBuilder#SYSTEM_DATA_KEY}
     * @param parameterName - Name of the parameter
     * @param value - value of the parameter
     * @return builder object
     */
    @NonNull
    private SearchQueryBuilder setToNonOrArray(@NonNull String dataKey, @NonNull String parameterName, @NonNull Object value) {
        // Always replaces the parameter with a new one-element list wrapped under NON_OR_KEY,
        // discarding any earlier value; appending to that list is addToNonOrArray's job.
        List<Object> nonOrList = new ArrayList<>(1);
        nonOrList.add(value);

        Map<String, List<Object>> nonOr = new HashMap<>();
        nonOr.put(NON_OR_KEY, nonOrList);

        query.get(dataKey).put(parameterName, nonOr);
        return this;
    }

    /**
     * This method adds parameter to an array in Data object.
     * As 'put' method doesn't support adding the array to the nonOrKey, so if need to add the value to the nonOrKey in the Data object,
     * it's safer to use this method to prevent overriding the array.
     * This method is safe of overriding the array, the new value will be added to the array.
     *
     * If the parameter is absent, a new non-or array with the value is created.
     */
    @NonNull
    public SearchQueryBuilder addToDataNonOrArray(@NonNull String parameterName, @NonNull Object value) {
        return addToNonOrArray(DATA_KEY, parameterName, value);
    }

    /**
     * Same as 'addToDataNonOrArray' but modifies 'system_data' field of 'query' attribute.
     */
    @NonNull
    public SearchQueryBuilder addToSystemDataNonOrArray(@NonNull String parameterName, @NonNull Object value) {
        return addToNonOrArray(SYSTEM_DATA_KEY, parameterName, value);
    }

    /**
     * @param dataKey - could be {@link SearchQueryBuilder#DATA_KEY}
     *                    or {@link SearchQueryBuilder#SYSTEM_DATA_KEY}
     */
    @NonNull
    private SearchQueryBuilder addToNonOrArray(@NonNull String dataKey, @NonNull String parameterName, @NonNull Object value) {
        // Three outcomes. A missing key gets a fresh non-or map. A map holding NON_OR_KEY has the
        // value appended to its stored list. Anything else (a plain list, a scalar, a range, or a
        // key mapped to null) is left unchanged and only a warning is logged. Example: 'audi' then
        // 'bmw' gives {nonOrKey: ['audi', 'bmw']}.
        SearchQueryBuilder builder = this;
        if (!query.get(dataKey).containsKey(parameterName)) {
            builder = setToNonOrArray(dataKey, parameterName, value);
        } else {
            Object pairVal = query.get(dataKey).get(parameterName);
            if (pairVal instanceof Map) {
                if (((Map) pairVal).containsKey(NON_OR_KEY)) {
                    // The stored list is mutated in place, so code holding it through getQuery's
                    // shared inner maps sees the new value.
                    List<Object> values = (List<Object>) ((Map) pairVal).get(NON_OR_KEY); // no need to get new list
                    values.add(value);
                } else {
                    Logger.w(TAG, "Cannot addDataToNonOrArray query contains unexpectedValue: " + pairVal);
                }
            } else {
                Logger.w(TAG, "Cannot addDataToNonOrArray query contains unexpectedValue: " + pairVal + " which have to be an Map<String, List>");
            }
        }
        return builder;
    }

    /**
     * This method treats the behavior differently depending on the object found.
     * Which can bring you to an incorrect result.
     */
    @NonNull
    public SearchQueryBuilder addToData(@NonNull String parameterName, @NonNull Object value) {
        return addTo(DATA_KEY, parameterName, value);
    }

    /**
     * Same as addToData, but for 'system_data'
     */
    @NonNull
    public SearchQueryBuilder addToSystemData(@NonNull String parameterName, @NonNull Object value) {
        return addTo(SYSTEM_DATA_KEY, parameterName, value);
    }

    /**
     * Behaves differently according to the object type.
     * You cannot predict what the query will receive
     *
     * This method allows you to add values to the parameter.
     * It's more forgiving than method 'putToData',
     * because it won't remove other values from the parameter
     */
    @NonNull
    private SearchQueryBuilder addTo(@NonNull String dataKey, @NonNull String parameterName, @NonNull Object value) {
        // Example: with brand absent, addToData("brand", "audi") stores "audi"; a second call with
        // "bmw" turns it into ['audi', 'bmw'], which toRequestParams sends as {or: [...]}. A range
        // map without NON_OR_KEY is not merged but becomes the first element of the new list.
        if (!query.get(dataKey).containsKey(parameterName)) {
            query.get(dataKey).put(parameterName, value);
        } else {
            Object mapVal = query.get(dataKey).get(parameterName);
            // A non-or parameter is never turned into a list here, so its array keeps its non-or
            // meaning.
            if (mapVal instanceof Map && ((Map) mapVal).containsKey(NON_OR_KEY)) {
                Logger.w(TAG, "You are trying to add value to a parameter:" + parameterName + " which contains NON_OR_KEY, try to use addToDataNonOrArray. Nothing happend");
            } else {
                ArrayList orList;
                if (mapVal instanceof List) {
                    // An existing list is copied, so any List type stored through putToData can
                    // be extended here.
                    orList = new ArrayList<>((List) mapVal);
                } else {
                    orList = new ArrayList<>();
                    orList.add(mapVal);
                }
                // A new list replaces the stored one, so a list object obtained earlier for this
                // parameter no longer reflects it.
                orList.add(value);
                query.get(dataKey).put(parameterName, orList);
            }
        }
        return this;
    }

    /**
     * Clears all data from mExtra, data and system_data parameters
     */
    @NonNull
    public SearchQueryBuilder removeAllParameters() {
        // Leaves catIds, sort orders, storage, text, limit, offset and withAdverts as they are.
        removeAllParametersData();
        removeAllParametersSystemData();
        removeAllExtra();
        return this;
    }

    /**
     * Clears all data from mExtra
     */
    public void removeAllExtra() {
        mExtra.clear();
    }

    /**
     * Clears all data from 'data' parameter.
     */
    @NonNull
    public SearchQueryBuilder removeAllParametersData() {
        // Clears the map in place instead of removing the key, since every data method calls
        // query.get(DATA_KEY) without a null check.
        query.get(DATA_KEY).clear();
        return this;
    }

    /**
     * Clears all data from 'system_data' parameter.
     */
    @NonNull
    public SearchQueryBuilder removeAllParametersSystemData() {
        query.get(SYSTEM_DATA_KEY).clear();
        return this;
    }

    /**
     * Returns a shallow copy of map object containing current {@link SearchQueryBuilder} "order" params.
     * The inner lists are shared with the current {@link SearchQueryBuilder} object
     */
    public Map<String, List<OrderBy>> getOrderBy() {
        return new HashMap<>(mOrderBy);
    }

    @NonNull
    public SearchQueryBuilder setOrderBy(@NonNull OrderBy toOrderBy) {
        // Chooses the list by isSystem() alone and replaces its contents with this single order;
        // the other two lists are not changed.
        String dataKey = toOrderBy.isSystem() ? SYSTEM_DATA_KEY : DATA_KEY;

        mOrderBy.get(dataKey).clear();
        mOrderBy.get(dataKey).add(toOrderBy);

        return this;
    }

    @NonNull
    public SearchQueryBuilder addOrderBy(@NonNull OrderBy orderBy) {
        // isRelevance() is checked before isSystem(), so a relevance order goes to the relevance
        // list whatever isSystem() returns. Orders are appended, duplicates included, and are sent
        // in insertion order.
        if (orderBy.isRelevance()) {
            mOrderBy.get(RELEVANCE_KEY).add(orderBy);
        } else {
            String dataKey = orderBy.isSystem() ? SYSTEM_DATA_KEY : DATA_KEY;
            mOrderBy.get(dataKey).add(orderBy);
        }

        return this;
    }

    @NonNull
    public SearchQueryBuilder addOrderBy(@NonNull List<? extends OrderBy> orderByList) {
        // A null list only logs a warning and leaves the orders as they were.
        if (orderByList == null) {
            Logger.w(TAG, "Method addOrderBy() called with null orderByList argument, nothing happened");
        } else {
            for (OrderBy orderBy : orderByList) {
                addOrderBy(orderBy);
            }
        }

        return this;
    }

    @NonNull
    public SearchQueryBuilder removeOrderBy(@NonNull OrderBy orderBy) {
        // Removes the first element equal to orderBy, by OrderBy.equals, from the data or
        // system_data list chosen by isSystem().
        String dataKey = orderBy.isSystem() ? SYSTEM_DATA_KEY : DATA_KEY;
        mOrderBy.get(dataKey).remove(orderBy);
        return this;
    }

    @NonNull
    public SearchQueryBuilder removeOrderByFromData(@NonNull String orderByName) {
        removeOrderByName(mOrderBy.get(DATA_KEY), orderByName);
        return this;
    }

    @NonNull
    public SearchQueryBuilder removeOrderByFromSystemData(@NonNull String orderByName) {
        removeOrderByName(mOrderBy.get(SYSTEM_DATA_KEY), orderByName);
        return this;
    }

    @NonNull
    public SearchQueryBuilder removeOrderByFromNonData(@NonNull String orderByName) {
        removeOrderByName(mOrderBy.get(RELEVANCE_KEY), orderByName);
        return this;
    }

    /**
     * Walks from the end, so removing index i never shifts an unvisited element into the slot
     * being checked; every order with the name is removed. Example: names [a, b, a] with 'a' leave
     * [b].
     */
    private void removeOrderByName(List<OrderBy> orderByList, @NonNull String name) {
        for (int i = orderByList.size() - 1; i >= 0; i--) {
            if (orderByList.get(i).getName().equals(name)) {
                orderByList.remove(i);
            }
        }
    }

    @NonNull
    public SearchQueryBuilder removeAllOrderBy() {
        // Clears the lists in place, keeping the three keys that the other order methods fetch
        // without null checks.
        mOrderBy.get(DATA_KEY).clear();
        mOrderBy.get(SYSTEM_DATA_KEY).clear();
        mOrderBy.get(RELEVANCE_KEY).clear();
        return this;
    }

    @NonNull
    public SearchQueryBuilder removeAllOrderByFromData() {
        mOrderBy.get(DATA_KEY).clear();
        return this;
    }

    @NonNull
    public SearchQueryBuilder removeAllOrderByFromSystemData() {
        mOrderBy.get(SYSTEM_DATA_KEY).clear();
        return this;
    }

    @NonNull
    public SearchQueryBuilder removeAllOrderByFromNonData() {
        mOrderBy.get(RELEVANCE_KEY).clear();
        return this;
    }

    public boolean containsOrderBy(@NonNull OrderBy orderBy) {
        // Matches by name only, in the list chosen by the order's isSystem().
        return containsOrderBy(orderBy.getName(), orderBy.isSystem());
    }

    public boolean containsOrderBy(@NonNull String name, boolean isSystem) {
        String dataKey = isSystem ? SYSTEM_DATA_KEY : DATA_KEY;
        List<OrderBy> orderByList = mOrderBy.get(dataKey);
        return containsOrderBy(orderByList, name);
    }

    public boolean containsOrderByNonData(@NonNull String name) {
        List<OrderBy> orderByList = mOrderBy.get(RELEVANCE_KEY);
        return containsOrderBy(orderByList, name);
    }

    /**
     * Linear scan that returns on the first name match; getName() is called on every entry, so
     * each must return a non-null name.
     */
    private boolean containsOrderBy(List<OrderBy> orderByList, @NonNull String name) {
        for (OrderBy orderBy : orderByList) {
            if (orderBy.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if 'OrderBy' of given name exists in this builder's data or system_data order lists
     * @param name name of the OrderBy
     * @return True if one of the lists contains it, false otherwise
     */
    public boolean containsOrderBy(@NonNull String name) {
        // Searches only the system_data and data lists; the relevance list is checked by
        // containsOrderByNonData.
        return containsOrderBy(name, true) || containsOrderBy(name, false);
    }

    @NonNull
    public Storage getStorageId() {
        return storageId;
    }

    public SearchQueryBuilder setStorageId(Storage storageId) {
        this.storageId = storageId;
        return this;
    }

    public SearchQueryBuilder setStorageId(String storageId) {
        this.storageId = Storage.getStorageType(storageId);
        return this;
    }

    public String getText() {
        return text;
    }

    public SearchQueryBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Defines number of Models which will be returned from search response
     * @param limit - how much Models backend returns
     */
    public SearchQueryBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getOffset() {
        return offset;
    }

    public SearchQueryBuilder setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public boolean isWithAdverts() {
        return withAdverts;
    }

    public SearchQueryBuilder setWithAdverts(boolean withAdverts) {
        this.withAdverts = withAdverts;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SearchQueryBuilder)) return false;

        SearchQueryBuilder that = (SearchQueryBuilder) o;

        if (limit != that.limit) return false;
        if (offset != that.offset) return false;
        if (withAdverts != that.withAdverts) return false;
        if (catIds != null ? !catIds.equals(that.catIds) : that.catIds != null) return false;
        if (mOrderBy != null ? !mOrderBy.equals(that.mOrderBy) : that.mOrderBy != null) return false;
        if (query != null ? !query.equals(that.query) : that.query != null) return false;
        if (storageId != that.storageId) return false;
        return text != null ? text.equals(that.text) : that.text == null;

    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares with the usual multiplier of 31, counting
        // null fields as 0, so equal builders get equal hashes.
        int result;
        result = (catIds != null ? catIds.hashCode() : 0);
        result = 31 * result + (query != null ? query.hashCode() : 0);
        result = 31 * result + (mOrderBy != null ? mOrderBy.hashCode() : 0);
        result = 31 * result + (storageId != null ? storageId.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + limit;
        result = 31 * result + offset;
        result = 31 * result + (withAdverts ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field except mExtra.
        return "SearchQueryBuilder{" +
                "catIds=" + catIds +
                ", query=" + query +
                ", orderBy=" + mOrderBy +
                ", storageId=" + storageId +
                ", text='" + text + '\'' +
                ", limit=" + limit +
                ", offset=" + offset +
                ", withAdverts=" + withAdverts +
                '}';
    }


    /**
     * Builds a fresh top-level map each call; the builder is not changed, so this can be called
     * repeatedly.
     */
    public Map<String, Object> toRequestParams() {
        Map<String, Object> params = new HashMap<>();

        // The catIds list itself is put, not a copy.
        if (catIds != null && catIds.size() > 0) {
            params.put("catId", catIds);
        }

        // storageId.equals is called on the field directly, so storageId must not be null here.
        if (!storageId.equals(Storage.UNKNOWN)) {
            params.put("storageId", storageId.nameLowerCased());
        }

        if (!Utils.isEmpty(text)) {
            params.put("text", text);
        }

        if (limit != 0) {
            params.put("limit", limit);
        }

        if (offset != 0) {
            params.put("offset", offset);
        }

        if (withAdverts) {
            // withAdverts is sent as the integer 1; false sends nothing.
            params.put("withAdverts", 1);
        }

        // Example: data {brand: ['audi', 'bmw']} with an empty system_data yields query = {data:
        // {brand: {or: ['audi', 'bmw']}}}. When both inner maps are empty, no query key is sent.
        Map<String, Object> queryParam = new HashMap<>();

        Map<String, Object> data = query.get(DATA_KEY);
        Map<String, Object> dataParam = paramsCopy(data);

        Map<String, Object> systemData = query.get(SYSTEM_DATA_KEY);
        Map<String, Object> systemDataParam = paramsCopy(systemData);

        if (!dataParam.isEmpty()) queryParam.put(DATA_KEY, dataParam);
        if (!systemDataParam.isEmpty()) queryParam.put(SYSTEM_DATA_KEY, systemDataParam);
        if (!queryParam.isEmpty()) params.put("query", queryParam);

        // The data and system_data sort lists are each converted with OrderBy.toMap and sent only
        // when non-empty; the relevance list is converted only when it has entries.
        if (mOrderBy != null) {
            Map<String, List<Map<String, String>>> orderByParam = new HashMap<>();
            List<Map<String, String>> orderDataParams, orderSystemDataParams, orderNonDataParams;

            List<OrderBy> orderByData = mOrderBy.get(DATA_KEY);
            orderDataParams = copyOrderList(orderByData);

            List<OrderBy> orderBySystemData = mOrderBy.get(SYSTEM_DATA_KEY);
            orderSystemDataParams = copyOrderList(orderBySystemData);

            if (!orderDataParams.isEmpty()) orderByParam.put(DATA_KEY, orderDataParams);
            if (!orderSystemDataParams.isEmpty()) orderByParam.put(SYSTEM_DATA_KEY, orderSystemDataParams);

            List<OrderBy> orderByNonData = mOrderBy.get(RELEVANCE_KEY);
            if (!orderByNonData.isEmpty()) {
                orderNonDataParams = copyOrderList(orderByNonData);
                orderByParam.put(RELEVANCE_KEY, orderNonDataParams);
            }

            if (!orderByParam.isEmpty()) params.put("orderBy", orderByParam);
        }

        // Iterates over a copy of mExtra; its entries override any same-named key set above, such
        // as limit or query.
        Map<String, Object> extra = new HashMap<>(mExtra);
        for (Map.Entry<String, Object> entry : extra.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }

        return params;
    }

    /**
     * Synchronized copy from list of {@link OrderBy} to list of Map params
     * @param orderByList list of {@link OrderBy} to convert
     */
    private List<Map<String, String>> copyOrderList(List<OrderBy> orderByList) {
        // Fills the synchronized wrapper while holding its lock, so the whole fill runs as one
        // locked step; the lock is on the new list, not on orderByList.
        List<Map<String, String>> orderParams = Collections.synchronizedList(new ArrayList<Map<String, String>>());

        synchronized (orderParams) {
            for (OrderBy order : orderByList) {
                orderParams.add(order.toMap());
            }

            return orderParams;
        }
    }

    /**
     * Gets a copy of the original data map for request params.
     * Lists are wrapped into an "or" map, maps holding NON_OR_KEY are replaced
     * by their array, other values are copied as they are
     */
    private Map<String, Object> paramsCopy(Map<String, Object> data) {
        // Example: brand ['audi', 'bmw'] becomes {or: ['audi', 'bmw']}; brand {nonOrKey: ['audi']}
        // becomes ['audi']; price {from: 10, to: 20} is copied as the same map. Only the top-level
        // map is new: the list inside an or map, a non-or array and range maps are the builder's
        // own objects.
        Map<String, Object> dataParam = new HashMap<>();
        Set<Map.Entry<String, Object>> entries = data.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if (entry != null) {
                if (entry.getValue() instanceof List) {
                    HashMap<String, List> orMap = new HashMap<>();
                    orMap.put("or", (List) entry.getValue());
                    dataParam.put(entry.getKey(), orMap.clone());
                } else if (entry.getValue() instanceof Map) {
                    if (((Map)entry.getValue()).containsKey(NON_OR_KEY)) {
                        dataParam.put(entry.getKey(), ((Map) entry.getValue()).get(NON_OR_KEY));
                    } else {
                        dataParam.put(entry.getKey(), entry.getValue());
                    }
                } else {
                    dataParam.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return dataParam;
    }

    /**
     * Renders orders as query-string pairs with a trailing '&'. With prefix p and one order named
     * price, it yields p[0][name]=price& followed by p[0][sort]= with the value of getOrder() and
     * a final &.
     */
    private StringBuilder toStringOrderList(String prefix, List<OrderBy> list) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i=0; i<list.size(); i++) {
            stringBuilder.append(prefix).append('[').append(i).append("]").append("[name]=").append(list.get(i).getName()).append('&');
            stringBuilder.append(prefix).append('[').append(i).append("]").append("[sort]=").append(list.get(i).getOrder()).append('&');
        }
        return stringBuilder;
    }

    /**
     * Factory required by Parcelable; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<SearchQueryBuilder> CREATOR
            = new Parcelable.Creator<SearchQueryBuilder>() {
        public SearchQueryBuilder createFromParcel(Parcel pc) {
            return new SearchQueryBuilder(pc);
        }

        public SearchQueryBuilder[] newArray(int size) {
            return new SearchQueryBuilder[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that no special objects such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly. writeValue can only write
        // lists and maps whose elements Parcel supports, so every filter, extra and order value
        // must be such a type or writing throws.
        dest.writeValue(catIds);

        dest.writeValue(query);
        dest.writeValue(mOrderBy);
        dest.writeValue(mExtra);

        // name(), not nameLowerCased(), is written so that Storage.valueOf in the Parcel
        // constructor finds the constant again.
        dest.writeString(storageId.name());
        dest.writeString(text);
        dest.writeInt(limit);
        dest.writeInt(offset);
        dest.writeByte((byte) (withAdverts ? 1 : 0));
    }
}
