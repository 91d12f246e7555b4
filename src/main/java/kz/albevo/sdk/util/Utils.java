package kz.albevo.sdk.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Provides utility methods
 */
@SuppressWarnings("WeakerAccess")
public final class Utils {

    public static final String DATE_FORMAT_ISO_8601 = "iso_8601";
    public static final String DATE_FORMAT_PATTERN_RFC_1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
    public static final String DATE_FORMAT_PATTERN_FAVORITE = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_PATTERN_DAY_MONTH_YEAR_HOUR_MINUTE = "d MMMM yyyy HH:mm";

    public static final Locale LOCALE_RUSSIA = new Locale("ru", "RU");

    private static final String TAG = Logger.makeLogTag("Utils", "kt-sdk_");

    /**
     * @return true if string is empty, false otherwise
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Deprecated
    public static boolean isEmpty(String string) {
        if (string == null) {
            return true;
        }

        // Whitespace-only strings count as empty, e.g. "  " returns true.
        return string.trim().length() <= 0;
    }

    /**
     * @see {@link Utils#formatDate(Date, String, Locale)}
     */
    public static String formatDate(Date date, String format) {
        // Defaults to the US locale and, through dateFormatFor, to GMT+6 when no zone is given.
        return formatDate(date, format, Locale.US, null);
    }

    /**
     * @see {@link Utils#formatDate(Date, String, Locale, String)}
     */
    public static String formatDate(Date date, String format, Locale locale) {
        return formatDate(date, format, locale, null);
    }

