/*
 * Turns a push payload Bundle into a system notification and forwards its message to the in-app
 * event handler. showNotification URL-decodes "message" in place, picks the icon and sound from
 * resource names in the payload, and builds a launch intent that carries the whole payload. The
 * notification tag and id come from "groupId" and "id", so they decide which notifications replace
 * each other. dispatchRemoteMessage reads the same Bundle and only reaches a handler when a
 * WebViewController instance and its handler exist.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import java.net.URLDecoder;
import java.util.Date;

public class NotificationBuilder {
    private static String TAG = NotificationBuilder.class.getSimpleName();

    public static void showNotification(final Context context, final Bundle data) throws PackageManager.NameNotFoundException {

        // If decoding fails or the key is missing, "message" is overwritten with null and the
        // notification has no text.
        data.putString("message", decodeExtra(data, "message"));

        Notification notification = new Notification();
        notification.when = (new Date()).getTime();
        notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        String contentText = data.getString("message");

        String requestIcon = data.getString("icon");
        String requestSound = data.getString("sound");
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
        // getIdentifier returns 0 for an unknown name, so a missing or unknown icon name falls
        // back to the app's own icon.
        if (requestIcon != null) {
            notification.icon = context.getResources().getIdentifier(requestIcon, "drawable", context.getPackageName());
        }
        if (notification.icon == 0) {
            notification.icon = ai.icon;
        }

        // The sound is used only when it names an existing raw resource; otherwise DEFAULT_SOUND
        // is added below.
        if (requestSound != null && !requestSound.isEmpty()) {
            int resId = context.getResources().getIdentifier(requestSound, "raw", context.getPackageName());
            if (resId > 0) {
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + resId);
                notification.sound = soundUri;
            }
        }
        if (notification.sound == null) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        CharSequence contentTitle = "";
        if (ai != null) {
            contentTitle = pm.getApplicationLabel(ai);
        }
        // An empty "id" or "groupId" is treated like a missing one.
        final String requestId = data.getString("id") == null || data.getString("id").length() == 0 ? null : data.getString("id");
        final String groupId = data.getString("groupId") == null || data.getString("groupId").length() == 0 ? null : data.getString("groupId");

        // Notification id used when there is no numeric id, and for every grouped notification.
        int nid = 69;
        if (requestId != null && groupId == null) {
            // "id" must be numeric text. Only the last nine characters are parsed so the value
            // fits in an int: id "1234567890123" gives 567890123.
            nid = Integer.parseInt(requestId.substring(Math.max(0, requestId.length() - 9)));
        }
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Marks the launched activity's extras as coming from a notification.
        data.putString("LCDEvent", "Notification");
        intent.putExtras(data);
        // The request code is the group's hashCode or nid. FLAG_UPDATE_CURRENT replaces the extras
        // of an earlier PendingIntent with the same code, so tapping opens the latest payload.
        notification.setLatestEventInfo(context, contentTitle, contentText, PendingIntent.getActivity(context, groupId == null ? nid : groupId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications with the same tag and id replace each other: each group keeps one
        // notification (id 69), and ungrouped ones sharing an id or its last nine digits overwrite
        // each other.
        nm.notify(groupId, nid, notification);
    }

    public static void dispatchRemoteMessage(final Bundle data) {
        // Without a live WebViewController or an event handler, the message is dropped.
        if (WebViewController.getInstance() != null) {
            LCDSDK.EventHandler handler = WebViewController.getInstance().getEventHandler();
            if (handler != null) {
                handler.onRemoteMessage(data.getString("message"), data.getString("extras"));
            }
        }
    }

    //decode
    private static String decodeExtra(Bundle bundle,String key){
        String decoded=null;
        try {
            // Any exception, including a null value for the key, is logged and gives null.
            decoded = URLDecoder.decode(bundle.getString(key), "UTF-8");
        } catch (Exception e) {
            Logger.error(TAG, "Error decoding notification extra '" + key + "'", e);
        }
        return decoded;
    }

}
