/*
 * Performs the account network calls and the local persistence behind User. Each network method
 * builds a request, runs it synchronously through NetworkManager and rethrows the response's
 * exception on failure. Most also turn an error_code in a successful body into an
 * AuthenticationException. Persistence serializes a User and its AdditionalInfo into a FlatBuffer
 * and stores it Base64-encoded in SharedPreferences beside the token. restoreFromCredentials
 * reverses that encoding through the UserTable and AdditionalInfoTable readers.
 */
package kz.albevo.sdk.api.models;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.flatbuffers.FlatBufferBuilder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import kz.albevo.sdk.api.models.jsonparsing.JsonAPIParser;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.AuthRequest;
import kz.albevo.sdk.network.JsonRequest;
import kz.albevo.sdk.network.NetworkManager;
import kz.albevo.sdk.network.Request;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;

class UserHelper {

    private static final String API_SIGN_UP_PATH = "/v1/user/create.json";
    private static final String API_SIGN_IN_PATH = "/v1/user/isPasswordValid.json";
    private static final String API_TOKEN = "token";
    private static final String API_LOGIN = "/login.json";
    /**
     * Preference key of the Base64 FlatBuffer user, kept in the same file as API_TOKEN.
     */
    private static final String USER_PREFERENCE_KEY = "user";
    private static final String API_KEY_ERROR = "error";
    private static final String API_KEY_ERROR_CODE = "error_code";
    private static final String API_GET_USER_PATH = "/v1/user/getOne.json";
    private static final String API_RESTORE_PASSWORD_PATH = "/v1/user/requestPasswordChangeCode.json";
    private static final String API_RESEND_ACTIVATION_PATH = "/v1/user/requestActivationCode.json";


    /**
     * Request body and JSON field names, visible within the package.
     */
    static final String API_PROJECT_KEY = "project";
    static final String API_USER_KEY_ID = "id";
    static final String API_USER_KEY_LOCAL_PROJ_ID = "localProjectId";
    static final String API_USER_KEY_EMAIL = "email";
    static final String API_USER_KEY_PASSWORD = "password";
    static final String API_USER_KEY_NAME = "name";
    static final String API_USER_KEY_REGION_ID = "regionId";
    static final String API_USER_KEY_REGION = "region";
    static final String API_USER_KEY_IS_ACTIVATED = "isActivated";
    static final String API_USER_KEY_BALANCE = "balance";

    /**
     * GETs the user with the email as a request parameter. A transport or HTTP failure rethrows
     * the response's own exception. A successful body containing error_code becomes an
     * AuthenticationException, so callers only ever see bodies without one.
     */
    @NonNull
    @WorkerThread
    static JsonNode getUser(final String email) throws Exception {
        final Map<String, Object> params = new HashMap<>(1);
        params.put(API_USER_KEY_EMAIL, email);
        final JsonRequest request = new JsonRequest(Request.Method.GET, API_GET_USER_PATH);
        request.setParams(params);

        final Response<JsonNode> response = NetworkManager.execute(request);
        if (!response.isSuccess()) {
            throw response.exception;
        }
        final JsonNode resultNode = response.result;
        checkAndThrowAuthExceptionIfNeeded(resultNode);

        return resultNode;
    }

    /**
     * POSTs email, name and password as the body. Nothing is returned, so success shows only as
     * the absence of an exception.
     */
    @WorkerThread
    static void createUser(final String username, final String email, final String password) throws Exception {
        final Map<String, Object> bodyParams = new HashMap<>(3);
        bodyParams.put(API_USER_KEY_EMAIL, email);
        bodyParams.put(API_USER_KEY_NAME, username);
        bodyParams.put(API_USER_KEY_PASSWORD, password);

        final JsonRequest request = new JsonRequest(Request.Method.POST, API_SIGN_UP_PATH);
        request.setBody(bodyParams);

        final Response<JsonNode> excutionResponse = NetworkManager.execute(request);

        if (!excutionResponse.isSuccess()) {
            throw excutionResponse.exception;
        }

        final JsonNode response = excutionResponse.result;
        checkAndThrowAuthExceptionIfNeeded(response);

    }


