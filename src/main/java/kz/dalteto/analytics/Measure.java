/*
 * Shared analytics constants: screen names, bundle parameter keys, event names and category names
 * for the calls that send events through Analytics.
 */
package kz.dalteto.analytics;

import android.support.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Measure {

    /**
     * Each constant carries the screen name string that is reported, which is separate from the
     * enum constant's own name.
     */
    public enum Screen {
        TopUpTerminal("Пополнение через Терминал"),
        Filters("Фильтры"),
        Search("Search result"),
        Profile("profile"),
        WriteToUs("Сообщить об ошибке");

        public final String screenName;

        Screen(@NonNull String screenName) {
            this.screenName = screenName;
        }
    }

    /**
     * SQB is the same Firebase SEARCH_QUERY key under which Analytics nests a copy of every event
     * bundle. CATEGORY, ACTION and LABEL, together with GA_EVENT, match the keys and event name
     * used by the deprecated three-string sendEvent.
     */
    public interface Param {
        String SQB = FirebaseAnalytics.Param.SEARCH_QUERY;

        String ADVERT_ID = "advert_id";
        String GA_EVENT = "ga_event";
        String SCREEN = "screen";

        String CATEGORY = "category";
        String ACTION = "action";
        String LABEL = "label";

        String PRICE = "price";
        String IMAGE_PATH = "image_path";

        String ERROR_MESSAGE = "error_message";

        String SEARCH_REQUEST = "search_request";
        String IMAGE_ID = "image_id";
    }

    /**
     * Eight of these values are view_listing, tap2search, create_ad, view_ad, telephone_show,
     * telephone_call, new_message and new_offer. They are exactly the AppsFlyer list checked in
     * Analytics, so renaming one changes which events are forwarded there.
     */
    public interface EventName {
        String VIEW_LISTING = "view_listing";
        String CLICK_PREVIOUS_PAGE = "click_previous_page";
        String TAP_TO_SEARCH = "tap2search";
        String CREATE_ADVERT = "create_ad";

        String VIEW_ADVERT = "view_ad";
        String CLICK_TELEPHONE_SHOW = "telephone_show";
        String CLAIM = "claim";
        String SHARE_ADVERT = "share_advert";
        String NEW_OFFER = "new_offer";
        String SEND_MESSAGE = "send_message";
        String ACCEPT = "accept";
        String REJECT = "reject";
        String DELETE_TRED = "delete_tred";

        String CLICK_TELEPHONE_CALL = "telephone_call";
        String SUCCESS = "success";
        String WRITE_NEW_MESSAGE = "new_message";
        String OFFER_FROM_CHAT = "offer_from_chat";
        String OFFER_FROM_ADVERT = "offer_from_advert";

        String SHARE_CABINET = "share_cabinet";
        String CLICK_MAKE_A_BID = "click_make_a_bid";
        String RE_ERROR_CABINET = "re__err_cabinet";
        String SUCCESSFUL_REFIL = "successful_refill";
        String VOID_RESULT = "void_result";
        String RE_OK_CABINET = "re__ok_cabinet";

        String REPORT_ERROR = "error_report";
        String NO_EMAIL_FACEBOOK = "no_email_facebook";
        String ERROR_AUTH = "error_auth";
        String FAILURE = "failure";

        /**
         * The event name is the string "404", not a number.
         */
        String NOT_FOUND = "404";
        String LIKE_IT_FEEDBACK = "feedback_like_it";
        String OPEN_FEEDBACK = "feedback_open";

        String ACTIVATE_SUCCESS = "activate_sucsess";
        String ERROR_REGISTRATION = "error_registration";
        String WRONG_LOGIN_PASSWORD = "wrong_login_password";

    }

    /**
     * Passed as the category argument; the AppsFlyer check ignores it, so these values only label
     * Firebase events.
     */
    public interface Category {
        String OPERATION = "operation";
        String SOCIAL = "social";
        String CHAT = "chat";
        String ADVERTISEMENT = "advert";
        String AUTH = "auth"; // authorization
        String SEARCH = "search";
        String STAT = "stat";
        String CABINET = "cabinet";
        String NEW_ADVERTISEMENT = "new_ad";
        String ABOUT = "about";
    }
}
