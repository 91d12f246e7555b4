/*
 * Gives callers one object for two kinds of work: reading catalogue data (categories, sections,
 * parameters) either from the local DatabaseManager or from the server, and making the remote
 * advert, comment, favourite, user, payment, view-counter and startup calls. Each remote method
 * fills a params map and, where needed, a body map, attaches an Auth when the call requires one,
 * and builds a request whose parseNetworkResponse turns the JSON reply into a model through
 * JsonAPIParser. Most calls come in pairs. The synchronous form passes the request to
 * NetworkManager.execute and returns or unwraps its Response. The listener form passes the same
 * kind of request to NetworkManager.enqueue and returns nothing. init must run before getInstance,
 * which returns null until then, and the shared instance holds nothing but the DatabaseManager.
 */
package kz.albevo.sdk.api;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kz.albevo.sdk.api.favorite.Favorite;
import kz.albevo.sdk.api.favorite.FavoriteResponse;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.ApsPrice;
import kz.albevo.sdk.api.models.BalanceResponse;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Comment;
import kz.albevo.sdk.api.models.Counter;
import kz.albevo.sdk.api.models.Mask;
import kz.albevo.sdk.api.models.NbViewsItem;
import kz.albevo.sdk.api.models.NbViewsResponse;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.PaymentMethod;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.api.models.StartMessage;
import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.api.models.jsonparsing.JsonAPIParser;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.api.models.search.SearchResponse;
import kz.albevo.sdk.auth.Auth;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.database.DatabaseManager;
import kz.albevo.sdk.network.AbsJsonRequest;
import kz.albevo.sdk.network.AbsMultipartRequest;
import kz.albevo.sdk.network.JsonRequest;
import kz.albevo.sdk.network.NetworkManager;
import kz.albevo.sdk.network.Request;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.StringRequest;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.network.internal.NetworkResponse;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

/**
 * Endpoint constants are the path strings passed to request constructors, and the key constants
 * are the names written into params and body maps. Apart from the DatabaseManager reference an
 * instance keeps no state, so requests built by separate calls share nothing.
 */
public class APIClient {
    /**
     * CATEGORIES_GET_ONE is also used by getParameterListFromServer, which parses the parameter
     * list out of a full category reply. CATEGORIES_GET_MANY is the only category path under the
     * v1.3 prefix.
     */
    public static final String CATEGORIES_GET_ALL = "/v1/categories/getAll.json";
    public static final String CATEGORIES_GET_MANY = "/v1.3/categories/getMany.json";
    public static final String CATEGORIES_GET_ONE = "/v1/categories/getOne.json";
    public static final String CATEGORIES_GET_ONE_BY_NAME = "/v1/categories/getOneByName.json";
    public static final String SECTIONS_GET_ALL = "/v1/categories/getSections.json";
    /**
     * The by-name parameter lookup sends the parameter key under the generic name field, not under
     * key. The dependent lookup sends parentId and key instead.
     */
    public static final String PARAMETERS_GET_ONE = "/v1/categories/parameters/getOne.json";
    public static final String PARAMETERS_GET_ONE_BY_NAME = "/v1/categories/parameters/getOneByName.json";
    public static final String PARAMETERS_GET_VERSIONS = "/v1/categories/parameters/getVersions.json";
    public static final String PARAMETERS_GET_ONE_DEPENDENT = "/v1/categories/parameters/getOneDependent.json";

    /**
     * Serves both searchAdvertisements forms, whose whole params map comes from
     * SearchQueryBuilder.toRequestParams.
     */
    public static final String ADVERTS_SEARCH = "/v1/adverts/search.json";
    /**
     * The new, save, move, status and delete-photo paths all go through AdvertJsonRequest, and
     * add-photo goes through AdvertMultipartRequest. Their replies are therefore checked for
     * error_code and parsed into an Advertisement.
     */
    public static final String ADVERTS_NEW = "/v1/adverts/new.json";
    public static final String ADVERTS_SAVE = "/v1/adverts/save.json";

    /**
     * Adding photos sends a multipart body of File values, while deleting sends a JSON list of
     * photo ids under identifiers.
     */
    public static final String ADVERTS_ADD_PHOTOS = "/v1/adverts/addPhotos.json";
    public static final String ADVERTS_DELETE_PHOTOS = "/v1/adverts/deletePhotos.json";

    /**
     * The single-advert read uses AdvertJsonRequest in the listener form and a plain JsonRequest
     * followed by parseAdvertisement in the synchronous form. The multi-advert read is fetched as
     * a raw string.
     */
    public static final String ADVERTS_GET_ONE = "/v1/adverts/getOne.json";
    public static final String ADVERTS_GET_MANY = "/v1/adverts/getMany.json";
    public static final String ADVERTS_MOVE = "/v1/adverts/move.json";
    /**
     * ADVERTS_SET_SERVICE and USER_SET_SERVICE are only ever passed as the method argument of
     * postSetService, which builds both through getPaymentRequest.
     */
    public static final String ADVERTS_SET_SERVICE = "/v1/adverts/setService.json";
    public static final String ADVERTS_SET_STATUS = "/v1/adverts/setStatus.json";

    /**
     * This path has no version prefix and is fixed inside StartMessageRequest, the only request
     * type here whose constructor takes no path.
     */
    public static final String START_MESSAGE_CHECK = "/isValidVersion.json";
    /**
     * Получить правила для номера телефона
     */
    public static final String GET_PHONES_RULES = "/v1/phones/rules.json";

    /**
     * Shared instance, written in this class only by init. It is null until init runs, so
     * getInstance and getCategoryIdsBySectionId rely on that call having happened.
     */
    protected static APIClient sClient;
    private static final String TAG = Logger.makeLogTag("APIClient", "kt-sdk_");
    /**
     * Source for every catalogue method without FromServer in its name. init refuses a null
     * manager, but the protected constructor itself does not check.
     */
    private final DatabaseManager mDatabaseManager;
    /**
     * Used as a request header name in getPaymentRequest, with the value "true", not as a params
     * key.
     */
    public static final String HTTP_KEEP_ALIVE = "http.keepAlive";
    /**
     * This is a parameter name, not a value: makeStartupMessageParameters sends PHONE_KEY or
     * TABLET_KEY under it.
     */
    private static final String DEVICE_TYPE_KEY = "deviceType";

    private static final String AUTHORIZATION_KEY = "Authorization";
    /**
     * token carries the push token in makeSubscribeForNewsRequest. os, osVersion and lang describe
     * the device in the startup parameters.
     */
    private static final String TOKEN_KEY = "token";
    private static final String LANGUAGE_KEY = "lang";
    private static final String OS_KEY = "os";
    private static final String OS_VERSION_KEY = "osVersion";
    private static final String PHONE_KEY = "Phone";
    private static final String TABLET_KEY = "Tablet";
    private static final String APP_VERSION_KEY = "appVersion";
    private static final String EXTRA_KEY = "extra";
    /**
     * CAT_ID_KEY is used in this class only by the free-limit check. PARENT_ID_KEY together with
     * KEY_KEY is used only by the dependent parameter lookup.
     */
    public static final String CAT_ID_KEY = "catId";
    public static final String PARENT_ID_KEY = "parentId";
    public static final String KEY_KEY = "key";
    public static final String ID_KEY = "id";
    public static final String STATUS_KEY = "status";
    public static final String IDENTIFIERS_KEY = "identifiers";
    /**
     * Added only for values above zero, so the -1 passed by the one-argument overload, or a 0,
     * leaves it out.
     */
    public static final String SORT_TYPE_ID = "sortTypeId";
    public static final String MESSAGE_KEY = "message";
    /**
     * Sent as the os value for push subscriptions and startup checks, and as the platform value
     * for payment method lists.
     */
    private static final String ANDROID_KEY = "android";
    /**
     * code and message are read only by checkServiceForErrors, and only when status is "error".
     */
    public static final String CODE_KEY = "code";
    public static final String CATEGORY_KEY = "category";
    public static final String ADDITIONAL_INFO = "additional";
    private static final String DESC = "desc";
    /**
     * Holds the move target that postMoveAdvert places in the body.
     */
    private static final String TO_KEY = "to";

    /**
     * Both payment-method lists are built by makePaymentMethodsRequest, which sends the same
     * appVersion and platform params; the two paths differ only in which list is returned.
     */
    public static final String PAYMENT_METHODS_SERVICE = "/pay/mobile/getListForAdvert.json";
    public static final String PAYMENT_METHODS_REFILL = "/pay/mobile/getListForUser.json";

    /**
     * The presence of error_code makes checkForServerErrors throw, and error supplies the message.
     * data is the wrapper key for the comment body in postNewComment and for the advert fields in
     * postSaveAdvert.
     */
    public static final String ERROR_CODE_KEY = "error_code";
    public static final String ERROR_KEY = "error";
    public static final String DATA_KEY = "data";

    /**
     * The value 1 is sent wherever a flag is switched on: return counters, view marks,
     * skipLogChange. The off value is written as a literal 0 in makeSendNbViewsRequest.
     */
    private static final int TRUE_KEY = 1;

    /**
     * View-counter paths are format strings. They are filled with the project from
     * NetworkManager.getCredentials(), then Storage.LIVE.nameLowerCased(), then either the literal
     * bulk segment or the advert ids. The GET and single SEND patterns are identical and differ
     * only in HTTP method.
     */
    public static final String NB_VIEWS_SEND_BULK = "/98fb0972/%s/%s/bulk/";
    public static final String NB_VIEWS_GET = "/98fb0972/%s/%s/%s/";
    public static final String NB_VIEWS_SEND = "/98fb0972/%s/%s/%s/";
    /**
     * In single-advert params these keys hold 1 or 0. In the bulk body they hold maps from advert
     * id to 1.
     */
    private static final String NB_PHONE_VIEWS_KEY = "nb_phone_views";
    private static final String NB_VIEWS_KEY = "nb_views";
    private static final String RETURN_COUNTERS_KEY = "return_counters";
    private static final String PLATFORM_KEY = "platform";
    /**
     * Sent as 1 only when getUser is called with isLocalId true; otherwise the key is absent.
     */
    private static final String IS_LOCAL_ID_KEY = "isLocalId";