    /**
     * Same request shape as createUser, sent to the password check path; nothing from the body is
     * returned.
     */
    @WorkerThread
    static void validatePassword(final String email, final String password) throws Exception {
        final Map<String, Object> bodyParams = new HashMap<>(2);
        bodyParams.put(API_USER_KEY_EMAIL, email);
        bodyParams.put(API_USER_KEY_PASSWORD, password);

        final JsonRequest request = new JsonRequest(Request.Method.POST, API_SIGN_IN_PATH);
        request.setBody(bodyParams);

        final Response<JsonNode> excutionResponse = NetworkManager.execute(request);

        if (!excutionResponse.isSuccess()) {
            throw excutionResponse.exception;
        }

        final JsonNode response = excutionResponse.result;
        checkAndThrowAuthExceptionIfNeeded(response);
    }

    /**
     * Sends email, password and the project from NetworkManager's credentials through an
     * AuthRequest, then parses the body into an ApiCredential. Failures are narrowed to the three
     * declared types, and anything else is wrapped in IOException. Unlike the other calls, the
     * body is not checked for error_code before parsing.
     */
    @WorkerThread
    static ApiCredential authenticate(final String email, final String password) throws IOException, ServerResponseException, AuthenticationException {
        final Map<String, Object> bodyParams = new HashMap<>(2);
        bodyParams.put(API_USER_KEY_EMAIL, email);
        bodyParams.put(API_USER_KEY_PASSWORD, password);
        bodyParams.put(API_PROJECT_KEY, NetworkManager.getCredentials().getProject());

        final AuthRequest request = new AuthRequest(Request.Method.POST, API_LOGIN);
        request.setBody(bodyParams);

        final Response<JsonNode> response = NetworkManager.execute(request);
        if (!response.isSuccess()) {
            if (response.exception instanceof IOException) {
                throw (IOException) response.exception;
            }
            if (response.exception instanceof ServerResponseException) {
                throw (ServerResponseException) response.exception;
            }
            if (response.exception instanceof AuthenticationException) {
                throw (AuthenticationException) response.exception;
            }
            throw new IOException(response.exception);
        }
        return JsonAPIParser.parseApiCredential(response.result);
    }

    /**
     * Narrows the failure to the four declared checked types and wraps any other exception in
     * RuntimeException, so callers need no generic catch.
     */
    @WorkerThread
    static void restorePassword(final String email) throws MalformedURLException, ServerResponseException, AuthenticationException, NoConnectionException {
        final Map<String, Object> bodyParams = new HashMap<>(1);
        bodyParams.put(API_USER_KEY_EMAIL, email);

        final JsonRequest request = new JsonRequest(Request.Method.POST, API_RESTORE_PASSWORD_PATH);
        request.setBody(bodyParams);

        final Response<JsonNode> response = NetworkManager.execute(request);
        if (!response.isSuccess()) {
            if (response.exception instanceof NoConnectionException) {
                throw (NoConnectionException) response.exception;
            }
            if (response.exception instanceof ServerResponseException) {
                throw (ServerResponseException) response.exception;
            }
            if (response.exception instanceof AuthenticationException) {
                throw (AuthenticationException) response.exception;
            }
            if (response.exception instanceof MalformedURLException) {
                throw (MalformedURLException) response.exception;
            }
            throw new RuntimeException(response.exception);
        }
        checkAndThrowAuthExceptionIfNeeded(response.result);
    }

    @WorkerThread
    static void resendActivation(String email) throws Exception {
        final Map<String, Object> bodyParams = new HashMap<>(1);
        bodyParams.put(API_USER_KEY_EMAIL, email);

        final JsonRequest request = new JsonRequest(Request.Method.POST, API_RESEND_ACTIVATION_PATH);
        request.setBody(bodyParams);

        final Response<JsonNode> excutionResponse = NetworkManager.execute(request);

        if (!excutionResponse.isSuccess()) {
            throw excutionResponse.exception;
        }

        final JsonNode response = excutionResponse.result;
        checkAndThrowAuthExceptionIfNeeded(response);
    }

