/*
 * Holds the parameter keys of advertisements and the rules for turning a parameter's raw value
 * into displayable text. The getValue overloads form one chain. A key is resolved to a Parameter
 * through the APIClient singleton, and the raw value is read from the advertisement's data map by
 * the parameter's name and turned into a string. That string is then mapped through the
 * parameter's HTML values descriptor when it has one. hasToAppendParameter decides whether a
 * parameter is shown with an advertisement, and isValueEnabled decides whether a spinner entry can
 * be picked while editing one. The key sets and maps are static, shared by all callers and built
 * once when the class loads.
 */
package kz.dalteto.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.HtmlValue;
import kz.albevo.sdk.api.models.HtmlValuesDescriptor;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.exceptions.HtmlValueNotFoundException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;

public class ParameterUtils {
    /**
     * Log tag used when getValue fails to find an HTML value for a key.
     */
    private static final String TAG = Logger.makeLogTag(ParameterUtils.class.getSimpleName());

    /**
     * Parameter keys; the sets and maps below, and hasToAppendParameter, compare them with
     * incoming keys by exact, case-sensitive string equality.
     */
    private static final String HARDCODED_PARAMETER_SHOW_TILL = "show_till";
    public static final String HADRCODED_PARAMETER_OBSHAYA_PLOSHAD = "obshaya-ploshad";
    public static final String HADRCODED_PARAMETER_AUTO_PROBEG = "auto-probeg";
    public static final String HADRCODED_PARAMETER_PLOSHAD_KUKHNI = "ploshad-kukhni";
    public static final String HADRCODED_PARAMETER_PLOSHAD_UCHASTKA_V_SOTKAH = "ploshad-uchastka-v-sotkah";
    public static final String HADRCODED_PARAMETER_ZHILAYA_PLOSHAD = "zhilaya-ploshad";
    public static final String HADRCODED_PARAMETER_PLOSHAD_OJEKTA = "ploshad-objekta";
    private static final String HARDCODED_PARAMETER_METALIC = "auto-tsvet-metalik";
    /**
     * Key looked up in an HtmlValue's extra map; a non-null entry under it makes isValueEnabled
     * treat that spinner entry as not selectable.
     */
    private static final String GROUP_KEY = "val_group";
    private static final String HARDCODED_PARAMETER_TSENA_KVADRATNOGO = "tsena-kvadratnogo-metra-dlya-poiska";
    private static final String HARDCODED_PARAMETER_KARTA_STRANA = "karta-strana";
    private static final String HARDCODED_PARAMETER_KARTA_GOROD = "karta-gorod";
    private static final String HARDCODED_PARAMETER_IP = "ip";
    private static final String HARDCODED_PARAMETER_KTO_VI = "kto-vi";
    public static final String HARDCODED_PARAMETER_INTERESTED_IN_EXCHANGE_KEY = "interested-in-exchange";

    public static final String HARDCODED_PARAMETER_ADDRESS = "address";

    public static final String HARDCODED_PARAMETER_REGION = "region";
    public static final String HARDCODED_PARAMETER_REGION_STATE = "region-2";
    public static final String HARDCODED_PARAMETER_REGION_CITY = "region-3";

    public static final String HARDCODED_PARAMETER_CURRENCY = "currency";

    public static final String HARDCODED_PARAMETER_TEXT = "text";

    public static final String HARDCODED_PARAMETER_WHATSAPP = "whatsapp-phones";

    public static final String HARDCODED_PARAMETER_VIBER = "viber-phones";

    public static final String HARDCODED_PARAMETER_PHONES = "phones";

    public static final String HARDCODED_PARAMETER_TERM = "term";

    public static final String HARDCODED_PARAMETER_SKYPE = "skype";
    public static final String HARDCODED_PARAMETER_ICQ = "icq";
    public static final String HARDCODED_PARAMETER_MAILRU_AGENT = "mailru-agent";

    public static final String HARDCODED_PARAMETER_EMAIL = "email";

    public static final String HARDCODED_PARAMETER_TITLE = "title";

    public static final String HARDCODED_PARAMETER_STATUS = "status";

    /**
     * Ключ параметра, тип сделки.
     */
    public static final String HARDCODED_PARAMETER_DEAL_TYPE = "deal-type";

    /**
     * Ключ параметра, цена.
     */
    public static final String HARDCODED_PARAMETER_PRICE = "price";

    /**
     * Ключ параметра, наличие фото.
     */
    public static final String HARDCODED_PARAMETER_HAS_PHOTO = "hasphoto";

