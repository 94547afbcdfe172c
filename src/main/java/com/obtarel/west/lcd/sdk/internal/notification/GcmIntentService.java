/*
 * Handles each GCM message on the IntentService's worker thread: it logs the "message" extra,
 * shows a notification through NotificationBuilder, then dispatches the extras as a remote
 * message.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.log.Logger;

/**
 * The service that {@link GcmBroadcastReceiver} hands each GCM message to.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = GcmIntentService.class.getName();

    public GcmIntentService() {
        super(GcmIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        Logger.info(TAG, "GCM received message: " + extras.getString("message"));

        // If showNotification throws NameNotFoundException, the dispatch is skipped and the error
        // is only logged.
        try {
            NotificationBuilder.showNotification(this, extras);
            NotificationBuilder.dispatchRemoteMessage(extras);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Error resolving application package info", e);
        }
    }
}
