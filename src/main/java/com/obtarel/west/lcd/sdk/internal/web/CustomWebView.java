/*
 * Sets up a web view for the SDK pages with JavaScript, DOM storage, a private database directory
 * and a transparent background. Each orientation change is passed into the page as a JavaScript
 * call.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.internal.log.Logger;

public class CustomWebView extends WebView {

    private static final String TAG = CustomWebView.class.getSimpleName();

    public CustomWebView(Context context) {
        super(context);
        CookieSyncManager.createInstance(getContext());
        CookieSyncManager.getInstance().startSync();

        setVerticalScrollbarOverlay(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLightTouchEnabled(true);
        getSettings().setDomStorageEnabled(true);

        // Database storage goes into the app-private directory named localstorage.
        String appCachePath = getContext().getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
        getSettings().setDatabasePath(appCachePath);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation is sent as a quoted number, e.g. landscape (2) gives
        // javascript:onOrientationScreen("2");
        String url = "javascript:onOrientationScreen(\"" + newConfig.orientation + "\");";
        Logger.debug(TAG, url);
        loadUrl(url);
    }
}