    public static final String HARDCODED_PARAMETER_PHOTO = "photo";

    public static final String HARDCODED_PARAMETER_ALLOW_COMMENTS = "allow-comments";

    public static final String HARDCODED_PARAMETER_MAP_AVAILABILITY = "map-available";
    public static final String HARDCODED_PARAMETER_MAP_ZOOM = "map-zoom";
    public static final String HARDCODED_PARAMETER_MAP_LATITUDE = "map-latitude";
    public static final String HARDCODED_PARAMETER_MAP_LONGITUDE = "map-longitude";
    public static final String HARDCODED_PARAMETER_MAP_TYPE = "map-type";
    public static final String HARDCODED_PARAMETER_AUTO_MARK = "auto-marka";
    public static final String HARDCODED_PARAMETER_AUTO_MODEL = "auto-model";
    public static final String HARDCODED_PARAMETER_AUTO_GOD = "auto-god";

    public static final String DEAL_PRICE_KEY = "1";
    public static final String DEAL_FREE_KEY = "2";
    public static final String DEAL_NEGOTIATE_KEY = "4";

    public static final String MAP_TYPE_GOOGLE = "google";

    /**
     * Допустимо считать новым только при условии, что год автомобиля не старше
     */
    public static final int NEW_AUTO_CAR_YEAR_MIN = 2014;

    /**
     * Keys to leave out in the search context. Like the other sets here, it is a public, mutable
     * HashSet filled by an instance initializer of an anonymous subclass, so an add or remove by
     * any caller is seen by every later check.
     */
    public static final Set<String> sExcludedFromSearchParams = new HashSet<String>() {{
        add(HARDCODED_PARAMETER_MAP_AVAILABILITY);
        add(HARDCODED_PARAMETER_MAP_ZOOM);
        add(HARDCODED_PARAMETER_MAP_LATITUDE);
        add(HARDCODED_PARAMETER_MAP_LONGITUDE);
        add(HARDCODED_PARAMETER_MAP_TYPE);
        add(HARDCODED_PARAMETER_WHATSAPP);
        add(HARDCODED_PARAMETER_VIBER);
        add(HARDCODED_PARAMETER_TEXT);
        add(HARDCODED_PARAMETER_PHONES);
        add(HARDCODED_PARAMETER_ADDRESS);
        add(HARDCODED_PARAMETER_EMAIL);
        add(HARDCODED_PARAMETER_SKYPE);
        add(HARDCODED_PARAMETER_ICQ);
        add(HARDCODED_PARAMETER_MAILRU_AGENT);
        add(HARDCODED_PARAMETER_ALLOW_COMMENTS);
        add(HARDCODED_PARAMETER_REGION);
        add(HARDCODED_PARAMETER_CURRENCY);
        add(HARDCODED_PARAMETER_TITLE);
        add(HARDCODED_PARAMETER_STATUS);
        add(HARDCODED_PARAMETER_DEAL_TYPE);
        add(HARDCODED_PARAMETER_TSENA_KVADRATNOGO);
        add(HARDCODED_PARAMETER_KARTA_STRANA);
        add(HARDCODED_PARAMETER_KARTA_GOROD);
        add(HARDCODED_PARAMETER_SHOW_TILL);
        add(HARDCODED_PARAMETER_IP);
        add(HARDCODED_PARAMETER_METALIC);
        add(HARDCODED_PARAMETER_KTO_VI);
    }};

    /**
     * Keys to leave out when creating an advertisement; compared with the search set it does not
     * list status, deal-type, kto-vi or the karta keys, so those keys are not excluded here.
     */
    public static final Set<String> sExcludedFromCreateParams = new HashSet<String>() {{
        add(HARDCODED_PARAMETER_TITLE);
        add(HARDCODED_PARAMETER_MAP_AVAILABILITY);
        add(HARDCODED_PARAMETER_MAP_ZOOM);
        add(HARDCODED_PARAMETER_MAP_LATITUDE);
        add(HARDCODED_PARAMETER_MAP_LONGITUDE);
        add(HARDCODED_PARAMETER_MAP_TYPE);
        add(HARDCODED_PARAMETER_TEXT);
        add(HARDCODED_PARAMETER_WHATSAPP);
        add(HARDCODED_PARAMETER_VIBER);
        add(HARDCODED_PARAMETER_CURRENCY);
        add(HARDCODED_PARAMETER_ALLOW_COMMENTS);
        add(HARDCODED_PARAMETER_EMAIL);
        add(HARDCODED_PARAMETER_SKYPE);
        add(HARDCODED_PARAMETER_ICQ);
        add(HARDCODED_PARAMETER_MAILRU_AGENT);
        add(HARDCODED_PARAMETER_PHONES);
        add(HARDCODED_PARAMETER_REGION);
        add(HARDCODED_PARAMETER_ADDRESS);
        add(HARDCODED_PARAMETER_SHOW_TILL);
        add(HARDCODED_PARAMETER_IP);
    }};

