package com.amazon.identity.auth.device.authorization.api;

/** Stand-in for Login with Amazon's AuthzConstants: the bundle key of the token. */
public class AuthzConstants {
    public enum BUNDLE_KEY {
        TOKEN("com.amazon.identity.auth.device.authorization.token");

        public final String val;

        BUNDLE_KEY(String val) {
            this.val = val;
        }
    }
}
