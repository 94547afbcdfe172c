/*
 * Acts as the native side of a bridge from the SDK web page. Links with the lcd scheme are caught:
 * their host names the method, the path carries a request id, and the data query parameter carries
 * URL-encoded JSON. Calls are accepted only while the web view shows an https page on
 * WebViewController's host. Each request gets a ResultResponder that later calls the page's
 * respondToWeb function with that id, so store, sign-in and sharing work can answer asynchronously
 * from other classes. Page load errors are turned into a network error object and handed to
 * WebViewController.reset.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.auth.FacebookAuth;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleAccountPicker;
import com.obtarel.west.lcd.sdk.internal.auth.GoogleAuthRecovery;
import com.obtarel.west.lcd.sdk.internal.account.UserAccount;
import com.obtarel.west.lcd.sdk.internal.billing.AmazonStoreClient;
import com.obtarel.west.lcd.sdk.internal.billing.GoogleBillingClient;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles "lcd://" requests coming from the SDK web page and answers them through the web view.
 */
public class LcdWebViewClient extends WebViewClient {

    static final String TAG = LcdWebViewClient.class.getSimpleName();

    /**
     * Used to start activities and sign-in flows, and by ResultResponder to post answers onto the
     * UI thread.
     */
    Activity activity;
    /**
     * Returned unchanged as the body of getRequestParameter.
     */
    private JSONObject requestParameter;

