/*
 * Sends the outcome of one SDK request to a named Unity object as its "onSuccess" or "onFailure"
 * method. When a request ID was given, it is added to either payload as "requestId" so the Unity
 * side can match replies to requests. Failures are encoded as {"type", "code", "message"}.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController.WebViewCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityOpenSDKWeb implements WebViewCallback {

    private static final String TAG = UnityOpenSDKWeb.class.getSimpleName();

    /**
     * Name of the Unity GameObject that UnitySendMessage targets.
     */
    private String className = null;
    /**
     * May be null, or empty when UnityWrapper could not read it; only null leaves "requestId" out
     * of the payload.
     */
    private String requestId = null;

    public UnityOpenSDKWeb(String targetClass, String reqId) {
        className = targetClass;
        requestId = reqId;
    }

    @Override
    public void onSuccess(JSONObject data) {
        Logger.debug(TAG, "onSuccess : " + data);
        Logger.debug(TAG, "class name : " + className);

        if (requestId != null) {
            // A null result becomes {"requestId": ...}; with no request ID as well, data stays
            // null and toString below cannot be called on it.
            if (data == null) {
                data = new JSONObject();
            }
            try {
                data.put("requestId", requestId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String params = data.toString();
        UnityPlayer.UnitySendMessage(className, "onSuccess", params);
    }

    @Override
    public void onFailure(final LCDError error) {
        Logger.debug(TAG, "onFailure : " + error.getErrorType() + " : " + error.getErrorCode() + " : " + error.getErrorMessage());
        Logger.debug(TAG, "class name : " + className);

        // An error in a put only prints the trace; the fields added before it are still sent.
        JSONObject data = new JSONObject();
        try {
            data.put("type", error.getErrorType().toString());
            data.put("code", error.getErrorCode());
            data.put("message", error.getErrorMessage());

            if (requestId != null) {
                data.put("requestId", requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(className, "onFailure", data.toString());
    }
}
