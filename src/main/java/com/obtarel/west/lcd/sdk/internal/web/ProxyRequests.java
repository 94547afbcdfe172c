/*
 * Handles requests from the SDK web view that need native data or device features, each answering
 * through a ResultCallback with an HTTP-style status and a JSON object. sendCapabilities and
 * sendCredentials gather values from SdkConfig and SessionManager. initStoreIdentifiers saves the
 * store settings and starts StoreIdentifierTask, which collects identifiers and then calls
 * sendCapabilities. shareContent builds an intent for the requested share source. If an app can
 * handle that intent, shareContent hands it to SDKWebViewProxyActivity through WebViewController,
 * and ResultForwarder relays the activity result back to the callback.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.ClipboardManager;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;
import com.obtarel.west.lcd.sdk.internal.session.SessionManager;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProxyRequests {
    static final String logTag = ProxyRequests.class.getSimpleName();

    /**
     * Values are read at call time; when StoreIdentifierTask calls this, advertisingId and
     * deviceToken hold whatever that task just stored.
     */
    static void sendCapabilities(ResultCallback callback) throws JSONException {
        JSONObject capabilities = new JSONObject();

        capabilities.put("bundleId", SdkConfig.getPackageName());
        capabilities.put("signatureSHA1", SdkConfig.getSignatureHash());
        capabilities.put("storeType", SdkConfig.getStoreType());
        capabilities.put("googleClientId", SdkConfig.getGoogleClientId());
        capabilities.put("advertisingId", SdkConfig.getAdvertisingId());
        capabilities.put("deviceToken", SdkConfig.getRegistrationId());
        capabilities.put("appVersion", SdkConfig.getAppVersion());
        capabilities.put("sdkVersion", SdkConfig.getSdkVersion());
        capabilities.put("sandbox", SdkConfig.isSandbox());
        capabilities.put("staging", SdkConfig.isStaging());
        capabilities.put("deviceName", SdkConfig.getDeviceModel());
        capabilities.put("manufacturer", SdkConfig.getDeviceManufacturer());
        capabilities.put("osVersion", SdkConfig.getOsVersion());
        capabilities.put("locale", SdkConfig.getLocale());
        capabilities.put("carrier", SdkConfig.getNetworkOperator());
        capabilities.put("networkType", SdkConfig.getNetworkType());
        capabilities.put("deviceWidth", SdkConfig.getScreenWidth());
        capabilities.put("deviceHeight", SdkConfig.getScreenHeight());
        capabilities.put("timeZoneName", SdkConfig.getTimeZoneId());
        capabilities.put("timeZoneOffset", SdkConfig.getTimeZoneOffset());
        capabilities.put("accessToken", SessionManager.getAccessToken());
        capabilities.put("referrer", SdkConfig.getReferrer());
        capabilities.put("developer", SdkConfig.isSampleAppInstalled());

        // only the keys are logged, the values hold the access token
        Logger.verbose(logTag, "Capabilities: " + capabilities.names());

        // Success is always 200; a JSONException from building the object propagates to the caller
        // instead of reaching the callback.
        callback.onResult(HttpURLConnection.HTTP_OK, capabilities);
    }

    static void sendCredentials(ResultCallback callback) throws JSONException {
        JSONObject credentials = new JSONObject();
        credentials.put("mobageId",
                SessionManager.getUserId());
        credentials.put("mobageGamertag",
                SessionManager.getNickname());
        credentials.put("mobagePassword",
                SessionManager.getPassword());
        credentials.put("mobageFacebookId",
                SessionManager.getFacebookId());
        JSONArray googleAccounts = new JSONArray();
        // Accounts are copied in list order, and an empty list gives an empty array.
        List<String> accounts = SessionManager.getGoogleAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            googleAccounts.put(accounts.get(i));
        }
        credentials.put("googleAccounts", googleAccounts);
        // only the keys are logged, the values hold the password
        Logger.verbose(logTag, "Credentials: " + credentials.names());
        callback.onResult(HttpURLConnection.HTTP_OK, credentials);
    }
    static void initStoreIdentifiers(Activity activity,
            StoreAccount.StoreType storeType, String googleClientId, String googleSenderId, ResultCallback callback) {
        // Settings are saved synchronously before the task starts, so the worker thread reads the
        // sender ID set here.
        SdkConfig.setStoreType(storeType);
        SdkConfig.setGoogleClientId(googleClientId);
        SdkConfig.setGoogleSenderId(googleSenderId);
        // The callback is answered later by the task's onPostExecute with the capabilities object,
        // not by this method.
        StoreIdentifierTask task = new StoreIdentifierTask(storeType, activity, callback);
        task.execute();
    }

    static void applyAccountSettings(Activity activity,JSONObject session, ResultCallback callback) {
        try {
            // The new session is applied before stored sessions are cleared; a JSONException from
            // either call goes to onError, and no success is sent.
            SessionManager.applySession(session);
            SessionManager.clearSessions(activity.getApplicationContext());
            callback.onResult(HttpURLConnection.HTTP_OK, new JSONObject());

        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    static void openUrlInBrowser(Activity activity,String url, ResultCallback callback) throws JSONException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // This extra carries the host app's package name, which the browser can use to reuse one
        // window for links from this app.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
        activity.startActivity(intent);
        // Success is reported as soon as the browser is launched, without waiting for it.
        callback.onResult(HttpURLConnection.HTTP_OK, new JSONObject());
    }

    /**
     * True only for a non-null intent that at least one activity can handle; a null intent or a
     * null query result gives false.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        boolean result = false;
        if (intent != null) {
            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
            if (infos != null) {
                result = (infos.size() != 0);
            }
        }
        return result;
    }

    static void shareContent(Activity activity, JSONObject options, ResultCallback callback) throws JSONException {
        // A missing source key throws JSONException out to the caller before any share is
        // attempted.
        String type = options.getString("source");

        // Unable to find app
        JSONObject errorResponse = new JSONObject();
        // Prepared in advance and sent, with 404, only when no installed activity can handle the
        // built intent.
        errorResponse.put("error", "Can't find the app");

        // Execute intent
        Intent shareIntent = null;
        // The source is matched case-insensitively against four names; any other value copies the
        // message to the clipboard instead.
        if (type != null && "SMS".equals(type.toUpperCase(Locale.ENGLISH))) {
            shareIntent = new Intent(Intent.ACTION_VIEW);
            shareIntent.putExtra("sms_body", options.getString("message"));
            shareIntent.setType("vnd.android-dir/mms-sms");
        } else if (type != null && "EMAIL".equals(type.toUpperCase(Locale.ENGLISH))) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            // With ACTION_SEND, the message/rfc822 type limits matches to apps that accept mail
            // messages.
            shareIntent.setType("message/rfc822");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, options.getString("subject"));
            shareIntent.putExtra(Intent.EXTRA_TEXT, options.getString("message"));
        } else if (type != null && "FACEBOOK".equals(type.toUpperCase(Locale.ENGLISH))) {
            // This is an explicit component intent, so the resolve check below fails when that
            // package is not installed, producing the 404 reply.
            shareIntent = new Intent();
            shareIntent.setClassName("com.facebook.orca",
                    "com.facebook.platform.common.activity.PlatformActivity");
            shareIntent.putExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", 20141107);

            Bundle bridgeArgs = new Bundle();
            bridgeArgs.putString("action_id", null);
            bridgeArgs.putString("app_name", null);
            shareIntent.putExtra(
                    "com.facebook.platform.protocol.BRIDGE_ARGS",bridgeArgs);
            shareIntent.putExtra(
                    "com.facebook.platform.protocol.PROTOCOL_ACTION",
                    "com.facebook.platform.action.request.MESSAGE_DIALOG");
            shareIntent.putExtra(
                    "com.facebook.platform.extra.APPLICATION_ID",
                    options.getString("facebookAppId"));

            Bundle methodArgs = new Bundle();
            methodArgs.putString("LINK",options.getString("link"));
            methodArgs.putString("TITLE", options.getString("name"));
            methodArgs.putString("SUBTITLE", options.getString("caption"));
            methodArgs.putString("IMAGE", options.getString("picture"));
            methodArgs.putString("DESCRIPTION", options.getString("description"));
            methodArgs.putBoolean("DATA_FAILURES_FATAL", false);
            shareIntent.putExtra(
                    "com.facebook.platform.protocol.METHOD_ARGS", methodArgs);
        } else if (type != null && "LINE".equals(type.toUpperCase(Locale.ENGLISH))) {
            try {
                shareIntent = Intent.parseUri(
                        "line://msg/text/"
                        + URLEncoder.encode(options.getString("message"), "utf-8"),
                        Intent.URI_INTENT_SCHEME);
            } catch (UnsupportedEncodingException e) {
                callback.onError(e);
            } catch (URISyntaxException e) {
                callback.onError(e);
            }
        } else {
            // Do the Copy clipboard
            ClipboardManager clipboard =
                    (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // A clipboard copy needs no activity, so shareIntent stays null and the null check
            // below ends the call.
            clipboard.setText(options.getString("message"));
        }

        if (shareIntent == null) {
            // Success here carries a null response object rather than an empty one.
            callback.onResult(HttpURLConnection.HTTP_OK, null);
            return;
        }

        if (canResolveIntent(activity.getApplicationContext(), shareIntent)) {
            // The handler must be stored before the proxy activity starts, because its
            // onActivityResult reads the handler and then clears it.
            WebViewController.getInstance().setActivityResultHandler(new ResultForwarder(callback));
            // The intent is passed through the controller instead of as an extra; the proxy
            // activity launches it for a result and then clears it.
            WebViewController.getInstance().setProxyIntent(shareIntent);
            Intent intent = new Intent(activity, SDKWebViewProxyActivity.class);
            // The proxy activity reads this extra and uses it as the startActivityForResult
            // request code when it matches none of its special codes.
            intent.putExtra("requestCode", 10310);
            activity.startActivity(intent);
        } else {
            callback.onResult(HttpURLConnection.HTTP_NOT_FOUND, errorResponse);
        }
    }

    /**
     * Adapts a proxy activity result to a ResultCallback: the reply is always 200 with a
     * resultCode field, so a cancelled share gives {"resultCode": 0}.
     */
    private static final class ResultForwarder implements WebViewController.ActivityResultHandler {
        private ResultCallback resultCallback;
        ResultForwarder(ResultCallback callback) {
            this.resultCallback = callback;
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            Logger.info(logTag, "Get result from post message : " + requestCode + " : " + resultCode);
            try {
                JSONObject response = new JSONObject();
                response.put("resultCode", resultCode);
                this.resultCallback.onResult(HttpURLConnection.HTTP_OK, response);
            } catch (JSONException e) {
                this.resultCallback.onError(e);
            }
        }
    }

    /**
     * Response codes use HttpURLConnection constants: 200 for success and 404 when no app can take
     * a share.
     */
    public static interface ResultCallback {
        void onResult(int responseCode, JSONObject responseObject);
        void onError(Exception error);
    }

}
