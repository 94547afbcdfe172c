package com.obtarel.west.lcd.sdk.internal.billing.exception;

/**
 * A failed call to the store's billing service.
 */
public class StoreServiceException extends Exception {
    public StoreServiceException(String message) {
        // Carries only a message. Callers fold response codes and remote errors into it as text.
        super(message);
    }
}
