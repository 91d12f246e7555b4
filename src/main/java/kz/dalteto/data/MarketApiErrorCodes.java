/*
 * Gathers the integer error codes the market API can return, grouped by feature, and turns a code
 * into an Android string resource for display. getErrorCodeMessage is the only public entry. It
 * runs the code through the private group lookups in a fixed order, each of which hands back the
 * sentinel it was given when no case matches, and stops at the first group that yields a resource.
 * Several constants share a value across groups, so that order decides which message a shared
 * value gets. The nested @IntDef annotations only tell lint which constants belong together and
 * take no part in the lookup.
 */
package kz.dalteto.data;

import android.support.annotation.IntDef;
import android.support.annotation.StringRes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kz.albevo.sdk.api.ApiErrorCodes;
import kz.dalteto.R;

/**
 * Extends the SDK's ApiErrorCodes, so names used below but not declared here, such as
 * SYNC_CONVERSATION_FORBIDDEN_CODE, are inherited from that base class.
 */
public class MarketApiErrorCodes extends ApiErrorCodes {
    //region error_code
    public static final int ERROR_UNKNOWN = 0;
    /**
     * The ID_AUTH_ codes have no case of their own in any lookup. 100 and 101 are answered by
     * whichever group claims the same value (AUTH_INVALID_LOGIN_PASSWORD,
     * NOT_ENOUGH_BALANCE_ERROR), and 102 to 105 fall through to unknown_error.
     */
    public static final int ID_AUTH_ACTIVATION_SEND = 100;
    public static final int ID_AUTH_ACTIVATE_ERROR = 101;
    public static final int ID_AUTH_NOT_ACTIVATED_YET = 102;
    public static final int ID_AUTH_ALREADY_LOGGED = 103;
    public static final int ID_AUTH_IS_DISABLED_ERROR = 104;
    public static final int ID_AUTH_EXPIRED_LINK = 105;

    /**
     * Lies in the same 12xx range as the message codes and is resolved by getSendMessageError to
     * user_not_found.
     */
    public static final int USER_NOT_FOUND = 1204;
    /**
     * Shares 100 with ID_AUTH_ACTIVATION_SEND; getAuthError is the only lookup with a case for
     * 100, so that code always shows the invalid-login string.
     */
    public static final int AUTH_INVALID_LOGIN_PASSWORD = 100;

    public static final int AUTH_MISSING_FIELDS = 106;

    /**
     * No lookup has a case for 108, so it resolves to unknown_error; ADVERT_NOT_FOUND (1203) is
     * the constant mapped to advert_not_found.
     */
    public static final int ADVERT_NOT_FOUND_ERROR = 108;

    /**
     * 101 is also NOT_ENOUGH_BALANCE_ERROR; getAdvertPostError has no case for it and
     * getPaymentError does, so getErrorCodeMessage(101) returns the not-enough-balance string.
     */
    public static final int POST_ADVERT_ERROR = 101;

    /**
     * Neither 243 nor POST_ADVERT_VALIDATION (208) below has a case in any lookup, so both come
     * back as unknown_error.
     */
    public static final int POST_ADVERT_BLACK_LIST = 243;

    public static final int POST_ADVERT_VALIDATION = 208;

    /**
     * Matched by getAdvertPostError to the photo-size string.
     */
    public static final int ADVERT_WRONG_SIZE_PHOTO_ERROR = 228;

    public static final int API_ERROR_MISSING_FIELDS = 110;

    public static final int API_ERROR_LOGIN_ALREADY_TAKEN = 111;

    /**
     * Distinct from ID_AUTH_EXPIRED_LINK (105); getAuthError maps 150 explicitly to unknown_error,
     * the same string the final fallback gives.
     */
    public static final int AUTH_EXPIRED_LINK = 150;

    public static final int SERVICE_PROVIDED_IN_24_HOURS_ERROR = 152;

    public static final int NOT_ENOUGH_BALANCE_ERROR = 101;

