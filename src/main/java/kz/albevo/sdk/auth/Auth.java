package kz.albevo.sdk.auth;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * Source of the HTTP headers that authorise a request as a user.
 */
public interface Auth {
    @NonNull
    Map<String, String> getCredentials();
}
