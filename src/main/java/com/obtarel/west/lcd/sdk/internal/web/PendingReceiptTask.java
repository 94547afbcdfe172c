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

    PendingReceiptTask(LcdWebViewClient client, ProxyRequests.ResultCallback callback, List skus, ProxyRequests.ResultCallback callback1) {
        super(callback);
        this.client = client;
        this.skus = skus;
        this.callback = callback1;
    }

    @Override
    public final void onConnected(GoogleBillingClient req) {
        try {
            JSONObject res = req.getPendingReceipts(skus);
            callback.onResult(200, res);
        } catch (JSONException exception) {
            callback.onError(exception);
        } catch (StoreServiceException exception1) {
            callback.onError(exception1);
        } finally {
            req.dispose();
        }
    }
}
