/*
 * Represents a signed-in account and manages its lifecycle. Static sign-in, sign-up and recovery
 * calls hand the network work to UserHelper. A successful sign-in wipes the preferences file and
 * stores the user and its token there. The static sUser caches the user that getCurrentUser
 * restores from those preferences, and updateUser and signOut reset it so the next read reloads.
 * The balance is cached with a timestamp, refreshed on a background thread when stale, and
 * announced on the main thread through TorvilioBus. As an Auth the instance supplies request
 * headers, and as a Parcelable it can be passed between components.
 */
package kz.albevo.sdk.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import kz.albevo.sdk.AlbeVoSDK;
import kz.albevo.sdk.api.APIClient;
import kz.albevo.sdk.api.models.jsonparsing.JsonAPIParser;
import kz.albevo.sdk.auth.Auth;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;

public class User implements Parcelable, Auth {

    /**
     * Field names read from the user JSON; signIn reads IS_ACTIVATED_KEY and updateBalance reads
     * BALANCE_KEY from the node returned by UserHelper.getUser.
     */
    public static final String ID_KEY = "id";
    public static final String LOCAL_PROJECT_ID_KEY = "localProjectId";
    public static final String EMAIL_KEY = "email";
    public static final String NAME_KEY = "name";
    public static final String REGION_ID_KEY = "regionId";
    public static final String REGION_KEY = "region";
    public static final String IS_ACTIVATED_KEY = "isActivated";
    public static final String CREATED_AT_KEY = "createdAt";
    public static final String ADDITION_INFO_KEY = "additionalInfo";
    public static final String BALANCE_KEY = "balance";

    /**
     * Posted on the main thread by dispatchBalanceUpdate, carrying the balance as read when the
     * posted task runs.
     */
    public static class OnBalanceUpdatedEvent {
        public final int balance;

        public OnBalanceUpdatedEvent(int balance) {
            this.balance = balance;
        }
    }

    public static class OnRestorePasswordEvent {
        public final String email;

        public OnRestorePasswordEvent(String email) {
            this.email = email;
        }
    }

    public static class OnRegisteredEvent {
        public final String email;

        public OnRegisteredEvent(String email) {
            this.email = email;
        }
    }

    public static class OnSignedOutEvent {

    }

    public static class OnSignedInEvent {

        public final User user;

        public OnSignedInEvent(User user) {
            this.user = user;
        }
    }

    /**
     * Assembles a User field by field. id and localProjectId are required through the constructor,
     * and the rest default to null, false or 0. UserHelper.restoreFromCredentials uses it to
     * rebuild the stored user. An AdditionalInfo must be set before the result is saved, because
     * UserHelper.saveUser reads its fields directly.
     */
    public static class Builder {

        private String createdAt;
        private String region;
        private String regionId;
        private String username;
        private String email;
        private String password;
        private boolean isActivated;
        private int id;
        private int localProjectId;
        private int balance;

        private AdditionalInfo additionalInfo;

        public Builder(final int id, final int localProjectId) {
            this.id = id;
            this.localProjectId = localProjectId;
        }

        public Builder setBalance(final int balance) {
            this.balance = balance;
            return this;
        }

        public Builder setRegionId(final String regionId) {
            this.regionId = regionId;
            return this;
        }

        public Builder setActivated(final boolean activated) {
            isActivated = activated;
            return this;
        }

        public Builder setEmail(final String email) {
            this.email = email;
            return this;
        }

        public Builder setUsername(final String username) {
            this.username = username;
            return this;
        }

        public Builder setRegion(final String region) {
            this.region = region;
            return this;
        }

        public Builder setCreatedAt(final String createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder setAdditionalInfo(final AdditionalInfo additionalInfo) {
            this.additionalInfo = additionalInfo;
            return this;
        }

        public User build() {
            return new User(id, localProjectId, email, username, regionId, region, isActivated, balance, createdAt, additionalInfo);
        }
    }

    private static final String TAG = Logger.makeLogTag(User.class.getSimpleName());
    private static final String AUTHORIZATION_KEY = "Authorization";
    private static final String X_AUTH_TOKEN_KEY = "X-AUTH-TOKEN";
    /**
     * Preferences file holding the serialized user and the token; wipeCredentials clears all of
     * it.
     */
    private static final String PREFS_NAME = "kt.torvilio.user";
    /**
     * Balance update threshold in milliseconds
     */
    private static final long BALANCE_UPDATE_THRESHOLD_MS = 1000 * 60 * 4;

    /**
     * Process-wide cache of the stored user. getCurrentUser fills it lazily, and updateUser and
     * signOut set it to null so the next read decodes preferences again.
     */
    protected static User sUser;

    /**
     * Returns null when no serialized user is stored. Otherwise it returns the same instance on
     * every call until the cache is reset.
     */
    @Nullable
    public static User getCurrentUser() {
        if (sUser == null) {
            sUser = UserHelper.restoreFromCredentials(getDefaultSharedPrefs());
        }
        return sUser;
    }

