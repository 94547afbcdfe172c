/*
 * Turns the result of a single Amazon purchase into an answer for a web request. A success becomes
 * status 200 with the receipt. A failed or canceled purchase becomes 409, and any other store
 * status goes to the error path.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.internal.billing.AmazonStoreClient;
import com.obtarel.west.lcd.sdk.internal.billing.StoreErrorException;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AmazonPurchaseListener implements AmazonStoreClient.PurchaseListener {
    final LcdWebViewClient client;
    final ProxyRequests.ResultCallback callback;

    AmazonPurchaseListener(LcdWebViewClient client, ProxyRequests.ResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onPurchased(String amazonUserId, String receiptId) {
        try {
            JSONObject jsonReceiptIds = new JSONObject();
            jsonReceiptIds.put("amzUserId", amazonUserId);
            // Wraps the one receipt id in an array, so this receipt has the same shape as the
            // receipt lists built for pending receipts.
            jsonReceiptIds.put("receiptIds", new JSONArray(Arrays.asList(new String[]{receiptId})));

            JSONObject res = new JSONObject();
            // The receipt is stored as JSON text rather than a nested object, e.g. the text
            // {"amzUserId":"u1","receiptIds":["r1"]}. The Amazon branch of the consume request
            // parses that text back.
            res.put("receipt", jsonReceiptIds.toString());
            callback.onResult(200, res);
        } catch (JSONException exception) {
            callback.onError(exception);
        }
    }

    @Override
    public final void onPurchaseFailed(AmazonStoreClient.AmazonRequestStatus status) {
        if (status == AmazonStoreClient.AmazonRequestStatus.FAILED_OR_CANCELED) {

            // 409 is sent with no body, and RespondToWebTask sends an empty object in its place.
            callback.onResult(409, null);
        } else {
            callback.onError(new StoreErrorException(status));
        }
    }
}
