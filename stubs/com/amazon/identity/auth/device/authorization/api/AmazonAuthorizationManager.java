package com.amazon.identity.auth.device.authorization.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.identity.auth.device.shared.APIListener;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for Login with Amazon's AmazonAuthorizationManager (a sign-in service, not rebuilt).
 * getToken gives no token until the app is authorized for the scopes; authorize is the user's sign-in,
 * which goes through with an Amazon account on the device (type "com.amazon.account") and is
 * cancelled without one.
 */
public class AmazonAuthorizationManager {
    private final Context context;
    private final SharedPreferences tokens;

    public AmazonAuthorizationManager(Context context, Bundle options) {
        this.context = context;
        this.tokens = context.getSharedPreferences("amazon.authorization", Context.MODE_PRIVATE);
    }

    public void getToken(String[] scopes, APIListener listener) {
        Bundle response = new Bundle();
        response.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, tokens.getString(Arrays.toString(scopes), null));
        listener.onSuccess(response);
    }

    public void authorize(String[] scopes, Bundle options, AuthorizationListener listener) {
        if (AccountManager.get(context).getAccountsByType("com.amazon.account").length == 0) {
            listener.onCancel(new Bundle());
            return;
        }
        tokens.edit().putString(Arrays.toString(scopes), "Atza|" + UUID.randomUUID()).commit();
        listener.onSuccess(new Bundle());
    }
}
