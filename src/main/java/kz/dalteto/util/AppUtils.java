package kz.dalteto.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.api.models.validators.EmailValidator;
import kz.albevo.sdk.api.models.validators.FloatValidator;
import kz.albevo.sdk.api.models.validators.IntegerValidator;
import kz.albevo.sdk.api.models.validators.LengthMaxValidator;
import kz.albevo.sdk.api.models.validators.LengthMinValidator;
import kz.albevo.sdk.api.models.validators.NotEmptyValidator;
import kz.albevo.sdk.api.models.validators.NumberMaxValidator;
import kz.albevo.sdk.api.models.validators.NumberMinValidator;
import kz.albevo.sdk.api.models.validators.UnsignedValidator;
import kz.albevo.sdk.api.models.validators.Validator;
import kz.albevo.sdk.network.ImageLoader;
import kz.albevo.sdk.network.NetworkManager;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Utils;
import kz.dalteto.AppSettings;
import kz.dalteto.BuildConfig;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.favorite.MarketFavoriteManager;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.model.Region;
import kz.dalteto.model.SocialNetwork;
import kz.dalteto.ui.BaseActivity;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.LoadableView;

/**
 * App-wide static helpers: text and number formatting, intents, keyboard, loaders, the saved
 * region and the device's abilities.
 */
public final class AppUtils {

    public static final Locale LOCALE_RUSSIA = Utils.LOCALE_RUSSIA;

    /**
     * Delay, vibrate, pause, vibrate (milliseconds) for push notifications.
     */
    public static final long[] DEFAULT_VIBRATION_PATTERN = {0, 300, 200, 300};