    /**
     * Client codes carry HTTP status values and are checked first in the chain; 401, 403 and 404
     * all map to unauthorized_error, while 423 gets account_not_activated_error.
     */
    public static final int CLIENT_FORBIDDEN = 403;

    public static final int CLIENT_UNAUTHORIZED = 401;

    public static final int CLIENT_NOT_FOUND = 404;

    public static final int CLIENT_ACCOUNT_NOT_ACTIVATED = 423;

    /**
     * Social sign-in codes 20 to 25 overlap no other constant here but have no case in any lookup,
     * so each resolves to unknown_error.
     */
    public static final int ERROR_PARSE_TOKEN = 20;
    public static final int ERROR_FACEBOOK = 21;
    public static final int ERROR_GOOGLE = 22;
    public static final int ERROR_VK = 23;
    public static final int ERROR_FACEBOOK_CANCEL = 24;
    public static final int ERROR_USER_CANCEL = 25;

    public static final int ADVERT_NOT_FOUND = 1203;

    /**
     * 247 maps to the photo-limit string in getAdvertPostError; 246 below has no case and resolves
     * to unknown_error.
     */
    public static final int ADVERT_PHOTO_LIMIT_EXCEEDED = 247;

    public static final int ADVERT_SERVICE_BLACK_LISTED = 246;
    //endregion

    //region messages
    public static final int UNKNOWN_MESSAGE_TYPE = 1200;
    /**
     * Listed in several groups; getSendMessageError comes earliest in the chain, so it is the one
     * that answers 1201.
     */
    public static final int UNAUTHORIZED = 1201;
    public static final int EMPTY_MESSAGE = 1202;

    public static final int NOT_PARTICIPANT = 1205;
    public static final int THREAD_NOT_FOUND = 1206;
    public static final int ID_MUST_BE_SET = 1207;
    public static final int CANT_SEND_TO_SELF = 1208;
    public static final int UNKNOWN_RECEIVER = 1209;
    public static final int ERROR_SAVING_MESSAGE = 1210;

    /**
     * MIN_BIGGER_THAN_MAX and MAX_MIN_NOT_POSITIVE are matched only by getGetMessagesError.
     */
    public static final int MIN_BIGGER_THAN_MAX = 1211;

    public static final int MAX_MIN_NOT_POSITIVE = 1212;

    public static final int MESSAGE_ID_NOT_SET = 1213;
    public static final int MESSAGE_NOT_FOUND = 1214;
    /**
     * 1215 has no case in any lookup, so it resolves to unknown_error.
     */
    public static final int THREAD_FOR_MESSAGE_NOT_FOUND = 1215;
    public static final int ERROR_SAVING_THREAD = 1216;
    public static final int MESSAGE_HAS_BEEN_READ = 1217;
    /**
     * Not in the send-message group, so getGetMessagesError is the first lookup to match 1218.
     */
    public static final int THREAD_ID_NOT_SET = 1218;
    public static final int THREAD_DELETE_ERROR = 1219;

    public static final int THREAD_CAN_START_BY_OFFER = 1220;
    public static final int OFFER_ALREADY_EXISTS = 1221;
    public static final int OFFER_CREATE_ERROR_UNKNOWN_ADVERT_ID = 1222;
    public static final int OFFER_STATUS_WRONG_DIRECTION = 1223;
    public static final int OFFER_STATUS_UNABLE_TAKE_ACTION = 1224;

    public static final int USER_MESSAGES_MERGE_ERROR = 1225;

    public static final int REVIEW_NOT_ALLOWED = 1226;

    public static final int MESSAGE_VALIDATION_FAILED = 1227;

    public static final int MESSAGE_LENGTH_EXCEEDED = 1228;

    public static final int NOTIFICATION_FREQUENCY_EXCEEDED = 1229;
    //endregion

    //region custom
    private static final int UNDEFINED = -1;
    //endregion

