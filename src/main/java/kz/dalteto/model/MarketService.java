/*
 * Describes the paid listing services: each constant carries the key used to look up its cost in
 * an ApsPrice, a comment string, a store SKU and action label, and string and drawable resource
 * ids for display. getMarketServiceMap asks getPrice for Up, Hot, S and Color in turn and keeps
 * only those with a non-null cost. Color has no key of its own, so getPrice prices it through the
 * nested PaidColor constants instead. The last three constants have zero resource ids and no SKU,
 * and None has no keys at all.
 */
package kz.dalteto.model;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import java.util.HashMap;
import java.util.Map;

import kz.albevo.sdk.api.models.ApsPrice;
import kz.dalteto.R;

public enum  MarketService {
    Up("up",  "поднято наверх списка через приложение Android", "kz.torvilio.up", "Up", R.string.fragment_payment_list_title_up, R.string.fragment_payment_list_text_up, R.drawable.ic_pay_top_48),
    Hot("hot", "размещено в горячих через приложение Android", "kz.torvilio.hot", "Top", R.string.fragment_payment_list_title_hot, R.string.fragment_payment_list_text_hot, R.drawable.ic_pay_hot_48),
    S("s", "отмечено флажком «срочно, торг» через приложение Android", "kz.torvilio.torg", "S", R.string.fragment_payment_list_title_s, R.string.fragment_payment_list_text_s, R.drawable.ic_pay_srochno_torg_48),
    /**
     * Null account key: getPrice never looks Color up directly but takes the cost of the first
     * PaidColor found in the price list.
     */
    Color(null, null, "kz.torvilio.color", null, R.string.fragment_payment_list_title_color, R.string.fragment_payment_list_text_color, R.drawable.ic_pay_color_48),
    Re("re", "продлено на 30 дней через приложение Android", "kz.torvilio.prolongation", "Re", R.string.fragment_payment_list_title_re, R.string.fragment_payment_list_text_re, R.drawable.ic_ad_prolong),
    /**
     * Zero resource ids mean no title, text or icon resource is set for this constant or the two
     * below it.
     */
    AutoRe("auto-re", "автоматическое продление через приложение Android", null, null, 0, 0, 0),
    UnsetAutoRe("unset-auto-re", "отменено автоматическое продление через приложение Android", null, null, 0, 0, 0),
    None(null, null, null, null, 0, 0, 0);

    public final String accountKey;

    public final String accountComment;

    public final String googleSku;

    public final String googleAction;

    @StringRes
    public final int titleRes;

    @StringRes
    public final int descRes;

    @DrawableRes
    public final int iconRes;

    MarketService(final String accountKey, final String accountComment, final String googleSku, final String googleAction, final int titleRes, final int descRes, final int iconRes) {
        this.accountKey = accountKey;
        this.accountComment = accountComment;
        this.googleSku = googleSku;
        this.googleAction = googleAction;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.iconRes = iconRes;
    }

    /**
     * Only Up, Hot, S and Color are asked, so Re and the auto-renewal constants never appear even
     * when priced. Example: costs holding "up" and "color-green" but neither "hot" nor "s" give a
     * map of Up and Color, the latter with the green cost.
     */
    public static Map<MarketService, Integer> getMarketServiceMap(ApsPrice apsPrice) {
        Map<MarketService, Integer> serviceIntegerMap = new HashMap<>();

        appendCost(apsPrice, serviceIntegerMap, Up);
        appendCost(apsPrice, serviceIntegerMap, Hot);
        appendCost(apsPrice, serviceIntegerMap, S);
        appendCost(apsPrice, serviceIntegerMap, Color);

        return serviceIntegerMap;
    }

    private static void appendCost(
            @NonNull ApsPrice apsPrice,
            Map<MarketService, Integer> serviceIntegerMap,
            MarketService service) {
        Integer serviceCost = getPrice(apsPrice, service);
        if (serviceCost != null) {
            serviceIntegerMap.put(service, serviceCost);
        }
    }

    /**
     * For Color it scans PaidColor in declaration order (Red, Green, Blue, Yellow) and returns the
     * cost of the first key present, or null if none is present. Example: costs with "color-blue"
     * and "color-yellow" yield the blue cost. Any other service is looked up by its accountKey.
     */
    @Nullable
    public static Integer getPrice(
            @NonNull ApsPrice apsPrice,
            MarketService service
    ) {
        if (service == Color) {
            // The color service is priced by the first paid color the price list contains
            Map<String, Integer> serviceCosts = apsPrice.getServiceCosts();
            for (PaidColor paidColor : PaidColor.values()) {
                if (serviceCosts.containsKey(paidColor.accountKey)) {
                    return apsPrice.getServiceCost(paidColor.accountKey);
                }
            }
            return null;
        }
        return apsPrice.getServiceCost(service.accountKey);
    }

    /**
     * Declaration order sets precedence in getPrice, so reordering these constants can change the
     * price reported for Color.
     */
    public enum PaidColor {
        Red("color-red", "покрашено в красный цвет через приложение Android", "R"),
        Green("color-green", "покрашено в зелёный цвет через приложение Android", "G"),
        Blue("color-blue", "покрашено в синий цвет через приложение Android", "B"),
        Yellow("color-yellow", "покрашено в жёлтый цвет через приложение Android", "Y");

        public final String accountKey;

        public final String accountComment;

        public final String googleAction;

        PaidColor(final String accountKey, final String accountComment, final String googleAction) {
            this.accountKey = accountKey;
            this.accountComment = accountComment;
            this.googleAction = googleAction;
        }
    }
}
