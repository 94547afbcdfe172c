package com.google.android.gms.auth;

import android.content.Intent;

/** Stand-in for Google Play services' UserRecoverableAuthException: the user must act on the Intent first. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