    /**
     * Same string as NAME_KEY. Used by the by-name lookups and as the direction key inside the
     * orderBy map of getBalanceOperationsList.
     */
    public static final String NAME = "name";
    /**
     * Most advert calls address an advert by the pair storageId plus id, both placed in params.
     */
    public static final String STORAGE_ID_KEY = "storageId";
    public static final String OBJECT_ID_KEY = "objectId";
    /**
     * The favourite keys are snake_case, unlike the camelCase keys elsewhere. current_date and
     * last_updated_at go in params for the modified-since read and in the body for the save and
     * delete calls.
     */
    private static final String FAVORITE_CURRENT_DATE_KEY = "current_date";
    private static final String FAVORITE_LAST_UPDATE_AT_KEY = "last_updated_at";
    private static final String FAVORITE_ADVERT_ID_KEY = "advert_id";
    private static final String FAVORITE_NOTE_KEY = "note";

    /**
     * Comment reads are keyed by type plus objectId. The count reads an identifiers list. Deleting
     * a comment goes through a user endpoint with an Auth attached.
     */
    public static final String COMMENTS_GET_ALL = "/v1/comments/getAll.json";
    public static final String COMMENTS_CREATE = "/v1/comments/create.json";
    public static final String USER_DELETE_COMMENT = "/v1/user/deleteComment.json";
    public static final String USER_GET_ADVERTS = "/v1/user/getPaginatedAdverts.json?";
    public static final String USER_DELETE_ADVERT = "/v1/user/deleteAdvert.json";
    /**
     * Paged with limit and offset and always ordered by id with direction desc.
     */
    public static final String USER_BALANCE = "/v1/user/getPaymentLog.json";
    public static final String USER_COUNT_ADVERTS = "/v1/user/countAllAdverts.json";
    public static final String USER_GET_MANY_BY_ID = "/v1/user/getManyByIds.json";
    public static final String USER_GET_ONE_BY_ID = "/v1/user/getOneById.json";
    /**
     * The user and advert set-service paths reach the same builder. The only difference on the
     * wire is this path.
     */
    public static final String USER_SET_SERVICE = "/v1/user/setService.json";
    public static final String USER_UNSET_SERVICE = "/v1/user/unsetService.json";
    public static final String USER_ID_KEY = "userId";
    public static final String USER_TYPE_KEY = "userType";
    public static final String REPLY_TO_KEY = "replyTo";
    public static final String NAME_KEY = "name";
    public static final String EMAIL_KEY = "email";
    public static final String CONTENT_KEY = "content";
    public static final String QUERY_KEY = "query";
    public static final String ORDER_BY = "orderBy";
    public static final String VALUE_KEY = "value";
    public static final String TYPE_KEY = "type";
    public static final String FIELD = "field";
    /**
     * Placed in the body as 1 only when skipLogChange is true; otherwise it is absent.
     */
    public static final String SKIP_LOG_CHANGE_KEY = "skipLogChange";

    /**
     * Every favourite call here parses through FavoriteRequest into a FavoriteResponse, except the
     * listener form of saveFavoriteAdvert, which uses a plain JsonRequest.
     */
    public static final String FAVORITES_GET_ALL = "/v1/favorites/getAll.json";
    public static final String FAVORITES_GET_ALL_MODIFIED_SINCE = "/v1/favorites/getAllModifiedSince.json";
    public static final String FAVORITE_CREATE = "/v1/favorites/save.json";
    public static final String FAVORITE_DELETE = "/v1/favorites/delete.json";
    public static final String FAVORITE_DELETE_ALL = "/v1/favorites/deleteAll.json";

    /**
     * Its reply is turned into a Boolean by JsonAPIParser.parseStatus inside
     * makeFreeLimitExceededRequest.
     */
    public static final String PHONES_IS_FREE_LIMIT = "/v1/phones/isFreeLimitExceeded.json";
    /**
     * phoneNumbers holds the list sent to the free-limit check. service_data is the optional
     * second body entry of postSaveAdvert.
     */
    public static final String PHONE_NUMBERS_KEY = "phoneNumbers";
    public static final String SERVICE_DATA_KEY = "service_data";
    /**
     * The count reply is read by the decimal string of each id sent in identifiers, so id 42 is
     * looked up under the key "42".
     */
    public static final String COMMENTS_COUNT = "/v1/comments/countByType.json";

    public static final String COMMENTS_COMPLAIN = "/v1/comments/complaint.json";

    public static final String COMMENT_ID_KEY = "commentId";
    public static final String COMMENT_KEY = "comment";
    /**
     * Push subscription; sent with token and os params and an optional Auth.
     */
    public static final String SUBSCRIPTIONS_CREATE_PUSH = "/v1/subscriptions/createPush.json";
    /**
     * %s takes the storage id and %d the advert id, so storage "s" and id 5 give /aps/s/5/.
     */
    public static final String APS_GET = "/aps/%s/%d/";

    /**
     * Only stores the manager. Validation of the argument and publishing of the instance both
     * happen in init.
     */
    protected APIClient(DatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
    }

    /**
     * Throws IllegalStateException for a null manager, so init never publishes an instance without
     * one. A second call replaces sClient, but callers still holding the previous instance keep
     * using it.
     */
    public static void init(DatabaseManager databaseManager) {
        if (databaseManager == null) {
            throw new IllegalStateException("DatabaseManager is null");
        }
        APIClient.sClient = new APIClient(databaseManager);
    }

    /**
     * Returns null until init has run; nothing is created lazily here.
     */
    public static APIClient getInstance() {
        return sClient;
    }


//    Category methods

    public List<Category> getAllCategories() {
        // Methods without FromServer in their name read only from the local DatabaseManager and
        // make no network call. Their FromServer twins build a GET JsonRequest and parse the reply
        // with JsonAPIParser.
        return mDatabaseManager.getAllCategories();
    }

    public List<Category> getAllCategoriesFromServer() throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        // Sent with no params; the whole list comes back in one reply, which parseCategoriesList
        // turns into models.
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, CATEGORIES_GET_ALL);
        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);
        return JsonAPIParser.parseCategoriesList(nodeResponse.result);
    }

    public Category getCategory(long id) {
        return mDatabaseManager.getCategory(id);
    }

    public Category getCategoryFromServer(long id) throws ServerResponseException, AuthenticationException,
            MalformedURLException, NoConnectionException {
        // Looks up by numeric id under the id key. The String overload below uses the by-name path
        // and the name key instead.
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, CATEGORIES_GET_ONE);

        HashMap<String, Object> params = new HashMap<>();
        params.put(ID_KEY, id);
        jsonRequest.setParams(params);

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        return JsonAPIParser.parseCategory(nodeResponse.result);
    }

    public Category getCategory(String name) {
        return mDatabaseManager.getCategory(name);
    }

    public Category getCategoryFromServer(String name) throws ServerResponseException, AuthenticationException,
            MalformedURLException, NoConnectionException {
        // The category name travels under the name key, the same way the by-name parameter lookup
        // sends its key.
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, CATEGORIES_GET_ONE_BY_NAME);

        HashMap<String, Object> params = new HashMap<>();
        params.put(NAME, name);
        jsonRequest.setParams(params);

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        return JsonAPIParser.parseCategory(nodeResponse.result);
    }

    public List<Category> getCategories(Long... identifiers) {
        return mDatabaseManager.getCategories(identifiers);
    }

    public List<Category> getCategories(List<Long> identifiers) {
        return mDatabaseManager.getCategories(identifiers);
    }

    public List<Category> getCategoriesFromServer(Long... identifiers) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, CATEGORIES_GET_MANY);

        // Copies the varargs into an ArrayList so the params map holds a List, like the List-based
        // calls do. No ids gives an empty list; a null array throws NullPointerException at
        // identifiers.length.
        ArrayList<Long> idsList = new ArrayList<>(identifiers.length);
        Collections.addAll(idsList, identifiers);

        HashMap<String, Object> params = new HashMap<>();
        params.put(IDENTIFIERS_KEY, idsList);

        jsonRequest.setParams(params);

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        return JsonAPIParser.parseCategoriesList(nodeResponse.result);
    }


//    Section methods

    public List<Section> getAllSections() {
        return mDatabaseManager.getAllSections();
    }

    public List<Section> getAllSectionsFromServer() throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        // No params; parseSectionList reads the whole section set from one reply.
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, SECTIONS_GET_ALL);
        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);
        return JsonAPIParser.parseSectionList(nodeResponse.result);
    }

    /**
     * The children of a section come from the local store; getCategoryIdsBySectionId builds its id
     * list from this method.
     */
    public List<Category> getSubcategories(long sectionId) {
        return mDatabaseManager.getSubcategories(sectionId);
    }


