/*
 * Tests NotificationAdapter under Robolectric. Scheduling sets an RTC_WAKEUP alarm at the given
 * epoch second, firing that alarm shows a notification with the given title and text, and opening
 * it through NotificationLauncher writes the config string to a file and starts Game. The other
 * test covers clearing alarms and notifications and the rejection of id 100. setUp restarts Game
 * first, so each test begins with fresh SDK state and a registered launcher.
 */
package com.obtarel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.obtarel.west.lcd.sdk.Game;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationAdapterTest {
    Application app;
    ShadowAlarmManager alarms;
    ShadowNotificationManager shown;
    String dir;

    @Before
    public void setUp() throws Exception {
        Game.start();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        dir = app.getFilesDir().getPath();
    }

    /**
     * The title and config include the id, so a test can tell notifications apart, such as
     * "Title7" and "cfg7".
     */
    void schedule(int seconds, int id) {
        NotificationAdapter.instance().scheduleNotification(app, seconds, id, "Title" + id, "Msg", "cfg" + id,
                "no_icon", "", "", app.getPackageName(), dir);
    }

    @Test
    public void scheduledNotificationFiresAndOpensTheGame() throws Exception {
        // The expected trigger is seconds times 1000L, a long to keep it from overflowing, so
        // 1,060 s gives 1,060,000 ms.
        int at = (int) (System.currentTimeMillis() / 1000) + 60;
        schedule(at, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at * 1000L, alarm.getTriggerAtMs());

        // Sends the alarm's PendingIntent as the alarm manager would, and the idle lets the
        // resulting broadcast work run.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shown.getNotification(7);
        assertEquals("Title7", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Msg", n.extras.getString(Notification.EXTRA_TEXT));

        // The launcher is started with the exact intent saved in the notification's content
        // PendingIntent.
        NotificationLauncher launcher = Robolectric.buildActivity(NotificationLauncher.class,
                shadowOf(n.contentIntent).getSavedIntent()).create().get();
        assertEquals("cfg7", new String(Files.readAllBytes(new File(dir, "com.obtarel.localnotifications.config").toPath())));
        assertEquals(Game.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearsAlarmsAndNotificationsAndRejectsBigIds() {
        // The value 2,000,000,000 s is far ahead yet still fits in an int.
        schedule(2000000000, 1);
        schedule(2000000000, 2);
        schedule(2000000000, 99);
        NotificationAdapter.instance().clearAlarm(app, 2);
        // Clearing id 2 leaves the alarms for ids 1 and 99.
        assertEquals(2, alarms.getScheduledAlarms().size());
        NotificationAdapter.instance().clearScheduledNotifications(app);
        assertEquals(0, alarms.getScheduledAlarms().size());

        NotificationAdapter.instance().createNotification(app, 5, "T", "M", "c", "no_icon", "", "", app.getPackageName(), dir);
        assertEquals(1, shown.size());
        NotificationAdapter.instance().clearNotifications(app);
        assertEquals(0, shown.size());

        try {
            // Id 99 was accepted above and id 100 must throw IllegalArgumentException, which pins
            // the limit between them.
            schedule(2000000000, 100);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