    /**
     * Serializes the user into a FlatBuffer and stores it Base64-encoded with NO_WRAP, a
     * single-line string that restoreFromCredentials decodes with the same flag. All strings and
     * the nested table are created before UserTable is built, since FlatBuffers cannot create them
     * while a table is under construction. The separate password entry is removed in the same
     * edit.
     */
    static void saveUser(User user, SharedPreferences preferences) {
        final SharedPreferences.Editor edit = preferences.edit();
        final FlatBufferBuilder fbb = new FlatBufferBuilder();

        final int email = fbb.createString(user.email);
        final int name = fbb.createString(user.username);
        final int createdAt = fbb.createString(user.getCreatedAt());
        final int userRegion = fbb.createString(user.region);
        final int userRegionId = fbb.createString(user.regionId);
        final AdditionalInfo ai = user.getAdditionalInfo();
        // Requires a non-null AdditionalInfo, because its fields are dereferenced directly.
        final int additionalInfo = getAdditionalInfoOffset(fbb, ai);

        // Every argument after fbb is an int or a boolean, so two offsets passed in the wrong
        // order still compile and silently swap fields. The order must follow createUserTable's
        // parameters.
        final int userOffset = UserTable.createUserTable(fbb, user.id, user.localProjectId, email, name, user.getBalanceInternal(), createdAt, userRegionId, userRegion, user.isActivated, additionalInfo);
        fbb.finish(userOffset);

        // sizedByteArray copies only the finished bytes, not the builder's unused buffer space.
        final byte[] data = fbb.sizedByteArray();
        edit.putString(USER_PREFERENCE_KEY, Base64.encodeToString(data, Base64.NO_WRAP));
        edit.remove(API_USER_KEY_PASSWORD);
        edit.apply();
    }

    /**
     * Builds the nested AdditionalInfo table and returns its offset for the enclosing UserTable,
     * with all strings created first for the same FlatBuffers reason. The argument order below
     * differs from the creation order and must match createAdditionalInfoTable. Any field added
     * here also needs reading in restoreAdditionalInfo.
     */
    static int getAdditionalInfoOffset(FlatBufferBuilder fbb, AdditionalInfo ai) {
        final int address = fbb.createString(ai.address);
        final int alias = fbb.createString(ai.alias);
        final int bio = fbb.createString(ai.biography);
        final int createdAt = fbb.createString(ai.createdAt);
        final int gender = fbb.createString(ai.gender);
        final int mapLatitude = fbb.createString(ai.mapLatitude);
        final int mapLongitude = fbb.createString(ai.mapLongitude);
        final int mapZoom = fbb.createString(ai.mapZoom);
        final int name = fbb.createString(ai.name);
        final int profileLink = fbb.createString(ai.profileLink);
        final int profileLogo = fbb.createString(ai.profileLogo);
        final int whatsapp = fbb.createString(ai.whatsappPhones);
        final int viber = fbb.createString(ai.viberPhones);

        final int phone = fbb.createString(ai.phones);
        final int website = fbb.createString(ai.website);
        final int skype = fbb.createString(ai.skype);
        final int fb = fbb.createString(ai.facebook);
        final int vk = fbb.createString(ai.vkontakte);
        final int mailruAgent = fbb.createString(ai.mailruAgent);
        final int icq = fbb.createString(ai.icq);

        return AdditionalInfoTable.createAdditionalInfoTable(
                fbb,
                ai.isDisabled(),
                gender,
                mapZoom,
                mapLongitude,
                mapLatitude,
                name,
                alias,
                address,
                bio,
                createdAt,
                profileLogo,
                profileLink,
                whatsapp,
                viber,
                phone,
                icq,
                skype,
                mailruAgent,
                website,
                vk,
                fb);
    }

