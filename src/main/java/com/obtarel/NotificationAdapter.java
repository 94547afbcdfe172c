package com.obtarel;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Posts local notifications and schedules them through AlarmManager. Each scheduled alarm uses the
 * notification id as its broadcast request code.
 */
public class NotificationAdapter {

    private static final int MAX_ALARMS = 100; // Scheduled alarm ids range from 0 to MAX_ALARMS - 1
    private static final String TAG = "NotificationAdapter";

    static NotificationAdapter INSTANCE = null;
    public static NotificationAdapter instance() {
        if (INSTANCE == null) {
            INSTANCE = new NotificationAdapter();
        }
        return INSTANCE;
    }


    /**
     * Constructing an adapter replaces the shared INSTANCE, so instance() returns the most
     * recently constructed one.
     */
    public NotificationAdapter() {
        INSTANCE = this;
    }

    public void createNotification(Context context, int id, String title, String message, String config, String iconName, String largeIconName, String backgroundImageName, String packageName, String configPath)
    {
        // Intent that opens the launcher activity when the notification is tapped
        Intent notificationIntent = new Intent(context, NotificationLauncher.class);
        // Again make sure the intent plays nice with our Categories and the launcher key/value flags
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // PendingIntent matching ignores extras but compares the action. A unique action gives
        // each notification its own pending intent. Without it, request code 0 with
        // FLAG_UPDATE_CURRENT would rewrite the config extras of earlier notifications.
        notificationIntent.setAction("actionstring"+System.currentTimeMillis());
        notificationIntent.putExtra("config", config);
        notificationIntent.putExtra("packageName", packageName);
        notificationIntent.putExtra("configPath", configPath);

        // Images are looked up as drawables of the given package.
        Resources appResources = context.getResources();

        // Drawables are resolved by name in packageName. getIdentifier returns 0 when no drawable
        // has that name.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                        // Auto cancel upon click
                .setAutoCancel(true)

                        // Small icon for the notification view
                .setSmallIcon(appResources.getIdentifier(iconName, "drawable", packageName))
                ;

        // Set the large icon if one was given
        if (largeIconName != null && !largeIconName.isEmpty()) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(appResources, appResources.getIdentifier(largeIconName, "drawable", packageName)));
        }

        // Add some styling, with the image and summary
        if (backgroundImageName != null && !backgroundImageName.isEmpty())
        {
            Bitmap pic = BitmapFactory.decodeResource(appResources, appResources.getIdentifier(backgroundImageName, "drawable", packageName));
            // The summary repeats the message text under the big picture in the expanded view.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pic).setSummaryText(message));
        }


        // Build the notification
        Notification notification = notificationBuilder.build();

        // Get the notification management system for android
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tell the notification manager to put this notification in the current cached notifications list
        notificationManager.notify(id, notification);
    }

    private Boolean IsBigPictureAvailable()
    {
        return( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    public void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public void scheduleNotification(Context context, int triggerTimeSeconds, int id, String title, String message, String config, String iconName, String largeIconName, String backgroundImageName, String packageName, String configPath) {

        // Ids must stay below MAX_ALARMS because clearScheduledNotifications only scans request
        // codes 0 to MAX_ALARMS - 1.
        if (id >= MAX_ALARMS)
            throw new IllegalArgumentException("ID must be < " + MAX_ALARMS);

        // triggerTimeSeconds is wall clock seconds. Multiplying by 1000L widens to long before the
        // product; 2000000000 seconds gives 2000000000000 ms, far past the int range.
        long milliseconds = triggerTimeSeconds * 1000L; // Trigger time in wall clock milliseconds
        // Used only in the log line; negative when the trigger time has already passed.
        long timeFromNowInSeconds = (milliseconds - System.currentTimeMillis()) / 1000;
        // The receiver rebuilds the notification from these extras. The broadcast pending intent
        // uses id as request code, so FLAG_CANCEL_CURRENT cancels an earlier pending intent for
        // the same id.
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("config", config);
        notificationIntent.putExtra("iconName", iconName);
        notificationIntent.putExtra("largeIconName", largeIconName);
        notificationIntent.putExtra("backgroundImageName", backgroundImageName);
        notificationIntent.putExtra("packageName", packageName);
        notificationIntent.putExtra("configPath", configPath);

        // Log the scheduling notifications for debugging purposes.
        Log.i(TAG, "Scheduling notification id: " + id +
                ", title: " + title +
                ", message: " + message +
                ", config: " + config +
                ", iconName: " + iconName +
                ", largeIconName: " + largeIconName +
                ", backgroundImageName: " + backgroundImageName +
                ", packageName: " + packageName +
                ", to occur " + timeFromNowInSeconds + " seconds from now!");

        // Build out the actual pending intent that would be checked when the alarm is fired.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        // Build the alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Set the alarm with a pending intent to be fired up at the specified time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, milliseconds, pendingIntent);

    }

    /**
     * No record of scheduled ids is kept, so every possible request code is probed.
     */
    public void clearScheduledNotifications(Context context) {

        // Get the alarm manager.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Build the same intent, so that we can cancel the pending alarm intents.
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);

        // Loop through the same number of alarms we scheduled and unschedule all the notifications.
        for (int i=0; i<MAX_ALARMS; i++) {
            tryCancelAlarm(context, i, notificationIntent, alarmManager);
        }
    }

    public void clearAlarm(Context context, int alarmId) {
        // Get the alarm manager.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Build the same intent, so that we can cancel the pending alarm intents.
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        tryCancelAlarm(context, alarmId, notificationIntent, alarmManager);
    }

    /**
     * FLAG_NO_CREATE returns null when no matching pending intent exists, so ids never scheduled
     * are skipped without creating one. Matching ignores extras, so this bare intent finds alarms
     * scheduled with any payload.
     */
    private void tryCancelAlarm(Context context, int alarmId, Intent notificationIntent, AlarmManager alarmManager) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
        if (pendingIntent != null) {
            Log.i(TAG, "Cancelling alarm id " + alarmId);
            alarmManager.cancel(pendingIntent);
        }
    }
}
