/*
 * Sends an install referrer broadcast before LCDSDK.init. It checks that the referrer is passed on
 * to the receiver listed in lcd.json and that getCapabilities reports it after init.
 */
package com.obtarel.west.lcd.sdk.internal.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obtarel.west.lcd.sdk.Game;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    /**
     * Static because Android creates the receiver; the test reads what it got here.
     */
    static String handedOn;

    /** A receiver listed in the tests' lcd.json. */
    public static class ListedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handedOn = intent.getStringExtra("referrer");
        }
    }

    @Test
    public void theReferrerIsSavedAndHandedToTheListedReceivers() throws Exception {
        Game game = Game.start();
        game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(game.getPackageName()).putExtra("referrer", "utm_source=ad"));
        // Running the main looper delivers the broadcast to the receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=ad", handedOn);

        LCDSDK.init(game, UnityEventHandler.getInstance());
        Game.page("getCapabilities", "1", null);
        // The referrer was kept from before init and is reported after it.
        assertEquals("utm_source=ad", new JSONObject(Game.answer("1").substring(5)).getString("referrer"));
    }
}
