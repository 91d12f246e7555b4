package kz.albevo.sdk.api.models;

import android.support.annotation.Nullable;

/**
 * Reply of the version check at start. A result of "ok" or "" means there is nothing to show;
 * "emergency" asks for a message that cannot be dismissed; any other result asks for a message the
 * user may dismiss.
 */
public class StartMessage {

    private static final String RESULT_OK = "ok";
    private static final String RESULT_EMERGENCY = "emergency";

    private final String mResult;
    @Nullable
    private final String mError;
    @Nullable
    private final String mLink;
    @Nullable
    private final String mTitle;
    @Nullable
    private final String mButtonOk;
    @Nullable
    private final String mButtonCancel;

    /**
     * @param error the message text
     */
    public StartMessage(String result, @Nullable String error, @Nullable String link, @Nullable String title,
                        @Nullable String buttonOk, @Nullable String buttonCancel) {
        mResult = result;
        mError = error;
        mLink = link;
        mTitle = title;
        mButtonOk = buttonOk;
        mButtonCancel = buttonCancel;
    }

    public boolean isMessageAvailable() {
        return mResult != null && mResult.length() > 0 && !RESULT_OK.equalsIgnoreCase(mResult);
    }

    public boolean isEmergency() {
        return RESULT_EMERGENCY.equalsIgnoreCase(mResult);
    }

    @Nullable
    public String getMessage() {
        return mError;
    }

    @Nullable
    public String getLink() {
        return mLink;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getPositiveText() {
        return mButtonOk;
    }

    @Nullable
    public String getNegativeText() {
        return mButtonCancel;
    }
}