//    Parameter methods

    public Parameter getParameter(long id) {
        return mDatabaseManager.getParameter(id);
    }

    public Parameter getParameterFromServer(long id) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        // Fetches one parameter by id; parseParameter reads the single object from the reply.
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, PARAMETERS_GET_ONE);

        HashMap<String, Object> params = new HashMap<>();
        params.put(ID_KEY, id);
        jsonRequest.setParams(params);

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        return JsonAPIParser.parseParameter(nodeResponse.result);
    }

    public Parameter getParameter(String key) {
        return mDatabaseManager.getParameter(key);
    }

    public List<Parameter> getParameters(String key) {
        return mDatabaseManager.getParameters(key);
    }

    public Parameter getParameterFromServer(String key) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        // Uses the by-name path with the key under name, mirroring getCategoryFromServer(String).
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, PARAMETERS_GET_ONE_BY_NAME);

        HashMap<String, Object> params = new HashMap<>();
        params.put(NAME, key);
        jsonRequest.setParams(params);

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        return JsonAPIParser.parseParameter(nodeResponse.result);
    }

    public Parameter getDependentParameter(long parrentId, String key) {
        return mDatabaseManager.getDependentParameter(parrentId, key);
    }

    public Parameter getDependentParameterFromServer(long parrentId, String key) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, PARAMETERS_GET_ONE_DEPENDENT);

        HashMap<String, Object> params = new HashMap<>();
        // A dependent parameter is addressed by its parent's id plus its own key, both sent as
        // params.
        params.put(PARENT_ID_KEY, parrentId);
        params.put(KEY_KEY, key);
        jsonRequest.setParams(params);

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        return JsonAPIParser.parseParameter(nodeResponse.result);
    }

    public List<Parameter> getParameterList(Category category) {
        // Reads the id from the category, so a null category throws NullPointerException here.
        return getParameterList(category.getId());
    }

    public List<Parameter> getParameterList(long categorId) {
        return mDatabaseManager.getParameterList(categorId);
    }

    public List<Parameter> getParameterListFromServer(long categorId) throws ServerResponseException, AuthenticationException,
            MalformedURLException, NoConnectionException {
        // Passes -1 so that the positive-only check below leaves sortTypeId out of the request.
        return getParameterListFromServer(categorId, -1);
    }

    public List<Parameter> getParameterList(Category category, int sortTypeId) {
        return getParameterList(category.getId(), sortTypeId);
    }

    public List<Parameter> getParameterList(long categorId, int sortTypeId) {
        return mDatabaseManager.getParameterList(categorId, sortTypeId);
    }

    public List<Parameter> getParameterListFromServer(Category category, int sortTypeId) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        return getParameterListFromServer(category.getId(), sortTypeId);
    }

    public List<Parameter> getParameterListFromServer(long categorId, int sortTypeId) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        // Parameters are fetched through the single-category endpoint, not a parameters endpoint;
        // parseParameterListFromCategory then pulls them out of that category reply.
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, CATEGORIES_GET_ONE);

        HashMap<String, Object> params = new HashMap<>();
        params.put(ID_KEY, categorId);
        // Only positive sort types are sent: 3 adds sortTypeId 3, while 0 or -1 sends the id
        // alone.
        if (sortTypeId > 0) {
            params.put(SORT_TYPE_ID, sortTypeId);
        }
        jsonRequest.setParams(params);

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        return JsonAPIParser.parseParameterListFromCategory(nodeResponse.result);
    }

    public Map<Long, Long> getParameterVersionFromServer(List<Long> identifiers) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, PARAMETERS_GET_VERSIONS);

        Map<String, Object> params = new HashMap<>();
        // Sends the caller's whole id list under identifiers. The result is whatever Map<Long,
        // Long> parseParameterVersions builds from the reply.
        params.put(IDENTIFIERS_KEY, identifiers);
        jsonRequest.setParams(params);

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        return JsonAPIParser.parseParameterVersions(nodeResponse.result);
    }

