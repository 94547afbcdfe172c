/*
 * Exercises the page commands that sign in with Google, Amazon and Facebook. Each command starts
 * SDKWebViewProxyActivity. The test builds that activity from the started intent, feeds it the
 * result Android would return, and reads the page's answer with Game.answer. The leading status
 * tells success (200), cancel (403), no usable account (401) or no app (404).
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.Game;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    Game game;

    @Before
    public void startGame() throws Exception {
        game = Game.start();
        LCDSDK.init(game, UnityEventHandler.getInstance());
    }

    /** The proxy activity the page's call started, as Android creates it. */
    SDKWebViewProxyActivity proxy() {
        // Taking the next started intent consumes it, so each call returns the activity of the
        // latest command.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(SDKWebViewProxyActivity.class, intent).create().get();
    }

    void addAccount(String name, String type) {
        shadowOf(AccountManager.get(game)).addAccount(new Account(name, type));
    }

    @Test
    public void google() throws Exception {
        Game.page("getGoogleAccount", "1", null);
        SDKWebViewProxyActivity proxy = proxy();
        // The account picker is started for result under request code 100, which the
        // onActivityResult call below must match.
        assertEquals(100, shadowOf(proxy).getNextStartedActivityForResult().requestCode);
        proxy.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "a@gmail.com"));
        assertEquals("200, {\"googleAccount\":\"a@gmail.com\"}", Game.answer("1"));
        Game.page("getGoogleAccount", "2", null);
        // A cancelled picker returns no intent and is answered with 403.
        proxy().onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertTrue(Game.answer("2").startsWith("403, "));

        addAccount("a@gmail.com", "com.google");
        Game.page("getGoogleAuth", "3", "{\"googleAccount\":\"a@gmail.com\"}");
        // The token must be 36 characters of hex digits and dashes.
        assertTrue(Game.answer("3").matches("200, \\{\"token\":\"[-0-9a-f]{36}\"\\}"));
        Game.page("getGoogleAuth", "4", "{\"googleAccount\":\"b@gmail.com\"}");
        // An account the AccountManager does not hold is answered with 401.
        assertTrue(Game.answer("4").startsWith("401, "));
    }

    @Test
    public void amazon() throws Exception {
        Game.page("getAmazonAuth", "1", null);
        // The Amazon flow starts no other activity, so the proxy finishes straight away with or
        // without an account.
        assertTrue(proxy().isFinishing());
        assertTrue(Game.answer("1").startsWith("401, "));
        addAccount("a", "com.amazon.account");
        Game.page("getAmazonAuth", "2", null);
        assertTrue(proxy().isFinishing());
        assertTrue(Game.answer("2").startsWith("200, {\"authToken\":\"Atza|"));
    }

    @Test
    public void facebook() throws Exception {
        String data = "{\"facebookAppId\":\"42\"}";
        Game.page("getFacebookToken", "1", data);
        // Without an activity for the Facebook app's ProxyAuth, the command answers 404.
        assertTrue(Game.answer("1").startsWith("404, "));

        shadowOf(game.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
        Game.page("getFacebookToken", "2", data);
        SDKWebViewProxyActivity proxy = proxy();
        Intent fb = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // The page's facebookAppId is passed to that app as client_id.
        assertEquals("42", fb.getStringExtra("client_id"));
        proxy.onActivityResult(1234, Activity.RESULT_OK, new Intent().putExtra("access_token", "fbt"));
        assertEquals("200, {\"facebookToken\":\"fbt\"}", Game.answer("2"));
    }
}
