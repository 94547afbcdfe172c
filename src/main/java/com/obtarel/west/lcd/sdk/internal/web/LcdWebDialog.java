/*
 * Full-window, transparent dialog that shows the single web view held by WebViewController. It
 * forwards the back key and its own attachment to the page as JavaScript calls. The constructor
 * moves the shared web view out of any earlier parent into a fresh layout, so one web view
 * instance is reused across dialogs. When the SDK config asks for full screen, the title is
 * dropped and the fullscreen flag is set before content is added.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;

/**
 * Dialog holding the shared SDK web view.
 */
public class LcdWebDialog extends Dialog {

    private static final String TAG = LcdWebDialog.class.getSimpleName();

    public LcdWebDialog(Activity activity) {
        super(activity, android.R.style.Theme_Panel);

        // requestWindowFeature must run before setContentView, which is why this check comes
        // first.
        if (SdkConfig.isFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        LinearLayout linearLayout = new LinearLayout(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // A view can have only one parent, so the web view is detached from its previous container
        // before it is added here; otherwise addView would throw.
        ViewParent parent = WebViewController.getInstance().getWebView().getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(WebViewController.getInstance().getWebView());
        }

        linearLayout.addView(WebViewController.getInstance().getWebView(), layoutParams);

        setContentView(linearLayout, layoutParams);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug(TAG, "keyCode: " + keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Back is handed to the page's onBackKeyDown handler, and returning false reports
                // the key as not consumed here.
                String url = "javascript:onBackKeyDown()";
                Logger.debug(TAG, "url: " + url);
                WebViewController.getInstance().getWebView().loadUrl(url);

                return false;

            case KeyEvent.KEYCODE_SEARCH:

                // The search key is consumed and does nothing else.
                return true;
        }

        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Waits 200 ms on this thread before calling the page's onAttachedWebView handler.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String url = "javascript:onAttachedWebView()";
        Logger.debug(TAG, "url: " + url);
        WebViewController.getInstance().getWebView().loadUrl(url);
    }
}
