package com.obtarel.west.lcd.sdk.user;

/**
 * The model class to hold store account information.
 */
public class StoreAccount {
    /**
     * The enumeration of store type.
     */
    public enum StoreType {
        /**
         * Google store.
         */
        GOOGLE,
        /**
         * Amazon store.
         */
        AMAZON,
        /**
         * Unity editor.
         */
        UNITY_EDITOR
    }

    /**
     * The constructor sets nothing, so each getter returns null until a subclass or same-package
     * code assigns the field.
     */
    protected StoreType storeType;
    protected String storeUserId;
    protected String deviceToken;
    protected String advertisingId;

    /**
     * No public constructor.
     */
    protected StoreAccount() { }

    /**
     * Get the store.
     * @return The store type.
     */
    public StoreType getStoreType() {
        return storeType;
    }

    /**
     * Get the user ID at the store.
     * @return The store user id.
     */
    public String getStoreUserId() { return storeUserId; }

    /**
     * Get the advertising ID.
     * @return The advertising id.
     */
    public String getAdvertisingId() { return advertisingId; }

    /**
     * Get the device token.
     * @return The device token.
     */
    public String getDeviceToken() { return deviceToken; }
}
