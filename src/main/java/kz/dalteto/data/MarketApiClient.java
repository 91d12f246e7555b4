/*
 * Extends the SDK's API client with market-specific calls: search suggestions, social login,
 * message threads, feedback, photo upload, region geo search, search with aggregation and metrics
 * packets. Most network methods build a parameter or body map and wrap it in an anonymous
 * AbsJsonRequest subclass that checks the JSON reply and parses it through MarketJsonParser.
 * NetworkManager.execute runs these on the calling thread, and NetworkManager.enqueue runs them
 * with a listener. Section and category lookups read the local database. The static icon map
 * decides both the category icons and where the walk up to a root section stops. init must run
 * before getMarketInstance, since the instance is kept in the inherited static sClient and cast
 * back on each access.
 */
package kz.dalteto.data;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.LruCache;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kz.torvilio.metric.EventResponse;
import kz.torvilio.metric.NetworkProvider;
import kz.torvilio.metric.Packet;
import kz.albevo.sdk.AlbeVoSDK;
import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.ApiCredential;
import kz.albevo.sdk.api.models.Category;
import kz.albevo.sdk.api.models.Counter;
import kz.albevo.sdk.api.models.Credential;
import kz.albevo.sdk.api.models.Parameter;
import kz.albevo.sdk.api.models.Section;
import kz.albevo.sdk.api.models.jsonparsing.JsonAPIParser;
import kz.albevo.sdk.api.models.search.SearchQueryBuilder;
import kz.albevo.sdk.auth.Auth;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.database.DatabaseManager;
import kz.albevo.sdk.network.AbsJsonRequest;
import kz.albevo.sdk.network.JsonRequest;
import kz.albevo.sdk.network.NetworkManager;
import kz.albevo.sdk.network.Request;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.StringRequest;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.network.internal.NetworkResponse;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.data.loader.RegionGeoSearchLoader;
import kz.dalteto.database.MarketDatabaseManager;
import kz.dalteto.model.AggregationResponse;
import kz.dalteto.model.MultiCategory;
import kz.dalteto.model.PhotoUpload;
import kz.dalteto.model.Region;
import kz.dalteto.model.SocialCredential;
import kz.dalteto.model.SuggestionResponse;
import kz.dalteto.model.messages.ConversationResponse;
import kz.dalteto.model.messages.MessagesResponse;
import kz.dalteto.model.messages.OutgoingMessage;
import kz.dalteto.model.messages.SendMessageResponse;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.ParameterUtils;

/**
 * Subclass of the SDK client that also acts as the metrics NetworkProvider through sendPacket.
 */
public class MarketApiClient extends APIClient implements NetworkProvider {

    private static final String TAG = Logger.makeLogTag(MarketApiClient.class.getSimpleName());

    /**
     * Values for the type argument of getParameterList: the parameter group for searching, for
     * creating an advert, or for showing one.
     */
    public static final int FOR_SEARCH = 1;
    public static final int FOR_CREATE = 2;
    public static final int FOR_SHOW = 3;

    private static final String CONTENT_APPLICATION_JSON = "application/json";

    /**
     * Query parameter names shared by the suggestion and conversation requests.
     */
    private static final String PATTERN = "pattern";
    private static final String LIMIT = "limit";
    private static final String OFFSET = "offset";
    private static final String ENABLED_ONLY = "enabled_only";

    private static final String CONTENT_TYPE = "Content-Type";
    /**
     * Request paths are relative; the request classes combine them with a host, and some requests
     * replace that host with the auth endpoint.
     */
    private static final String POST_SOCIAL_LOGIN = "/socialLogin.json";
    private static final String GET_RESEND_ACTIVATION = "/resendActivation.json";
    private static final String SEARCH_SUGGESTIONS = "/v1/adverts/search/suggest.json";
    private static final String SEARCH_AND_AGGREGATE = "/v1/adverts/searchAndAggregate.json";
    private static final String GET_REGION_GEO_SEARCH = "/v1/regions/geoSearch.json";
    private static final String FEEDBACK_URL = "/v1/zendesk.json";
    private static final String ADVERT_ID_KEY = "advert_id";
    private static final String TOKEN_KEY = "token";
    private static final String TYPE_KEY = "type";

    private static final String EMAIL_PARAMETER = "email";
    private static final String MESSAGE_PARAMETER = "message";
    private static final String PLATFORM_PARAMETER = "platform";
    private static final String VERSION_PARAMETER = "version";
    private static final String HASH_PARAMETER = "hash";
    private static final String MANUFACTURER_PARAMETER = "manufacturer";
    private static final String MODEL_PARAMETER = "model";

    /**
     * The upstream push destination is this sender id followed by the suffix below, joined in
     * sendFirebaseUpstreamMessage.
     */
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String GCM_GOOGLE_APIS = "@gcm.googleapis.com";

