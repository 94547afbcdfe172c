/*
 * Carries a list of SKUs to consume through a Google billing connection. Once connected, it starts
 * the consume with a ConsumeCompletionListener, which answers the request and disposes the
 * connection.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import java.util.List;

import com.obtarel.west.lcd.sdk.internal.billing.BillingTask;
import com.obtarel.west.lcd.sdk.internal.billing.GoogleBillingClient;
import com.obtarel.west.lcd.sdk.internal.billing.exception.StoreServiceException;

final class ConsumeTask extends BillingTask {
    final LcdWebViewClient client;
    final List skus;
    final ProxyRequests.ResultCallback callback;

    ConsumeTask(LcdWebViewClient client, ProxyRequests.ResultCallback outOfBandError, List skus, ProxyRequests.ResultCallback callback) {
        super(outOfBandError);
        this.client = client;
        this.skus = skus;
        this.callback = callback;
    }

    @Override
    public final void onConnected(GoogleBillingClient connection) {
        try {
            connection.consume(skus, new ConsumeCompletionListener(this, connection));
        } catch (StoreServiceException exception) {
            callback.onError(exception);
            connection.dispose();
        }
    }
}
