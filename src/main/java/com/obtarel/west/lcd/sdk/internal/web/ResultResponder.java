/*
 * Answers one page request on the UI thread of the client's activity. Results go through
 * RespondToWebTask with their own status, and errors go through ErrorResponseTask with status 500.
 * Both paths post a Runnable with runOnUiThread, so loadUrl is only called from there.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.internal.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class ResultResponder implements ProxyRequests.ResultCallback {
    final LcdWebViewClient client;
    final String requestId;
    final WebView webView;

    ResultResponder(LcdWebViewClient client, String requestId, WebView webView) {
        this.client = client;
        this.requestId = requestId;
        this.webView = webView;
    }

    @Override
    public final void onResult(final int statusCode, final JSONObject data) {
        client.activity.runOnUiThread(new RespondToWebTask(this, data, statusCode));
    }

    @Override
    public final void onError(final Exception error) {
        JSONObject resultData = new JSONObject();
        try {
            // String.valueOf turns a missing message into the text null, giving {"error":"null"}.
            // If building the body fails, the empty object is still sent.
            resultData.put("error", String.valueOf(error.getMessage()));
        } catch (JSONException e) {
            Logger.error(LcdWebViewClient.TAG, "Failed to create result data for 'JSON format error'");
        }
        client.activity.runOnUiThread(new ErrorResponseTask(this, resultData));
    }
}
