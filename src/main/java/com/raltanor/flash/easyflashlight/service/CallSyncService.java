/*
 * Adds an account of this app's type and turns on automatic sync for it on the contacts authority.
 * onBind hands out either an authenticator binder or a sync adapter binder, chosen by the intent
 * action. The authenticator returns null for every request and onPerformSync does nothing, so the
 * account carries no data. setupSyncAccount is static and acts only when the account is new.
 */
package com.raltanor.flash.easyflashlight.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.raltanor.flash.easyflashlight.R;

/**
 * The app's sync account: this service is both the account's authenticator and its (empty) sync
 * adapter on the contacts authority, the least a device needs to accept the account.
 */
public class CallSyncService extends Service {
    public static final String ACCOUNT_TYPE = "com.raltanor.flash.easyflashlight";

    /**
     * Adds the account once and turns its sync on. Failures are printed and leave the app running.
     */
    public static void setupSyncAccount(Context context) {
        try {
            // The account is named after the app's label, so every call builds the same name and
            // type.
            Account account = new Account(context.getString(R.string.app_name), ACCOUNT_TYPE);
            // addAccountExplicitly returns false when the account already exists, so syncability
            // is set only when the account is first added.
            if (AccountManager.get(context).addAccountExplicitly(account, null, null)) {
                // 1 marks the account syncable for the contacts authority. Automatic sync then
                // lets the system run the adapter on its own schedule.
                ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The authenticator bind carries ACTION_AUTHENTICATOR_INTENT. Any other action gets the
        // sync adapter binder.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return new Authenticator(this).getIBinder();
        }
        // true is the autoInitialize flag, so the adapter initializes accounts that are not yet
        // marked syncable.
        return new AbstractThreadedSyncAdapter(this, true) {
            @Override
            public void onPerformSync(Account account, Bundle extras, String authority,
                                      ContentProviderClient provider, SyncResult syncResult) {
            }
        }.getSyncAdapterBinder();
    }

    /**
     * Each method returns null and does no work, so the account is added through setupSyncAccount,
     * not through this authenticator.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                        String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }
    }
}
