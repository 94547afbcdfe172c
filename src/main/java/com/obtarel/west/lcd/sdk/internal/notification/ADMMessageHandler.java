/*
 * Handles Amazon Device Messaging callbacks. An incoming push is logged, shown as a system
 * notification and then passed to the app's event handler, both through NotificationBuilder.
 * Registration results are kept through SdkConfig: a new registration ID is saved, and both a
 * registration error and an unregistration clear it by saving null. The nested Receiver binds the
 * ADM broadcast receiver to this handler class.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;

public class ADMMessageHandler extends ADMMessageHandlerBase {

    private static final String TAG = ADMMessageHandler.class.getName();

    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
    }

    @Override
    protected void onMessage(final Intent intent) {
        final Bundle extras = intent.getExtras();
        // This logs the raw text; NotificationBuilder URL-decodes it afterwards.
        final String message = extras.getString("message");
        Logger.info(TAG, "ADM received message: " + message);

        try {
            // Order matters: showNotification writes the decoded message back into the same
            // Bundle, so dispatchRemoteMessage then hands the decoded text to the event handler.
            NotificationBuilder.showNotification(this, extras);
            NotificationBuilder.dispatchRemoteMessage(extras);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup throws before the dispatch call, so the event handler then
            // gets nothing either.
            Logger.error(TAG, "Error resolving application package info", e);
        }
    }

    @Override
    protected void onRegistered(final String deviceId) {
        Logger.debug(TAG, "ADM received new registration ID " + deviceId);
        SdkConfig.saveRegistrationId(deviceId);
    }

    @Override
    protected void onRegistrationError(final String errorId) {
        Logger.error(TAG, "ADM device registration error " + errorId);
        SdkConfig.saveRegistrationId(null);
    }

    @Override
    protected void onUnregistered(final String deviceId) {
        Logger.info(TAG, "ADM unregistered device ID " + deviceId);
        SdkConfig.saveRegistrationId(null);
    }

    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            // Passing the handler class tells the ADM receiver which service gets the messages.
            super(ADMMessageHandler.class);
        }
    }
}
