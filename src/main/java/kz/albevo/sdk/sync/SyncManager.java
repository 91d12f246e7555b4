/*
 * Registers a sync account for the given credentials with the Android AccountManager, wires it to
 * the sync framework and asks for an immediate sync. createSyncAccount builds the Account through
 * getAccount and configures syncing only when the account is newly added. It calls TriggerRefresh
 * on first setup, and a default SharedPreferences flag records that setup finished so later calls
 * skip the refresh.
 */
package kz.albevo.sdk.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import kz.albevo.sdk.auth.DatabaseCredentials;
import kz.albevo.sdk.util.Logger;

public class SyncManager {
    private static final String TAG = Logger.makeLogTag("SyncManager");
    private static final String PREF_SETUP_COMPLETE = "setup_complete";

    /**
     * Static-only holder; even reflection that reaches the constructor fails here.
     */
    private SyncManager() {
        throw new IllegalStateException(SyncManager.class.getSimpleName() + " class should never have an instance.");
    }

    @SuppressWarnings("unused")
    public static void createSyncAccount(Context context, DatabaseCredentials credentials) {
        boolean newAccount = false;
        // Stays false until the refresh block below has run once, so the first call refreshes even
        // when the account already exists.
        boolean setupComplete = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SETUP_COMPLETE, false);
        Account account = getAccount(credentials);

        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        try {
            // Returns true only when the account is newly added; for an existing account the sync
            // settings below are left as they are.
            if (accountManager.addAccountExplicitly(account, null, null)) {
                String authority = credentials.getAuthority();


                // A value of 1 marks the account as syncable for this authority.
                ContentResolver.setIsSyncable(account, authority, 1);



                ContentResolver.setSyncAutomatically(account, authority, true);

                // addPeriodicSync exists from API 8; the interval from getSyncTime is taken in
                // seconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    ContentResolver.addPeriodicSync(account, authority, new Bundle(), credentials.getSyncTime());
                }

                newAccount = true;
            }
        } catch (SecurityException sec) {
            // A SecurityException, raised when the app may not add accounts of this type, is only
            // logged, and the method still goes on to the refresh check.
            Logger.e(TAG, "Error creating torvilio account " + credentials.getAccountName() + ":::" +
                    credentials.getAccountType() + ":::" + credentials.getDatabaseName(), sec);
        }

        // Refresh for a new account or when setup never completed; commit writes the flag
        // synchronously before the method returns.
        if (newAccount || !setupComplete) {
            TriggerRefresh(credentials);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(PREF_SETUP_COMPLETE, true).commit();
        }
    }

    @SuppressWarnings("unused")
    public static void TriggerRefresh(DatabaseCredentials credentials) {
        Bundle b = new Bundle();
        // The manual and expedited extras ask the framework to run this sync now rather than on
        // its own schedule.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                getAccount(credentials), credentials.getAuthority(),
                b);
    }

    @SuppressWarnings("WeakerAccess")
    public static Account getAccount(DatabaseCredentials credentials) {
        String newAccountName = credentials.getAccountName();
        // The same name and type yield an equal Account, so every call refers to the same
        // registered account.
        return new Account(newAccountName, credentials.getAccountType());
    }
}