    /**
     * Stores only the token string under the token key; nothing else from the credential is
     * persisted.
     */
    static void saveToken(Credential token, SharedPreferences preferences) {
        preferences.edit().putString(API_TOKEN, token.getToken()).apply();
    }

    @Nullable
    static String getToken(SharedPreferences preferences) {
        return preferences.getString(API_TOKEN, null);
    }

    /**
     * Clears every entry in the file, the serialized user included, not just the token.
     */
    static void wipeCredentials(SharedPreferences preferences) {
        final SharedPreferences.Editor edit = preferences.edit();
        edit.clear().apply();
    }

    /**
     * Returns null when no user string is stored or it is empty. Otherwise the bytes are read back
     * through UserTable and copied into a new User via its Builder.
     */
    @Nullable
    static User restoreFromCredentials(SharedPreferences preferences) {
        final String userString = preferences.getString(USER_PREFERENCE_KEY, null);
        User user = null;

        if (!TextUtils.isEmpty(userString)) {
            final byte[] bytes = Base64.decode(userString, Base64.NO_WRAP);
            final ByteBuffer bb = ByteBuffer.wrap(bytes);
            final UserTable userTable = UserTable.getRootAsUserTable(bb);

            final User.Builder builder = new User.Builder(userTable.id(), userTable.localProjectId());
            builder.setBalance(userTable.balance());
            builder.setUsername(userTable.name());
            builder.setEmail(userTable.email());
            builder.setRegion(userTable.region());
            builder.setRegionId(userTable.regionId());
            builder.setCreatedAt(userTable.createdAt());
            builder.setActivated(userTable.isActivated());
            // saveUser always writes the nested table, and this step relies on that because
            // restoreAdditionalInfo reads from it directly.
            final AdditionalInfo info = restoreAdditionalInfo(userTable.additionalInfo());
            builder.setAdditionalInfo(info);

            user = builder.build();
            // saveUser removes this entry, so after any save through it the empty default is
            // returned.
            user.setPassword(preferences.getString(API_USER_KEY_PASSWORD, ""));
        }

        return user;
    }

    /**
     * Copies each table field into an AdditionalInfo builder. The set of fields mirrors
     * getAdditionalInfoOffset, so the two change together.
     */
    static AdditionalInfo restoreAdditionalInfo(final AdditionalInfoTable t) {
        final AdditionalInfo.Builder builder = new AdditionalInfo.Builder();
        builder
                .setDisabled(t.isDisabled())
                .setGender(t.gender())
                .setMapZoom(t.mapZoom())
                .setMapLongitude(t.mapLongitude())
                .setMapLatitude(t.mapLatitude())
                .setName(t.name())
                .setAlias(t.alias())
                .setAddress(t.address())
                .setBiography(t.biography())
                .setCreatedAt(t.createdAt())
                .setProfileLogo(t.profileLogo())
                .setProfileLink(t.profileLink())
                .setWhatsapp(t.whatsappPhones())
                .setViberPhones(t.viberPhones())
                .setPhones(t.phones())
                .setIcq(t.icq())
                .setSkype(t.skype())
                .setMailruAgent(t.mailruAgent())
                .setWebsite(t.website())
                .setVkontakte(t.vk())
                .setFacebook(t.facebook());

        return builder.build();
    }

    /**
     * A non-null error_code becomes an AuthenticationException with that code (a non-numeric one
     * gives -1), HTTP status -1, the error text or null, and the body as a map. For example,
     * {"error_code": 12, "error": "x"} yields code 12 and message x. A null node passes unchecked.
     */
    private static void checkAndThrowAuthExceptionIfNeeded(JsonNode node) throws AuthenticationException {

        if (node != null && node.hasNonNull(API_KEY_ERROR_CODE)) {
            throw new AuthenticationException("auth error", node.get(API_KEY_ERROR_CODE).asInt(-1), -1, node.path(API_KEY_ERROR).asText(null), JsonAPIParser.getObjectMapper().convertValue(node, Map.class));
        }
    }
}
