/*
 * Runs the plug-in under Robolectric the way a game's scripts would call it, and prints what each
 * call produced. It first starts the LCD server and launches a game Activity, then reports an
 * event, sends a bank HTTP request, schedules a local notification and sets up the web view
 * plug-in. The main looper is pumped until the event callback has run and a message for LCDBank
 * shows up under the "Unity" log tag. Only then does it print the Unity messages, the callback's
 * error, the alarm time, the web view state and the server's received requests.
 */
package com.obtarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.obtarel.NotificationAdapter;
import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.unity.UnityWrapper;
import com.talvirio.unitywebview.WebViewPlugin;
import com.unity3d.player.UnityPlayer;

import lcdserver.LcdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The example game: it does Unity's part, as a game's C# scripts would call the plug-in,
 * with the LCD server stand-in running, and prints what reached Unity and the server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExampleGame {

    /** The game's Activity, the app's launcher. */
    public static class GameActivity extends Activity {
    }

    @Test
    public void play() throws Exception {
        // The server starts before the game so that every request the SDK sends reaches it, and
        // the finally block stops it even when a step throws.
        LcdServer server = LcdServer.start();
        try {
            // Everything after this uses this Activity, which startGame also stores as Unity's
            // current Activity.
            Activity game = startGame();

            LCDSDK.init(game, UnityEventHandler.getInstance());
            // These are one-element arrays so the anonymous callback can write into them while the
            // locals themselves stay effectively final, and done tells "ran with a null error"
            // apart from "not run yet".
            final LCDError[] reported = new LCDError[1];
            final boolean[] done = new boolean[1];
            LCDSDK.reportEvent("tutorial", "complete", null, "{\"step\":3}", null, new LCDSDK.ReportEventCallback() {
                public void onComplete(LCDError error) {
                    reported[0] = error;
                    done[0] = true;
                }
            });
            // The loop below waits for this answer, which reaches Unity addressed to the LCDBank
            // object.
            UnityWrapper.executeSDKHttpRequest(game, "GET", "/bank/inventory", "{\"requestId\":\"inventory-1\"}", null, "LCDBank");

            // This is epoch seconds one minute ahead; for example, 1,000,000 ms now gives 1,000 +
            // 60 = 1,060.
            long inOneMinute = System.currentTimeMillis() / 1000 + 60;
            NotificationAdapter.instance().scheduleNotification(game, (int) inOneMinute, 1, "Energy is full", "Come back and play",
                    "{\"reward\":\"energy\"}", "app_icon", null, null, game.getPackageName(), game.getFilesDir().getPath());

            WebViewPlugin webView = new WebViewPlugin();
            String key = webView.SetGameObject("WebViewObject");
            webView.SetURLObserver("WebViewObject", "OnURL");
            webView.RequestURL("https://webapp-sandbox.example/news");
            webView.SetVisibility(true);

            // The loop stops when both the callback has run and the joined Unity log contains
            // "LCDBank.", or after 500 rounds, which is at most about 10 seconds of sleeping at 20
            // ms a round.
            for (int i = 0; i < 500 && !(done[0] && ShadowLog.getLogsForTag("Unity").toString().contains("LCDBank.")); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // One last idle runs anything the final round posted before the results are printed.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("\n== Reached Unity:");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                System.out.println("  " + item.msg);
            }
            System.out.println("== reportEvent callback: " + (reported[0] == null ? "no error"
                    : reported[0].getErrorType() + " " + reported[0].getErrorCode()));
            AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
            // The alarm's trigger is the scheduled seconds times 1000, so 1,060 s prints as
            // 1,060,000 ms.
            System.out.println("== Notification alarm set for: " + new java.util.Date(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs()));
            System.out.println("== Web view plug-in: key " + key + ", ready " + webView.IsReady());
            System.out.println("== The LCD server received:");
            for (LcdServer.Request request : server.requests()) {
                System.out.println("  " + request);
            }
            System.out.println();
        } finally {
            server.stop();
        }
    }

    /** The host's part: the game registered as the launcher of its signed package, started, and known to Unity. */
    private static Activity startGame() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Gives the app's package info one fixed signature, so code that reads the package's
        // signatures finds a non-empty list.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0102030405")};
        ComponentName launcher = new ComponentName(app.getPackageName(), GameActivity.class.getName());
        // Registering the Activity with a MAIN/LAUNCHER filter lets a launcher query for this
        // package resolve to GameActivity.
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
        // setup() drives the Activity through create, start and resume before it is stored as
        // Unity's current Activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
        return UnityPlayer.currentActivity;
    }
}
