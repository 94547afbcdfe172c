/*
 * Fetches pending receipts for a list of SKUs over a Google billing connection and answers the web
 * request with the resulting JSON at status 200. JSON or store service failures go to the error
 * path. The finally block disposes the connection after the answer, whatever the outcome.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import java.util.List;

import com.obtarel.west.lcd.sdk.internal.billing.BillingTask;
import com.obtarel.west.lcd.sdk.internal.billing.GoogleBillingClient;
import com.obtarel.west.lcd.sdk.internal.billing.exception.StoreServiceException;

import org.json.JSONException;
import org.json.JSONObject;

final class PendingReceiptTask extends BillingTask {
    final LcdWebViewClient client;
    final List skus;
    final ProxyRequests.ResultCallback callback;

    PendingReceiptTask(LcdWebViewClient client, ProxyRequests.ResultCallback outOfBandError, List skus, ProxyRequests.ResultCallback callback) {
        super(outOfBandError);
        this.client = client;
        this.skus = skus;
        this.callback = callback;
    }

    @Override
    public final void onConnected(GoogleBillingClient connection) {
        try {
            JSONObject res = connection.getPendingReceipts(skus);
            callback.onResult(200, res);
        } catch (JSONException exception) {
            callback.onError(exception);
        } catch (StoreServiceException exception) {
            callback.onError(exception);
        } finally {
            connection.dispose();
        }
    }
}
