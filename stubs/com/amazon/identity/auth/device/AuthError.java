package com.amazon.identity.auth.device;

/** Stand-in for Login with Amazon's AuthError. */
public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
