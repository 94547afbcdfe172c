/*
 * Runs when an alarm set by NotificationAdapter.scheduleNotification fires. It reads back the
 * extras that method stored under the same keys and passes them unchanged to createNotification on
 * the shared NotificationAdapter instance, which posts the notification.
 */
package com.obtarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id falls back to 0. scheduleNotification always sets it and throws for ids of
        // 100 or more, so the notification id is the same as the alarm's request code.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String config = intent.getStringExtra("config");
        String iconName = intent.getStringExtra("iconName");
        String largeIconName = intent.getStringExtra("largeIconName");
        String backgroundImageName = intent.getStringExtra("backgroundImageName");
        String packageName = intent.getStringExtra("packageName");
        // configPath is passed through so that NotificationLauncher knows where to write config
        // when the posted notification is tapped.
        String configPath = intent.getStringExtra("configPath");

        // Log the received notification for debugging purposes.
        Log.i(TAG, "Setting notification id: " + id +
                        ", title: " + title +
                        ", message: " + message +
                        ", config: " + config +
                        ", iconName: " + iconName +
                        ", largeIconName: " + largeIconName +
                        ", backgroundImageName: " + backgroundImageName +
                        ", packageName: " + packageName +
                        ", configPath: " + configPath
        );

        // Finally, with all the received configuration information...  lets actually create the notification itself.
        NotificationAdapter.instance().createNotification(context, id, title, message, config, iconName, largeIconName, backgroundImageName, packageName, configPath);
    }
}
