/*
 * Creates the LCDSDK singleton on the UI thread, where LCDSDK.init posts it when no instance
 * exists yet. For a UnityEventHandler, it also sends the handler the SDK settings as JSON and then
 * calls resume itself.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable task to create SDK instance.
 */
final class SdkInitTask implements Runnable {
    final Activity activity;
    final LCDSDK.EventHandler handler;

    SdkInitTask(Activity activity, LCDSDK.EventHandler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // If the constructor throws IllegalStateException, instance stays null and a later init
        // call posts a new task.
        LCDSDK.instance = new LCDSDK(activity, handler);
        if (handler instanceof UnityEventHandler) {
            // A JSONException skips only the settings callback; resume below still runs.
            try {
                JSONObject json = new JSONObject();
                json.put("sandbox", SdkConfig.isSandbox());
                json.put("staging", SdkConfig.isStaging());
                json.put("debugLog", SdkConfig.isDebugLog());
                json.put("fullScreen", SdkConfig.isFullScreen());
                json.put("sdkVersion", SdkConfig.getSdkVersion());
                json.put("appVersion", SdkConfig.getAppVersion());

                ((UnityEventHandler)handler).onCapabilitiesUpdate(json);
            } catch (JSONException e) {
                Logger.error(LCDSDK.tag, e.getMessage());
            }

            // resume does the session work only when instance is non-null, so it has to run after
            // the assignment above.
            LCDSDK.resume(activity);
        }
    }
}
