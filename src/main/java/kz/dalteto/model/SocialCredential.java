/*
 * A social login Credential: the parent holds the token, and this class adds the network, an
 * optional email and an expiration string formatted by Utils.formatDate with "iso_8601".
 * Constructors take raw values or build from a Facebook AccessToken or a VK access token, each
 * fixing the platform. getExpiration substitutes one year from now whenever no expiration was
 * stored. writeToParcel writes token, platform name, email and expiration, and the Parcel
 * constructor reads them back in that order.
 */
package kz.dalteto.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.AccessToken;
import com.vk.sdk.VKAccessToken;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kz.albevo.sdk.api.models.Credential;
import kz.albevo.sdk.util.Utils;

public class SocialCredential extends Credential implements Parcelable {

    public static final String SERVICE_KEY = "service";
    public static final String PROJECT_KEY = "project";
    public static final String CODE_KEY = "code";
    public static final String PLATFORM_KEY = "platform";
    public static final String EMAIL_KEY = "email";
    public static final String ANDROID = "android";
    public static final String EXPIRES_AT_KEY = "expiresAt";

    private final SocialNetwork mPlatform;

    @Nullable
    private String mEmail;

    private String mExpiration;

    /**
     * Expiration may be null here; getExpiration then supplies its fallback.
     */
    public SocialCredential(@NonNull String token, @NonNull String email, SocialNetwork platform, String expiration) {
        super(token);
        mEmail = email;
        mPlatform = platform;
        mExpiration = expiration;
    }

    public SocialCredential(@NonNull String token, @NonNull String email, SocialNetwork platform) {
        this(token, email, platform, null);
    }

    /**
     * The token's expiry Date is formatted once, at construction.
     */
    public SocialCredential(@NonNull AccessToken accessToken, @Nullable String email) {
        super(accessToken.getToken());
        mPlatform = SocialNetwork.Facebook;
        mEmail = email;
        mExpiration = Utils.formatDate(accessToken.getExpires(), "iso_8601");
    }

    public SocialCredential(@NonNull VKAccessToken vkAccessToken) {
        super(vkAccessToken.accessToken);
        mPlatform = SocialNetwork.VK;
        mEmail = vkAccessToken.email;
        // An expiresIn of 0 leaves mExpiration null so the one-year fallback applies; any other
        // value goes to new Date, which treats it as milliseconds since the epoch.
        if (vkAccessToken.expiresIn != 0) {
            mExpiration = Utils.formatDate(new Date(vkAccessToken.expiresIn), "iso_8601");
        }
    }

    protected SocialCredential(Parcel in) {
        super(in.readString());
        // valueOf rebuilds the platform from the name written by writeToParcel; a name matching no
        // constant makes it throw IllegalArgumentException.
        mPlatform = SocialNetwork.valueOf(in.readString());
        mEmail = in.readString();
        mExpiration = in.readString();
    }

    public void setEmail(@NonNull String email) {
        mEmail = email;
    }

    @Nullable
    public String getEmail() {
        return mEmail;
    }

    @Override
    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    public SocialNetwork getPlatform() {
        return mPlatform;
    }

    /**
     * Falls back to one year from now when no expiration is known.
     */
    @NonNull
    public String getExpiration() {
        // Nothing is cached, so each call without a stored expiration computes a fresh date: 365
        // days is 31,536,000,000 ms added to the current time.
        final String expiration;
        if (mExpiration != null) {
            expiration = mExpiration;
        } else {
            final long year = TimeUnit.DAYS.toMillis(365) + System.currentTimeMillis();
            expiration = Utils.formatDate(new Date(year), "iso_8601");
        }
        return expiration;
    }

    @Override
    public String toString() {
        return "MarketAccessToken{" +
                "mPlatform=" + mPlatform +
                ", mEmail='" + mEmail + '\'' +
                ", token='" + token + '\'' +
                ", mExpiration='" + mExpiration + '\'' +
                '}';
    }

    public static final Parcelable.Creator<SocialCredential> CREATOR = new Parcelable.Creator<SocialCredential>() {
        @Override
        public SocialCredential createFromParcel(Parcel in) {
            return new SocialCredential(in);
        }

        @Override
        public SocialCredential[] newArray(int size) {
            return new SocialCredential[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(mPlatform.name());
        dest.writeString(mEmail);
        dest.writeString(mExpiration);
    }
}