    private static final Pattern HTTP_PATTERN = Pattern.compile("\\bhttps?://[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);

    private static final Map<String, Pattern> sPatterns = new HashMap<>();

    private static final String REGION_KEY = "saved_region_key";
    private static final String REGION_VALUE = "saved_region_value";
    private static final String REGION_TYPE = "saved_region_type";
    private static final String REGION_LATITUDE = "saved_region_latitude";
    private static final String REGION_LONGITUDE = "saved_region_longitude";
    private static final String REGION_ZOOM = "saved_region_zoom";

    private static final int RC_GOOGLE_PLAY_SERVICES = 9000;

    /**
     * Smallest width of a grid column, in dp.
     */
    private static final int GRID_COLUMN_MIN_WIDTH_DP = 180;

    /**
     * Photo size suffix appended to a photo path; the width picks the image the server resizes.
     */
    private static final String PHOTO_FORMAT = "-336x0.jpg";
    private static final String PHOTO_FORMAT_LARGE = "-672x0.jpg";

    // region text

    /**
     * @return true for null, empty or whitespace-only text
     */
    public static boolean isEmpty(@Nullable CharSequence text) {
        return Utils.isEmpty(text == null ? null : text.toString());
    }

    public static boolean isValidEmail(@Nullable CharSequence email) {
        return email != null && new EmailValidator().isValid(email.toString());
    }

    /**
     * @return true when the phone holds no digit beyond the mask's fixed prefix, e.g. "+7 (" for
     * the mask "+7 (###) ###-##-##"
     */
    public static boolean isEmptyPhone(@Nullable CharSequence phone, @NonNull String mask) {
        if (phone == null) {
            return true;
        }
        int prefixEnd = mask.indexOf('#');
        String prefix = prefixEnd >= 0 ? mask.substring(0, prefixEnd) : mask;
        return phone.toString().replaceAll("\\D", "").length() <= prefix.replaceAll("\\D", "").length();
    }

    /**
     * Checks the value with the parameter's validators.
     *
     * @return the message for the first validator that rejects the value, or null when it passes
     */
    @Nullable
    public static String validate(@NonNull Parameter parameter, @Nullable String value, @NonNull Context context) {
        if (parameter.getValidators() == null) {
            return null;
        }
        Validator validator = parameter.validate(value);
        if (validator == null) {
            return null;
        } else if (validator instanceof NotEmptyValidator) {
            return context.getString(R.string.validator_not_empty);
        } else if (validator instanceof EmailValidator) {
            return context.getString(R.string.input_invalid_email);
        } else if (validator instanceof LengthMinValidator) {
            return context.getString(R.string.validator_length_min_fmt, (long) ((LengthMinValidator) validator).getValue());
        } else if (validator instanceof LengthMaxValidator) {
            return context.getString(R.string.validator_length_max_fmt, (long) ((LengthMaxValidator) validator).getValue());
        } else if (validator instanceof NumberMinValidator) {
            return context.getString(R.string.validator_number_min_fmt,
                    Utils.formatDecimalSpace((long) ((NumberMinValidator) validator).getValue()));
        } else if (validator instanceof NumberMaxValidator) {
            return context.getString(R.string.validator_number_max_fmt,
                    Utils.formatDecimalSpace((long) ((NumberMaxValidator) validator).getValue()));
        } else if (validator instanceof IntegerValidator || validator instanceof UnsignedValidator
                || validator instanceof FloatValidator) {
            return context.getString(R.string.validator_number);
        }
        return context.getString(R.string.validator_invalid);
    }

    /**
     * Groups the digits of a whole number with spaces: "1234567" gives "1 234 567".
     *
     * @return null when the text is not a whole number
     */
    @Nullable
    public static String formatDigits(@Nullable String digits) {
        try {
            return Utils.formatDecimalSpace(Long.parseLong(digits));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String formatDate(@NonNull Date date, @NonNull String pattern, @NonNull Locale locale) {
        return Utils.formatDate(date, pattern, locale);
    }

    /**
     * @param currency the currency code of the advert, a key of the "currency" parameter
     * @return the grouped price followed by the currency's name, or by the code when it is unknown
     */
    @NonNull
    public static String getPriceWithSymbol(long price, @NonNull String currency) {
        String symbol = currency;
        Parameter parameter = MarketApiClient.getMarketInstance().getParameter(ParameterUtils.HARDCODED_PARAMETER_CURRENCY);
        if (parameter != null && parameter.getHtmlValues() != null) {
            for (HtmlValue htmlValue : parameter.getHtmlValues()) {
                if (currency.equals(htmlValue.getKey())) {
                    symbol = htmlValue.getValue();
                    break;
                }
            }
        }
        return Utils.formatDecimalSpace(price) + " " + symbol;
    }

    /**
     * Colours every '*' of the view's text.
     */
    public static void setSpanColorToAsterisk(@NonNull TextView textView, int color) {
        Spannable text = new SpannableString(textView.getText());
        for (int i = text.toString().indexOf('*'); i >= 0; i = text.toString().indexOf('*', i + 1)) {
            text.setSpan(new ForegroundColorSpan(color), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
    }

    @NonNull
    public static Pattern getHttpPattern() {
        return HTTP_PATTERN;
    }

    /**
     * @return the compiled regex, compiled once per distinct text
     */
    @NonNull
    public static synchronized Pattern getRegexPattern(@NonNull String regex) {
        Pattern pattern = sPatterns.get(regex);
        if (pattern == null) {
            pattern = Pattern.compile(regex);
            sPatterns.put(regex, pattern);
        }
        return pattern;
    }

    @NonNull
    public static Map<String, Object> toMap(@NonNull String key, @Nullable String value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * @return a copy ordered by value, the largest first
     */
    @NonNull
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(@NonNull Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> lhs, Map.Entry<K, V> rhs) {
                return rhs.getValue().compareTo(lhs.getValue());
            }
        });
        Map<K, V> sorted = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    /**
     * @return the SHA-256 of platform and email, in lowercase hex
     */
    @NonNull
    public static String makeZendeskHash(@NonNull String platform, @Nullable String email)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((platform + email).getBytes("UTF-8"));
        StringBuilder hash = new StringBuilder();
        for (byte b : digest) {
            hash.append(String.format("%02x", b));
        }
        return hash.toString();
    }

    // endregion

    // region dates

    @NonNull
    public static Date getTodayMidnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * @return whole days from start to end, negative when end is earlier
     */
    public static long getDaysBetween(@NonNull Date start, @NonNull Date end) {
        return TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime());
    }

    // endregion

    // region region

    /**
     * Puts the region's key into the search; null or the whole-country region removes it.
     */
    public static void setRegionToBuilder(@NonNull SearchQueryBuilder builder, @Nullable Region region) {
        if (region == null || isEmpty(region.getKey())) {
            builder.removeParameterFromData(ParameterUtils.HARDCODED_PARAMETER_REGION);
        } else {
            builder.putToData(ParameterUtils.HARDCODED_PARAMETER_REGION, region.getKey());
        }
    }

    /**
     * @return the whole country: an empty key and no name, which the screens show as the country
     */
    @NonNull
    public static Region getDefaultRegion() {
        return new Region("", null, Region.TYPE_COUNTRY);
    }

    /**
     * @return the region saved by {@link #saveRegion(Region)}, or the default region
     */
    @NonNull
    public static Region getLastSavedRegion(@NonNull Context context) {
        String key = AppSettings.getEditor().getString(REGION_KEY, "");
        if (key.isEmpty()) {
            return getDefaultRegion();
        }
        Region region = new Region(key, AppSettings.getEditor().getString(REGION_VALUE, null),
                AppSettings.getEditor().getString(REGION_TYPE, null));
        region.setLatitude(Double.parseDouble(AppSettings.getEditor().getString(REGION_LATITUDE, "0")));
        region.setLongitude(Double.parseDouble(AppSettings.getEditor().getString(REGION_LONGITUDE, "0")));
        region.setZoom(AppSettings.getEditor().getInt(REGION_ZOOM, Region.DEFAULT_ZOOM));
        return region;
    }

    public static void saveRegion(@NonNull Region region) {
        AppSettings.getEditor().putString(REGION_KEY, region.getKey());
        AppSettings.getEditor().putString(REGION_VALUE, region.getValue());
        AppSettings.getEditor().putString(REGION_TYPE, region.getType());
        AppSettings.getEditor().putString(REGION_LATITUDE, String.valueOf(region.getLatitude()));
        AppSettings.getEditor().putString(REGION_LONGITUDE, String.valueOf(region.getLongitude()));
        AppSettings.getEditor().putInt(REGION_ZOOM, region.getZoom());
    }

    public static void removeSavedRegion() {
        AppSettings.getEditor().remove(REGION_KEY);
        AppSettings.getEditor().remove(REGION_VALUE);
        AppSettings.getEditor().remove(REGION_TYPE);
        AppSettings.getEditor().remove(REGION_LATITUDE);
        AppSettings.getEditor().remove(REGION_LONGITUDE);
        AppSettings.getEditor().remove(REGION_ZOOM);
    }

    // endregion

    // region loaders

    public static void startLoader(@NonNull SparseArray<LoadableView> loaders, int position) {
        LoadableView loader = loaders.get(position);
        if (loader != null) {
            loader.startLoading();
        }
    }

    /** Stops the loading view at the position, or every one for {@link Loadable#ANY}. */
    public static void stopLoader(@NonNull SparseArray<LoadableView> loaders, int position) {
        for (int i = 0; i < loaders.size(); i++) {
            if ((position == Loadable.ANY || loaders.keyAt(i) == position) && loaders.valueAt(i) != null) {
                loaders.valueAt(i).stopLoading();
            }
        }
    }

    /** Whether the loading view at the position, or any one for {@link Loadable#ANY}, is loading. */
    public static boolean isLoading(@NonNull SparseArray<LoadableView> loaders, int position) {
        for (int i = 0; i < loaders.size(); i++) {
            if ((position == Loadable.ANY || loaders.keyAt(i) == position) && loaders.valueAt(i) != null
                    && loaders.valueAt(i).isLoading()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops every loading view and forgets them.
     */
    public static void destroyLoaders(@NonNull SparseArray<LoadableView> loaders) {
        for (int i = 0; i < loaders.size(); i++) {
            if (loaders.valueAt(i) != null) {
                loaders.valueAt(i).stopLoading();
            }
        }
        loaders.clear();
    }

    /**
     * Starts the loader with the arguments, restarting it when it already exists so that new
     * arguments take effect.
     */
    public static <D> void initLoader(int id, @Nullable Bundle args,
                                      @NonNull LoaderManager.LoaderCallbacks<D> callbacks,
                                      @NonNull LoaderManager loaderManager) {
        if (loaderManager.getLoader(id) == null) {
            loaderManager.initLoader(id, args, callbacks);
        } else {
            loaderManager.restartLoader(id, args, callbacks);
        }
    }

    // endregion

    // region keyboard

    public static void hideKeyboard(@Nullable View view) {
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(@NonNull View view) {
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // endregion

    // region intents

    @NonNull
    public static Intent getBrowserIntent(@NonNull String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @NonNull
    public static Intent getPhoneIntent(@NonNull String phoneNumber) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
    }

    @NonNull
    public static Intent getMessengerIntent(@NonNull String phoneNumber) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
    }

    /**
     * Shares the advert's title and its page on the website, "/a/alias-id", the address the deep
     * links open.
     */
    @NonNull
    public static Intent getAdvertShareIntent(@NonNull MarketAdvertisement advertisement) {
        String alias = advertisement.getAlias();
        String url = NetworkManager.getCredentials().getWebsite() + "/a/"
                + (isEmpty(alias) ? "show" : alias) + "-" + advertisement.getId();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, advertisement.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, advertisement.getTitle() + "\n" + url);
        return Intent.createChooser(intent, advertisement.getTitle());
    }

    // endregion

    // region environment

    public static boolean isGooglePlayServiceAvailable(@NonNull Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Offers the system dialog that installs or updates Google Play services, when the user can
     * fix the problem.
     */
    public static void showGooglePlayUpdateDialog(@NonNull Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (availability.isUserResolvableError(status)) {
            availability.getErrorDialog(activity, status, RC_GOOGLE_PLAY_SERVICES).show();
        }
    }

    /**
     * @return true when the device has GPS (it may be switched off)
     */
    public static boolean isGPSAvailable(@NonNull Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static boolean isTelephonyEnabled(@NonNull Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isTablet(@NonNull Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isRelease() {
        return !BuildConfig.DEBUG;
    }

    /**
     * @return the installed package's version name
     */
    public static String getVersion(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    @NonNull
    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    // endregion

    // region ui

    /**
     * @param alpha 0 (transparent) to 1 (the colour's own alpha)
     */
    public static int alphaColor(int color, float alpha) {
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * @return the theme's dimension attribute in pixels, or 0 when the theme lacks it
     */
    public static int getAttributeDimension(@NonNull Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * @return grid columns that fit the screen width, at least 2
     */
    public static int getColumnsCount(@NonNull Resources resources) {
        return Math.max(2, resources.getConfiguration().screenWidthDp / GRID_COLUMN_MIN_WIDTH_DP);
    }

    /**
     * Loads the avatar, or shows the no-avatar picture when there is none.
     */
    public static void loadProfileImage(@Nullable String url, @NonNull ImageView imageView) {
        if (isEmpty(url)) {
            imageView.setImageResource(R.drawable.ic_no_avatar);
        } else {
            ImageLoader.with(imageView.getContext())
                    .load(url)
                    .errorResource(R.drawable.ic_no_avatar)
                    .into(imageView);
        }
    }

    /**
     * @return the photo size suffix for list images on this screen
     */
    @NonNull
    public static String getPhotoFormat(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().widthPixels >= 1080 ? PHOTO_FORMAT_LARGE : PHOTO_FORMAT;
    }

    /**
     * @return the address of the photo resized by the server to the given format
     */
    @NonNull
    public static String getPathFromPhoto(@NonNull Photo photo, @NonNull String format) {
        return photo.getPath() + format;
    }

    // endregion

    // region user

    public static boolean isCurrentUser(@Nullable User user) {
        User currentUser = User.getCurrentUser();
        return user != null && currentUser != null && currentUser.id == user.id;
    }

    /**
     * Signs the user out: ends the session and the social ones, clears the favorites stored on
     * the device and tells the subscribers.
     */
    public static void logout(@NonNull BaseActivity activity) {
        User user = User.getCurrentUser();
        if (user != null) {
            user.signOut();
        }
        SocialNetwork.logOutAll();
        MarketFavoriteManager.getInstance().executeClearTask();
        TorvilioBus.getBus().post(new User.OnSignedOutEvent());
    }

    // endregion

    private AppUtils() {
    }
}
