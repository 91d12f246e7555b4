package kz.albevo.sdk.api;

/**
 * Error codes the SDK knows in "error_code" bodies; the app adds its own in a subclass.
 */
public class ApiErrorCodes {
    /**
     * Merging of the device's conversations into the user's is not allowed.
     */
    public static final int SYNC_CONVERSATION_FORBIDDEN_CODE = 1230;
}