    /**
     * Keys for which hasToAppendParameter always returns false; of the three exclusion sets, it is
     * the only one read inside this class.
     */
    public static final Set<String> sExcludedFromShowParams = new HashSet<String>() {{
        add(HARDCODED_PARAMETER_DEAL_TYPE);
        add(HARDCODED_PARAMETER_PRICE);
        add(HARDCODED_PARAMETER_TEXT);
        add(HARDCODED_PARAMETER_TITLE);
        add(HARDCODED_PARAMETER_MAP_AVAILABILITY);
        add(HARDCODED_PARAMETER_MAP_ZOOM);
        add(HARDCODED_PARAMETER_MAP_LATITUDE);
        add(HARDCODED_PARAMETER_MAP_LONGITUDE);
        add(HARDCODED_PARAMETER_MAP_TYPE);
        add(HARDCODED_PARAMETER_WHATSAPP);
        add(HARDCODED_PARAMETER_VIBER);
        add(HARDCODED_PARAMETER_CURRENCY);
        add(HARDCODED_PARAMETER_ALLOW_COMMENTS);
        add(HARDCODED_PARAMETER_EMAIL);
        add(HARDCODED_PARAMETER_SKYPE);
        add(HARDCODED_PARAMETER_ICQ);
        add(HARDCODED_PARAMETER_MAILRU_AGENT);
        add(HARDCODED_PARAMETER_PHONES);
        add(HARDCODED_PARAMETER_REGION);
        add(HARDCODED_PARAMETER_ADDRESS);
        add(HARDCODED_PARAMETER_IP);
        add(HARDCODED_PARAMETER_SHOW_TILL);
        add(HARDCODED_PARAMETER_METALIC);
        add(HARDCODED_PARAMETER_HAS_PHOTO);
        add(HARDCODED_PARAMETER_TSENA_KVADRATNOGO);
        add(HARDCODED_PARAMETER_KARTA_STRANA);
        add(HARDCODED_PARAMETER_KARTA_GOROD);
    }};

    /**
     * Public set of keys; nothing in this class reads it.
     */
    public static final Set<String> sIncludedDecimalSpaces = new HashSet<String>() {{
        add(HADRCODED_PARAMETER_AUTO_PROBEG);
        add(HADRCODED_PARAMETER_OBSHAYA_PLOSHAD);
        add(HADRCODED_PARAMETER_ZHILAYA_PLOSHAD);
        add(HADRCODED_PARAMETER_PLOSHAD_KUKHNI);
        add(HADRCODED_PARAMETER_PLOSHAD_UCHASTKA_V_SOTKAH);
        add(HADRCODED_PARAMETER_PLOSHAD_OJEKTA);
    }};

    /**
     * Maps each messenger key to the string resource id of its label.
     */
    public static final Map<String, Integer> sMessengersToShow = new HashMap<String, Integer>() {{
        put(HARDCODED_PARAMETER_SKYPE, R.string.messenger_skype);
        put(HARDCODED_PARAMETER_ICQ, R.string.messenger_icq);
        put(HARDCODED_PARAMETER_MAILRU_AGENT, R.string.messenger_mailru_agent);
    }};

    /**
     * Maps a key to the single value for which hasToAppendParameter accepts it; keys absent here
     * accept any value. The match uses Integer.equals, so only an Integer value (a Boolean is
     * first turned into 1 or 0) can equal the configured number.
     */
    private static final Map<String, Integer> sShouldShowOnly = new HashMap<String, Integer>() {{
        put(HARDCODED_PARAMETER_STATUS, 2);
        put(HARDCODED_PARAMETER_INTERESTED_IN_EXCHANGE_KEY, 1);
    }};

    /**
     * Static-only holder: the constructor throws, so even a reflective call cannot produce an
     * instance.
     */
    private ParameterUtils() {
        throw new IllegalStateException(ParameterUtils.class.getSimpleName() + " class should not have instance");
    }

