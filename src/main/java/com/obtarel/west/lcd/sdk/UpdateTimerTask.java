/*
 * Timer job that LCDSDK.resume schedules on a daemon Timer to run every three minutes, first after
 * three minutes. It sends an UPDATE session action until pause cancels the timer.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.session.SessionManager;

import java.util.TimerTask;

/**
 * Periodic task that sends a session update.
 */
final class UpdateTimerTask extends TimerTask {
    final Activity activity;

    UpdateTimerTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SessionManager.updateSession(activity, SessionManager.SessionAction.UPDATE, null);
    }
}
