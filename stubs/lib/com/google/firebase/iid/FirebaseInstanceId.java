/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId, not the real library: the served
 * firebase-iid needs play-services-basement 17 (androidx), which conflicts with the support-library
 * play-services 16 the app uses for location and sign-in, and its token service cannot be reached
 * here. The token is the one the host issued through setToken (tests set it); null until then.
 */
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private volatile String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * @return the current registration token, or null while none has been issued
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Hands over the token the host issued for this instance (a test hook; the real library
     * fetches it from its service).
     */
    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Drops the instance and its token; a new token has to be issued afterwards.
     */
    public void deleteInstanceId() throws IOException {
        mToken = null;
    }
}