    /**
     * Region geo search asks the server for at most this many regions.
     */
    private static final int DEFAULT_LIMIT = 1;

    /**
     * Maps top-level section ids to their category icons. Built with double-brace initialisation,
     * which makes an anonymous LongSparseArray subclass filled once when the class loads. Besides
     * getIconResource, getRootSection uses the presence of a key here to decide that it has
     * reached a root section.
     */
    private static final LongSparseArray<Integer> sIconResources = new LongSparseArray<Integer>() {{

        put(3,  R.drawable.ic_cat_child);
        put(5,  R.drawable.ic_cat_comp);
        put(11, R.drawable.ic_cat_work);
        put(8,  R.drawable.ic_cat_services);
        put(9,  R.drawable.ic_cat_rest);
        put(6,  R.drawable.ic_cat_home);
        put(10, R.drawable.ic_cat_personal);
        put(4,  R.drawable.ic_cat_animals);
        put(107,  R.drawable.ic_cat_buisness);
        put(109,  R.drawable.ic_cat_handmade);
        // test hosts use a different id for the estate section
        put("https://api.shop.example".contains("test") ? 147l : 149l, R.drawable.ic_cat_estate);
        // Each key must be a root section id; adding or removing one changes where getRootSection
        // stops.
        put(143, R.drawable.ic_cat_car);
    }};

    /**
     * Protected so that instances are made only through init or a subclass.
     */
    protected MarketApiClient(DatabaseManager databaseManager) {
        super(databaseManager);
    }

    /**
     * Replaces any earlier instance, so the LRU cache of the old instance is dropped with it.
     */
    public static void init(DatabaseManager databaseManager) {
        if (databaseManager == null) throw new IllegalStateException("DatabaseManager is null");
        sClient = new MarketApiClient(databaseManager);
    }

    public static MarketApiClient getMarketInstance() {
        // The cast assumes sClient was last assigned by init; before that, this returns whatever
        // the inherited field holds.
        return (MarketApiClient) sClient;
    }

    // region network calls

