/*
 * Runs on the UI thread after WebViewController.start posts it. It puts a new CustomWebView into
 * the controller's shared webView field and picks a URL and headers from the action. It then loads
 * the page, arms a load timeout and moves the process to STARTED.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;
import com.obtarel.west.lcd.sdk.internal.session.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

/**
 * The runnable task to load Web contents.
 */
final class WebViewLoader implements Runnable {
    final WebViewController owner;
    final Activity activity;
    final JSONObject data;
    final WebViewController.WebViewAction action;

    WebViewLoader(WebViewController owner, Activity activity, JSONObject data, WebViewController.WebViewAction action) {
        this.owner = owner;
        this.activity = activity;
        this.data = data;
        this.action = action;
    }

    /**
     * Load with crafted URL and headers.
     */
    public final void run() {
        // create WebView
        owner.webView = new CustomWebView(this.activity);
        owner.webView.setWebViewClient(new LcdWebViewClient(this.activity, this.data));

        // set path with action and locale
        final String webUrl;
        // Stays empty for actions other than INVITATION, so loadUrl then sends no extra headers.
        final Map<String, String> headers = new HashMap<String, String>();
        if (action == WebViewController.WebViewAction.INVITATION) {
            webUrl = "https://" + WebViewController.getHost() + WebViewController.WebViewAction.getPath(action) + "?locale=" + Locale.getDefault();
            // Add auth header for invitation page.
            headers.put("Authorization", "Bearer " + SessionManager.getAccessToken());
            headers.put("X-LCD-BundleId", SdkConfig.getPackageName());
            headers.put("X-LCD-SignatureHash", SdkConfig.getSignatureHash());
            headers.put("Accept", "*");
        }
        else {
            webUrl = "https://" + WebViewController.getHost() + "/LCDWeb.html?action=" + WebViewController.WebViewAction.getPath(action) + "&locale=" + Locale.getDefault();
        }
        Logger.debug(WebViewController.logTag, "Web URL : " + webUrl);
        owner.webView.loadUrl(webUrl, headers);
        owner.timeoutTimer = new Timer();
        // After 10000 ms, unless cancelLoadTimeout runs first, LoadTimeoutTask resets the
        // controller with a network error.
        owner.timeoutTimer.schedule(owner.new LoadTimeoutTask(), 10000L);
        // setProcess fires onSDKWebViewProcess only when the value changes.
        owner.setProcess(LCDSDK.SDKWebViewProcess.STARTED);
    }
}
