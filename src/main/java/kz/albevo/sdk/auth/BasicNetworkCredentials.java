/*
 * Immutable holder for the site address, API endpoints, project name and app id/key that
 * NetworkCredentials exposes. The constructor rejects any argument that TextUtils.isEmpty reports
 * as empty, and that method treats null and "" alike. It then stores all six strings, and the
 * getters return them as given.
 */
package kz.albevo.sdk.auth;

import android.text.TextUtils;

public class BasicNetworkCredentials implements NetworkCredentials {
    private final String mWebsite;
    private final String mAppId;
    private final String mAppKey;
    private final String mEndPoint;
    private final String mAuthEndpoint;
    private final String mProject;

    /**
     * All six parameters are Strings, so a caller who swaps two of them is not caught here. The
     * order is website, endPoint, authEndpoint, project, appId, appKey, which differs from the
     * order of the fields.
     */
    public BasicNetworkCredentials(String website, String endPoint, String authEndpoint, String project, String appId, String appKey) {
        if (TextUtils.isEmpty(website)) throw new IllegalArgumentException("website cannot be empty");
        if (TextUtils.isEmpty(endPoint)) throw new IllegalArgumentException("endPoint cannot be empty");
        if (TextUtils.isEmpty(authEndpoint)) throw new IllegalArgumentException("authEndpoint cannot be empty");
        if (TextUtils.isEmpty(project)) throw new IllegalArgumentException("project cannot be empty");
        if (TextUtils.isEmpty(appId)) throw new IllegalArgumentException("appId cannot be empty");
        if (TextUtils.isEmpty(appKey)) throw new IllegalArgumentException("appKey cannot be empty");

        mWebsite = website;
        mAppId = appId;
        mAppKey = appKey;
        mEndPoint = endPoint;
        mAuthEndpoint = authEndpoint;
        mProject = project;
    }

    @Override
    public String getWebsite() {
        return mWebsite;
    }

    @Override
    public String getEndPoint() {
        return mEndPoint;
    }

    @Override
    public String getAuthEndpoint() {
        return mAuthEndpoint;
    }

    @Override
    public String getProject() {
        return mProject;
    }

    @Override
    public String getAppId() {
        return mAppId;
    }

    @Override
    public String getAppKey() {
        return mAppKey;
    }
}
