package com.google.android.gms.auth;

/** Stand-in for Google Play services' GoogleAuthException: the account can't be authorized. */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
