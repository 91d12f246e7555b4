package kz.albevo.sdk.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A token that identifies the user to the server. Subclasses write their own fields after the
 * token.
 */
public abstract class Credential implements Parcelable {

    protected String token;

    public Credential(String token) {
        this.token = token;
    }

    protected Credential(Parcel in) {
        token = in.readString();
    }

    public String getToken() {
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
    }
}