    /**
     * Makes two round trips: authenticate exchanges email and password for an ApiCredential, then
     * the user JSON is fetched by email. The account must report isActivated true, and a missing
     * or null field counts as false. In that case the call throws a 403 AuthenticationException
     * carrying the user JSON as a map, and nothing is stored. On success the preferences are
     * replaced by the parsed user and the credential's token.
     */
    @WorkerThread
    @NonNull
    public static User signIn(final String email, final String password) throws Exception {
        final ApiCredential credential = UserHelper.authenticate(email, password);

        final JsonNode user = UserHelper.getUser(email);

        boolean isActivated = false;
        if (user.hasNonNull(User.IS_ACTIVATED_KEY)) {
            isActivated = user.get(User.IS_ACTIVATED_KEY).asBoolean(false);
        }
        if (!isActivated) {
            throw new AuthenticationException("auth forbidden", -1, 403, "user is not activated yet", JsonAPIParser.getObjectMapper().convertValue(user, Map.class));
        }

        final SharedPreferences preferences = getDefaultSharedPrefs();
        final User parsedUser = JsonAPIParser.parseUser(user);
        // The password lives only on this returned instance; saveUser does not write it.
        parsedUser.setPassword(password);

        saveUserCredential(parsedUser, credential);

        return parsedUser;

    }

    /**
     * Loads the user by the credential's id instead of by email and applies the same activation
     * check, without attaching a body. It fills in the credential's email when the server returned
     * none, so the saved user has an email for later lookups such as updateBalance.
     */
    @NonNull
    @WorkerThread
    public static User signIn(@NonNull final ApiCredential credential) throws MalformedURLException, AuthenticationException, ServerResponseException, NoConnectionException {
        final APIClient client = APIClient.getInstance();

        final User user = client.getUser(credential.getUserId());

        if (!user.isActivated) {
            throw new AuthenticationException("auth forbidden", -1, 403, "user is not activated yet", null);
        }

        final String email = credential.getEmail();
        if (TextUtils.isEmpty(user.email) && !TextUtils.isEmpty(email)) {
            user.email = email;
        }
        saveUserCredential(user, credential);

        return user;
    }

    /**
     * The wipe comes first so entries from a previous account are dropped. SharedPreferences
     * applies edits in order, so the user and token written afterwards survive the clear.
     */
    private static void saveUserCredential(@NonNull final User user, @NonNull final Credential credential) {
        final SharedPreferences preferences = getDefaultSharedPrefs();

        UserHelper.wipeCredentials(preferences);
        UserHelper.saveUser(user, preferences);
        UserHelper.saveToken(credential, preferences);
    }


    @WorkerThread
    public static void signUp(final String username, final String email, final String password) throws Exception {
        UserHelper.createUser(username, email, password);
    }

    @WorkerThread
    public static void restorePassword(final String email) throws Exception {
        UserHelper.restorePassword(email);
    }

    @WorkerThread
    public static void resendActivation(final String email) throws Exception {
        UserHelper.resendActivation(email);
    }

    public int id;
    public int localProjectId;
    public String email;
    public String username;
    @Deprecated
    public String password;
    public String regionId;
    public String region;
    public boolean isActivated;
    private String createdAt;
    /**
     * Balance as last fetched or restored; getBalanceInternal returns it without any network call.
     */
    private int mBalance;
    private AdditionalInfo additionalInfo;

    /**
     * elapsedRealtime of the last successful balance fetch. It is 0 on a freshly built user, so
     * the first getBalance after the device has been up four minutes starts a refresh.
     */
    private long mBalanceUpdateTime;
    /**
     * Lock held by each background refresh, so concurrent refreshes on one instance run one at a
     * time.
     */
    private final Object mObject = new Object();
    /**
     * Bound to the main looper, so balance events are posted on the UI thread whichever worker
     * thread detected the change.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected User(final int id,
                   final int localProjectId,
                   final String email,
                   final String username,
                   final String regionId,
                   @Nullable final String region,
                   final boolean isActivated,
                   final int balance,
                   final String createdAt,
                   @NonNull final AdditionalInfo additionalInfo) {
        this.id = id;
        this.localProjectId = localProjectId;
        this.username = username;
        this.regionId = regionId;
        this.region = region;
        this.isActivated = isActivated;
        this.mBalance = -1;
        this.email = email;
        this.password = "";

        mBalance = balance;

        this.createdAt = createdAt;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Fetches the user by the current email, overwrites the stored serialized user with the parsed
     * result and clears sUser so getCurrentUser decodes the new copy. This instance is left
     * unchanged. Any fetch failure is logged and yields null with nothing stored.
     */
    @Nullable
    @WorkerThread
    public User updateUser() {
        final JsonNode user;
        try {
            user = UserHelper.getUser(email);
        } catch (Exception e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
            return null;
        }

        final User parsedUser = JsonAPIParser.parseUser(user);
        final SharedPreferences preferences = getDefaultSharedPrefs();
        UserHelper.saveUser(parsedUser, preferences);
        sUser = null;
        return parsedUser;
    }

