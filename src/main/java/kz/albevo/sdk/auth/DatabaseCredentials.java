package kz.albevo.sdk.auth;

/**
 * Local database and sync settings: file name and version, content provider authority, sync
 * account and the sync period in seconds.
 */
public interface DatabaseCredentials {
    String getDatabaseName();

    int getDatabaseVersion();

    String getAuthority();

    String getAccountName();

    String getAccountType();

    int getSyncTime();
}
