/*
 * Sends app log output to Crashlytics: initialize installs a MarketLogger as Logger's static
 * sLogger, and log forwards messages and throwables at or above the chosen level. Static helpers
 * turn image-load failures and advert post errors into typed exceptions passed to Logger.e. The
 * login hooks set or clear the user fields sent with reports.
 */
package kz.dalteto.util;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.model.exceptions.AdvertPostException;
import kz.dalteto.model.exceptions.ImageNotFoundException;

public class MarketLogger extends Logger {
    /**
     * The IOException message that sendImageNotLoadedLog treats the same as a missing resource.
     */
    private static final String IMAGE_NOT_FOUND = "Request failed with code: 404";

    @NonNull
    private Level mNonFatalLoggingLevel;

    /**
     * Without an argument the threshold is Level.OFF, so only levels ordered at or after OFF in
     * Level are forwarded.
     */
    public static void initialize() {
        initialize(Level.OFF);
    }

    public static void initialize(@NonNull Level nonFatalLoggingLevel) {
        sLogger = new MarketLogger(nonFatalLoggingLevel);
    }

    private MarketLogger(@NonNull Level nonFatalLoggingLevel) {
        mNonFatalLoggingLevel = nonFatalLoggingLevel;
    }

    /**
     * The message and the throwable are checked separately, so either can be sent alone; a null
     * message with a throwable still records the exception.
     */
    @Override
    public void log(Level level, String tag, String loggedMessage, @Nullable Throwable throwable) {
        if(loggedMessage != null && isNonFatalLoggingEnabled(level)) {
            Crashlytics.log(loggedMessage);
        }

        if(throwable != null && isNonFatalLoggingEnabled(level)) {
            // Server errors also set custom keys with their API error code, status code and raw
            // body; the "" + turns a null body into the text "null".
            if (throwable instanceof ServerResponseException) {
                ServerResponseException serverResponseException = (ServerResponseException)throwable;
                Crashlytics.setInt("Api error code", serverResponseException.getApiErrorCode());
                Crashlytics.setInt("Server status code", serverResponseException.getServerStatusCode());
                Crashlytics.setString("Raw", "" + serverResponseException.getRaw());
            }
            Crashlytics.logException(throwable);

        }
    }

    public static void sendImageNotLoadedLog(String tag, String path, Exception e) {
        if (e instanceof Resources.NotFoundException) {
            // Both not-found cases wrap the message plus the image path in an
            // ImageNotFoundException, so the path is recorded with the error. Other failures keep
            // their own exception under a generic message.
            Logger.e(tag, e.getMessage(), new ImageNotFoundException(e.getMessage() + " Image path " + path));
        } else if (e instanceof IOException && IMAGE_NOT_FOUND.equals(e.getMessage())) {
            Logger.e(tag, e.getMessage(), new ImageNotFoundException(e.getMessage() + " Image path " + path));
        } else {
            Logger.e(tag, "Error loading image " + path, e);
        }
    }

    public static void sendAdvertPostException(@NonNull String tag,
                                               long advertId,
                                               @NonNull String action,
                                               @NonNull ServerResponseException serverResponseException) {
        // Only a logged-in user's email is attached; the advert id, action and both codes go into
        // the exception message.
        User user = User.getCurrentUser();
        if (user != null) {
            Crashlytics.setString("email", user.email);
        }
        AdvertPostException advertPostException =
                new AdvertPostException(
                        serverResponseException.getMessage() +
                                " Advert id " + advertId +
                                " Action " + action +
                                " ApiErrorCode " + serverResponseException.getApiErrorCode() +
                                " ServerStatusCode " + serverResponseException.getServerStatusCode());

        Logger.e(tag, serverResponseException.getLocalizedMessage(), advertPostException);
    }

    private boolean isNonFatalLoggingEnabled(@NonNull Level level) {
        // Compares enum order: with the threshold at some level, that level and each level
        // declared after it pass.
        return level.compareTo(mNonFatalLoggingLevel) >= 0;
    }

    public static void onUserLoggedIn(@NonNull User loggedInUser) {
        Crashlytics.setUserEmail(loggedInUser.email);

        Crashlytics.setUserName(loggedInUser.username);

        // id + "" turns the id into the identifier string.
        Crashlytics.setUserIdentifier(loggedInUser.id + "");
    }

    public static void onUserLoggedOut() {
        Crashlytics.setUserEmail(null);

        Crashlytics.setUserName(null);

        // Clearing all three after logout keeps later reports from carrying the previous user's
        // details.
        Crashlytics.setUserIdentifier(null);
    }
}