    @NonNull
    @Override
    public List<Counter> getAllCounters(@NonNull Auth authorisation)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        // Fetches the counters from the SDK, then overwrites each label with a localised format
        // string for its status.
        List<Counter> counters = super.getAllCounters(authorisation);
        return setCounterNames(counters);
    }

    /**
     * Mutates the counters in place and returns the same list so the caller can chain it; a status
     * not in the switch keeps whatever label it already had.
     */
    @NonNull
    private List<Counter> setCounterNames(@NonNull List<Counter> counters) {
        // Strings come from the context held by the SDK singleton, so the SDK must be initialised
        // before counters are fetched.
        final Context context = AlbeVoSDK.getInstance().getContext();
        for (Counter counter : counters) {
            switch (counter.getStatus()) {
                case LIVE:
                    counter.setLabel(context.getString(R.string.api_counter_name_on_site_fmt));
                    break;
                case ARCHIVE:
                    counter.setLabel(context.getString(R.string.api_counter_name_archive_fmt));
                    break;
                case MODER:
                    counter.setLabel(context.getString(R.string.api_counter_name_moder_fmt));
                    break;
                case DELETE:
                    counter.setLabel(context.getString(R.string.api_counter_name_deleted_fmt));
                    break;
                case DRAFT:
                    counter.setLabel(context.getString(R.string.api_counter_name_draft_fmt));
                    break;
                case REJECTED:
                    counter.setLabel(context.getString(R.string.api_counter_name_rejected_fmt));
                    break;
            }
        }
        return counters;
    }

    // endregion

    @CheckResult @DrawableRes
    public int getIconResource(@NonNull Category c) {
        // Category ids are looked up directly, so only root sections that appear in sIconResources
        // get an icon.
        final Integer res = sIconResources.get(c.getId());
        // -1 is returned when no icon is mapped; callers must check for it before passing the
        // value to resource APIs.
        return res == null ? -1 : res;
    }

    /**
     * Get search suggestions
     *
     * @param pattern pattern to search
     * @param limit limit param
     * @param offset offset param
     * @param catId category id, used only when positive
     * @return search suggestion response
     */
    public SuggestionResponse getSearchSuggestions(@NonNull String pattern, long limit, long offset, long catId)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        // Runs synchronously on the calling thread and returns only the parsed result, without the
        // rest of the Response.
        AbsJsonRequest<SuggestionResponse> request = makeSearchSuggestionsRequest(pattern, limit, offset, catId);
        Response<SuggestionResponse> response = NetworkManager.execute(request);
        return response.result;
    }

    @NonNull
    private AbsJsonRequest<SuggestionResponse> makeSearchSuggestionsRequest(@NonNull String pattern, long limit, long offset, long catId) {
        // All values go into the query string because the request is a GET.
        final Map<String, Object> params = new HashMap<>();
        // Always asks for enabled entries only.
        params.put(ENABLED_ONLY, 1);
        // A trailing wildcard turns the input into a prefix match: for example "bike" is sent as
        // "bike*".
        params.put(PATTERN, pattern + "*");
        params.put(LIMIT, limit);
        params.put(OFFSET, offset);

        // A category id of zero or below means no category filter, and the catId key is left out.
        if (catId > 0) {
            params.put("catId", catId);
        }

        // The anonymous subclass replaces the default parsing so that the reply is read as a
        // SuggestionResponse.
        AbsJsonRequest<SuggestionResponse> request = new AbsJsonRequest<SuggestionResponse>(Request.Method.GET, SEARCH_SUGGESTIONS) {
            @NonNull
            @Override
            public Response<SuggestionResponse> parseNetworkResponse(NetworkResponse jsonResponse)
                    throws ServerResponseException, AuthenticationException {
                JsonNode jsonNode = super.parseJsonNode(jsonResponse);
                SuggestionResponse response = MarketJsonParser.parseSuggestionResponse(jsonNode);
                return new Response<>(response);
            }
        };
        request.setParams(params);
        return request;
    }

    /**
     * Base/common params heed always when creating ad
     * @return List of parameter
     */
    public List<Parameter> getCommonParams() {
        // The cache stores Object values, so the raw List cast is unchecked; the key must hold
        // only this list.
        List<Parameter> commonParams = (List) mLruCache.get(COMMON_PARAMS_HASH_KEY);
        // On a cache miss the list is read from the market database and cached for later calls.
        if (commonParams == null) {
            commonParams = MarketDatabaseManager.getInstance().getCommonParameters();
            mLruCache.put(COMMON_PARAMS_HASH_KEY, commonParams);
        }
        return commonParams;
    }

    /**
     * Asynchronous variant: the request is queued and the listener gets the credential when the
     * reply arrives.
     */
    public void postSocialAuthorisation(@NonNull SocialCredential socialCredential,
                                        Response.Listener<Credential> listener) {
        Request<ApiCredential> request = createUserAuthorisationRequest(socialCredential);
        NetworkManager.enqueue(request, listener);
    }

    /**
     * Use internally on background thread
     */
    @WorkerThread
    public ApiCredential postSocialAuthorisation(
            @NonNull SocialCredential socialCredential)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        // Blocking variant that returns only the parsed ApiCredential, so it must not run on the
        // main thread.
        Request<ApiCredential> request = createUserAuthorisationRequest(socialCredential);
        final Response<ApiCredential> response = NetworkManager.execute(request);
        return response.result;
    }

    private Request<ApiCredential> createUserAuthorisationRequest(final SocialCredential socialCredential) {
        // The login details travel as a POST body, not as query parameters.
        final Map<String, Object> body = new HashMap<>();
        body.put("service", socialCredential.getPlatform().platform);
        body.put("code", socialCredential.getToken());
        body.put("expiresAt", socialCredential.getExpiration());
        body.put("email", socialCredential.getEmail());
        // The project comes from the credentials currently held by NetworkManager, so those must
        // be set before logging in.
        body.put("project", NetworkManager.getCredentials().getProject());
        body.put("platform", "android");

        // The host is overridden so that the social login path goes to the auth endpoint instead
        // of the default API host. The reply is read through CredentialRequest, which checks
        // service errors first.
        AbsJsonStatusRequest<ApiCredential> request =
                new CredentialRequest(Request.Method.POST, POST_SOCIAL_LOGIN) {
                    @Override
                    protected String getHostString() {
                        return NetworkManager.getCredentials().getAuthEndpoint();
                    }
                };
        // The body is attached after the anonymous class is created; the request is returned
        // without being run.
        request.setBody(body);

        return request;
    }

    /**
     * Get parameters list
     * @param id section or category id
     * @param type parameters group params
     * @return List of parameter
     */
    @Override
    public List<kz.albevo.sdk.api.models.Parameter> getParameterList(long id, int type) {
        List<kz.albevo.sdk.api.models.Parameter> parameters = null;

        // The show group reuses the create parameter list for the same id and returns it as is,
        // without the search filtering below.
        if (type == FOR_SHOW) {
            return super.getParameterList(id, FOR_CREATE);
        } else if (id > 0) {
            parameters = super.getParameterList(id, type);
        } else {
            parameters = this.getCommonParams();
        }

        // For search, a new list is built so that a cached common-parameter list is never changed
        // by the filtering.
        if (type == FOR_SEARCH) {
            List<Parameter> searchParameters = new ArrayList<>();
            for (Parameter p : parameters) {
                // Drops every parameter whose name appears in the search exclusion set.
                if (!ParameterUtils.sExcludedFromSearchParams.contains(p.getName())) {
                    searchParameters.add(p);
                }
            }

            // The photo filter is appended at the end of the search list when the parent client
            // can supply it, so it appears after the category's own parameters.
            Parameter hasPhoto = getParameter("hasphoto");
            if (hasPhoto != null) {
                searchParameters.add(hasPhoto);
            }
            parameters = searchParameters;
        }
        return parameters;
    }
    /**
     * Template for JSON requests whose reply goes through a service error check before the
     * subclass-specific parsing. Being an inner class, each instance belongs to the current
     * client.
     */
    private abstract class AbsJsonStatusRequest<T> extends AbsJsonRequest<T> {

        public AbsJsonStatusRequest(Request.Method method, String path) {
            super(method, path);
        }

        @NonNull
        @Override
        public Response<T> parseNetworkResponse(NetworkResponse jsonResponse) throws ServerResponseException, AuthenticationException {
            JsonNode jsonNode = parseJsonNode(jsonResponse);

            // Runs before parseResponse so that subclasses receive only replies that passed the
            // service error check.
            checkServiceForErrors(jsonNode);

            T response = parseResponse(jsonNode);
            return new Response<>(response);
        }


        /**
         * Subclasses turn the checked JSON tree into the result object.
         */
        public abstract T parseResponse(JsonNode jsonNode);
    }

    /**
     * Parses a checked reply into an ApiCredential; used by social login with its host overridden.
     */
    private class CredentialRequest extends AbsJsonStatusRequest<ApiCredential> {


        public CredentialRequest(Request.Method method, String path) {
            super(method, path);
        }

        @Override
        public ApiCredential parseResponse(JsonNode jsonNode) {
            return JsonAPIParser.parseApiCredential(jsonNode);
        }
    }

    // region messages

    public static final String CONVERSATION_ID_PUSH_KEY = "conversation_id";
    /**
     * Data keys read from incoming push payloads; ID_PUSH_KEY is also the data key of upstream
     * push acknowledgements.
     */
    public static final String ID_PUSH_KEY = "id";
    public static final String BODY_PUSH_KEY = "body";
    public static final String TITLE_PUSH_KEY = "title";
    public static final String TYPE_PUSH_KEY = "type";

    /**
     * Paths of the messaging endpoints.
     */
    private static final String MESSAGES_SEND = "/v1/messages/send.json";
    private static final String MESSAGES_MERGE_THREAD = "/v1/messages/mergeThreads.json";
    private static final String MESSAGES_DELETE_THREAD = "/v1/messages/deleteThread.json";
    private static final String MESSAGES_GET_ALL_THREADS = "/v1/messages/getAllThreads.json";
    private static final String MESSAGES_GET_THREAD = "/v1/messages/getThread.json";
    private static final String MESSAGES_MARK_AS_READ = "/v1/messages/markAsRead.json";
    /**
     * The server names a conversation a thread, so conversation ids are sent and read under this
     * key.
     */
    private static final String CONVERSATION_ID = "thread_id";
    private static final String MESSAGE_ID = "message_id";
    /**
     * Cache key for the common parameter list in mLruCache.
     */
    private static final String COMMON_PARAMS_HASH_KEY = "common_params_hash";
    private static final String FIELD = "field";
    private static final String NAME = "name";
    private static final String ORDER_BY = "orderBy";
    private static final String QUERY_KEY = "query";
    private static final String GEO_KEY = "geo";
    private static final String DISTANCE = "distance";
    private static final String LATITUDE_KEY = "la";
    private static final String LONGITUDE_KEY = "lo";
    private static final String LOCATION_KEY = "location";
    private static final String AGGS = "aggs";
    private static final String TEXT_FIELDS = "textFields";
    /**
     * Message types for upstream push acknowledgements; only received and read are sent.
     */
    private static final String PUSH_READ = "push_read";
    private static final String PUSH_DISMISSED = "push_dismissed";
    private static final String PUSH_RECEIVED = "push_received";

    /**
     * With LruCache's default size of one per entry, the cache holds a single entry.
     */
    private static final int DEFAULT_LRU_CACHE_SIZE = 1;

    /**
     * Per-instance cache; it currently holds only the common parameter list.
     */
    private final LruCache<String, Object> mLruCache = new LruCache<>(DEFAULT_LRU_CACHE_SIZE);

    public Response<ConversationResponse> getAllConversations(@Nullable Auth authorisation, int limit, int offset)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        // Passes -1 as the advert id, which the overload below treats as no advert filter.
        return getAllConversations(authorisation, limit, offset, -1l);
    }

    public Response<ConversationResponse> getAllConversations(@Nullable Auth authorisation, int limit, int offset, long advertId)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        // Limit and offset page through the threads.
        final HashMap<String, Object> params = new HashMap<>();
        params.put(LIMIT, limit);
        params.put(OFFSET, offset);
        // The filter is added for any id of zero or more, so only negative ids leave it out.
        if (advertId >= 0) params.put(ADVERT_ID_KEY, advertId);

        // The reply goes through checkForServerErrors before parsing, so error replies do not
        // reach the conversation parser.
        final AbsJsonRequest<ConversationResponse> request = new AbsJsonRequest<ConversationResponse>(Request.Method.GET, MESSAGES_GET_ALL_THREADS) {
            @NonNull
            @Override
            public Response<ConversationResponse> parseNetworkResponse(NetworkResponse jsonResponse)
                    throws ServerResponseException, AuthenticationException {
                JsonNode jsonNode = super.parseJsonNode(jsonResponse);
                // Checks both the raw network response and the parsed tree for server errors.
                checkForServerErrors(jsonResponse, jsonNode);
                ConversationResponse response = MarketJsonParser.parseConversationResponse(jsonNode);
                return new Response<>(response);
            }
        };
        request.setParams(params);
        request.setAuthorisation(authorisation);
        return NetworkManager.execute(request);
    }

    /**
     * Merges message threads for the signed-in user; the reply body carries no data that is used.
     */
    public Response<Boolean> postMergeMessages(@NonNull Auth auth)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        AbsJsonRequest<Boolean> request = new AbsJsonRequest<Boolean>(Request.Method.POST, MESSAGES_MERGE_THREAD) {
            @NonNull
            @Override
            public Response<Boolean> parseNetworkResponse(NetworkResponse jsonResponse)
                    throws ServerResponseException, AuthenticationException {
                JsonNode jsonNode = super.parseJsonNode(jsonResponse);
                checkForServerErrors(jsonResponse, jsonNode);
                // True is returned whenever the error check passes; failures come out as
                // exceptions, never as false.
                return new Response<>(true);
            }
        };
        request.setAuthorisation(auth);
        return NetworkManager.execute(request);
    }

    /**
     * Deletes one thread by id; as with merge, success is true and failure is an exception.
     */
    public Response<Boolean> postDeleteConversation(@Nullable Auth authorisation, long conversationId)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        final HashMap<String, Object> params = new HashMap<>();
        params.put(CONVERSATION_ID, conversationId);


        AbsJsonRequest<Boolean> request = new AbsJsonRequest<Boolean>(Request.Method.POST, MESSAGES_DELETE_THREAD) {
            @NonNull
            @Override
            public Response<Boolean> parseNetworkResponse(NetworkResponse jsonResponse)
                    throws ServerResponseException, AuthenticationException {
                JsonNode jsonNode = super.parseJsonNode(jsonResponse);
                checkForServerErrors(jsonResponse, jsonNode);
                // The reply content is not read beyond the error check.
                return new Response<>(true);
            }
        };
        request.setParams(params);
        request.setAuthorisation(authorisation);
        return NetworkManager.execute(request);
    }

    /**
     * Loads up to limit messages of one thread and returns only the parsed result.
     */
    public MessagesResponse getMessages(@Nullable Auth authorisation, long conversationId, int limit)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        final Map<String, Object> params = new HashMap<>();
        params.put(CONVERSATION_ID, conversationId);
        params.put(LIMIT, limit);

        AbsJsonRequest<MessagesResponse> request = new AbsJsonRequest<MessagesResponse>(Request.Method.GET, MESSAGES_GET_THREAD) {
            @NonNull
            @Override
            public Response<MessagesResponse> parseNetworkResponse(NetworkResponse jsonResponse)
                    throws ServerResponseException, AuthenticationException {
                JsonNode jsonNode = super.parseJsonNode(jsonResponse);
                // The error check runs first, so the messages parser sees only replies that passed
                // it.
                checkForServerErrors(jsonResponse, jsonNode);
                MessagesResponse response = MarketJsonParser.parseMessagesResponse(jsonNode);
                return new Response<>(response);
            }
        };
        request.setParams(params);
        request.setAuthorisation(authorisation);
        Response<MessagesResponse> response = NetworkManager.execute(request);
        return response.result;
    }

    /**
     * Fire-and-wait call: the response is discarded, so any error surfaces only as a thrown
     * exception.
     */
    public void postMarkAsRead(@Nullable Auth authorisation, long messageId, long conversationId)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        final JsonRequest request = new JsonRequest(Request.Method.POST, MESSAGES_MARK_AS_READ);
        // Both ids go in the POST body; the map is sized for exactly these two entries.
        Map<String, Object> params = new HashMap<>(2);
        params.put(MESSAGE_ID, messageId);
        params.put(CONVERSATION_ID, conversationId);
        request.setBody(params);
        request.setAuthorisation(authorisation);
        NetworkManager.execute(request);
    }

    /**
     * Sends one message and returns the server's description of it, including the thread it landed
     * in.
     */
    public SendMessageResponse sendMessage(
            @Nullable Auth authorisation,
            @NonNull OutgoingMessage message)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        AbsJsonRequest<SendMessageResponse> request = getSendMessageRequest(authorisation, message);
        Response<SendMessageResponse> response = NetworkManager.execute(request);
        return response.result;
    }

    @NonNull
    private AbsJsonRequest<SendMessageResponse> getSendMessageRequest(@Nullable Auth authorisation, @NonNull OutgoingMessage message) {
        AbsJsonRequest<SendMessageResponse> request = new AbsJsonRequest<SendMessageResponse>(Request.Method.POST, MESSAGES_SEND) {
            @NonNull
            @Override
            public Response<SendMessageResponse> parseNetworkResponse(NetworkResponse jsonResponse)
                    throws ServerResponseException, AuthenticationException {
                JsonNode jsonNode = super.parseJsonNode(jsonResponse);
                checkForServerErrors(jsonResponse, jsonNode);
                // A reply without a non-null thread id is treated as a failed send even when no
                // server error was reported.
                JsonNode convIdNode = jsonNode.get(CONVERSATION_ID);
                if (MarketJsonParser.isNotNull(convIdNode)) {
                    SendMessageResponse sendMessageResponse = MarketJsonParser.parseSendMessageResponse(jsonNode);
                    return new Response<>(sendMessageResponse);
                } else {
                    // Thrown as a ServerResponseException so that callers handle it like any other
                    // server failure.
                    throw new ServerResponseException("Server response have to have value for " + CONVERSATION_ID);
                }
            }
        };
        // The outgoing message supplies its own body map; the request is returned unexecuted.
        request.setBody(message.toRequestBody());
        request.setAuthorisation(authorisation);
        return request;
    }
    //endregion


    public void sendEmailActivation(@Nullable String token, Response.Listener listener) {
        // The token goes in the query string of a GET; a null token is placed in the map as it is.
        final Map<String, Object> params = new HashMap<>(1);
        params.put(TOKEN_KEY, token);

        // A JSON content type header is set explicitly for this request.
        final Map<String, String> header = new HashMap<>(1);
        header.put(CONTENT_TYPE, CONTENT_APPLICATION_JSON);

        // This request also targets the auth endpoint. It returns null for the credentials string
        // instead of inheriting the default.
        final StringRequest request = new StringRequest(Request.Method.GET, GET_RESEND_ACTIVATION) {
            @Nullable
            @Override
            protected String getHostString() {
                return NetworkManager.getCredentials().getAuthEndpoint();
            }

            @Nullable
            @Override
            protected String getCredentialsString() {
                return null;
            }
        };
        // Params and headers are set only after the anonymous subclass exists, since the request
        // object holds them.
        request.setParams(params);
        request.setHeaders(header);

        // Runs asynchronously; the listener's type is raw, so the reply's type is left to the
        // listener.
        NetworkManager.enqueue(request, listener);
    }

    /**
     * Sends user feedback together with device and app details, asynchronously.
     */
    public void sendErrorReport(
            Context context,
            String email,
            String message,
            Response.Listener listener) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put(EMAIL_PARAMETER, email);
        params.put(MESSAGE_PARAMETER, message);
        // The platform string carries the SDK level: for example SDK level 28 gives "android_28".
        final String platform = "android_" + Build.VERSION.SDK_INT;
        params.put(PLATFORM_PARAMETER, platform);
        // The version is prefixed so the server receives, say, "app_version_" followed by the
        // value from AppUtils.getVersion.
        final String version = "app_version_" + AppUtils.getVersion(context);
        params.put(VERSION_PARAMETER, version);
        String hash = "";
        try {
            // The hash is built from the same platform string and email that are sent, so it has
            // to follow the platform line above.
            hash = AppUtils.makeZendeskHash(platform, email);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // the report is sent with an empty hash
        }

        // The hash is added whether or not building it succeeded.
        params.put(HASH_PARAMETER, hash);
        params.put(MANUFACTURER_PARAMETER, Build.MANUFACTURER);
        params.put(MODEL_PARAMETER, Build.MODEL);

        // A plain string request is enough, since the reply is passed to the listener without
        // parsing.
        final StringRequest request = new StringRequest(Request.Method.POST, FEEDBACK_URL);
        request.setBody(params);

        // Returns at once; completion and errors reach only the listener.
        NetworkManager.enqueue(request, listener);
    }

    /**
     * Uploads one photo for an existing advert through the parent client's batch upload.
     */
    public Response<Advertisement> postAddPhoto(@NonNull Advertisement advertisement, @NonNull PhotoUpload newPhoto)
            throws MalformedURLException, AuthenticationException, ServerResponseException, NoConnectionException {
        // The storage id is passed lower-cased together with the advert id and a File made from
        // the photo's path.
        return postAddPhotos(advertisement.getStorageId().nameLowerCased(),
                advertisement.getId(),
                new File(newPhoto.getPath()));
    }

    /**
     * Wraps the geo search in a Loader; the loader class reads the arguments from the bundle.
     */
    public Loader<Response<List<Region>>> getRegionGeoSearchLoader(Context context, Bundle args) {
        return new RegionGeoSearchLoader(context, args);
    }

    /**
     * @param distanceKm distance in kilometres
     */
    public Response<List<Region>> getRegionGeoSearch(final double latitude, final double longitude, int distanceKm)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        // Builds nested params: limit, then query.geo holding the field name, the distance, and
        // the latitude and longitude.
        final Map<String, Object> params = new HashMap<>();
        // Limit is one, so the server is asked for at most one region.
        params.put(LIMIT, DEFAULT_LIMIT);

        final Map<String, Object> geoParam = new HashMap<>();
        geoParam.put(FIELD, LOCATION_KEY);
        // Distance is sent as text with a unit suffix: for example 25 becomes "25km".
        geoParam.put(DISTANCE, distanceKm + "km");
        geoParam.put(LATITUDE_KEY, latitude);
        geoParam.put(LONGITUDE_KEY, longitude);

        final Map<String, Object> queryParam = new HashMap<>();
        queryParam.put(GEO_KEY, geoParam);

        params.put(QUERY_KEY, queryParam);

        // Uses the status-checking request so that service errors are raised before regions are
        // parsed.
        final AbsJsonRequest<List<Region>> regionRequest = new AbsJsonStatusRequest<List<Region>>(Request.Method.GET, GET_REGION_GEO_SEARCH) {
            @Override
            public List<Region> parseResponse(JsonNode jsonNode) {
                // The query coordinates are passed to the parser along with the JSON, so the
                // parsed regions are tied to the searched position.
                return MarketJsonParser.parseRegions(jsonNode, latitude, longitude);
            }
        };
        regionRequest.setParams(params);

        // Returns the whole Response, not just the list, unlike most methods here.
        return NetworkManager.execute(regionRequest);
    }

    /**
     * Convenience overload that sends no text fields.
     */
    public AggregationResponse searchAndAggregateCount(SearchQueryBuilder queryBuilder,
                                                       @Nullable String aggregationName,
                                                       Object aggregationValue)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        // Null text fields means the textFields key is not added.
        return searchAndAggregateCount(queryBuilder, aggregationName, aggregationValue, null);
    }

    public AggregationResponse searchAndAggregateCount(SearchQueryBuilder queryBuilder,
                                                       @Nullable String aggregationName,
                                                       Object aggregationValue,
                                                       @Nullable List<Object> textFields)
            throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        // A generic JSON request; its raw JsonNode result is parsed below, not inside the request.
        final JsonRequest request = new JsonRequest(Request.Method.GET, SEARCH_AND_AGGREGATE);

        // Aggregation and text fields are added to the map returned by the query builder, so the
        // final request keeps every search parameter the builder produced.
        final Map<String, Object> params = queryBuilder.toRequestParams();
        // Only one aggregation can be requested per call: its name maps to the given value under
        // aggs.
        if (aggregationName != null) {
            final Map<String, Object> aggs = new HashMap<>();
            aggs.put(aggregationName, aggregationValue);
            params.put(AGGS, aggs);
        }

        // Text fields are sent only when a list is given; an empty list is still sent.
        if (textFields != null) {
            params.put(TEXT_FIELDS, textFields);
        }

        request.setParams(params);
        Response<JsonNode> response = NetworkManager.execute(request);
        // The raw JSON result is turned into an AggregationResponse after the call returns.
        return MarketJsonParser.parseAggregatedResponse(response.result);
    }

    // region UI utils

    @Nullable
    public Section getRootSection(@NonNull Category category) {
        // Sections and plain categories are looked up differently, so the kind of the starting
        // item is passed on.
        final boolean isSection = category instanceof Section;
        return getRootSection(category.getId(), isSection);
    }

    @Nullable
    public Section getRootSection(long categoryId, boolean isSection) {
        // Walks up the local database from the given id until it reaches a section that has an
        // icon.
        final DatabaseManager dbManager = DatabaseManager.getInstance();
        Section res = null;
        // Example: category 500 under section 200 under section 5 returns section 5, because 5 is
        // a key in sIconResources and 200 is not.
        do {
            final Section parent = dbManager.getParentSection(categoryId, isSection);
            // If the first lookup finds no parent, null is returned; if the chain ends later, the
            // last parent found is returned even without an icon.
            if (parent == null) return res;

            res = parent;
            // The next lookup starts from the parent just found.
            categoryId = res.getId();
            // only first iteration starts with category
            isSection = true;

        } while (sIconResources.get(categoryId) == null);

        // Reached only when the loop stops on a section whose id has an icon.
        return res;
    }

    @Nullable
    public Section getSectionById(long sectionId) {
        // The section is read from the database and its subcategories are attached before it is
        // returned.
        final Section section = DatabaseManager.getInstance().getSectionById(sectionId);
        if (section != null){
            // Subcategories are loaded only when the section exists; otherwise null is returned.
            final List<Category> categories = DatabaseManager.getInstance().getSubcategories(sectionId);
            section.setCategories(categories);
        }
        return section;
    }

    /**
     * Returns the ids of all ancestors from nearest to furthest; a null category gives an empty
     * list.
     */
    public List<Long> getParentSections(Category category) {
        final List<Long> sectionsList = new ArrayList<>();
        // Example: a category under section 12 under section 3 with no further parent yields [12,
        // 3, 0].
        if (category != null) {
            final DatabaseManager dbManager = DatabaseManager.getInstance();

            Category currentCategory = category;
            Section parentSection;
            do {
                // A multi-category is resolved by looking up a section with its own id instead of
                // asking for a parent.
                if (currentCategory instanceof MultiCategory) {
                    parentSection = dbManager.getSectionById(currentCategory.getId());
                } else {
                    // Plain categories and sections are told apart so that the database looks up
                    // the right kind of parent.
                    parentSection = dbManager.getParentSection(currentCategory.getId(), currentCategory instanceof Section);
                }
                // 0 is added when no parent exists, so the list always ends with a 0 entry.
                sectionsList.add(parentSection != null ? parentSection.getId() : 0);
                // The loop stops after a missing parent or a parent with id 0, which guards
                // against walking past the top.
                currentCategory = parentSection;
            } while (parentSection != null && parentSection.getId() != 0);
        }
        return sectionsList;
    }

    // endregion

    // region notifications

    private @interface MessageType {
    }

    /**
     * Acknowledges that the push with this id was received.
     */
    public void sendPushReceived(String id) {
        sendFirebaseUpstreamMessage(id, PUSH_RECEIVED);
    }

    /**
     * Acknowledges that the push with this id was read.
     */
    public void sendPushRead(String id) {
        sendFirebaseUpstreamMessage(id, PUSH_READ);
    }

    private void sendFirebaseUpstreamMessage(String id, @MessageType String messageType) {
        // Upstream messages go out through the Firebase Messaging singleton.
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        // Each send gets a fresh random message id, so a repeated acknowledgement for the same
        // push still goes out as a new message.
        fm.send(new RemoteMessage.Builder(GCM_SENDER_ID + GCM_GOOGLE_APIS)
                .setMessageId(UUID.randomUUID().toString())
                .setMessageType(messageType)
                .addData(ID_PUSH_KEY, id)
                .build());
    }

    // endregion notifications

    @Retention(RetentionPolicy.SOURCE)
    public @interface SortType {
    }

    // region network int.

    private static final String POST_METRICS_SAVE = "/metrics/save.json";

    /**
     * Called by the metrics library; returns true only when the server replies with success and
     * the reply parses into an EventResponse.
     */
    @Override
    public boolean sendPacket(@NonNull Packet packet) {
        boolean success = false;

        // The packet's post data is sent as the JSON body to the metrics save path.
        final JsonApplicationRequest request = new JsonApplicationRequest(POST_METRICS_SAVE);
        request.setJsonBody(packet.getPostData());

        // Runs synchronously, so the metrics library must call this off the main thread.
        try {
            final Response<JsonNode> response = NetworkManager.execute(request);

            // A reply that is not a success leaves the result false without parsing.
            if (response.isSuccess()) {
                EventResponse eventResponse = MarketJsonParser.parseEventResponse(response.result);

                // A successful reply that does not parse into an event response also counts as
                // failure.
                if (eventResponse != null) {
                    success = true;
                }
            }
        } catch (MalformedURLException | ServerResponseException | AuthenticationException e) {
            // URL, server and auth failures are logged as errors and reported as false, never
            // thrown.
            Logger.e(TAG, e.getLocalizedMessage() ,e);
        } catch (NoConnectionException e) {
            // A missing connection is logged only as a warning, and the packet is reported as not
            // sent.
            Logger.w(TAG, e.getLocalizedMessage() ,e);
        }
        // Any path that did not reach a parsed event response returns false.
        return success;
    }

    // endregion network int.
}
