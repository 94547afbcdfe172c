/*
 * Turns the two outcomes of an analytics request into one onComplete call. A null error means
 * success.
 */
package com.obtarel.west.lcd.sdk;

import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import org.json.JSONObject;

/**
 * Request callback adapter for {@link LCDSDK#reportEvent(String, String, Long, String, String, LCDSDK.ReportEventCallback)}.
 */
final class ReportCallbackAdapter implements WebViewController.WebViewCallback {
    final LCDSDK.ReportEventCallback callback;

    ReportCallbackAdapter(LCDSDK.ReportEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // reportEvent's five-argument overload passes a null callback, so both paths must check
        // for null.
        if (callback != null) {
            callback.onComplete(null);
        }
    }

    @Override
    public final void onFailure(LCDError errorInfo) {
        if (callback != null) {
            callback.onComplete(errorInfo);
        }
    }
}
