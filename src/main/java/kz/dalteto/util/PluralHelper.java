/*
 * Process-wide singleton that returns plural strings, preferring the PluralResources library and
 * falling back to the platform Resources when that library cannot be set up. init must run once
 * before use: a second init throws, and getInstance returns null until the first.
 */
package kz.dalteto.util;

import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;

import com.seppius.i18n.plurals.PluralResources;

import kz.albevo.sdk.util.Logger;

/**
 * Вспомогательный класс для работы с падежением существительных в зависимости от числа.
 */
public class PluralHelper {

    private static PluralHelper sPluralHelper;

    public static final String TAG = Logger.makeLogTag(PluralHelper.class.getSimpleName());

    private Resources mResources;

    private PluralResources mPluralResources;

    public static void init(Resources resources) {
        if (sPluralHelper != null) {
            throw new IllegalStateException(PluralHelper.class.getSimpleName() + " is already has been initialized");
        }

        sPluralHelper = new PluralHelper(resources);
    }

    public static PluralHelper getInstance() {
        return sPluralHelper;
    }

    private PluralHelper(Resources resources) {
        mResources = resources;

        try {
            // If this throws NoSuchMethodException, the error is logged and mPluralResources stays
            // null, which sends every getQuantityString call to the platform Resources.
            mPluralResources = new PluralResources(resources);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    public String getQuantityString(@PluralsRes int id, int quantity, @Nullable Object ... args) {
        String result;
        if (mPluralResources != null) {
            result = mPluralResources.getQuantityString(id, quantity, args);
        } else {
            result = mResources.getQuantityString(id, quantity, args);
        }
        return result;
    }
}
