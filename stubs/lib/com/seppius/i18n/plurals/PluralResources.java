/*
 * Stand-in for com.seppius.i18n.plurals.PluralResources (android-i18n-plurals), not the real
 * library: it is not served here. Like the library, it picks the item of a <plurals> resource by
 * its own plural rules instead of the platform's, for the languages the app runs in (Russian,
 * Kazakh, English; see kz.albevo.sdk.util.LocaleHelper), and reads the chosen item through the
 * AssetManager method the platform itself uses. Only the constructor and getQuantityString exist.
 */
package com.seppius.i18n.plurals;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.lang.reflect.Method;
import java.util.Locale;

public class PluralResources {

    /** Bag attribute ids of the quantity items of a plurals resource. */
    private static final int ID_OTHER = 0x01000004;
    private static final int ID_ONE = 0x01000006;
    private static final int ID_FEW = 0x01000008;
    private static final int ID_MANY = 0x01000009;

    private final Resources mResources;
    private final Method mGetResourceBagText;

    public PluralResources(Resources resources) throws SecurityException, NoSuchMethodException {
        mResources = resources;
        mGetResourceBagText = AssetManager.class.getDeclaredMethod("getResourceBagText", int.class, int.class);
        mGetResourceBagText.setAccessible(true);
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) throws Resources.NotFoundException {
        Locale locale = mResources.getConfiguration().locale;
        CharSequence text = getBagText(id, quantityId(locale.getLanguage(), quantity));
        if (text == null) {
            text = getBagText(id, ID_OTHER);
        }
        if (text == null) {
            throw new Resources.NotFoundException("Plural resource ID #0x" + Integer.toHexString(id)
                    + " quantity=" + quantity);
        }
        return String.format(locale, text.toString(), formatArgs);
    }

    /**
     * Russian: 1, 21, 101 are "one"; 2-4, 22-24 are "few"; 0, 5-20, 25-30 are "many". Kazakh,
     * English and any other language: 1 is "one", everything else "other".
     */
    private static int quantityId(String language, int quantity) {
        int n = Math.abs(quantity);
        if ("ru".equals(language) || "uk".equals(language) || "be".equals(language)) {
            int mod10 = n % 10;
            int mod100 = n % 100;
            if (mod10 == 1 && mod100 != 11) {
                return ID_ONE;
            } else if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
                return ID_FEW;
            }
            return ID_MANY;
        }
        return n == 1 ? ID_ONE : ID_OTHER;
    }

    private CharSequence getBagText(int id, int quantityId) {
        try {
            return (CharSequence) mGetResourceBagText.invoke(mResources.getAssets(), id, quantityId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