    //region error description
    /**
     * Tries each error group in turn and returns the first matching string resource,
     * falling back to {@code R.string.unknown_error}.
     */
    @StringRes
    public static int getErrorCodeMessage(int errorCode) {
        // Starts at UNDEFINED (-1). Each lookup returns it unchanged unless its switch matches, so
        // -1 after a call means that group did not recognise the code.
        int retVal = UNDEFINED;

        // None of the client values 401, 403, 404 or 423 is reused by another group, so checking
        // them first changes no result.
        retVal = getClientError(errorCode, retVal);

        if (retVal == UNDEFINED) {
            retVal = getAuthError(errorCode, retVal);

            if (retVal == UNDEFINED) {
                // Order matters for shared values: 1206 (THREAD_NOT_FOUND) is answered here before
                // getGetMessagesError or getDeleteChatError sees it, and all three use
                // thread_not_found, so the result is the same.
                retVal = getSendMessageError(errorCode, retVal);

                if (retVal == UNDEFINED) {
                    retVal = getGetMessagesError(errorCode, retVal);

                    if (retVal == UNDEFINED) {
                        retVal = getGetConversationError(errorCode, retVal);

                        if (retVal == UNDEFINED) {
                            retVal = getMarkAsReadError(errorCode, retVal);

                            if (retVal == UNDEFINED) {
                                retVal = getDeleteChatError(errorCode, retVal);

                                if (retVal == UNDEFINED) {
                                    retVal = getSyncConversationError(errorCode, retVal);

                                    if (retVal == UNDEFINED) {
                                        retVal = getOfferError(errorCode, retVal);

                                        if (retVal == UNDEFINED) {
                                            retVal = getAdvertPostError(errorCode, retVal);

                                            if (retVal == UNDEFINED) {
                                                // Payment is checked last, so 101 reaches this call
                                                // only after every earlier switch misses it, and
                                                // then becomes the not-enough-balance string.
                                                retVal = getPaymentError(errorCode, retVal);

                                                if (retVal == UNDEFINED) {
                                                    // Nothing matched, e.g. 0, 108 or 243. Because the
                                                    // helpers return only UNDEFINED or a resource, this
                                                    // fallback guarantees the caller never receives -1.
                                                    retVal = R.string.unknown_error;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Matches every code from 1200 to 1210 and from 1226 to 1229, the same fifteen listed in
     * SendMessage; any other code returns the incoming retVal untouched.
     */
    @StringRes
    private static int getSendMessageError(int errorCode, int retVal) {
        switch (errorCode) {
            case UNKNOWN_MESSAGE_TYPE:
                retVal = R.string.unknown_message_type;
                break;
            case UNAUTHORIZED:
                retVal = R.string.unauthorized_error;
                break;
            case EMPTY_MESSAGE:
                retVal = R.string.empty_message;
                break;
            case ADVERT_NOT_FOUND:
                retVal = R.string.advert_not_found;
                break;
            case USER_NOT_FOUND:
                retVal = R.string.user_not_found;
                break;
            case NOT_PARTICIPANT:
                retVal = R.string.not_participant;
                break;
            case THREAD_NOT_FOUND:
                retVal = R.string.thread_not_found;
                break;
            case ID_MUST_BE_SET:
                retVal = R.string.id_must_be_set;
                break;
            case CANT_SEND_TO_SELF:
                retVal = R.string.cant_send_to_self;
                break;
            case UNKNOWN_RECEIVER:
                retVal = R.string.unknown_receiver;
                break;
            case ERROR_SAVING_MESSAGE:
                retVal = R.string.error_saving_message;
                break;
            case REVIEW_NOT_ALLOWED:
                retVal = R.string.review_not_allowed;
                break;
            case MESSAGE_VALIDATION_FAILED:
                retVal = R.string.message_validation_failed;
                break;
            case MESSAGE_LENGTH_EXCEEDED:
                retVal = R.string.message_length_exceeded;
                break;
            case NOTIFICATION_FREQUENCY_EXCEEDED:
                retVal = R.string.notification_frequency_exceeded;
                break;
        }

        return retVal;
    }

    /**
     * When reached through getErrorCodeMessage, UNAUTHORIZED and THREAD_NOT_FOUND have already
     * been answered by getSendMessageError with the same strings, so 1211, 1212 and 1218 are the
     * values this switch decides.
     */
    @StringRes
    private static int getGetMessagesError(int errorCode, int retVal) {
        switch (errorCode) {
            case MIN_BIGGER_THAN_MAX:
                retVal = R.string.min_bigger_than_max;
                break;
            case MAX_MIN_NOT_POSITIVE:
                retVal = R.string.max_min_not_positive;
                break;
            case UNAUTHORIZED:
                retVal = R.string.unauthorized_error;
                break;
            case THREAD_NOT_FOUND:
                retVal = R.string.thread_not_found;
                break;
            case THREAD_ID_NOT_SET:
                retVal = R.string.thread_id_not_set;
                break;
        }

        return retVal;
    }

    /**
     * Its single case gives the same string getSendMessageError already returns for 1201.
     */
    @StringRes
    private static int getGetConversationError(int errorCode, int retVal) {
        switch (errorCode) {
            case UNAUTHORIZED:
                retVal = R.string.unauthorized_error;
                break;
        }

        return retVal;
    }

    /**
     * Of its cases, 1213, 1214, 1216 and 1217 are claimed by no earlier lookup; NOT_PARTICIPANT
     * and THREAD_ID_NOT_SET are resolved earlier with the same strings.
     */
    @StringRes
    private static int getMarkAsReadError(int errorCode, int retVal) {
        switch (errorCode) {
            case MESSAGE_ID_NOT_SET:
                retVal = R.string.message_id_not_set;
                break;
            case MESSAGE_NOT_FOUND:
                retVal = R.string.message_not_found;
                break;
            case NOT_PARTICIPANT:
                retVal = R.string.not_participant;
                break;
            case ERROR_SAVING_THREAD:
                retVal = R.string.error_saving_thread;
                break;
            case MESSAGE_HAS_BEEN_READ:
                retVal = R.string.message_has_been_read;
                break;
            case THREAD_ID_NOT_SET:
                retVal = R.string.thread_id_not_set;
                break;
        }

        return retVal;
    }

    /**
     * THREAD_DELETE_ERROR (1219) is the only value here that no earlier lookup claims.
     */
    @StringRes
    private static int getDeleteChatError(int errorCode, int retVal) {
        switch (errorCode) {
            case NOT_PARTICIPANT:
                retVal = R.string.not_participant;
                break;
            case THREAD_NOT_FOUND:
                retVal = R.string.thread_not_found;
                break;
            case THREAD_ID_NOT_SET:
                retVal = R.string.thread_id_not_set;
                break;
            case THREAD_DELETE_ERROR:
                retVal = R.string.thread_delete_error;
                break;
        }

        return retVal;
    }

    /**
     * Recognises only 1225; SYNC_CONVERSATION_FORBIDDEN_CODE from the SyncConversation group has
     * no case in this switch.
     */
    @StringRes
    private static int getSyncConversationError(int errorCode, int retVal) {
        switch (errorCode) {
            case USER_MESSAGES_MERGE_ERROR:
                retVal = R.string.user_messages_merge_error;
                break;
        }

        return retVal;
    }

    /**
     * Covers the offer codes 1220 to 1224, none of which appears in another lookup.
     */
    @StringRes
    private static int getOfferError(int errorCode, int retVal) {
        switch (errorCode) {
            case THREAD_CAN_START_BY_OFFER:
                retVal = R.string.thread_can_start_by_offer;
                break;
            case OFFER_ALREADY_EXISTS:
                retVal = R.string.offer_already_exist;
                break;
            case OFFER_CREATE_ERROR_UNKNOWN_ADVERT_ID:
                retVal = R.string.offer_create_unknown_advert_id;
                break;
            case OFFER_STATUS_WRONG_DIRECTION:
                retVal = R.string.offer_status_wrong_direction;
                break;
            case OFFER_STATUS_UNABLE_TAKE_ACTION:
                retVal = R.string.offer_status_unable_take_action;
                break;
        }

        return retVal;
    }

    /**
     * Runs first in getErrorCodeMessage; 403 and 404 share unauthorized_error with 401, and only
     * 423 has its own message.
     */
    @StringRes
    private static int getClientError(int errorCode, int retVal) {
        switch (errorCode) {
            case CLIENT_UNAUTHORIZED:
                retVal = R.string.unauthorized_error;
                break;
            case CLIENT_ACCOUNT_NOT_ACTIVATED:
                retVal = R.string.account_not_activated_error;
                break;
            case CLIENT_FORBIDDEN:
                retVal = R.string.unauthorized_error;
                break;
            case CLIENT_NOT_FOUND:
                retVal = R.string.unauthorized_error;
                break;
        }

        return retVal;
    }

    /**
     * Matches 152 and 101; since 101 also names POST_ADVERT_ERROR, any 101 passed to
     * getErrorCodeMessage shows the balance message.
     */
    @StringRes
    private static int getPaymentError(final int errorCode, int retVal) {
        switch (errorCode) {
            case SERVICE_PROVIDED_IN_24_HOURS_ERROR:
                retVal = R.string.fragment_advert_management_prolong_24_hours_error;
                break;

            case NOT_ENOUGH_BALANCE_ERROR:
                retVal = R.string.fragment_payment_list_not_enough_balance_error;
                break;
        }

        return retVal;
    }

    /**
     * AUTH_MISSING_FIELDS (106) and API_ERROR_MISSING_FIELDS (110) share input_missing_fields;
     * API_ERROR_LOGIN_ALREADY_TAKEN (111) has no case and resolves to unknown_error.
     */
    @StringRes
    private static int getAuthError(final int errorCode, int retVal) {
        switch (errorCode) {
            case AUTH_EXPIRED_LINK:
                retVal = R.string.unknown_error;
                break;

            case AUTH_INVALID_LOGIN_PASSWORD:
                retVal = R.string.fragment_sign_in_invalid_login;
                break;

            case AUTH_MISSING_FIELDS:
                retVal = R.string.input_missing_fields;
                break;

            case API_ERROR_MISSING_FIELDS:
                retVal = R.string.input_missing_fields;
                break;
        }

        return retVal;
    }

    /**
     * Returns from inside the switch instead of assigning retVal, with the same effect as the
     * other helpers: 247 and 228 map to photo strings and anything else hands back retVal
     * unchanged.
     */
    private static int getAdvertPostError(final int errorCode, final int retVal) {
        switch (errorCode) {
            case ADVERT_PHOTO_LIMIT_EXCEEDED:
                return R.string.activity_advert_photo_error_photo_limit_exceeded;

            case ADVERT_WRONG_SIZE_PHOTO_ERROR:
                return R.string.activity_advert_photo_error_photo_size;
        }
        return retVal;
    }
    //endregion error description

    //region annotations
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            // SOURCE retention means these @IntDef groups serve only lint checks on annotated ints
            // and are dropped at compile time. This group pairs the inherited
            // SYNC_CONVERSATION_FORBIDDEN_CODE with 1225.
            SYNC_CONVERSATION_FORBIDDEN_CODE,
            USER_MESSAGES_MERGE_ERROR
    })
    public @interface SyncConversation {
    }

    /**
     * Codes a delete-chat call may report; UNAUTHORIZED here is resolved by getSendMessageError,
     * since getDeleteChatError has no case for it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            UNAUTHORIZED,
            NOT_PARTICIPANT,
            THREAD_NOT_FOUND,
            THREAD_ID_NOT_SET,
            THREAD_DELETE_ERROR
    })
    public @interface DeleteChat {
    }

    /**
     * Besides the mark-as-read values it also admits ERROR_SAVING_MESSAGE and REVIEW_NOT_ALLOWED,
     * which getSendMessageError resolves.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            MESSAGE_ID_NOT_SET,
            MESSAGE_NOT_FOUND,
            NOT_PARTICIPANT,
            ERROR_SAVING_THREAD,
            THREAD_ID_NOT_SET,
            MESSAGE_HAS_BEEN_READ,
            ERROR_SAVING_MESSAGE,
            REVIEW_NOT_ALLOWED
    })
    public @interface MarkAsRead {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            UNAUTHORIZED,
    })
    public @interface GetConversations {
    }

    /**
     * NOT_PARTICIPANT is admitted here although getGetMessagesError has no case for it;
     * getSendMessageError answers it earlier in the chain.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            MIN_BIGGER_THAN_MAX,
            MAX_MIN_NOT_POSITIVE,
            UNAUTHORIZED,
            NOT_PARTICIPANT,
            THREAD_NOT_FOUND,
            THREAD_ID_NOT_SET
    })
    public @interface GetMessages {
    }

    /**
     * Holds exactly the fifteen codes that getSendMessageError switches on.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            UNKNOWN_MESSAGE_TYPE,
            UNAUTHORIZED,
            EMPTY_MESSAGE,
            ADVERT_NOT_FOUND,
            USER_NOT_FOUND,
            NOT_PARTICIPANT,
            THREAD_NOT_FOUND,
            ID_MUST_BE_SET,
            CANT_SEND_TO_SELF,
            UNKNOWN_RECEIVER,
            ERROR_SAVING_MESSAGE,
            REVIEW_NOT_ALLOWED,
            MESSAGE_VALIDATION_FAILED,
            MESSAGE_LENGTH_EXCEEDED,
            NOTIFICATION_FREQUENCY_EXCEEDED
    })
    public @interface SendMessage {
    }

    /**
     * Both values are matched by getPaymentError, the last lookup before the fallback.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            NOT_ENOUGH_BALANCE_ERROR,
            SERVICE_PROVIDED_IN_24_HOURS_ERROR,
    })
    public @interface PaymentError {
    }

    /**
     * Lists 101, 243 and 208; of these only 101 gets a specific message, and that comes from
     * getPaymentError.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            POST_ADVERT_ERROR,
            POST_ADVERT_BLACK_LIST,
            POST_ADVERT_VALIDATION,
    })
    public @interface AdvertPostError {
    }

    /**
     * The same four HTTP statuses getClientError switches on.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            CLIENT_UNAUTHORIZED,
            CLIENT_FORBIDDEN,
            CLIENT_NOT_FOUND,
            CLIENT_ACCOUNT_NOT_ACTIVATED
    })
    public @interface ClientError {
    }

    /**
     * The same four values getAuthError switches on, including 150, which it maps to
     * unknown_error.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            AUTH_MISSING_FIELDS,
            AUTH_INVALID_LOGIN_PASSWORD,
            AUTH_EXPIRED_LINK,
            API_ERROR_MISSING_FIELDS,
    })
    public @interface AuthError {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            ERROR_PARSE_TOKEN,
            ERROR_FACEBOOK,
            ERROR_GOOGLE,
            ERROR_VK,
            ERROR_FACEBOOK_CANCEL,
            ERROR_USER_CANCEL
    })
    public @interface SocialAuthError {
    }

    /**
     * The same five offer codes getOfferError switches on.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            OFFER_ALREADY_EXISTS,
            THREAD_CAN_START_BY_OFFER,

            OFFER_CREATE_ERROR_UNKNOWN_ADVERT_ID,
            OFFER_STATUS_WRONG_DIRECTION,
            OFFER_STATUS_UNABLE_TAKE_ACTION
    })
    public @interface OfferErrors {
    }
    //endregion annotations
}
