package com.obtarel.west.lcd.sdk;

/**
 * Error information.
 */
public class LCDError {
    /**
     * Type of the error.
     */
    public enum ErrorType {
        /** Error about network issues. */
        NETWORK_ERROR,
        /** Error about LCD server issues. */
        LCD_ERROR,
        /**
         * Error where user cancelled the operation.
         */
        USER_CANCEL
    }

    /**
     * These fields have only getters here, so their values are set by subclasses such as SdkError.
     */
    protected ErrorType errorType;
    protected int errorCode;
    protected String errorMessage;

    public ErrorType getErrorType() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
