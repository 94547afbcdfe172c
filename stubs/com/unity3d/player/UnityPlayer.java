package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, the host engine that loads this plug-in.
 * Only the members the plug-in uses: the game's current Activity, and UnitySendMessage,
 * which logs each message under the tag "Unity" so that a run can read what reached Unity.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
