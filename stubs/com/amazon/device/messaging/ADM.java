package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging's ADM (a push service, not rebuilt).
 * startRegister issues this device a registration id, keeps it, and broadcasts it to the app
 * as ADM does: a REGISTRATION intent for the app's ADMMessageReceiver.
 */
public class ADM {
    static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    private final Context context;
    private final SharedPreferences prefs;

    public ADM(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("amazon.adm", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs.getString("registration_id", null);
    }

    /**
     * Registers at once. The real ADM goes through its service and answers later.
     */
    public void startRegister() {
        String id = "amzn1.adm-registration." + UUID.randomUUID();
        prefs.edit().putString("registration_id", id).commit();
        context.sendBroadcast(new Intent(REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra("registration_id", id));
    }
}
