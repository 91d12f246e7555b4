/*
 * Names the storage areas adverts come from. nameLowerCased and getStorageType convert to and from
 * strings, ignoring case, and map any unrecognised name to UNKNOWN.
 */
package kz.albevo.sdk.api;

import java.util.Locale;

public enum Storage {
    LIVE,
    ARCHIVE,
    EDIT,
    TEMP,
    @SuppressWarnings("unused")
    DELETE,
    UNKNOWN;

    public String nameLowerCased() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Storage getStorageType(String name) {
        try {
            return Storage.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
