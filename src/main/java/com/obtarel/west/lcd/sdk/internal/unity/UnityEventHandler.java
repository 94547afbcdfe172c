/*
 * Forwards SDK events to Unity by calling UnitySendMessage on the GameObject named
 * "LCDUnityEventHandler", one method per event: web view progress as text, remote messages and
 * session errors as JSON built here, and session and capability updates as ready-made JSON
 * objects. A single instance is created on the first getInstance call and returned from then on.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.user.User;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityEventHandler implements LCDSDK.EventHandler {
    private static final String TAG = UnityEventHandler.class.getSimpleName();
    /**
     * Created lazily by getInstance, with no locking.
     */
    private static UnityEventHandler instance = null;

    private UnityEventHandler() {
    }

    public static UnityEventHandler getInstance() {
        if (instance == null) {
            instance = new UnityEventHandler();
        }
        return instance;
    }

    @Override
    public void onSDKWebViewProcess(final LCDSDK.SDKWebViewProcess process) {
        Logger.debug(TAG, "onSDKWebViewProcess : " + process);
        // Unity receives the enum's toString text.
        UnityPlayer.UnitySendMessage("LCDUnityEventHandler", "OnSDKWebViewProcess", process.toString());
    }

    @Override
    public void onRemoteMessage(final String message, final String extras) {
        Logger.debug(TAG, "onRemoteMessage : " + message + "\n" + extras);
        // Unity receives {"message": ..., "extras": ...}.
        JSONObject data = new JSONObject();
        try {
            data.put("message", message);
            data.put("extras", extras);
        } catch (JSONException e) {
            // A failed put only prints the trace; whatever was built is still sent.
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("LCDUnityEventHandler", "OnRemoteMessage", data.toString());
    }

    @Override
    public void onSessionUpdate(String sessionToken, User user) {
        //Nothing to do.
    }

    public void onSessionUpdate(final JSONObject data) {
        Logger.debug(TAG, "onSessionUpdate : " + data);

        UnityPlayer.UnitySendMessage("LCDUnityEventHandler", "OnSessionUpdate", data.toString());
    }

    @Override
    public void onSessionError(final LCDError error) {
        Logger.debug(TAG, "onSessionUpdate : " + error.getErrorType() + " : " + error.getErrorCode() + " : " + error.getErrorMessage());

        // Unity receives {"type", "code", "message"}, the same shape UnityOpenSDKWeb uses for
        // onFailure.
        JSONObject data = new JSONObject();
        try {
            data.put("type", error.getErrorType().toString());
            data.put("code", error.getErrorCode());
            data.put("message", error.getErrorMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("LCDUnityEventHandler", "OnSessionError", data.toString());
    }

    public void onCapabilitiesUpdate(final JSONObject data) {
        Logger.debug(TAG, "onCapabilitiesUpdate : " + data);

        UnityPlayer.UnitySendMessage("LCDUnityEventHandler", "OnCapabilitiesUpdate", data.toString());
    }
}
