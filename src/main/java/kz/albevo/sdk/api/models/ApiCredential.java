/*
 * Extends Credential with a numeric user id and an optional email that lives only in memory.
 * Parcelling writes the parent's fields first and then userId, and the parcel constructor reads
 * them back in the same order; the email is neither parcelled nor printed by toString, so a
 * parcelled copy has a null email.
 */
package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ApiCredential extends Credential {
    public static final String USER_ID_KEY = "userId";

    private final long userId;
    @Nullable
    private String mEmail;

    public ApiCredential(@NonNull String token, long userId) {
        super(token);
        this.userId = userId;
    }

    public ApiCredential(Parcel in) {
        super(in);
        this.userId = in.readLong();
    }

    public long getUserId() {
        return userId;
    }

    public @Nullable String getEmail() {
        return mEmail;
    }

    public void setEmail(@Nullable String email) {
        mEmail = email;
    }

    @Override
    public String toString() {
        return "ApiCredential{" +
               "userId=" + userId +
               ", token='" + token + '\'' +
               '}';
    }

    public static final Parcelable.Creator<ApiCredential> CREATOR = new Parcelable.Creator<ApiCredential>() {
        @Override
        public ApiCredential createFromParcel(Parcel in) {
            return new ApiCredential(in);
        }

        @Override
        public ApiCredential[] newArray(int size) {
            return new ApiCredential[size];
        }
    };

    /**
     * The parent must write first, because the parcel constructor calls super(in) before reading
     * userId.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(userId);
    }
}
