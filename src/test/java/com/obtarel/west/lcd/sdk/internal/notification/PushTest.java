/*
 * Checks push messages and store registration. deliver() plays Android's part: the broadcast goes
 * to the manifest receiver, the main looper runs so the receiver can start the service, and the
 * started IntentService runs on the spot. A GCM or ADM message should post a notification and send
 * one OnRemoteMessage event to Unity, while a tapped notification reaches Unity only after init,
 * and only once.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obtarel.west.lcd.sdk.Game;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The text must arrive URL-decoded from "Hi%20all", and extras is passed on as a JSON string.
     */
    static final String PUSH = "LCDUnityEventHandler.OnRemoteMessage {\"message\":\"Hi all\",\"extras\":\"{\\\"k\\\":1}\"}";
    Application app = RuntimeEnvironment.getApplication();
    Game game;

    @Before
    public void startGame() throws Exception {
        game = Game.start();
        LCDSDK.init(game, UnityEventHandler.getInstance());
    }

    /** Android hands the broadcast to the manifest's receiver, which starts the service; run it. */
    void deliver(Intent broadcast, Class<? extends IntentService> service) {
        // With no broadcast, only the service that is already queued is checked and run.
        if (broadcast != null) {
            app.sendBroadcast(broadcast.setPackage(app.getPackageName()));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Fails the test if the receiver started some other service.
        assertEquals(service.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(service, started).create().handleIntent();
    }

    long pushes() {
        // Counts exact copies of PUSH, so a message delivered twice would be seen.
        return Game.unity().stream().filter(PUSH::equals).count();
    }

    @Test
    public void messagesShowANotificationAndReachUnity() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver(message("com.google.android.c2dm.intent.RECEIVE", "1"), GcmIntentService.class);
        assertEquals(1, pushes());
        // putExtra replaces the "Hi%20all" text, so this message arrives as "Raid".
        deliver(message("com.amazon.device.messaging.intent.RECEIVE", "2").putExtra("message", "Raid"), ADMMessageHandler.class);
        assertTrue(Game.unity().contains(PUSH.replace("Hi all", "Raid")));
        // Each message gets its own notification.
        assertEquals(2, shadowOf(nm).size());
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("Hi all", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The player taps the first: the game starts with its intent and Unity gets its message once.
        game = Game.start(shadowOf(shown.contentIntent).getSavedIntent());
        // The tapped notification's message must wait until init.
        LCDSDK.resume(game); // before the SDK's init: the message waits for it
        assertEquals(0, pushes());
        LCDSDK.init(game, UnityEventHandler.getInstance());
        // init delivers the waiting message; the later resume must not repeat it.
        assertEquals(1, pushes());
        LCDSDK.resume(game);
        assertEquals(1, pushes());
    }

    Intent message(String action, String id) {
        return new Intent(action).putExtra("id", id).putExtra("message", "Hi%20all").putExtra("extras", "{\"k\":1}");
    }

    @Test
    public void setStoreTypeSendsTheDeviceIds() throws Exception {
        Game.page("setStoreType", "1", "{\"storeType\":\"GOOGLE\",\"googleClientId\":\"c\",\"googleSenderId\":\"s1\"}");
        JSONObject google = capabilities("1");
        // For GOOGLE the ids come from the Play services advertising id and a GCM registration
        // with the given sender id.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), google.getString("advertisingId"));
        assertEquals(GoogleCloudMessaging.getInstance(app).register("s1"), google.getString("deviceToken"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        Game.page("setStoreType", "2", "{\"storeType\":\"AMAZON\"}");
        JSONObject amazon = capabilities("2");
        // For AMAZON, advertisingId is a JSON string whose androidId is the secure setting set
        // above.
        assertEquals("a1", new JSONObject(amazon.getString("advertisingId")).getString("androidId"));
        deliver(null, ADMMessageHandler.class); // ADM's REGISTRATION broadcast
        Game.page("getCapabilities", "3", null);
        // After registration the capabilities report ADM's registration id as the device token.
        assertEquals(new ADM(app).getRegistrationId(), capabilities("3").getString("deviceToken"));
    }

    JSONObject capabilities(String requestId) throws Exception {
        String answer = Game.answer(requestId);
        assertTrue(answer, answer.startsWith("200, "));
        // Strips the five characters of "200, ".
        return new JSONObject(answer.substring(5));
    }
}
