package com.obtarel.west.lcd.sdk.internal.billing;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.billing.exception.StoreServiceException;
import com.obtarel.west.lcd.sdk.internal.web.ProxyRequests;

/**
 * A job to run on Google Play's billing service once {@link GoogleBillingClient} is connected.
 */
public abstract class BillingTask {
    /**
     * The callback for errors that come before the task runs.
     */
    final ProxyRequests.ResultCallback outOfBandError;

    /**
     * Kept so that connect can report a failed bind, or unsupported billing, before onConnected
     * ever runs.
     */
    protected BillingTask(ProxyRequests.ResultCallback outOfBandError) {
        this.outOfBandError = outOfBandError;
    }

    /**
     * Run the task on the connected client.
     * @param client The connected client.
     */
    public abstract void onConnected(GoogleBillingClient client);

    /**
     * Answer a billing error: a user cancel answers 409, as the Amazon purchase does, other errors answer as errors.
     * @param error The error to answer.
     * @param callback The callback to answer.
     */
    public static void handleError(LCDError error, ProxyRequests.ResultCallback callback) {
        // Only USER_CANCEL becomes a result. The error's code is dropped in both branches.
        if (error.getErrorType() == LCDError.ErrorType.USER_CANCEL) {
            callback.onResult(409, null);
        } else {
            callback.onError(new StoreServiceException(error.getErrorMessage()));
        }
    }
}
