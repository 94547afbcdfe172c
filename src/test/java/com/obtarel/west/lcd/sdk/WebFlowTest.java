/*
 * Checks the web view flows from both entry points: UnityWrapper.openSDKWebView, which answers a
 * named Unity callback object, and the user methods on LCDSDK.getCurrentUser(), which answer Java
 * callbacks. The page is played by Game.page, and its closeWebView data decides the outcome. A
 * success carries that data plus the requestId, while an error's type is mapped to an LCDError
 * type. Only one web view process may run at a time, so most tests first finish the session page
 * that init opened.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.unity.UnityWrapper;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebFlowTest extends ServerTest {
    Game game;

    @Before
    public void startGame() throws Exception {
        game = Game.start();
        LCDSDK.init(game, UnityEventHandler.getInstance());
    }

    /**
     * URL most recently loaded into the SDK's web view.
     */
    static String url() {
        return shadowOf(Game.webView()).getLastLoadedUrl();
    }

    @Test
    public void unityFlowsAnswerTheCallbackObject() throws Exception {
        // init's createSession page is still open, so a second web view is refused at once with
        // code -1.
        UnityWrapper.openSDKWebView(game, "linkAccount", "{\"requestId\":\"busy\"}", "Web");
        assertEquals("Web.onFailure {\"type\":\"USER_CANCEL\",\"code\":-1,\"message\":\"LCD WebView process can't be run multiply.\","
                + "\"requestId\":\"busy\"}", Game.awaitUnity("Web.onFailure"));
        Game.createSession("t");

        UnityWrapper.openSDKWebView(game, "purchase", "{\"requestId\":\"p1\",\"sku\":\"gem\"}", "Web");
        assertTrue(url().startsWith("https://webapp-sandbox.example/LCDWeb.html?action=purchase&locale="));
        // showWebView moves the process from STARTED to APPEARED.
        Game.page("showWebView", "0", null);
        assertEquals(LCDSDK.SDKWebViewProcess.APPEARED, WebViewController.getInstance().getProcess());
        Game.page("getRequestParameter", "1", null);
        // The page reads back the parameters given to openSDKWebView, unchanged.
        assertEquals("200, {\"requestId\":\"p1\",\"sku\":\"gem\"}", Game.answer("1"));
        Game.page("closeWebView", "2", "{\"receipt\":\"r\"}");
        // The requestId is added to the page's closing data before it goes to Unity.
        assertEquals("Web.onSuccess {\"receipt\":\"r\",\"requestId\":\"p1\"}", Game.awaitUnity("Web.onSuccess"));

        UnityWrapper.openSDKWebView(game, "loadAccount", "{\"requestId\":\"l1\"}", "Load");
        assertTrue(url().contains("action=loadAccount"));
        // The error type "cancel" becomes USER_CANCEL, while code and message pass through.
        Game.page("closeWebView", "3", "{\"error\":{\"type\":\"cancel\",\"code\":409,\"message\":\"back\"}}");
        assertEquals("Load.onFailure {\"type\":\"USER_CANCEL\",\"code\":409,\"message\":\"back\",\"requestId\":\"l1\"}",
                Game.awaitUnity("Load.onFailure"));
        assertEquals(LCDSDK.SDKWebViewProcess.FINISHED, WebViewController.getInstance().getProcess());
    }

    @Test
    public void userFlowsAnswerTheirCallbacks() throws Exception {
        Game.createSession("t");
        final Object[] result = new Object[3];
        LCDSDK.getCurrentUser().loadAccount(game, (newUserId, oldUserId, error) -> {
            result[0] = newUserId;
            result[1] = oldUserId;
        });
        // The ids arrive as longs, hence 8L and 7L below.
        Game.page("closeWebView", "1", "{\"newUserId\":8,\"oldUserId\":7}");
        assertEquals(8L, result[0]);
        assertEquals(7L, result[1]);

        LCDSDK.getCurrentUser().linkAccount(game, error -> result[2] = error);
        assertTrue(url().contains("action=linkAccount"));
        // The error type "network" becomes NETWORK_ERROR.
        Game.page("closeWebView", "2", "{\"error\":{\"type\":\"network\",\"code\":500}}");
        assertEquals(LCDError.ErrorType.NETWORK_ERROR, ((LCDError) result[2]).getErrorType());
    }

    @Test
    public void invitationIsRetriedOnceAfterTheSessionIsRefreshed() throws Exception {
        Game.createSession("inv");
        server.requests().clear();
        UnityWrapper.openSDKWebView(game, "invitation", "{\"requestId\":\"i1\"}", "Invite");
        // invitation loads a different page from the other actions and is loaded with the session
        // token as an Authorization header.
        assertTrue(url().startsWith("https://webapp-sandbox.example/invitation/ui/index.html?locale="));
        assertEquals("Bearer inv", shadowOf(Game.webView()).getLastAdditionalHttpHeaders().get("Authorization"));
        // A 401 from the invitation page makes the SDK refresh the session with an UPDATE request
        // and reopen the page.
        Game.page("closeWebView", "1", "{\"error\":{\"type\":\"lcd\",\"code\":401}}");
        Game.await(() -> Game.webView() != null);
        assertEquals("UPDATE", server.requests().get(0).query.get("action"));
        // A second 401 is not retried: the failure reaches Unity and only one UPDATE was sent.
        Game.page("closeWebView", "2", "{\"error\":{\"type\":\"lcd\",\"code\":401}}");
        assertEquals("Invite.onFailure {\"type\":\"LCD_ERROR\",\"code\":401,\"requestId\":\"i1\"}", Game.awaitUnity("Invite."));
        assertEquals(1, server.requests().size());

        UnityWrapper.openSDKWebView(game, "invitation", "{\"requestId\":\"i2\"}", "Invite");
        // Closing with no data is a success that carries only the requestId.
        Game.page("closeWebView", "3", null);
        assertEquals("Invite.onSuccess {\"requestId\":\"i2\"}", Game.awaitUnity("Invite.onSuccess"));
    }

    @Test
    public void aPageThatDoesNotLoadTimesOut() throws Exception {
        // The session page from init is never answered here, so the SDK gives up loading it,
        // reports NETWORK_ERROR to Unity and drops the web view.
        Game.await(() -> Game.unity().contains("LCDUnityEventHandler.OnSDKWebViewProcess FINISHED"));
        JSONObject error = SessionTest.unityData("LCDUnityEventHandler.OnSessionError ");
        assertEquals("NETWORK_ERROR", error.getString("type"));
        assertEquals("Contents loading can't be finished.", error.getString("message"));
        Game.await(() -> Game.webView() == null);
    }
}