    public LcdWebViewClient(Activity activity, JSONObject requestParameter) {
        this.activity = activity;
        this.requestParameter = requestParameter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        Logger.debug(TAG, "url: " + url);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        Logger.debug(TAG, "scheme: " + scheme);
        // Any other scheme loads under the default WebViewClient behavior.
        if (!"lcd".equals(scheme)) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        // Only the LCD pages may call the SDK.
        Uri page = Uri.parse(String.valueOf(view.getUrl()));
        // String.valueOf turns a missing page URL into the text null, which has no scheme, so the
        // call is refused. Returning true stops the lcd link from loading, and no answer is sent.
        if (!"https".equals(page.getScheme()) || !WebViewController.getHost().equals(page.getHost())) {
            return true;
        }
        // Every accepted lcd call, even logger, cancels the pending load timeout.
        WebViewController.getInstance().cancelLoadTimeout();
        String method = uri.getHost();
        Logger.debug(TAG, "method: " + method);
        if ("showWebView".equals(method)) {

            // The loading indicator is shown only if the web view has not already reached the
            // APPEARED state.
            if (WebViewController.getInstance().getProcess() != LCDSDK.SDKWebViewProcess.APPEARED) {
                WebViewController.getInstance().showLoading();
            }

        } else if ("logger".equals(method)) {

            try {
                String loggerMethod = uri.getPath();
                // The logger path picks the level; any path other than /warn, /info or /debug logs
                // nothing.
                String message = URLDecoder.decode(uri.getQueryParameter("message"), "UTF-8");
                if ("/warn".equals(loggerMethod)) {
                    Logger.warn(TAG, "JS log : " + message);
                } else if ("/info".equals(loggerMethod)) {
                    Logger.info(TAG, "JS log : " + message);
                } else if ("/debug".equals(loggerMethod)) {
                    Logger.debug(TAG, "JS log : " + message);
                }
            } catch (UnsupportedEncodingException ignored) {
            }

        } else {

            final String requestId;
            {
                // The first path segment is the request id, e.g. /17 splits into an empty string
                // and 17, giving 17. A path of / yields no segments and a null id.
                String[] paths = uri.getPath().split("/");
                if (paths.length >= 2) {
                    requestId = paths[1];
                } else {
                    requestId = null;
                }
            }

            Logger.debug(TAG, "method: " + method);
            Logger.debug(TAG, "id: " + requestId);

            // One responder per call carries the id and this web view; the branches below answer
            // through it, and a method name that matches no branch gets no answer.
            final ProxyRequests.ResultCallback callback = new ResultResponder(this, requestId, view);

            String data = uri.getQueryParameter("data");
            Logger.debug(TAG, "data: " + data);

            JSONObject jsonData = null;
            // Bad encoding or bad JSON in data is answered as an error right away, and the call
            // stops there.
            if (data != null && !data.isEmpty()) {
                try {
                    jsonData = new JSONObject(URLDecoder.decode(data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    callback.onError(e);
                    return true;
                } catch (JSONException e) {
                    callback.onError(e);
                    return true;
                }
            } else if (!"closeWebView".equals(method)) {
                // a call without data finds none of its fields, and answers "No value for ..."
                jsonData = new JSONObject();
            }
            Logger.debug(TAG, "jsonData: " + jsonData);

            try {
                if ("closeWebView".equals(method)) {
                    // closeWebView hides the loading view and passes the data, which is null when
                    // none was sent, to reset; it sends no answer to the page.
                    WebViewController.getInstance().hideLoading();
                    WebViewController.getInstance().reset(jsonData);
                } else if ("getCapabilities".equals(method)) {
                    // Capabilities, credentials, account settings, browser launch and sharing are
                    // answered by ProxyRequests through the same responder.
                    ProxyRequests.sendCapabilities(callback);
                } else if ("setStoreType".equals(method)) {
                    // storeType is required; a missing key throws JSONException, which the catch
                    // at the end answers as an error.
                    final String storeType = jsonData.getString("storeType");
                    String googleClientId = null;
                    String googleSenderId = null;
                    // The Google ids are optional and read in order. If googleClientId is missing,
                    // both stay null; if only googleSenderId is missing, the client id is kept,
                    // e.g. {storeType, googleClientId: c} passes c and null.
                    try {
                        googleClientId = jsonData.getString("googleClientId");
                        googleSenderId = jsonData.getString("googleSenderId");
                    } catch (JSONException ignored) {
                    }
                    ProxyRequests.initStoreIdentifiers(activity, UserAccount.parseStoreType(storeType), googleClientId, googleSenderId, callback);
                } else if ("getRequestParameter".equals(method)) {
                    callback.onResult(200, requestParameter);
                } else if ("getCredentials".equals(method)) {
                    ProxyRequests.sendCredentials(callback);
                } else if ("getGoogleAccount".equals(method)) {

                    // Sign-in helpers get the responder and answer the request themselves once
                    // their flow ends.
                    GoogleAccountPicker googleAuth = new GoogleAccountPicker(activity, callback);
                    googleAuth.start();
                } else if ("getGoogleAuth".equals(method)) {

                    String googleAccount = jsonData.getString("googleAccount");
                    GoogleAuthRecovery googleRecovery = new GoogleAuthRecovery(activity, googleAccount, callback);
                    googleRecovery.start();
                } else if ("getAmazonAuth".equals(method)) {

                    // The proxy activity runs the Amazon sign-in and answers the stored request.
                    WebViewController.getInstance().setRequest(callback);
                    Intent intent = new Intent(activity, SDKWebViewProxyActivity.class);
                    // The same proxy activity is started for Google purchases with a different
                    // requestCode extra; the callback stored on the controller is how a later
                    // answer reaches this request.
                    intent.putExtra("requestCode", 353);
                    activity.startActivity(intent);
                } else if ("saveSessionResponse".equals(method)) {

                    ProxyRequests.applyAccountSettings(activity, jsonData, callback);
                } else if ("launchBrowser".equals(method)) {
                    String targetUrl = jsonData.getString("url");
                    ProxyRequests.openUrlInBrowser(activity, targetUrl, callback);
                } else if ("getFacebookToken".equals(method)) {

                    String facebookAppId = jsonData.getString("facebookAppId");
                    FacebookAuth facebookAuth = new FacebookAuth(activity, facebookAppId, callback);
                    facebookAuth.start();
                } else if ("sendExternalMessage".equals(method)) {

                    ProxyRequests.shareContent(activity, jsonData, callback);
                } else if ("getPendingReceipt".equals(method)) {

                    final List<String> skus = new ArrayList<String>();
                    // skus is read before the store type is checked, so a request without it fails
                    // with a JSON error even for an unsupported store.
                    JSONArray skusJson = jsonData.getJSONArray("skus");
                    for (int i = 0; i < skusJson.length(); i++) {
                        skus.add(skusJson.getString(i));
                    }

                    if (SdkConfig.getStoreType() == StoreAccount.StoreType.GOOGLE) {

                        // The same responder serves as both the task's out-of-band error callback
                        // and its result callback.
                        GoogleBillingClient.connect(activity, new PendingReceiptTask(this, callback, skus, callback));
                    } else if (SdkConfig.getStoreType() == StoreAccount.StoreType.AMAZON) {

                        AmazonStoreClient.getPendingReceipts(skus, new AmazonReceiptListener(this, callback));
                    } else {
                        // Stores other than Google and Amazon get an UnsupportedOperationException
                        // answer naming the store type.
                        String error = String.format("'getPendingReceipt' for StoreType %s is unsupported", SdkConfig.getStoreType());
                        Logger.info(TAG, error);
                        callback.onError(new UnsupportedOperationException(error));
                    }
                } else if ("consume".equals(method)) {

                    if (SdkConfig.getStoreType() == StoreAccount.StoreType.GOOGLE) {

                        final List<String> skus = new ArrayList<String>();
                        // On Google the skus list is read only here, while the Amazon branch reads
                        // a receipt instead.
                        JSONArray skusJson = jsonData.getJSONArray("skus");
                        for (int i = 0; i < skusJson.length(); i++) {
                            skus.add(skusJson.getString(i));
                        }
                        GoogleBillingClient.connect(activity, new ConsumeTask(this, callback, skus, callback));
                    } else if (SdkConfig.getStoreType() == StoreAccount.StoreType.AMAZON) {

                        // receipt is the JSON text AmazonPurchaseListener produces, e.g.
                        // {"amzUserId":"u","receiptIds":["r1","r2"]}, so r1 and then r2 are
                        // consumed. A receipt without receiptIds fails with a JSON error before
                        // any consume.
                        final String receiptInfo = jsonData.getString("receipt");
                        final JSONObject receiptIdsJson = new JSONObject(receiptInfo);
                        final JSONArray receiptJson = receiptIdsJson.getJSONArray("receiptIds");
                        for (int i = 0; i < receiptJson.length(); i++) {
                            String receiptId = receiptJson.getString(i);
                            AmazonStoreClient.consumeReceipt(receiptId);
                        }
                        // Answers 200 with no body once every consumeReceipt call has returned.
                        callback.onResult(200, null);
                    } else {
                        String error = String.format("'consume' for StoreType %s is unsupported", SdkConfig.getStoreType());
                        Logger.info(TAG, error);
                        callback.onError(new UnsupportedOperationException(error));
                    }
                } else if ("purchase".equals(method)) {
                    if (SdkConfig.getStoreType() == StoreAccount.StoreType.GOOGLE) {
                        // Google purchases run in the proxy activity; the stored callback is the
                        // route back to this request, and the sku travels as an extra.
                        WebViewController.getInstance().setRequest(callback);
                        Intent intent = new Intent(activity, SDKWebViewProxyActivity.class);
                        intent.putExtra("requestCode", GoogleBillingClient.PURCHASE_REQUEST_CODE);
                        intent.putExtra("sku", jsonData.getString("sku"));
                        activity.startActivity(intent);
                    } else if (SdkConfig.getStoreType() == StoreAccount.StoreType.AMAZON) {
                        String sku = jsonData.getString("sku");
                        // AmazonPurchaseListener answers this request, with 409 for a failed or
                        // canceled purchase.
                        AmazonStoreClient.purchase(sku, new AmazonPurchaseListener(this, callback));
                    } else {
                        String error = String.format("'purchase' for StoreType %s is unsupported", SdkConfig.getStoreType());
                        Logger.info(TAG, error);
                        callback.onError(new UnsupportedOperationException(error));
                    }
                }
            } catch (JSONException e) {
                // A missing or mistyped field in any branch ends here as an error answer.
                callback.onError(e);
            }
            Logger.debug(TAG, "shouldOverrideUrlLoading: true");
        }

        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.warn(TAG, "error code: " + errorCode);
        Logger.warn(TAG, "error description: " + description);
        Logger.warn(TAG, "error url: " + failingUrl);

        // Example: code -2 gives {"error":{"type":"network","code":-2,"message":...}}, which is
        // passed to reset.
        JSONObject object = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("type", "network");
            error.put("code", errorCode);
            error.put("message", description);
            object.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure here is rethrown unchecked, so reset is never called with a partial
            // object.
            throw new IllegalStateException(e);
        }
        WebViewController.getInstance().reset(object);
    }

}
