package com.obtarel.west.lcd.sdk.internal.web;

import java.util.List;

import com.obtarel.west.lcd.sdk.internal.billing.BillingTask;
import com.obtarel.west.lcd.sdk.internal.billing.GoogleBillingClient;
import com.obtarel.west.lcd.sdk.internal.billing.exception.StoreServiceException;

final class ConsumeTask extends BillingTask {
    final LcdWebViewClient client;
    final List skus;
    final ProxyRequests.ResultCallback callback;

    ConsumeTask(LcdWebViewClient client, ProxyRequests.ResultCallback callback, List skus, ProxyRequests.ResultCallback callback1) {
        super(callback);
        this.client = client;
        this.skus = skus;
        this.callback = callback1;
    }

    @Override
    public final void onConnected(GoogleBillingClient req) {
        try {
            req.consume(skus, new ConsumeCompletionListener(this, req));
        } catch (StoreServiceException exception) {
            callback.onError(exception);
            req.dispose();
        }
    }
}