    /**
     * Reads the balance field from a fresh user fetch, and a non-numeric value becomes -1. The
     * timestamp moves on every successful read, but saving and the event happen only when the
     * value changed; 120 followed by 120 saves nothing. A missing or null field throws
     * ServerResponseException.
     */
    @WorkerThread
    public int updateBalance(final boolean withUpdateHandler) throws Exception {
        final JsonNode user = UserHelper.getUser(email);
        if (user.hasNonNull(User.BALANCE_KEY)) {
            final int balance = user.get(User.BALANCE_KEY).asInt(-1);
            mBalanceUpdateTime = SystemClock.elapsedRealtime();
            if (mBalance != balance) {
                mBalance = balance;
                UserHelper.saveUser(this, getDefaultSharedPrefs());
                if (withUpdateHandler) {
                    dispatchBalanceUpdate();
                }
            }
        } else {
            throw new ServerResponseException("couldn't parse balance");
        }

        return mBalance;
    }

    /**
     * Each call starts a new thread, and exceptions are logged and dropped. Callers therefore
     * learn of a change only through OnBalanceUpdatedEvent, and only when withUpdateHandler is
     * true.
     */
    public void updateBalanceAsync(final boolean withUpdateHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mObject) {
                    try {
                        updateBalance(withUpdateHandler);
                    } catch (Exception e) {
                        Logger.e(TAG, e.getLocalizedMessage(), e);

                    }
                }
            }
        }, "kt.torvilio.user.GetBalance]").start();
    }

    @Deprecated
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the cached value at once. When more than 240000 ms (four minutes) have passed since
     * the last fetch, it also starts a refresh whose result arrives later as an event. The
     * timestamp is set only after a fetch succeeds, so each call made before then starts another
     * thread.
     */
    public int getBalance() {
        if (SystemClock.elapsedRealtime() - mBalanceUpdateTime > BALANCE_UPDATE_THRESHOLD_MS)
            updateBalanceAsync(true);

        return mBalance;
    }

    /**
     * Package-private read without the staleness check, used by UserHelper.saveUser so that
     * serializing never starts a network refresh.
     */
    int getBalanceInternal() {
        return mBalance;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public AdditionalInfo getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * Clears the whole preferences file, including the token, and the cached sUser; this
     * instance's fields stay as they were.
     */
    public void signOut() {
        final SharedPreferences preferences = getDefaultSharedPrefs();
        UserHelper.wipeCredentials(preferences);
        sUser = null;
    }

    /**
     * mBalance is read when the posted task runs on the main thread, not when it is posted.
     */
    private void dispatchBalanceUpdate() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TorvilioBus.getBus().post(new OnBalanceUpdatedEvent(mBalance));
            }
        });
    }

    private static SharedPreferences getDefaultSharedPrefs() {
        return AlbeVoSDK.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
     * requires changing both.
     */
    protected User(Parcel in) {
        id = in.readInt();
        localProjectId = in.readInt();
        email = in.readString();
        username = in.readString();
        password = in.readString();
        regionId = in.readString();
        region = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        isActivated = in.readByte() != 0;
        createdAt = in.readString();
        mBalance = in.readInt();
        mBalanceUpdateTime = in.readLong();
        additionalInfo = in.readParcelable(AdditionalInfo.class.getClassLoader());
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(final Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(final int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(id);
        dest.writeInt(localProjectId);
        dest.writeString(email);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(regionId);
        dest.writeString(region);
        dest.writeByte((byte) (isActivated ? 1 : 0));
        dest.writeString(createdAt);
        dest.writeInt(mBalance);
        dest.writeLong(mBalanceUpdateTime);
        dest.writeParcelable(additionalInfo, flags);
    }

    /**
     * Prefers the stored token, sent as the X-AUTH-TOKEN header. Without one it falls back to
     * basic credentials from email and password, throwing NullPointerException only when either is
     * null. A user restored from preferences has an empty, non-null password, so it reaches the
     * fallback.
     */
    @NonNull
    @Override
    public Map<String, String> getCredentials() {
        final String token = UserHelper.getToken(getDefaultSharedPrefs());
        final Map<String, String> credentials;

        if (token != null) {
            credentials = new HashMap<>(1);
            credentials.put(X_AUTH_TOKEN_KEY, token);
        } else {
            if (email == null || password == null)
                throw new NullPointerException("There is no credentials stored in preference. You may be forgotten to sign in");
            credentials = getDeprecatedAuth(email, password).getCredentials();
        }

        return credentials;
    }

    /**
     * Supports deprecated basic authentication only.
     *
     * @param email    User email
     * @param password User password
     * @return auth instance for forming credentials.
     */
    public static Auth getDeprecatedAuth(@NonNull final String email, @NonNull final String password) {
        // Each getCredentials call builds a new map holding the single Authorization entry that
        // Utils.convertToBase64 produces from the captured email and password.
        return new Auth() {
            @NonNull
            @Override
            public Map<String, String> getCredentials() {
                Map<String, String> credentials = new HashMap<>();

                final String base64Credentials = Utils.convertToBase64(email, password);
                credentials.put(AUTHORIZATION_KEY, base64Credentials);

                return credentials;
            }
        };
    }
}
