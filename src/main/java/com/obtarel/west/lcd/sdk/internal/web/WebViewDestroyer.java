/*
 * Stops, clears and destroys the controller's shared WebView on the UI thread, as posted by reset,
 * then nulls the field so start can accept a new run.
 */
package com.obtarel.west.lcd.sdk.internal.web;

/**
 * The runnable task to close WebView.
 */
final class WebViewDestroyer implements Runnable {
    final WebViewController owner;

    WebViewDestroyer(WebViewController owner) {
        this.owner = owner;
    }

    public final void run() {
        if (this.owner.webView != null) {
            this.owner.webView.stopLoading();
            this.owner.webView.removeAllViews();
            this.owner.webView.destroy();
            this.owner.webView = null;
        }
    }
}
