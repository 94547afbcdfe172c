/*
 * Entry points that Unity calls to run SDK operations. openSDKWebView reads a request ID from the
 * JSON parameters, builds a UnityOpenSDKWeb reply target, and either opens the invitation UI or
 * starts the web view with the action given by name. executeSDKHttpRequest parses the optional
 * query parameters and body JSON, then either loads the virtual currency bundle list or sends a
 * generic HTTP request, with replies going to the named Unity object when one is given.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.internal.account.SdkError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.HttpRequests;
import com.obtarel.west.lcd.sdk.internal.web.HttpRequests.HttpMethod;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController.WebViewAction;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityWrapper {

    static final String TAG = UnityWrapper.class.getSimpleName();

    public static void openSDKWebView(Activity activity, String action, String params, String className) {
        Logger.debug(TAG, "action : " + action);
        Logger.debug(TAG, "requestParameters : " + params);
        Logger.debug(TAG, "callbackClass : " + className);
        // Stays empty when params is not valid JSON or has no "requestId", and the request still
        // goes ahead.
        String requestId = "";

        try {
            JSONObject requestParameters = new JSONObject(params);
            // getString throws when the key is missing; the catch below keeps the empty ID.
            requestId = requestParameters.getString("requestId");
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        UnityOpenSDKWeb web = new UnityOpenSDKWeb(className, requestId);

        if (action.equals("invitation")) {
            LCDSDK.getCurrentUser().openInvitationUI(activity, new InvitationCallback(web));
        } else {
            // An unknown action name falls back to CREATE_SESSION.
            WebViewAction wva = WebViewAction.CREATE_SESSION;

            if ("createSession".equals(action)) {
                wva = WebViewAction.CREATE_SESSION;
            } else if ("purchase".equals(action)) {
                wva = WebViewAction.PURCHASE;
            } else if ("linkAccount".equals(action)) {
                wva = WebViewAction.LINK_ACCOUNT;
            } else if ("loadAccount".equals(action)) {
                wva = WebViewAction.LOAD_ACCOUNT;
            }

            try {
                // params is parsed again here; invalid JSON is reported to Unity as an LCD_ERROR
                // with code 500.
                JSONObject requestParameters = new JSONObject(params);
                WebViewController.getInstance().start(activity, wva, requestParameters, web);
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage(), e);
                web.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR, 500, e.getLocalizedMessage()));
            }
        }
    }

    public static void executeSDKHttpRequest(Activity activity, String method, String path, String params, String param, String className) {
        Logger.debug(TAG, "method : " + method);
        Logger.debug(TAG, "path : " + path);
        Logger.debug(TAG, "parameters : " + params);
        Logger.debug(TAG, "data : " + param);
        Logger.debug(TAG, "callbackClass : " + className);
        // Unlike openSDKWebView, a missing request ID stays null, so replies carry no "requestId".
        String requestId = null;
        UnityOpenSDKWeb web = null;

        JSONObject parameters = null;
        try {
            if (params != null && params.length() > 0) {
                parameters = new JSONObject(params);
                requestId = parameters.getString("requestId");
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        // Without a class name web stays null; the callbacks then skip the reply
        // (BundleListCallback returns early).
        if ((className != null) && (className.length() > 0)) {
            web = new UnityOpenSDKWeb(className, requestId);
        }

        // This path is answered by VCBundle directly, ignoring method, params and the body.
        if (path.equals("/bank/inventory")) {
            VCBundle.getAsList(activity, new BundleListCallback(web));
        } else {
            try {
                JSONObject data = null;
                if (param != null && param.length() > 0) {
                    // An empty or null body is sent as null.
                    data = new JSONObject(param);
                }
                // method must match an HttpMethod constant name exactly, for example "GET".
                HttpRequests.sendRequest(activity, HttpMethod.valueOf(method), path, parameters, data, web);
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage(), e);
                // No callback class was given, so there is nobody to notify.
                if (web != null) {
                    web.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR, 500, e.getLocalizedMessage()));
                }
            }
        }
    }
}
