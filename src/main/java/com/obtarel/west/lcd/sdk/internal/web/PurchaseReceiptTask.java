package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.internal.billing.BillingTask;
import com.obtarel.west.lcd.sdk.internal.billing.GoogleBillingClient;

/**
 * An implementation of {@link BillingTask} to load receipt for purchase.
 */
final class PurchaseReceiptTask extends BillingTask {
    /**
     * The parent SDKWebViewProxyActivity.
     */
    final SDKWebViewProxyActivity activity;
    /**
     * The product id to purchase.
     */
    final String productId;
    /**
     * The callback to receive the purchase result.
     */
    final ProxyRequests.ResultCallback callback;

    /**
     * Construct an instance of PurchaseReceiptTask.
     * @param activity The parent SDKWebViewProxyActivity.
     * @param outOfBandError The callback passed to the parent task.
     * @param productId The product id to purchase.
     * @param callback The callback for the product purchase.
     */
    PurchaseReceiptTask(SDKWebViewProxyActivity activity, ProxyRequests.ResultCallback outOfBandError,
                        String productId, ProxyRequests.ResultCallback callback) {
        // outOfBandError goes to BillingTask. The purchase outcome itself goes only to callback.
        super(outOfBandError);
        this.activity = activity;
        this.productId = productId;
        this.callback = callback;
    }

    /**
     * @see com.obtarel.west.lcd.sdk.internal.billing.BillingTask#onConnected(GoogleBillingClient)
     */
    public final void onConnected(GoogleBillingClient connection) {
        // Each purchase gets its own callback that holds this connection. That callback disposes
        // the connection once the purchase succeeds or fails, so nothing here releases it.
        connection.purchase(this.productId, new PurchaseReceiptCallback(this, connection));
    }
}
