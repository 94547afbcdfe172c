/*
 * Converts the receipts the Amazon store reports into one JSON answer keyed by the map's keys. A
 * failed receipt request is reported through the error path.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.internal.billing.AmazonStoreClient;
import com.obtarel.west.lcd.sdk.internal.billing.StoreErrorException;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AmazonReceiptListener implements AmazonStoreClient.ReceiptListener {
    final LcdWebViewClient client;
    final ProxyRequests.ResultCallback callback;

    AmazonReceiptListener(LcdWebViewClient client, ProxyRequests.ResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onReceiptsReceived(String amazonUserId, Map<String, List<String>> receipts) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Each entry becomes a text value, e.g. key s1 with [r1, r2] maps to the text
            // {"amzUserId":"u","receiptIds":["r1","r2"]}. An empty map still answers 200 with {}.
            for (Map.Entry<String, List<String>> entry : receipts.entrySet()) {
                JSONObject jsonInner = new JSONObject();
                jsonInner.put("amzUserId", amazonUserId);
                jsonInner.put("receiptIds", new JSONArray(entry.getValue()));
                String receiptInfo = jsonInner.toString();
                jsonObject.put(entry.getKey(), receiptInfo);
            }
            callback.onResult(200, jsonObject);
        } catch (JSONException exception) {
            callback.onError(exception);
        }
    }

    @Override
    public final void onReceiptsFailed(AmazonStoreClient.AmazonRequestStatus status) {
        // Every failed status here goes to the error path, and ResultResponder answers it as 500
        // with the exception's message.
        callback.onError(new StoreErrorException(status));
    }
}
