/*
 * Runnable that delivers one answer to the page by loading a respondToWeb JavaScript call with the
 * request id, status and body.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.internal.log.Logger;

import org.json.JSONObject;

final class RespondToWebTask implements Runnable {
    final ResultResponder parent;
    final JSONObject response;
    final int statusCode;

    RespondToWebTask(ResultResponder responder, JSONObject response, int statusCode) {
        this.parent = responder;
        this.response = response;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        // A null body is sent as {}, e.g. id 17 and status 409 give javascript:respondToWeb("17",
        // 409, {});
        JSONObject data = null != this.response ? this.response : new JSONObject();

        String url = "javascript:respondToWeb(\"" + parent.requestId + "\", " + statusCode + ", " + data.toString() + ");";
        Logger.debug(LcdWebViewClient.TAG, "url: " + url);
        parent.webView.loadUrl(url);
    }
}
