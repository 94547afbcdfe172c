package com.obtarel.west.lcd.sdk.internal.billing;

/**
 * A request to the Amazon store that did not succeed.
 */
public class StoreErrorException extends Exception {
    public StoreErrorException(AmazonStoreClient.AmazonRequestStatus status) {
        // The message names the status, e.g. "Amazon store request failed: INVALID_SKU".
        super("Amazon store request failed: " + status);
    }
}
