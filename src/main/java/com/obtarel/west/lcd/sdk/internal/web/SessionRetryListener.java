/*
 * Finishes a request that got a 401 once the session restart completes. On success it resends the
 * original request with sessionRetry true; when the original path was /session, it instead passes
 * the new session response straight to the caller. On failure it reports the restart error to the
 * original callback.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.LCDError;

import org.json.JSONObject;

final class SessionRetryListener implements WebViewController.WebViewCallback {
    final HttpRequestTask request;

    SessionRetryListener(HttpRequestTask request) {
        this.request = request;
    }

    @Override
    public final void onSuccess(JSONObject responseJson) {
        if ("/session".equals(request.path)) {
            request.callback.onSuccess(responseJson);
        } else {
            HttpRequests.sendRequestInternal(request.activity, request.headers,
                    request.method, request.path, request.params,
                    request.body, request.callback, true);
        }
    }

    @Override
    public final void onFailure(LCDError error) {
        request.callback.onFailure(error);
    }
}
