/*
 * Adds app-side payment method names and a map from each name to a drawable icon on top of the SDK
 * payment method, plus a subclass that stands for paying through Google Play. It adds no fields,
 * so parcelling is handled entirely by the superclass, and both Parcel constructors simply pass
 * the parcel up. isGooglePlay identifies a Google Play method by name alone, for any
 * PaymentMethod.
 */
package kz.dalteto.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import kz.albevo.sdk.api.models.PaymentMethod;
import kz.dalteto.R;

public class MarketPaymentMethod extends PaymentMethod {

    /**
     * These values are compared against PaymentMethod.getName() and are also the keys of
     * sPaymentIcons.
     */
    public static final String NAME_CARD = "card";
    public static final String NAME_BANK = "ibank";
    public static final String NAME_TERMINAL = "terminal";
    public static final String NAME_BRANCHES = "branches";
    public static final String NAME_YANDEX = "yandex";
    public static final String NAME_QIWI_WALLET = "qiwi-wallet";
    public static final String NAME_KASPI_BANK = "kaspibank";
    public static final String NAME_ONLINE = "online";
    public static final String NAME_CABINET = "cabinet";
    public static final String NAME_GOOGLE_PLAY = "google_play";

    /**
     * Built as an anonymous HashMap subclass with an instance initializer; a name missing from the
     * map gets null from get, so callers must handle that case.
     */
    public static final Map<String, Integer> sPaymentIcons = new HashMap<String, Integer>() {{
        put(NAME_CARD, R.drawable.ic_visa_card_pay);
        put(NAME_BANK, R.drawable.ic_internet_pay);
        put(NAME_TERMINAL, R.drawable.ic_terminal_pay);
        put(NAME_BRANCHES, R.drawable.ic_adress_pay);
        put(NAME_YANDEX, R.drawable.ic_yandex_pay);
        put(NAME_QIWI_WALLET, R.drawable.ic_qiwi_pay);
        put(NAME_KASPI_BANK, R.drawable.ic_kaspi_pay);
        put(NAME_ONLINE, R.drawable.ic_electron_money_pay);
        put(NAME_CABINET, R.drawable.ic_standart_icon_pay);
        put(NAME_GOOGLE_PLAY, R.drawable.ic_google_pay);
    }};

    public MarketPaymentMethod(@NonNull String label,
                               @NonNull String name,
                               @NonNull String formUrl,
                               @Nullable String successUrl,
                               @Nullable String errorUrl,
                               int price) {
        super(label, name, formUrl, successUrl, errorUrl, price);
    }

    /**
     * The comparison ignores case, so "Google_Play" also matches; a null name returns false.
     */
    public static boolean isGooglePlay(@NonNull PaymentMethod method) {
        return MarketPaymentMethod.NAME_GOOGLE_PLAY.equalsIgnoreCase(method.getName());
    }

    public MarketPaymentMethod(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<MarketPaymentMethod> CREATOR = new Parcelable.Creator<MarketPaymentMethod>() {
        public MarketPaymentMethod createFromParcel(Parcel in) {
            return new MarketPaymentMethod(in);
        }

        @Override
        public MarketPaymentMethod[] newArray(int size) {
            return new MarketPaymentMethod[size];
        }
    };

    /**
     * Fixed to the google_play name, an empty form URL, no success or error URLs, and price -1, so
     * isGooglePlay is true for it.
     */
    public static class GooglePlayPaymentMethod extends MarketPaymentMethod {

        /**
         * Reuses the parent creator, so an unparcelled instance is a plain MarketPaymentMethod;
         * isGooglePlay still works because it checks only the name.
         */
        public static final Parcelable.Creator<MarketPaymentMethod> CREATOR = MarketPaymentMethod.CREATOR;

        /**
         * Only the label varies between instances.
         */
        public GooglePlayPaymentMethod(String label) {
            super(label, MarketPaymentMethod.NAME_GOOGLE_PLAY, "", null, null, -1);
        }

        public GooglePlayPaymentMethod(Parcel in) {
            super(in);
        }
    }
}
