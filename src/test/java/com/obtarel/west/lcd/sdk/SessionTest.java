package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import lcdserver.LcdServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SessionTest {
    static LcdServer server;
    Game game;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LcdServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startGame() throws Exception {
        game = Game.start();
        server.requests().clear();
    }

    @Test
    public void initSendsCapabilitiesAndOpensTheCreateSessionPage() throws Exception {
        LCDSDK.init(game, UnityEventHandler.getInstance());

        JSONObject capabilities = new JSONObject(Game.awaitUnity("LCDUnityEventHandler.OnCapabilitiesUpdate ")
                .substring("LCDUnityEventHandler.OnCapabilitiesUpdate ".length()));
        assertTrue(capabilities.getBoolean("sandbox"));
        assertTrue(capabilities.getBoolean("debugLog"));
        assertTrue(LCDSDK.isSandbox());
        assertEquals(LCDSDK.SDKWebViewProcess.STARTED, WebViewController.getInstance().getProcess());
        assertTrue(org.robolectric.Shadows.shadowOf(Game.webView()).getLastLoadedUrl()
                .startsWith("https://webapp-sandbox.example/LCDWeb.html?action=createSession"));

        Game.page("getCapabilities", "1", null);
        assertTrue(Game.answer("1").startsWith("200, "));
        Game.page("saveSessionResponse", "2", "{\"accessToken\":\"t1\",\"accessTokenIat\":1,\"accessTokenExp\":2,"
                + "\"userId\":7,\"developer\":false,\"storeType\":\"GOOGLE\",\"storeUserId\":\"g7\"}");
        assertEquals("200, {}", Game.answer("2"));
        Game.page("closeWebView", "3", null);

        assertEquals("t1", LCDSDK.getAccessToken());
        assertEquals(7, LCDSDK.getCurrentUser().getUserId());
        assertNotNull(Game.awaitUnity("LCDUnityEventHandler.OnSessionUpdate "));

        LCDSDK.pause(game);
        Game.await(() -> server.requests().size() == 1);
        LcdServer.Request request = server.requests().get(0);
        assertEquals("/session", request.path);
        assertEquals("PAUSE", request.query.get("action"));
        assertEquals("Bearer t1", request.header("Authorization"));
    }
}
