/*
 * Relays the result of a Google billing purchase back to the Web contents through the task's
 * ResultCallback. Each path first clears the controller's pending proxy request, then reports the
 * outcome, then disposes the billing connection. A receipt is sent as {"receipt": receipt} with
 * status 200, and an error goes through BillingTask.handleError.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.billing.BillingTask;
import com.obtarel.west.lcd.sdk.internal.billing.GoogleBillingClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The callback to wait receipt of the product.
 */
final class PurchaseReceiptCallback implements GoogleBillingClient.PurchaseCallback {
    final PurchaseReceiptTask task;
    final GoogleBillingClient connection;

    PurchaseReceiptCallback(PurchaseReceiptTask task, GoogleBillingClient connection) {
        this.task = task;
        this.connection = connection;
    }

    /**
     * @see GoogleBillingClient.PurchaseCallback#onSuccess(String)
     */
    public final void onSuccess(String receipt) {
        // With the request cleared, WebViewController.onResume no longer treats a finishing proxy
        // Activity as a suspended purchase.
        WebViewController.getInstance().setRequest(null);
        try {
            // Send back receipt to the Web contents.
            JSONObject resultParams = new JSONObject();
            resultParams.put("receipt", receipt);
            this.task.callback.onResult(200, resultParams);
        } catch (JSONException e) {
            this.task.callback.onError(e);
        } finally {
            // Disposal sits in finally so the connection is released even if onResult throws.
            this.connection.dispose();
        }
    }

    /**
     * @see GoogleBillingClient.PurchaseCallback#onFailure(LCDError)
     */
    public final void onFailure(LCDError error) {
        WebViewController.getInstance().setRequest(null);

        // Send back error to the Web contents
        BillingTask.handleError(error, this.task.callback);

        this.connection.dispose();
    }
}
