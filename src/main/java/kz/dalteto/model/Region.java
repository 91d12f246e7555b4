/*
 * A node in a tree of places keyed by slash-separated paths, with a display value, a type string,
 * map coordinates and a zoom level. Children live in a map keyed by their own keys;
 * appendChildRegion adds them, and the tree is parceled recursively through that map. matches,
 * isChildRegion and isRoot test a query or another region's key by regular expression or string
 * prefix. Of the constants, this class itself uses only DEFAULT_LOCATION and DEFAULT_ZOOM.
 */
package kz.dalteto.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Region implements Parcelable {

    /**
     * Empty annotation with source retention: it has no elements and is dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    public static final String KEY = "key";

    public static final String VALUE = "value";

    public static final String TYPE_KEY = "type";

    public static final String TYPE_COUNTRY = "country";

    public static final String TYPE_REGION = "region";

    public static final String TYPE_CITY = "city";

    public static final String TYPE_TOWN = "town";

    public static final String TYPE_UNKNOWN = "unknown";

    public static final String LOCATION = "location";

    public static final double DEFAULT_LOCATION = 0D;

    public static final String LATITUDE_KEY = "la";

    public static final String LONGITUDE_KEY = "lo";

    public static final int DEFAULT_ZOOM = 13;

    public static final String ZOOM_KEY = "z";

    public static final String CITIES = "cities";

    @NonNull
    private final Map<String, Region> mChildRegions;

    private final String mKey;

    @Nullable
    private String mValue;

    private String mType;

    private double mLatitude;

    private double mLongitude;

    private int mZoom;

    public Region(String key) {
        this(key, null, null);
    }

    /**
     * Coordinates start at 0, 0 and zoom at DEFAULT_ZOOM (13) until the setters change them.
     */
    public Region(@NonNull String key, @Nullable String value, @Nullable String type) {
        mChildRegions = new LinkedHashMap<>();
        mKey = key;
        mValue = value;
        mType = type;
        mLatitude = DEFAULT_LOCATION;
        mLongitude = DEFAULT_LOCATION;
        mZoom = DEFAULT_ZOOM;
    }

    /**
     * Reads in the order writeToParcel writes. readHashMap returns a HashMap, so after
     * unparceling, child iteration order need not follow insertion order.
     */
    protected Region(Parcel in) {
        mChildRegions = in.readHashMap(getClass().getClassLoader());
        mKey = in.readString();
        mValue = in.readString();
        mType = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mZoom = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each child Region is written as a Parcelable value, so the whole subtree goes into the
        // parcel.
        dest.writeMap(mChildRegions);
        dest.writeString(mKey);
        dest.writeString(mValue);
        dest.writeString(mType);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mZoom);
    }

    public static final Creator<Region> CREATOR = new Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    public void setValue(@NonNull String value) {
        mValue = value;
    }

    public void setType(@NonNull String type) {
        mType = type;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setZoom(int zoom) {
        mZoom = zoom;
    }

    /**
     * Keyed by the child's key: a second child with the same key replaces the first, and the
     * LinkedHashMap keeps the entry's original position.
     */
    public void appendChildRegion(Region region) {
        mChildRegions.put(region.getKey(), region);
    }

    @NonNull
    public Map<String, Region> getChildRegions() {
        return mChildRegions;
    }

    /**
     * A live view of the map's values, not a copy.
     */
    public Collection<Region> getChildRegionList() {
        return mChildRegions.values();
    }

    public Region getChildRegion(@NonNull String key) {
        return mChildRegions.get(key);
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Example: key "a/b/c" gives ["a", "b", "c"].
     */
    @NonNull
    public String[] splitKey() {
        return mKey.split("/");
    }

    public String getValue() {
        return mValue;
    }

    public String getType() {
        return mType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }

    public int getZoom() {
        return mZoom;
    }

    public boolean hasChildren() {
        return mChildRegions.size() > 0;
    }

    /**
     * Case-insensitive substring test on the value; Pattern.quote makes regex characters in the
     * query match literally. Example: value "North Bay" and query "bay" give true. The value must
     * be set, since it is dereferenced.
     */
    public boolean matches(@NonNull String query) {
        return getValue().matches(".*(?i)" + Pattern.quote(query) + ".*");
    }

    /**
     * True only for a direct child: the other key must be this key, a slash, then word characters
     * only. Example: for "a/b", both "a/b/c" and "a/b/" match but "a/b/c/d" does not, because \w
     * excludes the slash.
     */
    public boolean isChildRegion(@NonNull Region region) {
        return region.getKey().matches("^" + mKey + "/\\w*$");
    }

    /**
     * Plain prefix test: true for this region's own key and for every key that starts with it,
     * descendants included.
     */
    public boolean isRoot(@NonNull Region region) {
        return region.getKey().startsWith(mKey);
    }

    @Override
    public String toString() {
        return "Region{" +
                "mKey='" + mKey + '\'' +
                ", mValue='" + mValue + '\'' +
                ", mType='" + mType + '\'' +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mZoom=" + mZoom +
                ", mChildRegions=" + mChildRegions +
                '}';
    }

}
