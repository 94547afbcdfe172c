package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (a sign-in service, not rebuilt):
 * a token for a Google account that is on the device, GoogleAuthException for any other.
 */
public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                // A token derived from name and scope, never fetched from Google.
                return UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes("UTF-8")).toString();
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }
}
