/*
 * Sends HTTP requests through UnityWrapper.executeSDKHttpRequest with the session token set up
 * before each test. It then checks both what LcdServer received and what the named callback class
 * heard in Unity. The request log is emptied after createSession, so get(0) is the test's own
 * first request.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtarel.west.lcd.sdk.Game;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.ServerTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpRequestTest extends ServerTest {
    Game game;

    @Before
    public void startGame() throws Exception {
        game = Game.start();
        LCDSDK.init(game, UnityEventHandler.getInstance());
        Game.createSession("token");
        server.requests().clear();
    }

    @Test
    public void requestsReachTheServerAndAnswerUnity() throws Exception {
        UnityWrapper.executeSDKHttpRequest(game, "POST", "/gifts", "{\"requestId\":\"g1\",\"to\":\"7\"}", "{\"count\":2}", "Gift");
        // "Gift.onSuccess " is 15 characters, so substring(15) leaves the JSON; the echo shows
        // "to" sent as a query parameter and the data as the body.
        JSONObject echo = new JSONObject(Game.awaitUnity("Gift.onSuccess ").substring(15));
        assertEquals("g1", echo.getString("requestId"));
        assertEquals("7", echo.getJSONObject("query").getString("to"));
        assertEquals(2, echo.getJSONObject("body").getInt("count"));
        assertEquals("Bearer token", server.requests().get(0).header("Authorization"));

        UnityWrapper.executeSDKHttpRequest(game, "GET", "/bank/inventory", "{\"requestId\":\"b1\"}", null, "Bank");
        JSONObject bank = new JSONObject(Game.awaitUnity("Bank.onSuccess ").substring(15));
        assertEquals("b1", bank.getString("requestId"));
        JSONObject item = bank.getJSONArray("items").getJSONObject(0);
        // The item's fields must come out in this order and with these values.
        assertEquals("{\"sku\":\"coin_100\",\"title\":\"100 Coins\",\"price\":120,\"priceCode\":\"JPY\",\"displayPrice\":\"\u00a5120\","
                + "\"detail\":\"100 Coins for the game\",\"usdPrice\":0.99,\"currency\":\"coin\",\"value\":100}", item.toString());
    }

    @Test
    public void badDataFailsAndNoCallbackClassHearsNothing() throws Exception {
        UnityWrapper.executeSDKHttpRequest(game, "PUT", "/gifts", "{\"requestId\":\"g2\"}", "{oops", "Gift");
        // Data that is not JSON fails with LCD_ERROR 500 before anything is sent; the wait for
        // exactly one request below shows the server never saw it.
        assertTrue(Game.awaitUnity("Gift.").startsWith("Gift.onFailure {\"type\":\"LCD_ERROR\",\"code\":500,"));

        int heard = Game.unity().size();
        // A null or empty callback class still sends the request, but nothing may reach Unity.
        UnityWrapper.executeSDKHttpRequest(game, "DELETE", "/gifts/1", null, null, null);
        Game.await(() -> server.requests().size() == 1);
        assertEquals("DELETE /gifts/1", server.requests().get(0).method + " " + server.requests().get(0).path);
        UnityWrapper.executeSDKHttpRequest(game, "GET", "/bank/inventory", null, null, "");
        Game.await(() -> server.requests().size() == 2);
        // Gives any late answer time to arrive and runs the main looper before the Unity count is
        // compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard, Game.unity().size());
    }
}