    /**
     * Достаём значение параметра для заданного объявления.
     * @param advertisement объявление, из которого мы извлекаем данные
     * @param key ключ параметра
     * @return {@code null}, если ничего не нашли
     */
    @Nullable
    public static String getValue(@NonNull Advertisement advertisement, String key) {
        // Resolves the key through the APIClient singleton; if no Parameter comes back, the next
        // overload returns null without reading the advertisement.
        Parameter parameter = APIClient.getInstance().getParameter(key);
        return ParameterUtils.getValue(advertisement, parameter);
    }

    @Nullable
    public static String getValue(@NonNull Advertisement advertisement, @Nullable Parameter parameter) {
        String result = null;
        if (parameter != null) {
            // Raw data is looked up by the parameter's name, not by the key passed to the first
            // overload.
            Object data = advertisement.getData().get(parameter.getName());

            if (data != null) {
                // Booleans become 1 or 0 so they line up with numeric keys; for example, true ends
                // up as the string "1" after the concatenation below.
                if (data instanceof Boolean) {
                    boolean boolValue = (Boolean) data;
                    data = boolValue ? 1 : 0;
                }
                // Concatenating with an empty string turns any value into its String.valueOf text,
                // e.g. an Integer 5 becomes "5".
                result = getValue("" + data, parameter);
            }
        }
        return result;
    }


    @Nullable
    public static String getValue(@Nullable String key, @NonNull Parameter parameter) {
        // Null and empty keys both give null, so this method never returns an empty display value.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // Without HTML values, the key itself is returned unchanged as the display text.
        String result = key;

        HtmlValuesDescriptor descriptor = parameter.getHtmlValuesDescriptor();
        try {
            if (descriptor.hasHtmlValues()) {
                // The descriptor maps a stored key to its label; an unknown key throws instead of
                // yielding a default.
                result = descriptor.getValueForKey(key);
            }
        } catch (HtmlValueNotFoundException e) {
            // A new exception carrying the parameter id and the key is logged, and the method then
            // returns null rather than the raw key.
            Logger.e(TAG, e.getLocalizedMessage(), new HtmlValueNotFoundException(
                    e.getMessage() + " Parameter id " + parameter.getId() + " Key " + key));
            result = null;
        }
        return result;
    }

    /**
     * Проверяет, что в контексте показа объявления заданный ключ и значение параметра {@code value}
     * имеют смысл.
     * @param key ключ параметра
     * @param value значение параметра
     * @return {@code true}, если параметр имеет смысл показывать, {@code false} в противном случае
     */
    public static boolean hasToAppendParameter(String key, Object value) {
        boolean result = false;
        // Worked cases: key price gives false because it is in the show exclusion set; status with
        // value 2 gives true, with value 1 false; a key in neither structure gives true for any
        // value, null included.
        if (!sExcludedFromShowParams.contains(key)) {
            if (value instanceof Boolean) {
                // Same Boolean-to-1/0 conversion as getValue, so a Boolean true can match a
                // configured 1.
                value = ((Boolean)value) ? 1 : 0;
            }

            Integer showingValue = sShouldShowOnly.get(key);
            if (showingValue == null || showingValue.equals(value)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Проверка, что значение в списке можно активировать на этапе редактирования объявления в поле-спиннере.
     * @param parameter параметр, которому принадлежит проверяемое значение с позицией {@code position}
     * @param position позиция в спиннере (вход с нулевой позиции, которая не имеет значения). При чтении из конфигурации
     * придется делать поправку на {@code position - 1}
     * @return {@code true}, если значение доступно для выбора, {@code false} в противном случае
     */
    public static boolean isValueEnabled(@NonNull Parameter parameter, int position) {
        // Starts enabled; only position 0 or an entry flagged under GROUP_KEY turns it off.
        boolean result = true;

        boolean isValueNotActive = false;

        List<HtmlValue> values = parameter.getHtmlValues();
        // Spinner position p maps to getHtmlValues().get(p - 1) because position 0 is the empty
        // placeholder; e.g. position 3 reads index 2. A null list, or a position past the end or
        // below 1, skips the lookup, leaving the value enabled unless the position is 0.
        if (values != null && position - 1 < values.size() && position - 1 >= 0) {
            HtmlValue value = values.get(position - 1);

            // An entry counts as inactive when its extra map holds a non-null value under
            // val_group.
            if (value.hasExtra() && value.getExtra().get(GROUP_KEY) != null) {
                isValueNotActive = true;
            } else {
                isValueNotActive = false;
            }
        }

        // Position 0 is rejected even when the list is null or empty.
        if (position == 0 || isValueNotActive) {
            result = false;
        }

        return result;
    }
}
