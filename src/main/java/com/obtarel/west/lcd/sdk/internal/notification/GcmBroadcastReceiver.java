/*
 * Sends every GCM broadcast on to GcmIntentService in the app's own package, changing only the
 * target component, and reports success to the sender.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // Hand the intent over to GcmIntentService.
        context.startService(intent.setComponent(comp));
        // RESULT_OK tells the sender of an ordered broadcast that the message was taken.
        setResultCode(Activity.RESULT_OK);
    }
}
