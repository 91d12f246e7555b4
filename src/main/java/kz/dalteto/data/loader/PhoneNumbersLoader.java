/*
 * Turns raw phone number strings into Phone objects. Each one is formatted with a mask from the
 * local database and flagged for WhatsApp and Viber membership. The three string arrays travel
 * through a Bundle, built either from a User's additional info or from arrays given directly.
 * createPhones does the conversion and, being public static, can also be called without a loader.
 * The built list is cached and redelivered on restart until onReset.
 */
package kz.dalteto.data.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.albevo.sdk.api.models.AdditionalInfo;
import kz.albevo.sdk.api.models.Mask;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.database.DatabaseManager;
import kz.dalteto.model.Phone;
import kz.dalteto.ui.adapter.ContactAdapter;

public class PhoneNumbersLoader extends AsyncTaskLoader<List<Phone>> {

    private static final String PHONES_KEY = "phones";
    private static final String WHATSAPP_KEY = "whatsapp";
    private static final String VIBER_KEY = "viber";

    @Nullable
    private String[] mPhones;
    @Nullable
    private String[] mWhatsappPhones;
    @Nullable
    private String[] mViberPhones;

    @Nullable
    private List<Phone> mCachePhone;

    public static Bundle createBundle(@NonNull User user) {
        final AdditionalInfo info = user.getAdditionalInfo();
        // The user's AdditionalInfo is used directly, so it must be non-null here.
        return createBundle(info.getPhones(), info.getWhatsappPhones(), info.getViberPhones());
    }

    public static Bundle createBundle(@Nullable String[] phones,
                                      @Nullable String[] whatsappPhones,
                                      @Nullable String[] viberPhones) {
        Bundle bundle = new Bundle();
        // A null array is stored as is, and the constructor reads it back as null.
        bundle.putStringArray(PHONES_KEY, phones);
        bundle.putStringArray(WHATSAPP_KEY, whatsappPhones);
        bundle.putStringArray(VIBER_KEY, viberPhones);
        return bundle;
    }

    public PhoneNumbersLoader(Context context, Bundle args) {
        super(context);
        mPhones = args.getStringArray(PHONES_KEY);
        mWhatsappPhones = args.getStringArray(WHATSAPP_KEY);
        mViberPhones = args.getStringArray(VIBER_KEY);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mCachePhone != null) {
            deliverResult(mCachePhone);
        } else {
            forceLoad();
        }
    }

    @Override
    public List<Phone> loadInBackground() {
        // With no phones an empty list is delivered instead of null, so observers need no null
        // check.
        return mPhones != null
                ? createPhones(mPhones, mWhatsappPhones, mViberPhones, ContactAdapter.DEFAULT_MASK)
                : new ArrayList<Phone>();
    }

    @Override
    public void deliverResult(List<Phone> data) {
        super.deliverResult(data);
        mCachePhone = data;
    }

    @Override
    protected void onReset() {
        super.onReset();
        mCachePhone = null;
    }

    @NonNull
    public static List<Phone> createPhones(@NonNull String[] phones,
                                           @Nullable String[] whatsappPhones,
                                           @Nullable String[] viberPhones,
                                           @NonNull Mask defaultMask) {
        final List<Phone> list = new ArrayList<>();

        for (String raw : phones) {
            final List<Mask> masks = DatabaseManager.getInstance().getMasks(raw);
            // The first mask found for the raw number is used; when none is found, the default
            // mask is used.
            final Mask mask = masks.size() > 0 ? masks.get(0) : defaultMask;
            // The Phone keeps the formatted text, while the membership checks below compare
            // against the raw string.
            final String masked = mask.apply(raw);
            final Phone phone = new Phone(masked, mask);
            // A null array leaves the flag at the Phone's own default. Otherwise the raw number
            // must equal an entry exactly, so the same digits with and without a leading plus sign
            // count as different.
            if (whatsappPhones != null) {
                phone.setWhatsapp(Arrays.asList(whatsappPhones).contains(raw));
            }
            if (viberPhones != null) {
                phone.setViber(Arrays.asList(viberPhones).contains(raw));
            }
            list.add(phone);
        }

        return list;
    }
}
