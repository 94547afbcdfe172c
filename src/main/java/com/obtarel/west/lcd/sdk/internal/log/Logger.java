/*
 * Static gate in front of android.util.Log: each level checks its own switch before forwarding tag
 * and text, while debug output instead asks SdkConfig.isDebugLog() at every call, so it follows
 * the current configuration.
 */
package com.obtarel.west.lcd.sdk.internal.log;

import android.util.Log;

import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;

public final class Logger {
    /**
     * Nothing in this class changes these switches, so verbose stays off and info, warn and error
     * stay on.
     */
    private static boolean infoEnabled = true;
    private static boolean warnEnabled = true;
    private static boolean errorEnabled = true;
    private static boolean verboseEnabled = false;

    public static void verbose(String tag, String s) {
        if (verboseEnabled) Log.v(tag, s);
    }

    public static void debug(String tag, String s) {
        if (SdkConfig.isDebugLog()) Log.d(tag, s);
    }

    public static void info(String tag, String s) {
        if (infoEnabled) Log.i(tag, s);
    }

    public static void warn(String tag, String s) {
        if (warnEnabled) Log.w(tag, s);
    }

    public static void warn(String tag, String s, Throwable t) {
        if (warnEnabled) Log.w(tag, s, t);
    }

    public static void error(String tag, String s) {
        if (errorEnabled) Log.e(tag, s);
    }

    public static void error(String tag, String s, Throwable t) {
        if (errorEnabled) Log.e(tag, s, t);
    }
}