    /**
     * Format date with given parameters
     *
     * @param date   {@link Date} to format
     * @param format {@link Format} that is used for date
     * @param locale {@link Locale} that is used for date
     */
    public static String formatDate(Date date, String format, Locale locale, String timezone) {
        final DateFormat dateFormat = dateFormatFor(format, locale, timezone);
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * @see {@link Utils#formatDate(String, String, Locale)}
     */
    public static Date formatDate(String date, String format) throws ParseException {
        return formatDate(date, format, Locale.US);
    }

    /**
     * @see {@link Utils#formatDate(String, String, Locale, String)}
     */
    public static Date formatDate(String date, String format, Locale locale) throws ParseException {
        return formatDate(date, format, locale, null);
    }

    /**
     * Parse date with given parameters
     *
     * @param date   {@link String} to format
     * @param format {@link Format} that is used for date
     * @param locale {@link Locale} that is used for date
     * @return {@link Date} Parsed date
     * @throws ParseException if parse error occurs
     */
    public static Date formatDate(String date, String format, Locale locale, String timezone) throws ParseException {
        final DateFormat dateFormat = dateFormatFor(format, locale, timezone);
        // Throws ParseException when the text does not match the format.
        synchronized (dateFormat) {
            return dateFormat.parse(date);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static SoftReference<Map<String, DateFormat>> sDateFormats;

    /**
     * Get date format instance with given parameters
     *
     * @param format valid date format
     * @param locale locale
     * @return {@link DateFormat} instance
     */
     @SuppressWarnings("WeakerAccess")
     private static synchronized DateFormat dateFormatFor(String format, Locale locale, String timezone) {
        if (sDateFormats == null) {
            sDateFormats = new SoftReference<>(new HashMap<String, DateFormat>());
        }

        // The referent can be cleared at any time, so it is read once into a strong local.
        Map<String, DateFormat> dateFormats = sDateFormats.get();

        if (dateFormats == null) {
            dateFormats = new HashMap<>();
            sDateFormats = new SoftReference<>(dateFormats);
        }

        DateFormat dateFormat;

        // The key is the pattern plus the locale hash code plus the requested timezone.
        final String key = format + locale.hashCode() + '|' + timezone;
        dateFormat = dateFormats.get(key);

        if (dateFormat == null) {
            // "iso_8601" is a marker, not a pattern, and selects Jackson's ISO 8601 formatter.
            if (DATE_FORMAT_ISO_8601.equals(format)) {
                dateFormat = new ISO8601DateFormat();
            } else {
                dateFormat = new SimpleDateFormat(format, locale);
            }
            if (timezone == null) {
                // Without an explicit zone, dates are formatted and parsed in GMT+6.
                timezone = "GMT+6";
            }
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));

            dateFormats.put(key, dateFormat);
        }

        return dateFormat;
    }


    /**
     * Converts an android Parcel to {@link Map}
     *
     * @param dest {@link Parcel}
     * @return {@link Map}
     */

    public static Map<String, Object> mapFrom(Parcel dest) {
        //Get size of parcel
        int size = dest.readInt();
        // Reads in the order writeMap writes: first the entry count, then the bundle.
        Bundle bundle = dest.readBundle(Utils.class.getClassLoader());

        //get generated map
        Map<String, Object> generatedMap = mapFrom(bundle);

        //compare it with actual data
        if (size != generatedMap.size()) {
            // A mismatch is only logged; the map built from the bundle is still returned.
            Logger.w(TAG, "Size of parcel doesn't equal to size of generated map");
        }

        return generatedMap;
    }

    /**
     * Get {@link Map} from the {@link Bundle}, converting nested bundles recursively
     */
    public static Map<String, Object> mapFrom(@NonNull Bundle bundle) {
        // Nested bundles become nested maps, reversing makeBundleFromMap.
        Map<String, Object> result = new HashMap<>(bundle.size());

        for (String key : bundle.keySet()) {
            Object object = bundle.get(key);

            if (object instanceof Bundle) {
                result.put(key, mapFrom((Bundle) object));
            } else {
                result.put(key, object);
            }
        }

        return result;
    }

    /**
     * Converts {@link Map} to android Parcel
     */
    public static void writeMap(Parcel dest, Map<String, Object> map) {
        //Write size of the Map
        dest.writeInt(map.size());

        //Convert it to bundle
        Bundle bundle = makeBundleFromMap(map);

        //Write a bundle
        dest.writeBundle(bundle);
    }

    /**
     * Construct a {@link Bundle} (recursively) from the {@link Map}
     *
     * @param map {@link Bundle} keys should be {@link String} and value can be of any type
     * @return created Bundle from the map
     */
    public static Bundle makeBundleFromMap(Map<String, Object> map) {
        // Values that are maps become nested bundles; writeToBundle decides how each value type is
        // stored.
        Bundle bundle = new Bundle(map.size());

        for (Map.Entry<String, Object> objectEntry : map.entrySet()) {
            bundle = writeToBundle(objectEntry.getKey(), objectEntry.getValue(), bundle);
        }

        return bundle;
    }

    @SuppressWarnings("unchecked")
    private static Bundle writeToBundle(String key, Object value, Bundle bundle) {
        // Branch order matters: a value matching several types takes the first branch, so a List
        // that is also Parcelable is stored as a single Parcelable.
        if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
        } else if (value instanceof List) {
            // List values must hold Parcelable elements; they are copied into an ArrayList.
            bundle.putParcelableArrayList(key, new ArrayList<Parcelable>((List) value));
        } else if (value instanceof Map) {
            Bundle internalBundle = makeBundleFromMap((Map) value);
            bundle.putBundle(key, internalBundle);
        } else { //Convert to string
            // Any other type, null included, is stored as its string form, so null becomes "null"
            // and a Short comes back as a String.
            bundle.putString(key, String.valueOf(value));
        }

        return bundle;
    }

    /**
     * Groups digits with spaces using the default locale's grouping, e.g. 1234567 becomes "1 234
     * 567" where grouping is by three.
     */
    public static String formatDecimalSpace(long value) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);
        return formatter.format(value);
    }

    /**
     * Make a long type from given object. The passed {@code Object} will be tested against different
     * data types to make a long val. Data type conversion does't care anything about precision and round
     * type. Just convert to long as is that tested.
     * Implemented types:
     * <ul>
     *     <li>{@code Long}</li>
     *     <li>{@code String}</li>
     *     <li>{@code Number (e.g. Integer, Double, Float)}</li>
     * </ul>
     *
     * @param value    value as an object
     * @param fallback When the {@code Object} cannot be converted then fallback value is used.
     * @return Converted to long the value when it's successful or fallback
     * @throws NumberFormatException Makes in case error occurs on string instance
     */
    public static Long convertToLong(Object value, Long fallback) throws NumberFormatException {
        // Null throws even though a fallback is given. The fallback is used only for types other
        // than String and Number.
        if (value == null) {
            throw new IllegalArgumentException("Value instance cannot be null");
        }

        if (value instanceof Long) {
            return (Long) value;
        }

        if (value instanceof String) {
            // An unparsable string throws NumberFormatException rather than returning the
            // fallback.
            return Long.valueOf((String) value);
        }

        if (value instanceof Number) {
            // Fractions are truncated toward zero, e.g. 3.9 becomes 3.
            return ((Number) value).longValue();
        }

        return fallback;
    }

    /**
     * Same as {@link #convertToLong(Object, Long)}, for a primitive fallback such as 0 or -1.
     */
    public static long convertToLong(Object value, long fallback) throws NumberFormatException {
        return convertToLong(value, Long.valueOf(fallback));
    }

    /**
     * Make a double type from given object. The passed {@code Object} will be tested against different
     * data types to make a double val.
     * Implemented types:
     * <ul>
     *     <li>{@code Double}</li>
     *     <li>{@code String}</li>
     *     <li>{@code Number (e.g. Integer, Float, Long)}</li>
     * </ul>
     *
     * @param value    value as an object
     * @param fallback When the {@code Object} cannot be converted then fallback value is used.
     * @return Converted to double the value when it's successful or fallback
     * @throws NumberFormatException Makes in case error occurs on string instance
     */
    public static Double convertToDouble(Object value, double fallback) throws NumberFormatException {
        if (value == null) {
            throw new IllegalArgumentException("Value instance cannot be null");
        }

        if (value instanceof Double) {
            return (Double) value;
        }

        if (value instanceof String) {
            // An unparsable string throws NumberFormatException rather than returning the
            // fallback.
            return Double.valueOf((String) value);
        }

        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        return fallback;
    }


    /**
     * Make an int type from given object. The passed {@code Object} will be tested against different
     * data types to make an int val.
     * Implemented types:
     * <ul>
     *     <li>{@code Integer}</li>
     *     <li>{@code String}</li>
     *     <li>{@code Number (e.g. Double, Float, Long)}</li>
     * </ul>
     *
     * @param value    value as an object
     * @param fallback When the {@code Object} cannot be converted then fallback value is used.
     * @return Converted to int the value when it's successful or fallback
     * @throws NumberFormatException Makes in case error occurs on string instance
     */
    public static Integer convertToInt(Object value, Integer fallback) throws NumberFormatException {
        if (value == null) {
            throw new IllegalArgumentException("Value instance cannot be null");
        }

        if (value instanceof Integer) {
            return (Integer) value;
        }

        if (value instanceof String) {
            // Unparsable text throws, and so does text beyond int range, such as "3000000000".
            return Integer.valueOf((String) value);
        }

        if (value instanceof Number) {
            // Values beyond int range wrap, e.g. 3000000000L becomes -1294967296; fractions are
            // truncated.
            return ((Number) value).intValue();
        }

        return fallback;
    }


    /**
     * Make a boolean type from given object. The passed {@code Object} will be tested against different
     * data types to make a boolean val.
     * Implemented types:
     * <ul>
     *     <li>{@code Boolean}</li>
     *     <li>{@code String}</li>
     * </ul>
     * You should be aware about conventions. Such that
     * <ul>
     *     <li>{@code "1"} is represented as {@code true}</li>
     *     <li>{@code Boolean#valueOf(String)} is used for other strings</li>
     * </ul>
     *
     * @param value    value as an object
     * @param fallback When the {@code Object} cannot be converted then fallback value is used.
     * @return Converted to boolean the value when it's successful or fallback
     */
    public static Boolean convertToBool(Object value, Boolean fallback) {
        if (value == null) {
            throw new IllegalArgumentException("Value instance cannot be null");
        }

        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        if (value instanceof String) {
            // Other strings are true only for "true" in any letter case, so "0" and "yes" are
            // false. Numbers are not handled and return the fallback.
            if ("1".equals(value)) {
                return true;
            } else {
                return Boolean.valueOf((String) value);
            }
        }

        return fallback;
    }

    /**
     * Converts user credentials to {@code base64} format
     *
     * @param login    user login
     * @param password user password
     * @return Credentials as {@link String} in {@code base64} format divided with `:`
     */
    public static String convertToBase64(String login, String password) {
        final String credentials = login + ":" + password;
        // NO_WRAP keeps the value on one line, as an HTTP header requires. Example: "a" and "b"
        // give "a:b", and the result is "Basic YTpi".
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Format current date to string with default format
     */
    public static String getCurrentDate() {
        // ISO 8601 text, in GMT+6 unless the cached ISO formatter was created with another zone.
        return formatDate(new Date(System.currentTimeMillis()), DATE_FORMAT_ISO_8601);
    }

    /**
     * Get the IP address of the device or null.
     *
     * @param useIPv4 whether to use the IPv4 or IPv6 address
     */
    @Nullable
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Returns the first non-loopback address of the requested family, in interface order.
            // Returns null when none matches or when any exception occurs.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // IPv6 text always contains ':', while IPv4 text never does.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                // Example: "fe80::1%wlan0" becomes "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) { } // for now eat exceptions
        return null;
    }

    private Utils() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException(Utils.class.getSimpleName() + " class should never have an instance.");
    }

}