//    Advertisement methods

    public SearchResponse searchAdvertisements(SearchQueryBuilder searchQueryBuilder) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, ADVERTS_SEARCH);
        // The builder supplies the complete params map, so all search criteria are assembled
        // outside this class.
        jsonRequest.setParams(searchQueryBuilder.toRequestParams());

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        return JsonAPIParser.parseSearchResponse(nodeResponse.result);
    }

    public void searchAdvertisementsAsync(SearchQueryBuilder searchQueryBuilder, Response.Listener<SearchResponse> listener) {
        // An anonymous request lets the listener form parse straight into a SearchResponse inside
        // the request, which gives the same result the synchronous form produces after execute
        // returns.
        AbsJsonRequest<SearchResponse> jsonRequest = new AbsJsonRequest<SearchResponse>(Request.Method.GET, ADVERTS_SEARCH) {
            @NonNull
            @Override
            public Response<SearchResponse> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                    AuthenticationException {
                JsonNode jsonNode = super.parseJsonNode(response);
                return new Response<>(JsonAPIParser.parseSearchResponse(jsonNode));
            }
        };

        jsonRequest.setParams(searchQueryBuilder.toRequestParams());

        NetworkManager.enqueue(jsonRequest, listener);
    }

    public Advertisement getAdvertisement(String storage, long id) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        // storageId and id identify the advert. The reply goes through a plain JsonRequest and is
        // parsed once execute returns.
        Map<String, Object> params = new HashMap<>();
        params.put(ID_KEY, id);
        params.put(STORAGE_ID_KEY, storage);

        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, ADVERTS_GET_ONE);
        jsonRequest.setParams(params);
        final Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);
        return JsonAPIParser.parseAdvertisement(nodeResponse.result);
    }

    public void getAdvertisement(String storage, long id, Response.Listener<Advertisement> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put(ID_KEY, id);
        params.put(STORAGE_ID_KEY, storage);

        // AdvertJsonRequest parses the reply itself and first runs checkForServerErrors, so a
        // reply carrying error_code reaches the listener as a ServerResponseException path rather
        // than as a parsed advert.
        AdvertJsonRequest jsonRequest = new AdvertJsonRequest(Request.Method.GET, ADVERTS_GET_ONE);
        jsonRequest.setParams(params);

        NetworkManager.enqueue(jsonRequest, listener);
    }

    public List<Advertisement> getAdvertisements(String storage, Long[] ids) throws IOException,
            ServerResponseException, AuthenticationException {
        // Arrays.asList wraps the caller's array without copying it, and the list overload then
        // sends that view under identifiers.
        return getAdvertisements(storage, Arrays.asList(ids));
    }

    public List<Advertisement> getAdvertisements(String storageId, List<Long> ids) throws IOException,
            ServerResponseException, AuthenticationException {

        Map<String, Object> params = new HashMap<>();
        params.put(IDENTIFIERS_KEY, ids);
        params.put(STORAGE_ID_KEY, storageId);

        // Fetched as a raw string and handed to parseAdvertisementList as text rather than as a
        // JsonNode.
        StringRequest rawRequest = new StringRequest(Request.Method.GET, ADVERTS_GET_MANY);
        rawRequest.setParams(params);

        final Response<String> nodeResponse = NetworkManager.execute(rawRequest);
        return JsonAPIParser.parseAdvertisementList(nodeResponse.result);
    }

    //    Comments methods
    public List<Comment> getCommentsFromServer(String type, long objectId) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        Map<String, Object> params = new HashMap<>(2);
        // type and objectId together select whose comments are returned.
        params.put(TYPE_KEY, type);
        params.put(OBJECT_ID_KEY, objectId);

        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, COMMENTS_GET_ALL);
        jsonRequest.setParams(params);

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        return JsonAPIParser.parseCommentList(nodeResponse.result);
    }

    public void getCommentSizeFromServer(final String type, final long objectId, Response.Listener<Integer> listener) {
        Map<String, Object> params = new HashMap<>(2);
        params.put(TYPE_KEY, type);

        // The count endpoint takes a list of ids, so the single objectId is wrapped in a
        // one-element list.
        List<Long> ids = new ArrayList<>();
        ids.add(objectId);
        params.put(IDENTIFIERS_KEY, ids);

        AbsJsonRequest<Integer> request = new AbsJsonRequest<Integer>(Request.Method.GET, COMMENTS_COUNT) {
            @NonNull
            @Override
            public Response<Integer> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                    AuthenticationException {

                JsonNode jsonNode = super.parseJsonNode(response);
                // Error replies are rejected before the lookup. The count is then read from the
                // field named by the id's decimal string, so objectId 42 reads the key "42".
                APIClient.checkForServerErrors(response, jsonNode);

                jsonNode = jsonNode.get(objectId + "");
                Response<Integer> integerResponse;
                if (jsonNode != null) {
                    // asInt(0) turns a non-numeric value into 0 instead of failing, so a real
                    // count of 0 and an unreadable count look the same.
                    integerResponse = new Response<>(jsonNode.asInt(0));
                } else {
                    // A reply without the id key does not throw here; the listener receives a
                    // Response that carries a ServerResponseException instead of a count.
                    integerResponse = new Response<>(new ServerResponseException("Answer should contain id"));
                }

                return integerResponse;
            }

        };

        request.setParams(params);
        NetworkManager.enqueue(request, listener);
    }

    public void getCommentsFromServer(String type, long objectId, Response.Listener<List<Comment>> listener) {
        Map<String, Object> params = new HashMap<>(2);
        params.put(TYPE_KEY, type);
        params.put(OBJECT_ID_KEY, objectId);

            // Unlike the count request, this one does not call checkForServerErrors; it goes
            // straight from parseJsonNode to parseCommentList.
            AbsJsonRequest<List<Comment>> jsonRequest = new AbsJsonRequest<List<Comment>>(Request.Method.GET, COMMENTS_GET_ALL) {
                @NonNull
                @Override
                public Response<List<Comment>> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                        AuthenticationException {

                    JsonNode jsonNode = super.parseJsonNode(response);

                    List<Comment> comments = JsonAPIParser.parseCommentList(jsonNode);
                    return new Response<>(comments);
                }
            };

            jsonRequest.setParams(params);
            NetworkManager.enqueue(jsonRequest, listener);
    }


    public void postCommentComplaint(final long id, final Response.Listener<JsonNode> listener) {
        Map<String, Object> body = new HashMap<>(1);
        // The id is sent as a string and only in the body, so 15 goes out as "15". No Auth is
        // attached to this request.
        body.put(ID_KEY, id + "");

        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, COMMENTS_COMPLAIN);
        jsonRequest.setBody(body);
        NetworkManager.enqueue(jsonRequest, listener);
    }

    public void postNewComment(String type, long objectId, long userId, long replyTo, String name, String email, String content,
                               Response.Listener<JsonNode> listener) {
        Map<String, Object> params = new HashMap<>(2);
        // type and objectId in params say what is being commented on. The comment itself goes in
        // the body, wrapped under data.
        params.put(TYPE_KEY, type);
        params.put(OBJECT_ID_KEY, objectId);

        Map<String, Object> data = new HashMap<>(5);
        data.put(USER_ID_KEY, userId);
        data.put(NAME_KEY, name);
        data.put(EMAIL_KEY, email);
        data.put(CONTENT_KEY, content);

        // A replyTo of 0 leaves the key out of data; any other value is sent as given.
        if (replyTo != 0) {
            data.put(REPLY_TO_KEY, replyTo);
        }

        Map<String, Object> body = new HashMap<>(1);
        body.put(DATA_KEY, data);

        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, COMMENTS_CREATE);
        jsonRequest.setParams(params);
        jsonRequest.setBody(body);

        NetworkManager.enqueue(jsonRequest, listener);
    }

    @Deprecated
    public void postDeleteComment(String storageId, long id, long commentId,
                                  String email, String password, Response.Listener<JsonNode> listener) {

        // Builds an Auth from email and password with User.getDeprecatedAuth and delegates, so
        // both overloads send the same request. Every @Deprecated email/password overload below
        // follows the same pattern.
        postDeleteComment(storageId, id, commentId, User.getDeprecatedAuth(email, password), listener);
    }

    public void postDeleteComment(String storageId, long id, long commentId, @NonNull Auth auth,
                                  Response.Listener<JsonNode> listener) {
        Map<String, Object> params = new HashMap<>(2);
        // storageId and id in params name the advert, and the comment to delete goes in the body
        // as commentId.
        params.put(STORAGE_ID_KEY, storageId);
        params.put(ID_KEY, id);

        Map<String, Object> body = new HashMap<>(1);
        body.put(COMMENT_ID_KEY, commentId);

        JsonRequest request = new JsonRequest(Request.Method.POST, USER_DELETE_COMMENT);
        request.setAuthorisation(auth);
        request.setParams(params);
        request.setBody(body);
        NetworkManager.enqueue(request, listener);
    }

    //    Favorites methods

    @Deprecated
    public Response<FavoriteResponse> getAllFavoritesFromServer(String email, String password) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        // Uses the same credential conversion; the favourite list and the last-updated time come
        // back together in one FavoriteResponse.
        return getAllFavoritesFromServer(User.getDeprecatedAuth(email, password));
    }

    public Response<FavoriteResponse> getAllFavoritesFromServer(@NonNull Auth auth) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        // FavoriteRequest parses both the favourite list and the last-updated time from the same
        // reply. A GET with no params returns the whole set.
        FavoriteRequest favoriteRequest = new FavoriteRequest(Request.Method.GET, FAVORITES_GET_ALL);
        favoriteRequest.setAuthorisation(auth);

        return NetworkManager.execute(favoriteRequest);
    }

    @Deprecated
    public Response<FavoriteResponse> getAllFavoritesAdvertsModifiedSince(String email, String password, String lastUpdatedAt) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        return getAllFavoritesAdvertsModifiedSince(User.getDeprecatedAuth(email, password), lastUpdatedAt);
    }

    public Response<FavoriteResponse> getAllFavoritesAdvertsModifiedSince(@NonNull Auth auth, String lastUpdatedAt) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        FavoriteRequest favoriteRequest = new FavoriteRequest(Request.Method.GET, FAVORITES_GET_ALL_MODIFIED_SINCE);
        favoriteRequest.setAuthorisation(auth);

        Map<String, Object> params = new HashMap<>(2);
        // current_date is taken from Utils.getCurrentDate at call time, while last_updated_at is
        // passed through exactly as the caller gave it.
        params.put(FAVORITE_CURRENT_DATE_KEY, Utils.getCurrentDate());
        params.put(FAVORITE_LAST_UPDATE_AT_KEY, lastUpdatedAt);

        favoriteRequest.setParams(params);

        return NetworkManager.execute(favoriteRequest);
    }

    @Deprecated
    public void saveFavoriteAdvert(String email, String password, String lastUpdatedAt, String note, String advertId, String currentDate,
                                   Response.Listener<JsonNode> listener) {
        Auth auth = User.getDeprecatedAuth(email, password);
        saveFavoriteAdvert(auth, lastUpdatedAt, note, advertId, currentDate, listener);
    }

    public void saveFavoriteAdvert(@NonNull Auth auth, String lastUpdatedAt, String note, String advertId, String currentDate,
                                   Response.Listener<JsonNode> listener) {
        // The listener form parses with a plain JsonRequest, so its listener receives the raw
        // JsonNode rather than a FavoriteResponse. Here the current date also comes from the
        // caller, not from Utils.getCurrentDate.
        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, FAVORITE_CREATE);
        jsonRequest.setAuthorisation(auth);

        Map<String, Object> bodyParams = new HashMap<>(4);
        bodyParams.put(FAVORITE_CURRENT_DATE_KEY, currentDate);
        bodyParams.put(FAVORITE_LAST_UPDATE_AT_KEY, lastUpdatedAt);
        // The note is stored as given, including null, whereas the synchronous save swaps null for
        // an empty string.
        bodyParams.put(FAVORITE_NOTE_KEY, note);
        bodyParams.put(FAVORITE_ADVERT_ID_KEY, advertId);

        jsonRequest.setBody(bodyParams);

        NetworkManager.enqueue(jsonRequest, listener);
    }

    @Deprecated
    public Response<FavoriteResponse> saveFavoriteAdvertSync(String email, String password, String lastUpdatedAt, String note,
                                                             String advertId, String currentDate) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        return saveFavoriteAdvertSync(User.getDeprecatedAuth(email, password), lastUpdatedAt, note, advertId, currentDate);
    }

    public Response<FavoriteResponse> saveFavoriteAdvertSync(@NonNull Auth auth,
                                                             @NonNull String lastUpdatedAt,
                                                             @Nullable String note,
                                                             @NonNull String advertId,
                                                             @NonNull String currentDate) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        FavoriteRequest jsonRequest = new FavoriteRequest(Request.Method.POST, FAVORITE_CREATE);
        jsonRequest.setAuthorisation(auth);

        Map<String, Object> bodyParams = new HashMap<>(4);
        bodyParams.put(FAVORITE_CURRENT_DATE_KEY, currentDate);
        bodyParams.put(FAVORITE_LAST_UPDATE_AT_KEY, lastUpdatedAt);
        bodyParams.put(FAVORITE_ADVERT_ID_KEY, advertId);
        // A null note becomes "", so the note key always carries a string in this form.
        bodyParams.put(FAVORITE_NOTE_KEY, note != null ? note : "");

        jsonRequest.setBody(bodyParams);

        return NetworkManager.execute(jsonRequest);
    }

    @Deprecated
    public Response<FavoriteResponse> deleteFavoriteAdvert(String email, String password, String lastUpdatedAt, String advertId) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        return deleteFavoriteAdvert(User.getDeprecatedAuth(email, password), lastUpdatedAt, advertId);
    }

    public Response<FavoriteResponse> deleteFavoriteAdvert(@NonNull Auth auth, String lastUpdatedAt,
                                                           String advertId) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        FavoriteRequest jsonRequest = new FavoriteRequest(Request.Method.POST, FAVORITE_DELETE);
        jsonRequest.setAuthorisation(auth);

        Map<String, Object> bodyParams = new HashMap<>(3);
        // Delete stamps current_date itself from Utils.getCurrentDate, while both save forms take
        // it from the caller.
        bodyParams.put(FAVORITE_CURRENT_DATE_KEY, Utils.getCurrentDate());
        bodyParams.put(FAVORITE_ADVERT_ID_KEY, advertId);
        bodyParams.put(FAVORITE_LAST_UPDATE_AT_KEY, lastUpdatedAt);
        jsonRequest.setBody(bodyParams);

        return NetworkManager.execute(jsonRequest);
    }

    @Deprecated
    public Response<FavoriteResponse> deleteAllFavorites(String email, String password, String lastUpdatedAt) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        return deleteAllFavorites(User.getDeprecatedAuth(email, password), lastUpdatedAt);
    }

    public Response<FavoriteResponse> deleteAllFavorites(@NonNull Auth auth, String lastUpdatedAt) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        FavoriteRequest request = new FavoriteRequest(Request.Method.POST, FAVORITE_DELETE_ALL);
        request.setAuthorisation(auth);

        Map<String, Object> bodyParams = new HashMap<>(2);
        // Sends only the two date fields and no advert id.
        bodyParams.put(FAVORITE_CURRENT_DATE_KEY, Utils.getCurrentDate());
        bodyParams.put(FAVORITE_LAST_UPDATE_AT_KEY, lastUpdatedAt);
        request.setBody(bodyParams);

        return NetworkManager.execute(request);
    }

    @Deprecated
    public void deleteAdvert(Storage storage, long id, String email, String password, Response.Listener<JsonNode> listener) {
        // Note the argument order: the Auth-based overload takes auth first and storage second.
        deleteAdvert(User.getDeprecatedAuth(email, password), storage, id, listener);
    }

    public void deleteAdvert(@NonNull Auth auth, Storage storage, long id, Response.Listener<JsonNode> listener) {
        // Converts the Storage enum through nameLowerCased(), while the synchronous overload below
        // takes the storage id string directly. Both share createDeleteAdvertRequest.
        AbsJsonRequest request = createDeleteAdvertRequest(auth, storage.nameLowerCased(), id);
        NetworkManager.enqueue(request, listener);
    }

    public Response<JsonNode> deleteAdvert(@NonNull Auth auth, String storage, long id) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        return NetworkManager.execute(createDeleteAdvertRequest(auth, storage, id));
    }

    private StatusJsonRequest createDeleteAdvertRequest(@NonNull Auth auth, String storage, long id) {
        // StatusJsonRequest returns the raw reply only after checkForServerErrors passes, so a
        // deletion refused with error_code surfaces as a ServerResponseException.
        StatusJsonRequest request = new StatusJsonRequest(Request.Method.POST, USER_DELETE_ADVERT);
        Map<String, Object> params = new HashMap<>(2);
        params.put(STORAGE_ID_KEY, storage);
        params.put(ID_KEY, id);

        request.setAuthorisation(auth);
        request.setParams(params);
        return request;
    }

    public void postNewAdvert(String tag, Response.Listener<Advertisement> listener) {
        Map<String, Object> params = new HashMap<>(1);
        // The tag is sent as the category param, and AdvertJsonRequest parses the reply into an
        // Advertisement.
        params.put(CATEGORY_KEY, tag);

        AdvertJsonRequest jsonRequest = new AdvertJsonRequest(Request.Method.POST, ADVERTS_NEW);
        jsonRequest.setParams(params);

        NetworkManager.enqueue(jsonRequest, listener);
    }

    public Response<Advertisement> postNewAdvert(String tag) throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        Map<String, Object> params = new HashMap<>(1);
        params.put(CATEGORY_KEY, tag);

        AdvertJsonRequest jsonRequest = new AdvertJsonRequest(Request.Method.POST, ADVERTS_NEW);
        jsonRequest.setParams(params);

        return NetworkManager.execute(jsonRequest);
    }

    public void postSaveAdvert(String storage, long advertId, Map<String, Object> data,
                               @Nullable Map<String, Object> serviceData, Response.Listener<Advertisement> listener) {
        Map<String, Object> params = new HashMap<>(2);
        params.put(STORAGE_ID_KEY, storage);
        params.put(ID_KEY, advertId);

        Map<String, Object> body = new HashMap<>(1);
        // The advert fields go under data in the body. service_data is added only when the map is
        // non-null, so a null map leaves the key out entirely instead of sending null.
        body.put(DATA_KEY, data);
        if (serviceData != null) {
            body.put(SERVICE_DATA_KEY, serviceData);
        }

        AdvertJsonRequest jsonRequest = new AdvertJsonRequest(Request.Method.POST, ADVERTS_SAVE);
        jsonRequest.setParams(params);
        jsonRequest.setBody(body);

        NetworkManager.enqueue(jsonRequest, listener);
    }

    public Response<Advertisement> postSaveAdvert(String storageId,
                                                  long advertId,
                                                  Map<String, Object> data) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        // Delegates with null serviceData, which leaves service_data out of the body.
        return postSaveAdvert(storageId, advertId, data, null);
    }

    public Response<Advertisement> postSaveAdvert(String storageId,
                                                  long advertId,
                                                  Map<String, Object> data,
                                                  @Nullable Map<String, Object> serviceData) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        Map<String, Object> params = new HashMap<>(2);
        params.put(STORAGE_ID_KEY, storageId);
        params.put(ID_KEY, advertId);

        // Body layout matches the listener form above: data always present, service_data only when
        // non-null.
        Map<String, Object> body = new HashMap<>(1);
        body.put(DATA_KEY, data);
        if (serviceData != null) {
            body.put(SERVICE_DATA_KEY, serviceData);
        }

        AdvertJsonRequest jsonRequest = new AdvertJsonRequest(Request.Method.POST, ADVERTS_SAVE);
        jsonRequest.setParams(params);
        jsonRequest.setBody(body);

        return NetworkManager.execute(jsonRequest);
    }

    public void postSetStatus(String storage, long advertId,
                              Advertisement.StatusName name,
                              Advertisement.StatusValue value,
                              Response.Listener<Advertisement> listener) {
        Map<String, Object> params = new HashMap<>(2);
        params.put(STORAGE_ID_KEY, storage);
        params.put(ID_KEY, advertId);

        Map<String, Object> body = new HashMap<>(2);
        // Only the key fields of the two enum values are placed in the body.
        body.put(NAME_KEY, name.key);
        body.put(VALUE_KEY, value.key);

        AdvertJsonRequest jsonRequest = new AdvertJsonRequest(Request.Method.POST, ADVERTS_SET_STATUS);
        jsonRequest.setParams(params);
        jsonRequest.setBody(body);

        NetworkManager.enqueue(jsonRequest, listener);
    }

    public Response<Advertisement> postSetStatus(String storageId,
                                                 long advertId,
                                                 Advertisement.StatusName name,
                                                 Advertisement.StatusValue value) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        Map<String, Object> params = new HashMap<>(2);
        params.put(STORAGE_ID_KEY, storageId);
        params.put(ID_KEY, advertId);

        Map<String, Object> body = new HashMap<>(2);
        body.put(NAME_KEY, name.key);
        body.put(VALUE_KEY, value.key);

        AdvertJsonRequest jsonRequest = new AdvertJsonRequest(Request.Method.POST, ADVERTS_SET_STATUS);
        jsonRequest.setParams(params);
        jsonRequest.setBody(body);

        return NetworkManager.execute(jsonRequest);
    }

    public void postMoveAdvert(String storage,
                               long advertId, String to,
                               Response.Listener<Advertisement> listener) {
        Map<String, Object> params = new HashMap<>(2);
        params.put(STORAGE_ID_KEY, storage);
        params.put(ID_KEY, advertId);

        Map<String, Object> body = new HashMap<>(1);
        // The move target goes in the body under to; storageId and id in params name the advert
        // being moved.
        body.put(TO_KEY, to);

        AdvertJsonRequest jsonRequest = new AdvertJsonRequest(Request.Method.POST, ADVERTS_MOVE);
        jsonRequest.setParams(params);
        jsonRequest.setBody(body);

        NetworkManager.enqueue(jsonRequest, listener);
    }

    public Response<Advertisement> postMoveAdvert(String storageId,
                                                  long advertId, String to) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        Map<String, Object> params = new HashMap<>(2);
        params.put(STORAGE_ID_KEY, storageId);
        params.put(ID_KEY, advertId);

        Map<String, Object> body = new HashMap<>(1);
        body.put(TO_KEY, to);

        AdvertJsonRequest jsonRequest = new AdvertJsonRequest(Request.Method.POST, ADVERTS_MOVE);
        jsonRequest.setParams(params);
        jsonRequest.setBody(body);

        return NetworkManager.execute(jsonRequest);
    }


    public void postIsFreeLimitExceeded(long catId, List<String> phones, String userType, Response.Listener<Boolean> listener) {
        // Both forms share makeFreeLimitExceededRequest, so the synchronous call returns the same
        // Boolean the listener receives.
        AbsJsonRequest<Boolean> jsonRequest = makeFreeLimitExceededRequest(catId, phones, userType);

        NetworkManager.enqueue(jsonRequest, listener);
    }

    public Response<Boolean> postIsFreeLimitExceeded(long catId,
                                                     @NonNull List<String> phones,
                                                     @Nullable String userType) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        AbsJsonRequest<Boolean> jsonRequest = makeFreeLimitExceededRequest(catId, phones, userType);

        return NetworkManager.execute(jsonRequest);
    }

    private AbsJsonRequest<Boolean> makeFreeLimitExceededRequest(long catId,
                                                                 @NonNull List<String> phones,
                                                                 @Nullable String userType) {
        Map<String, Object> params = new HashMap<>(1);
        // catId goes in params, while the phone list and an optional userType go in the body. A
        // null userType leaves its key out.
        params.put(CAT_ID_KEY, catId);

        Map<String, Object> body = new HashMap<>(2);
        body.put(PHONE_NUMBERS_KEY, phones);
        if (userType != null) {
            body.put(USER_TYPE_KEY, userType);
        }

        AbsJsonRequest<Boolean> jsonRequest = new AbsJsonRequest<Boolean>(Request.Method.POST,
                PHONES_IS_FREE_LIMIT) {
            @NonNull
            @Override
            public Response<Boolean> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                    AuthenticationException {
                // parseStatus maps the reply to the Boolean. checkForServerErrors is not called
                // here, so error detection rests on parseJsonNode and parseStatus.
                JsonNode jsonNode = parseJsonNode(response);
                return new Response<>(JsonAPIParser.parseStatus(jsonNode));
            }
        };

        jsonRequest.setParams(params);
        jsonRequest.setBody(body);

        return jsonRequest;
    }

    public Response<Advertisement> postAddPhotos(String storage,
                                                 long advertId,
                                                 @NonNull List<File> files) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        Map<String, Object> params = new HashMap<>(2);
        params.put(STORAGE_ID_KEY, storage);
        params.put(ID_KEY, advertId);

        Map<String, Object> body = new HashMap<>(files.size());

        for (int i = 0; i < files.size(); i++) {
            // Each file gets its own multipart key by position: three files become file0, file1
            // and file2. An empty list sends no file parts at all.
            body.put("file" + (i), files.get(i));
        }

        AdvertMultipartRequest advertMultipartRequest = new AdvertMultipartRequest(ADVERTS_ADD_PHOTOS);
        advertMultipartRequest.setParams(params);
        advertMultipartRequest.setBody(body);

        return NetworkManager.execute(advertMultipartRequest);
    }

    public Response<Advertisement> postAddPhotos(String storage,
                                                 long advertId,
                                                 @NonNull File file) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        Map<String, Object> params = new HashMap<>(2);
        params.put(STORAGE_ID_KEY, storage);
        params.put(ID_KEY, advertId);

        Map<String, Object> body = new HashMap<>(1);
        // A single file is sent under the plain key file, not file0, so this is not the same as
        // calling the list overload with one element.
        body.put("file", file);

        AdvertMultipartRequest advertMultipartRequest = new AdvertMultipartRequest(ADVERTS_ADD_PHOTOS);
        advertMultipartRequest.setParams(params);
        advertMultipartRequest.setBody(body);

        return NetworkManager.execute(advertMultipartRequest);
    }

    public Response<Advertisement> postDeletePhotos(String storage,
                                                    long advertId,
                                                    @NonNull List<Long> photoIds) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        Map<String, Object> params = new HashMap<>(2);
        params.put(STORAGE_ID_KEY, storage);
        params.put(ID_KEY, advertId);

        Map<String, Object> body = new HashMap<>(1);
        // The photo ids to remove go as a list under identifiers in the body, and the reply is
        // parsed as an Advertisement.
        body.put(IDENTIFIERS_KEY, photoIds);

        AdvertJsonRequest jsonRequest = new AdvertJsonRequest(Request.Method.POST, ADVERTS_DELETE_PHOTOS);
        jsonRequest.setParams(params);
        jsonRequest.setBody(body);

        return NetworkManager.execute(jsonRequest);
    }

    public void postSubscribeForNews(@NonNull String token,
                                     @Nullable Auth auth,
                                     Response.Listener<JsonNode> listener) {
        // Both forms build through makeSubscribeForNewsRequest, so they send identical params.
        StatusJsonRequest request = makeSubscribeForNewsRequest(token, auth);
        NetworkManager.enqueue(request, listener);
    }

    public Response<JsonNode> postSubscribeForNews(@NonNull String token,
                                                   @Nullable Auth auth) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        StatusJsonRequest request = makeSubscribeForNewsRequest(token, auth);

        return NetworkManager.execute(request);
    }

    private StatusJsonRequest makeSubscribeForNewsRequest(@NonNull String token,
                                                          @Nullable Auth auth) {

        Map<String, Object> params = new HashMap<>(2);
        // The push token and os android go in params, and no body is set.
        params.put(TOKEN_KEY, token);
        params.put(OS_KEY, ANDROID_KEY);

        StatusJsonRequest request = new StatusJsonRequest(Request.Method.POST, SUBSCRIPTIONS_CREATE_PUSH);
        // auth may be null and is passed to setAuthorisation unchanged; getPaymentRequest, by
        // contrast, skips the call for a null Auth.
        request.setAuthorisation(auth);
        request.setParams(params);

        return request;
    }

    //    NB VIEWS methods

    public void postSendNbViewsBulkAsync(String[] adverts,
                                         String[] phoneAdverts,
                                         boolean isReturnCounters,
                                         Response.Listener<Map<String, NbViewsItem>> listener) {
        // Null arrays become empty ones so the builder can loop without null checks. Both maps are
        // then sent, possibly empty.
        adverts = adverts == null ? new String[0] : adverts;
        phoneAdverts = phoneAdverts == null ? new String[0] : phoneAdverts;
        NbViewsRequest request = makeSendNbViewsBulkRequest(adverts, phoneAdverts, isReturnCounters);
        NetworkManager.enqueue(request, listener);
    }

    public Response<NbViewsResponse> postSendNbViewsBulk(String[] adverts,
                                                         String[] phoneAdvertisements,
                                                         boolean isReturnCounters) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        adverts = adverts == null ? new String[0] : adverts;
        phoneAdvertisements = phoneAdvertisements == null ? new String[0] : phoneAdvertisements;

        NbViewsRequest request = makeSendNbViewsBulkRequest(adverts, phoneAdvertisements, isReturnCounters);
        return NetworkManager.execute(request);
    }

    private NbViewsRequest makeSendNbViewsBulkRequest(@NonNull String[] adverts,
                                                      @NonNull String[] phoneAdverts,
                                                      boolean isReturnCounters) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> body = new HashMap<>();

        // return_counters is added only when requested, so when the flag is false the params map
        // stays empty.
        if (isReturnCounters) {
            params.put(RETURN_COUNTERS_KEY, TRUE_KEY);
        }

        // The project comes from the shared credentials and the storage is fixed to Storage.LIVE,
        // so bulk views are always sent against that storage.
        String sendNbViewsUrl = String.format(NB_VIEWS_SEND_BULK, NetworkManager.getCredentials().getProject(), Storage.LIVE.nameLowerCased());

        Map<String, Integer> advertsMap = new HashMap<>(adverts.length);
        for (String advertisementId : adverts) {
            // Each id maps to 1, and repeated ids collapse: ["a", "b", "a"] becomes {a: 1, b: 1}.
            advertsMap.put(advertisementId, TRUE_KEY);
        }

        Map<String, Integer> phoneAdvertsMap = new HashMap<>(phoneAdverts.length);
        for (String advertisementId : phoneAdverts) {
            phoneAdvertsMap.put(advertisementId, TRUE_KEY);
        }

        body.put(NB_VIEWS_KEY, advertsMap);
        body.put(NB_PHONE_VIEWS_KEY, phoneAdvertsMap);

        NbViewsRequest request = new NbViewsRequest(Request.Method.POST, sendNbViewsUrl);
        request.setParams(params);
        request.setBody(body);

        return request;
    }

    public void postSendNbViewsAsync(@NonNull String advertId,
                                     boolean views,
                                     boolean phoneViews,
                                     boolean isReturnCounters,
                                     Response.Listener<Map<String, NbViewsItem>> listener) {

        NbViewsRequest request = makeSendNbViewsRequest(advertId, views, phoneViews, isReturnCounters);
        NetworkManager.enqueue(request, listener);
    }


    public Response<NbViewsResponse> postSendNbViews(@NonNull String advertId,
                                                     boolean views,
                                                     boolean phoneViews,
                                                     boolean isReturnCounters) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        NbViewsRequest request = makeSendNbViewsRequest(advertId, views, phoneViews, isReturnCounters);
        return NetworkManager.execute(request);
    }

    private NbViewsRequest makeSendNbViewsRequest(String advertId,
                                                  boolean views,
                                                  boolean phoneViews,
                                                  boolean isReturnCounters) {

        Map<String, Object> params = new HashMap<>();

        // Unlike the bulk call, all three flags are always sent, as 1 or 0. views=true,
        // phoneViews=false, isReturnCounters=true gives nb_views 1, nb_phone_views 0,
        // return_counters 1.
        params.put(NB_VIEWS_KEY, views ? TRUE_KEY : 0);
        params.put(NB_PHONE_VIEWS_KEY, phoneViews ? TRUE_KEY : 0);
        params.put(RETURN_COUNTERS_KEY, isReturnCounters ? TRUE_KEY : 0);

        // The advert id becomes the last path segment, after the project and the live storage
        // name.
        String sendNbViewsUrl = String.format(NB_VIEWS_SEND, NetworkManager.getCredentials().getProject(),
                Storage.LIVE.nameLowerCased(), advertId);

        NbViewsRequest request = new NbViewsRequest(Request.Method.POST, sendNbViewsUrl);
        request.setParams(params);

        return request;
    }


    public void getNbViewsAsync(Response.Listener<NbViewsResponse> listener,
                                @NonNull String... adverts) {
        NbViewsRequest request = makeGetNbViewsRequest(adverts);
        NetworkManager.enqueue(request, listener);
    }

    public Response<NbViewsResponse> getNbViews(@NonNull String... adverts) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        NbViewsRequest request = makeGetNbViewsRequest(adverts);
        return NetworkManager.execute(request);
    }

    private NbViewsRequest makeGetNbViewsRequest(@NonNull String[] adverts) {
        // An empty argument list throws IllegalArgumentException before any request is built. A
        // null array already fails on the length check itself.
        if (adverts.length == 0) {
            throw new IllegalArgumentException("You should provide at least one advertisement id");
        }

        // The ids are joined with commas into one path segment, so "10" and "20" end the path with
        // 10,20/.
        String url = String.format(NB_VIEWS_GET, NetworkManager.getCredentials().getProject(),
                Storage.LIVE.nameLowerCased(), TextUtils.join(",", adverts));

        return new NbViewsRequest(Request.Method.GET, url);
    }

    @WorkerThread
    public Response<JsonNode> postAdvertSetService(final String storageId,
                                                   final long id,
                                                   @NonNull final String name,
                                                   @Nullable final String comment,
                                                   @NonNull final Auth auth,
                                                   final boolean skipLogChanges) throws MalformedURLException,
            AuthenticationException, ServerResponseException, NoConnectionException {
        // The advert and user variants differ only in the endpoint path passed to postSetService.
        return postSetService(ADVERTS_SET_SERVICE, storageId, id, name, comment, auth, skipLogChanges);
    }

    @WorkerThread
    public Response<JsonNode> postUserSetService(final String storageId,
                                                 final long id,
                                                 @NonNull final String name,
                                                 @Nullable final String comment,
                                                 @NonNull final Auth auth,
                                                 final boolean skipLogChanges) throws MalformedURLException,
            AuthenticationException, ServerResponseException, NoConnectionException {
        return postSetService(USER_SET_SERVICE, storageId, id, name, comment, auth, skipLogChanges);
    }

    @Deprecated
    public void postAdvertSetService(final String storageId,
                                     final long id,
                                     @NonNull final String name,
                                     @Nullable final String comment,
                                     @NonNull final Auth auth,
                                     final boolean skipLogChanges,
                                     @NonNull final Response.Listener<JsonNode> listener) {
        // The listener forms route through the @Deprecated postSetService overload, which builds
        // the same request as the synchronous path.
        postSetService(ADVERTS_SET_SERVICE, storageId, id, name, comment, auth, skipLogChanges, listener);
    }

    @Deprecated
    public void postUserSetService(final String storageId,
                                   final long id,
                                   @NonNull final String name,
                                   @Nullable final String comment,
                                   @NonNull final Auth auth,
                                   final boolean skipLogChanges,
                                   @NonNull final Response.Listener listener) {
        postSetService(USER_SET_SERVICE, storageId, id, name, comment, auth, skipLogChanges, listener);
    }

    @WorkerThread
    protected Response<JsonNode> postSetService(String method,
                                                final String storageId,
                                                final long id,
                                                @NonNull final String name,
                                                @Nullable final String comment,
                                                @Nullable final Auth auth,
                                                final boolean skipLogChanges) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        AbsJsonRequest<JsonNode> request;

        // The method argument is an endpoint path, not an HTTP verb; getPaymentRequest always
        // builds a POST StatusJsonRequest.
        request = getPaymentRequest(storageId, id, name, comment, skipLogChanges, auth, method);

        return NetworkManager.execute(request);
    }

    @Deprecated
    protected void postSetService(final String method, final String storageId, final long id,
                                  final String name, final String comment, @Nullable final Auth auth,
                                  final boolean skipLogChange, @NonNull final Response.Listener listener) {
        // Builds the same request as the synchronous overload and only differs in enqueueing it
        // with the listener.
        AbsJsonRequest<JsonNode> request = getPaymentRequest(storageId, id, name, comment, skipLogChange, auth, method);
        NetworkManager.enqueue(request, listener);
    }

    @Nullable
    public Response<BalanceResponse> getBalanceOperationsList(int limit,
                                                              int offset,
                                                              String value,
                                                              @NonNull Auth auth) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, USER_BALANCE);

        Map<String, Object> params = new HashMap<>();

        // limit and offset page through the log. value, when non-empty, filters as query {type:
        // value}; TextUtils.isEmpty treats both null and "" as meaning no filter.
        params.put("limit", limit);
        params.put("offset", offset);

        if (!TextUtils.isEmpty(value)) {
            Map<String, Object> typeMap = new HashMap<>();
            typeMap.put(TYPE_KEY, value);
            params.put(QUERY_KEY, typeMap);
        }

        // The ordering is fixed to field id, with the name key holding desc. Callers cannot change
        // it.
        HashMap<String, Object> orderBy = new HashMap<>();
        orderBy.put(FIELD, "id");
        orderBy.put(NAME, "desc");
        params.put(ORDER_BY, orderBy);

        jsonRequest.setParams(params);
        jsonRequest.setAuthorisation(auth);

        Response<JsonNode> nodeResponse = NetworkManager.execute(jsonRequest);

        // The parsed operations are wrapped in a new Response, so only the result of the network
        // Response is carried over.
        return new Response<>(JsonAPIParser.parseBalanceOperations(nodeResponse.result));
    }

    private AbsJsonRequest<JsonNode> getPaymentRequest(final String storageId, final long id, final String name,
                                                       final String comment, final boolean skipLogChange, final Auth auth,
                                                       final String method) {
        Map<String, Object> params = new HashMap<>(2);
        // params address the target by storageId and id. The body carries the service name and the
        // comment, and the comment is put in even when it is null.
        params.put(STORAGE_ID_KEY, storageId);
        params.put(ID_KEY, id);

        Map<String, Object> body = new HashMap<>(1);
        body.put(NAME_KEY, name);
        body.put(COMMENT_KEY, comment);

        // skipLogChange is sent as 1 only when true; otherwise the key is absent rather than 0.
        if (skipLogChange) {
            body.put(SKIP_LOG_CHANGE_KEY, TRUE_KEY);
        }

        Map<String, String> headers = new HashMap<>();
        // This is the only request in the class that sets custom headers.
        headers.put(HTTP_KEEP_ALIVE, "true");

        AbsJsonRequest<JsonNode> request = new StatusJsonRequest(Request.Method.POST, method);
        // A null Auth skips setAuthorisation entirely, which lets the protected postSetService
        // overloads accept a nullable Auth.
        if (auth != null) {
            request.setAuthorisation(auth);
        }
        request.setParams(params);
        request.setBody(body);
        request.setHeaders(headers);

        return request;
    }

    @NonNull
    public List<Counter> getAllCounters(@NonNull Auth authorisation) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {
        // Parses with parseCounters and returns result directly, so callers never see the Response
        // wrapper.
        AbsJsonRequest<List<Counter>> jsonRequest = new AbsJsonRequest<List<Counter>>(Request.Method.GET, USER_COUNT_ADVERTS) {
            @NonNull
            @Override
            public Response<List<Counter>> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                    AuthenticationException {

                JsonNode jsonNode = super.parseJsonNode(response);
                return new Response<>(JsonAPIParser.parseCounters(jsonNode));
            }
        };

        jsonRequest.setAuthorisation(authorisation);
        return NetworkManager.execute(jsonRequest).result;
    }

    public SearchResponse getUserAdverts(@NonNull Auth auth,
                                         @NonNull String storage,
                                         @Nullable String status,
                                         int limit,
                                         int offset) throws MalformedURLException, NoConnectionException,
            ServerResponseException, AuthenticationException {

        Map<String, Object> params = new HashMap<>(2);

        // Here status is a raw string, while the listener form below takes a StatusName and sends
        // its key. A null status leaves the filter out.
        params.put(STORAGE_ID_KEY, storage);
        params.put("limit", limit);
        params.put("offset", offset);
        if (status != null) {
            params.put(STATUS_KEY, status);
        }


        JsonRequest jsonRequest = new JsonRequest(Request.Method.GET, USER_GET_ADVERTS);
        jsonRequest.setParams(params);
        jsonRequest.setAuthorisation(auth);

        // The reply is parsed as a SearchResponse, the same shape that advert search returns.
        return JsonAPIParser.parseSearchResponse(NetworkManager.execute(jsonRequest).result);
    }

    public void getUserAdvertsAsync(@NonNull Auth auth,
                                    @NonNull String storage,
                                    @Nullable Advertisement.StatusName status,
                                    int limit,
                                    int offset,
                                    Response.Listener<SearchResponse> listener) {

        Map<String, Object> params = new HashMap<>(2);

        params.put(STORAGE_ID_KEY, storage);
        params.put("limit", limit);
        params.put("offset", offset);
        if (status != null) {
            params.put(STATUS_KEY, status.key);
        }

        AbsJsonRequest<SearchResponse> jsonRequest = new AbsJsonRequest<SearchResponse>(Request.Method.GET, USER_GET_ADVERTS) {
            @NonNull
            @Override
            public Response<SearchResponse> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                    AuthenticationException {
                JsonNode jsonNode = super.parseJsonNode(response);
                return new Response<>(JsonAPIParser.parseSearchResponse(jsonNode));
            }
        };

        jsonRequest.setParams(params);
        jsonRequest.setAuthorisation(auth);

        NetworkManager.enqueue(jsonRequest, listener);
    }

    @NonNull
    public ApsPrice getApsPrice(String storageId, long id) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {

        String paymentsUrl = String.format(APS_GET, storageId, id);
        JsonRequest request = new JsonRequest(Request.Method.GET, paymentsUrl);

        Response<JsonNode> response = NetworkManager.execute(request);

        // This endpoint signals failure through status error with code and message instead of
        // error_code, so it is checked with checkServiceForErrors before the price is parsed.
        checkServiceForErrors(response.result);
        return JsonAPIParser.parsePrice(response.result);
    }

    public void getUser(long userId, Response.Listener<User> listener) {
        Map<String, Object> params = new HashMap<>(1);
        params.put(ID_KEY, userId);

        // UserRequest parses the reply into a User without calling checkForServerErrors.
        AbsJsonRequest<User> request = new UserRequest(Request.Method.GET, USER_GET_ONE_BY_ID);
        request.setParams(params);

        NetworkManager.enqueue(request, listener);
    }

    @NonNull
    @WorkerThread
    public User getUser(long userId) throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        // Delegates with isLocalId false, so the isLocalId key is not sent.
        return getUser(userId, false);
    }

    @NonNull
    @WorkerThread
    public User getUser(long userId, boolean isLocalId) throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {

        Map<String, Object> params = new HashMap<>(1);
        params.put(ID_KEY, userId);

        if (isLocalId) {
            // isLocalId is sent as 1 only when requested; otherwise only id is sent.
            params.put(IS_LOCAL_ID_KEY, 1);
        }

        AbsJsonRequest<User> request = new UserRequest(Request.Method.GET, USER_GET_ONE_BY_ID);
        request.setParams(params);

        return NetworkManager.execute(request).result;
    }

    public void getUsers(List<Long> usersIds, Response.Listener<List<User>> listener) {
        Map<String, Object> body = new HashMap<>();
        body.put(IDENTIFIERS_KEY, usersIds);
        AbsJsonRequest<List<User>> request = new AbsJsonRequest<List<User>>(Request.Method.GET, USER_GET_MANY_BY_ID) {
            @NonNull
            @Override
            public Response<List<User>> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                    AuthenticationException {
                JsonNode jsonNode = super.parseJsonNode(response);
                List<User> users = JsonAPIParser.parseUsers(jsonNode);
                return new Response<>(users);
            }
        };

        // The id list is placed in the body of this GET rather than in params.
        request.setBody(body);

        NetworkManager.enqueue(request, listener);
    }

    public void getPaymentMethodsRefill(@NonNull String appVersion, @NonNull Response.Listener<List<PaymentMethod>> listener) {
        // Each payment-method call shares makePaymentMethodsRequest; only the path chosen here
        // decides which list is returned.
        PaymentMethodsRequest jsonRequest = makePaymentMethodsRequest(appVersion, PAYMENT_METHODS_REFILL);
        NetworkManager.enqueue(jsonRequest, listener);
    }


    public List<PaymentMethod> getPaymentMethodsRefill(@NonNull String appVersion) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        PaymentMethodsRequest jsonRequest = makePaymentMethodsRequest(appVersion, PAYMENT_METHODS_REFILL);
        return NetworkManager.execute(jsonRequest).result;
    }

    public void getPaymentMethodsService(@NonNull String appVersion, @NonNull Response.Listener<List<PaymentMethod>> listener) {
        PaymentMethodsRequest jsonRequest = makePaymentMethodsRequest(appVersion, PAYMENT_METHODS_SERVICE);
        NetworkManager.enqueue(jsonRequest, listener);
    }

    public Response<List<Mask>> getPhoneRuleMasks() throws MalformedURLException, ServerResponseException,
            AuthenticationException, NoConnectionException {

        PhoneRulesRequest request = new PhoneRulesRequest(Request.Method.GET, GET_PHONES_RULES);
        // When the server reports the rules as not modified, the returned Response holds a
        // ServerResponseException instead of masks, so callers must handle that case before
        // reading the result.
        return NetworkManager.execute(request);
    }

    public List<PaymentMethod> getPaymentMethodsService(@NonNull String appVersion) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {

        PaymentMethodsRequest jsonRequest = makePaymentMethodsRequest(appVersion, PAYMENT_METHODS_SERVICE);
        return NetworkManager.execute(jsonRequest).result;
    }

    private PaymentMethodsRequest makePaymentMethodsRequest(@NonNull String appVersion, String path) {
        Map<String, Object> parameters = new HashMap<>();

        // appVersion and platform android are the only params. The path argument decides which
        // list is requested.
        parameters.put(APP_VERSION_KEY, appVersion);
        parameters.put(PLATFORM_KEY, ANDROID_KEY);

        PaymentMethodsRequest jsonRequest = new PaymentMethodsRequest(Request.Method.GET, path);
        jsonRequest.setParams(parameters);
        return jsonRequest;
    }

    public void getStartupMessage(String appVersion, boolean tablet, Response.Listener<StartMessage> listener) {
        StartMessageRequest request = getStartMessageRequest(appVersion, tablet);
        NetworkManager.enqueue(request, listener);
    }

    public Response<StartMessage> getStartupMessage(String appVersion, boolean tablet) throws MalformedURLException,
            ServerResponseException, AuthenticationException, NoConnectionException {
        StartMessageRequest request = getStartMessageRequest(appVersion, tablet);
        return NetworkManager.execute(request);
    }

    @NonNull
    public List<Integer> getCategoryIdsBySectionId(long identifier) {
        List<Integer> identifiers = new ArrayList<>();

        // Reads the children through the shared instance's DatabaseManager, while the inner lookup
        // below uses this instance's own manager.
        List<Category> categoryList = APIClient.getInstance().getSubcategories(identifier);

        for (int i = 0; i < categoryList.size(); i++) {
            Category category = categoryList.get(i);

            // A child that is a Section is replaced by its own children, and any other child is
            // added directly. If section 1 holds category 10 and section 20 (whose children are 21
            // and 22), the result is [10, 21, 22].
            if (category instanceof Section) {
                List<Category> cats = mDatabaseManager.getSubcategories(category.getId());
                for (Category subcategory : cats) {
                    // The inner loop adds every child id without checking its type, so expansion
                    // goes only one level deep. Each id is cast to int for the returned list.
                    identifiers.add((int) subcategory.getId());
                }
            } else {
                identifiers.add((int) category.getId());
            }
        }

        return identifiers;
    }

    @NonNull
    private StartMessageRequest getStartMessageRequest(String appVersion, boolean tablet) {
        // The version check takes all its data as params; StartMessageRequest supplies the fixed
        // path.
        Map<String, Object> params = makeStartupMessageParameters(appVersion, tablet);

        StartMessageRequest request = new StartMessageRequest();
        request.setParams(params);
        return request;
    }


    private HashMap<String, Object> makeStartupMessageParameters(String appVersion, boolean tablet) {
        HashMap<String, Object> parameters = new HashMap<>();

        String os = ANDROID_KEY;
        // SDK_INT is sent as text, so API level 23 becomes "23".
        String osVersion = Build.VERSION.SDK_INT + "";
        // The tablet flag picks Tablet or Phone as the value of the deviceType parameter.
        String type = tablet ? TABLET_KEY : PHONE_KEY;
        String deviceType = DEVICE_TYPE_KEY;
        // Taken from the default Locale at call time, so a default of en_US sends en.
        String language = Locale.getDefault().getLanguage();
        // extra is always sent as an empty map.
        HashMap<String, String> extra = new HashMap<>();

        parameters.put(APP_VERSION_KEY, appVersion);
        parameters.put(OS_KEY, os);
        parameters.put(OS_VERSION_KEY, osVersion);
        parameters.put(deviceType, type);
        parameters.put(LANGUAGE_KEY, language);
        parameters.put(EXTRA_KEY, extra);

        return parameters;
    }


    /**
     * Parses a single User from the reply; shared by both getUser forms.
     */
    private static class UserRequest extends AbsJsonRequest<User> {

        public UserRequest(Request.Method method, String path) {
            super(method, path);
        }

        @NonNull
        @Override
        public Response<User> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                AuthenticationException {
            JsonNode jsonNode = super.parseJsonNode(response);
            User user = JsonAPIParser.parseUser(jsonNode);
            return new Response<>(user);
        }
    }

    /**
     * Combines two parses of the same reply, the favourite list and the last-updated time, into
     * one FavoriteResponse.
     */
    private static class FavoriteRequest extends AbsJsonRequest<FavoriteResponse> {

        public FavoriteRequest(Request.Method method, String path) {
            super(method, path);
        }

        @NonNull
        @Override
        public Response<FavoriteResponse> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                AuthenticationException {
            JsonNode jsonNode = super.parseJsonNode(response);
            List<Favorite> favoriteList = JsonAPIParser.parseFavoriteList(jsonNode);
            String lastUpdatedTime = JsonAPIParser.parseLastUpdatedTime(jsonNode);
            return new Response<>(new FavoriteResponse(favoriteList, lastUpdatedTime));
        }
    }

    /**
     * Multipart counterpart of AdvertJsonRequest: the same error check and Advertisement parsing,
     * but its body map holds File values.
     */
    private static class AdvertMultipartRequest extends AbsMultipartRequest<Advertisement> {

        public AdvertMultipartRequest(String path) {
            super(path);
        }

        @NonNull
        @Override
        public Response<Advertisement> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                AuthenticationException {

            JsonNode jsonNode = super.parseJsonNode(response);
            APIClient.checkForServerErrors(response, jsonNode);
            return new Response<>(JsonAPIParser.parseAdvertisement(jsonNode));
        }
    }

    /**
     * Returns the reply untouched once checkForServerErrors passes. Used for advert deletion,
     * set-service calls and push subscription, where only success or failure matters.
     */
    private static class StatusJsonRequest extends AbsJsonRequest<JsonNode> {

        public StatusJsonRequest(Request.Method method, String path) {
            super(method, path);
        }

        @NonNull
        @Override
        public Response<JsonNode> parseNetworkResponse(NetworkResponse response) throws ServerResponseException, AuthenticationException {
            JsonNode jsonNode = super.parseJsonNode(response);
            APIClient.checkForServerErrors(response, jsonNode);
            return new Response<>(jsonNode);
        }
    }

    /**
     * Parses view-counter replies with parseNbViewsData for the single, bulk and read calls alike.
     */
    private static class NbViewsRequest extends AbsJsonRequest<NbViewsResponse> {

        public NbViewsRequest(Request.Method method, String path) {
            super(method, path);
        }

        @NonNull
        @Override
        public Response<NbViewsResponse> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                AuthenticationException {
            JsonNode jsonNode = super.parseJsonNode(response);

            return new Response<>(JsonAPIParser.parseNbViewsData(jsonNode));
        }
    }

    /**
     * Parses the payment method list for both the refill and the service paths.
     */
    private static class PaymentMethodsRequest extends AbsJsonRequest<List<PaymentMethod>> {

        public PaymentMethodsRequest(Request.Method method, String path) {
            super(method, path);
        }

        @NonNull
        @Override
        public Response<List<PaymentMethod>> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                AuthenticationException {

            JsonNode jsonNode = super.parseJsonNode(response);
            return new Response<>(JsonAPIParser.parsePaymentMethods(jsonNode));
        }
    }

    /**
     * Runs checkForServerErrors before parsing, so every advert write built on it fails with
     * ServerResponseException when the reply carries error_code.
     */
    private static class AdvertJsonRequest extends AbsJsonRequest<Advertisement> {

        public AdvertJsonRequest(Request.Method method, String path) {
            super(method, path);
        }

        @NonNull
        @Override
        public Response<Advertisement> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                AuthenticationException {

            JsonNode jsonNode = super.parseJsonNode(response);

            APIClient.checkForServerErrors(response, jsonNode);

            return new Response<>(JsonAPIParser.parseAdvertisement(jsonNode));
        }
    }

    /**
     * The GET method and the version-check path are fixed, so callers only add params.
     */
    private static class StartMessageRequest extends AbsJsonRequest<StartMessage> {

        public StartMessageRequest() {
            super(Request.Method.GET, START_MESSAGE_CHECK);
        }

        @NonNull
        @Override
        public Response<StartMessage> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                AuthenticationException {

            JsonNode jsonNode = super.parseJsonNode(response);
            StartMessage message = JsonAPIParser.parseUpdateMessage(jsonNode);
            return new Response<>(message);
        }
    }

    /**
     * The only parser here that looks at the not-modified flag before touching the body.
     */
    private static class PhoneRulesRequest extends AbsJsonRequest<List<Mask>> {

        PhoneRulesRequest(Request.Method method, String path) {
            super(method, path);
        }

        @NonNull
        @Override
        public Response<List<Mask>> parseNetworkResponse(NetworkResponse response) throws ServerResponseException,
                AuthenticationException {
            Response<List<Mask>> result;
            // A not-modified reply is never parsed. It becomes an exception with error code -1 and
            // the HTTP status code taken from the response.
            if (response.notModified) {
                ServerResponseException responseException = new ServerResponseException("Phone rules have not modified",
                        -1, response.statusCode);
                result = new Response<>(responseException);
            } else {
                JsonNode jsonNode = super.parseJsonNode(response);
                List<Mask> masks = JsonAPIParser.parseMasks(jsonNode);
                result = new Response<>(masks);
            }
            return result;
        }
    }

    /**
     * Turns an error_code reply into a ServerResponseException. For {"error_code": 5, "error":
     * "x"} it throws with message "x", code 5, the HTTP status and the reply as a Map.
     */
    protected static void checkForServerErrors(final NetworkResponse response, final JsonNode jsonNode) throws ServerResponseException {
        // A JSON null node, or one without error_code, passes. Only the key's presence matters, so
        // even error_code 0 throws.
        if (!jsonNode.isNull() && jsonNode.has(ERROR_CODE_KEY)) {
            // asInt(-1) yields -1 when the value cannot be read as a number, for example
            // error_code "abc".
            int errorCode = jsonNode.get(ERROR_CODE_KEY).asInt(-1);
            String errorMessage;
            if (jsonNode.has(ERROR_KEY)) {
                errorMessage = jsonNode.get(ERROR_KEY).asText();
            } else {
                // Without an error key, the message embeds the whole reply text so the failure
                // still carries the server's content.
                errorMessage = "No error key from server in response: " + jsonNode.toString();
            }

            // The whole reply is converted to a Map with the shared ObjectMapper and attached to
            // the exception.
            Map<String, Object> answerMap = JsonAPIParser.getObjectMapper().convertValue(jsonNode, Map.class);
            throw new ServerResponseException(errorMessage, errorCode, response.statusCode, answerMap);
        }
    }

    /**
     * Used for endpoints that report errors as status error instead of error_code. The HTTP status
     * is not available here, so -1 is passed in its place.
     */
    protected static void checkServiceForErrors(final JsonNode jsonNode) throws ServerResponseException {
        if (!jsonNode.isNull() && jsonNode.has(STATUS_KEY)) {
            String status = jsonNode.get(STATUS_KEY).asText();
            // Throws only when status is exactly "error" and both code and message are present; a
            // status of error without a message passes.
            if ("error".equals(status) && jsonNode.has(CODE_KEY) && jsonNode.has(MESSAGE_KEY)) {
                String errorMessage = jsonNode.get(MESSAGE_KEY).asText();
                // asInt() gives 0 for a code that is not numeric.
                int errorCode = jsonNode.get(CODE_KEY).asInt();

                Map<String, Object> answerMap = JsonAPIParser.getObjectMapper().convertValue(jsonNode, Map.class);
                throw new ServerResponseException(errorMessage, errorCode, -1, answerMap);
            }
        }
    }
}
