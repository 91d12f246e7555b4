/*
 * Holds the name, version, content authority, sync account and sync time for a local database as
 * an immutable value that is checked once, in the constructor. The five-argument constructor
 * passes SYNC_TIME_DEFAULT to the six-argument one. The getters implement FavoriteCredentials and
 * return the stored values unchanged.
 */
package kz.albevo.sdk.auth;

import kz.albevo.sdk.util.Utils;

public class BasicDatabaseCredentials implements FavoriteCredentials {
    /**
     * Evaluates to 86400; the constructor only requires the sync time to be at least 1.
     */
    private static final int SYNC_TIME_DEFAULT = 60 * 60 * 24;
    private final String mDatabaseName;
    private final int mDatabaseVersion;
    private final String mAuthority;
    private final String mAccountName;
    private final String mAccountType;
    private final int mSyncTime;

    public BasicDatabaseCredentials(String databaseName, int databaseVersion, String authority, String accountName, String accountType) {
        this(databaseName, databaseVersion, authority, accountName, accountType, SYNC_TIME_DEFAULT);
    }

    public BasicDatabaseCredentials(String databaseName, int databaseVersion, String authority, String accountName, String accountType, int syncTime) {

        // Every check runs before any field is assigned, so a rejected argument never yields a
        // partly built object.
        if(Utils.isEmpty(databaseName))
            throw new IllegalArgumentException("databaseName cannot be null");

        // Zero and negative versions are rejected; 1 is the smallest accepted value.
        if(databaseVersion < 1)
            throw new IllegalArgumentException("databaseVersion must be bigger than 0");

        if(Utils.isEmpty(authority))
            throw new IllegalArgumentException("authority cannot be null");

        if(Utils.isEmpty(accountName))
            throw new IllegalArgumentException("accountName cannot be null");

        if(Utils.isEmpty(accountType))
            throw new IllegalArgumentException("accountType cannot be null");

        // Same rule as the version: 0 or less throws, 1 passes.
        if(syncTime < 1)
            throw new IllegalArgumentException("syncTime must be bigger than 0 (minute)");

        mDatabaseName = databaseName;
        mDatabaseVersion = databaseVersion;
        mAuthority = authority;
        mAccountName = accountName;
        mAccountType = accountType;
        mSyncTime = syncTime;
    }

    @Override public String getDatabaseName() {
        return mDatabaseName;
    }

    @Override public int getDatabaseVersion() {
        return mDatabaseVersion;
    }

    @Override public String getAuthority() {
        return mAuthority;
    }

    @Override public String getAccountName() {
        return mAccountName;
    }

    @Override public String getAccountType() {
        return mAccountType;
    }

    @Override public int getSyncTime() {
        return mSyncTime;
    }
}
