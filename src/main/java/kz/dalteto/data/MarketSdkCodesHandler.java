/*
 * Maps network error codes inherited from SdkErrorCodes to string resources for the user. No
 * connection, connection time-out and connection lost each get their own message, and every other
 * code falls back to the unknown-error string.
 */
package kz.dalteto.data;

import android.support.annotation.StringRes;

import kz.albevo.sdk.network.exceptions.SdkErrorCodes;
import kz.dalteto.R;

/**
 * Class for SDKs codes handling
 */
public class MarketSdkCodesHandler extends SdkErrorCodes {

    @StringRes
    public static int getErrorCodeMessage(int errorCode) {
        int errorCodeRes;
        switch (errorCode) {
            case NO_CONNECTION:
                errorCodeRes = R.string.no_connection;
                break;

            case CONNECTION_TIME_OUT:
                errorCodeRes = R.string.connection_time_out;
                break;

            case CONNECTION_LOST:
                errorCodeRes = R.string.connection_lost;
                break;

            default:
                errorCodeRes = R.string.unknown_error;
                break;
        }

        return errorCodeRes;
    }
}
