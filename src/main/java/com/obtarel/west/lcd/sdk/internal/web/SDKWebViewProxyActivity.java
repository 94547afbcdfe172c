/*
 * Hosts SDK flows that need their own Activity. In onCreate it registers itself with
 * WebViewController, then uses the requestCode extra to choose one of three actions: a Google
 * billing purchase, the AmazonAuth flow, or launching the intent stored in WebViewController for a
 * result. The result goes to the handler stored in WebViewController, which is then cleared before
 * the activity finishes. On destroy, the controller is resumed.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.obtarel.west.lcd.sdk.internal.auth.AmazonAuth;
import com.obtarel.west.lcd.sdk.internal.billing.GoogleBillingClient;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;

public class SDKWebViewProxyActivity extends Activity {

    private static String logTag = SDKWebViewProxyActivity.class.getSimpleName();

    /**
     * Stays -1 until onCreate reads the extra; onPause and onResume compare it with 353.
     */
    private int requestCode = -1;

    /**
     * Set when the activity pauses during the 353 flow, so the next onResume knows the user has
     * returned from that flow.
     */
    private boolean pausedForWebFlow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewController.getInstance().setActivity(this);
        WebViewController.getInstance().setProxyActivity(this);
        if (SdkConfig.isFullScreen()) {
            // requestWindowFeature has to run before any content is set, which is why it comes
            // early in onCreate.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Bundle bundle = this.getIntent().getExtras();
        // Starting intents must carry a requestCode extra, as shareContent puts on its intent.
        requestCode = bundle.getInt("requestCode");
        Logger.debug(logTag, "onCreate requestCode : " + requestCode);
        if (requestCode == GoogleBillingClient.PURCHASE_REQUEST_CODE) {
            String sku = this.getIntent().getExtras().getString("sku");
            ProxyRequests.ResultCallback resultCallback = WebViewController.getInstance().getRequest();
            GoogleBillingClient.connect(this, new PurchaseReceiptTask(this, resultCallback, sku, resultCallback));
        } else if (requestCode == 353) {
            ProxyRequests.ResultCallback resultCallback = WebViewController.getInstance().getRequest();
            AmazonAuth amazonAuth = new AmazonAuth(this, resultCallback);
            amazonAuth.start();
        } else {
            Intent proxyIntent = WebViewController.getInstance().getProxyIntent();
            // The extra's code is reused as the request code, so the handler gets it back; the
            // stored intent is then cleared so it is launched only once.
            startActivityForResult(proxyIntent, requestCode);
            WebViewController.getInstance().setProxyIntent(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.info(logTag, "onActivityResult requestCode : " + requestCode);
        WebViewController.ActivityResultHandler resultHandler =
                WebViewController.getInstance().getActivityResultHandler();
        if (resultHandler != null) {
            resultHandler.onActivityResult(requestCode, resultCode, intent);
        }
        // The handler is used once and then cleared, so a later proxy activity cannot reply to an
        // old callback.
        WebViewController.getInstance().setActivityResultHandler(null);
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(logTag, "proxyActivity onResume()");
        // Only after a pause in the 353 flow: coming back here reports RESULT_CANCELED to any
        // stored handler after a 1.5 second wait.
        if (this.requestCode == 353 && pausedForWebFlow) {
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException iex) {
            }
            WebViewController.ActivityResultHandler handler =
                    WebViewController.getInstance().getActivityResultHandler();
            if (handler != null) {
                handler.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        }
    }
    @Override
    protected void onPause() {
        if (this.requestCode == 353) {
            pausedForWebFlow = true;
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        Logger.info(logTag, "onDestory of proxyActivity");
        if (WebViewController.getInstance() != null) {
            // Resumes the web view controller once the proxy goes away, whichever branch ran.
            WebViewController.getInstance().onResume();
        }
        super.onDestroy();
    }
}
