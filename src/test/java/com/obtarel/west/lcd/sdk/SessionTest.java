/*
 * Drives session handling end to end under Robolectric. Each test starts a Game and initialises
 * LCDSDK with the Unity event handler. It then plays the page's side with Game.page and
 * Game.createSession, and reads what reached Unity and what reached the shared LcdServer. The
 * server is static for the class, so its request log is emptied before every test body and indices
 * such as get(0) refer to this test's calls.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtarel.west.lcd.sdk.internal.notification.ADMMessageHandler;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.unity.UnityWrapper;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import lcdserver.LcdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SessionTest extends ServerTest {
    Game game;

    @Before
    public void startGame() throws Exception {
        game = Game.start();
        LCDSDK.init(game, UnityEventHandler.getInstance());
        // Emptied after init so that only requests made by the test body are counted; the first
        // test's last check relies on the log being empty.
        server.requests().clear();
    }

    /**
     * The prefix includes its trailing space, so for a message like "X.onSuccess {...}" only the
     * "{...}" part is parsed.
     */
    static JSONObject unityData(String prefix) throws Exception {
        return new JSONObject(Game.awaitUnity(prefix).substring(prefix.length()));
    }

    @Test
    public void initReadsLcdJsonAndThePageCreatesTheSession() throws Exception {
        JSONObject capabilities = unityData("LCDUnityEventHandler.OnCapabilitiesUpdate ");
        assertTrue(capabilities.getBoolean("sandbox"));
        assertTrue(capabilities.getBoolean("debugLog"));
        assertTrue(LCDSDK.isSandbox());
        assertEquals("Unity-1.4-MR2-0af9a48", LCDSDK.getSDKVersion());
        assertNull(LCDSDK.getAccessToken());
        assertEquals(LCDSDK.SDKWebViewProcess.STARTED, WebViewController.getInstance().getProcess());
        // init loads the createSession page from the sandbox host, matching the sandbox flag
        // checked above.
        assertTrue(shadowOf(Game.webView()).getLastLoadedUrl().startsWith("https://webapp-sandbox.example/LCDWeb.html?action=createSession"));

        TimeZone zone = TimeZone.getDefault();
        int month = Calendar.getInstance().get(Calendar.MONTH); // a zone out of its daylight time now
        // Raw offset 3,600,000 ms with daylight time from day 1 of month+2 to day 1 of month+4,
        // modulo 12; in March (2) that is May to July, so now is standard time and the reported
        // offset must be exactly 3,600,000, not 7,200,000.
        TimeZone.setDefault(new SimpleTimeZone(3600000, "Test", (month + 2) % 12, 1, 0, 0, (month + 4) % 12, 1, 0, 0));
        try {
            Game.page("getCapabilities", "1", null);
        } finally {
            // Restored in finally so a failing call cannot leave this zone set for later tests.
            TimeZone.setDefault(zone);
        }
        // Answers have the form "<status>, <json>"; the five characters of "200, " are dropped
        // before parsing.
        JSONObject answer = new JSONObject(Game.answer("1").substring("200, ".length()));
        assertEquals(3600000, answer.getInt("timeZoneOffset"));
        assertEquals(game.getPackageName(), answer.getString("bundleId"));
        // A SHA-1 digest is 20 bytes, which is 40 characters in hex.
        assertEquals(40, answer.getString("signatureSHA1").length());
        Game.createSession("t1");

        assertEquals("t1", LCDSDK.getAccessToken());
        assertEquals(7, LCDSDK.getCurrentUser().getUserId());
        assertEquals("g7", LCDSDK.getCurrentUser().getStoreAccount().getStoreUserId());
        assertEquals("t1", unityData("LCDUnityEventHandler.OnSessionUpdate ").getString("accessToken"));
        assertTrue(Game.unity().contains("LCDUnityEventHandler.OnSDKWebViewProcess FINISHED"));
        // The session came from the page, not from an HTTP call, so the server saw nothing.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void resumeAndPauseWithATokenSendTheSessionUpdate() throws Exception {
        Game.createSession("t2");
        // Makes "adm-1" the known device token; the pause request must carry it in
        // X-lcd-devicetoken.
        Robolectric.buildIntentService(ADMMessageHandler.class, new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .putExtra("registration_id", "adm-1")).create().handleIntent();
        LCDSDK.resume(game);
        Game.await(() -> "1.0".equals(LCDSDK.getPublishedAppVersion()));
        LCDSDK.pause(game);
        // RESUME and PAUSE are the only two requests expected, in that order.
        Game.await(() -> server.requests().size() == 2);

        LcdServer.Request resume = server.requests().get(0);
        LcdServer.Request pause = server.requests().get(1);
        assertEquals("GET /session", resume.method + " " + resume.path);
        assertEquals("RESUME", resume.query.get("action"));
        assertEquals("PAUSE", pause.query.get("action"));
        // The duration cannot shrink between the two reports, so PAUSE's value may not be below
        // RESUME's.
        assertTrue(Long.parseLong(pause.query.get("duration")) >= Long.parseLong(resume.query.get("duration")));
        assertEquals("Bearer t2", pause.header("Authorization"));
        assertEquals("adm-1", pause.header("X-lcd-devicetoken"));
        assertEquals(game.getPackageName(), pause.header("X-lcd-bundleid"));
        Game.await(() -> Game.unity().stream().filter(m -> m.contains("\"userId\":1000")).count() == 2);
        assertEquals(1000, LCDSDK.getCurrentUser().getUserId());
    }

    @Test
    public void a401RecreatesTheSessionAndRetriesTheRequestOnce() throws Exception {
        Game.createSession("old");
        // From now on the server refuses "old", so the first try gets a 401 and the SDK opens a
        // web view to create a new session.
        server.expire("old");
        UnityWrapper.executeSDKHttpRequest(game, "GET", "/profile", "{\"requestId\":\"r1\"}", null, "Profile");
        Game.await(() -> Game.webView() != null);
        Game.createSession("new");
        JSONObject success = unityData("Profile.onSuccess ");
        assertEquals("r1", success.getString("requestId"));
        assertEquals("/profile", success.getString("path"));
        // Request 0 was the refused try with "old"; request 1 is the single retry with the new
        // token.
        assertEquals("Bearer new", server.requests().get(1).header("Authorization"));

        server.expire("new");
        server.expire("newer");
        UnityWrapper.executeSDKHttpRequest(game, "GET", "/profile", "{\"requestId\":\"r2\"}", null, "Profile");
        Game.await(() -> Game.webView() != null);
        Game.createSession("newer");
        JSONObject failure = unityData("Profile.onFailure ");
        assertEquals(401, failure.getInt("code"));
        assertEquals("r2", failure.getString("requestId"));
        // Two requests per round: each round's refused try and its retry; no second retry is made,
        // and the failure reaches Unity with code 401.
        assertEquals(4, server.requests().size());
    }

    @Test
    public void reportEventReachesTheServerOrGivesTheNetworkError() throws Exception {
        // Lambdas need effectively final captures, so the errors and a call counter live in
        // arrays; each callback stores its error in the slot given by the count, then bumps it.
        final LCDError[] result = new LCDError[2];
        final int[] calls = new int[1];
        LCDSDK.reportEvent("level", "clear", 5L, "{\"stage\":3}", "{\"hp\":9}", error -> result[calls[0]++] = error);
        Game.await(() -> calls[0] == 1);
        assertNull(result[0]);
        LcdServer.Request request = server.requests().get(0);
        assertEquals("POST /analytics/level/clear", request.method + " " + request.path);
        assertEquals("GAME", request.query.get("eventType"));
        JSONObject body = new JSONObject(request.body);
        assertEquals("{\"stage\":3}", body.getString("payload"));
        assertEquals("{\"hp\":9}", body.getString("playerState"));
        assertEquals(5, body.getLong("eventTime"));

        // With the server down, the next report cannot connect.
        server.stop();
        try {
            LCDSDK.reportEvent("level", "clear", null, null, null, error -> result[calls[0]++] = error);
            Game.await(() -> calls[0] == 2);
        } finally {
            // A new server is started in finally so later tests and the class's stopServer have
            // one to use.
            server = LcdServer.start();
        }
        assertEquals(LCDError.ErrorType.NETWORK_ERROR, result[1].getErrorType());
        // A failed connection has no HTTP status, so the code is 0.
        assertEquals(0, result[1].getErrorCode());
    }
}
