/*
 * Checks the commands the page calls through the web view bridge and the "<status>, <json>"
 * answers it gets back. Before init, guest credentials and a Google account are stored so
 * getCredentials has something to report. Missing or malformed data is answered 500 with the JSON
 * parser's message. A saved session removes the guest credentials, and a command from another site
 * gets no answer. sendExternalMessage copies, fails with 404, or starts the proxy activity for an
 * email app.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.obtarel.west.lcd.sdk.Game;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    Game game;

    @Before
    public void startGame() throws Exception {
        game = Game.start();
        // The nickname and password come back in the credentials answer.
        game.getSharedPreferences("guest", Context.MODE_PRIVATE).edit().putString("nickname", "ann").putString("password", "pw").commit();
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@example.com", "com.google"));
        LCDSDK.init(game, UnityEventHandler.getInstance());
    }

    @Test
    public void commandsAnswerThePage() throws Exception {
        Game.page("getCredentials", "1", null);
        assertEquals("200, {\"mobageGamertag\":\"ann\",\"mobagePassword\":\"pw\",\"googleAccounts\":[\"player@example.com\"]}",
                Game.answer("1"));

        Game.page("launchBrowser", "2", "{\"url\":\"https://example.com/news\"}");
        assertEquals("200, {}", Game.answer("2"));
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());

        Game.page("getGoogleAuth", "3", "{}");
        // The error text is org.json's message for a missing key.
        assertEquals("500, {\"error\":\"No value for googleAccount\"}", Game.answer("3"));
        Game.page("saveSessionResponse", "4", "{\"userId\":1}");
        assertEquals("500, {\"error\":\"No value for accessToken\"}", Game.answer("4"));
        Game.page("launchBrowser", "5", null);
        assertEquals("500, {\"error\":\"No value for url\"}", Game.answer("5"));
        // Unparsable data is also answered 500 with an error field.
        Game.page("launchBrowser", "6", "{oops");
        assertTrue(Game.answer("6").startsWith("500, {\"error\":"));

        // The saved session replaces the old account's credentials.
        Game.page("saveSessionResponse", "7", Game.session("t"));
        assertEquals("200, {}", Game.answer("7"));
        Game.page("getCredentials", "8", null);
        assertEquals("200, {\"googleAccounts\":[\"player@example.com\"]}", Game.answer("8"));

        // A page of another site that the web view went on to gets no answer.
        shadowOf(Game.webView()).pushEntryToHistory("https://example.com/news");
        // The command URL arrives while the history points at another site.
        shadowOf(Game.webView()).getWebViewClient().shouldOverrideUrlLoading(Game.webView(), "lcd://getCredentials/9");
        shadowOf(Looper.getMainLooper()).idle();
        // The last URL loaded is still the answer to request 8, so request 9 got none.
        assertTrue(shadowOf(Game.webView()).getLastLoadedUrl().startsWith("javascript:respondToWeb(\"8\""));

        Game.call("lcd://logger/warn?message=hello");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LcdWebViewClient");
        // The logger command writes the message with a "JS log : " prefix under this tag.
        assertEquals("JS log : hello", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void sendExternalMessageSharesOrCopies() throws Exception {
        Game.page("sendExternalMessage", "1", "{\"source\":\"clipboard\",\"message\":\"join me\"}");
        assertEquals("200, {}", Game.answer("1"));
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard source copies the message instead of starting an app.
        assertEquals("join me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Game.page("sendExternalMessage", "2", "{\"source\":\"sms\",\"message\":\"join me\"}");
        // No app handles the sms share here, so it is answered 404.
        assertEquals("404, {\"error\":\"Can't find the app\"}", Game.answer("2"));

        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Registers an app for ACTION_SEND of message/rfc822 so the email source has somewhere to
        // go; the source is given in upper case here.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        Game.page("sendExternalMessage", "3", "{\"source\":\"EMAIL\",\"subject\":\"Hi\",\"message\":\"join me\"}");
        Intent proxy = shadowOf(game).getNextStartedActivity();
        // The proxy is told which request code to use and gets the same one back in
        // onActivityResult.
        assertEquals(10310, proxy.getIntExtra("requestCode", 0));
        SDKWebViewProxyActivity activity = Robolectric.buildActivity(SDKWebViewProxyActivity.class, proxy).create().get();
        assertEquals("Hi", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_SUBJECT));
        activity.onActivityResult(10310, Activity.RESULT_OK, null);
        // Activity.RESULT_OK is -1, which is passed back as resultCode.
        assertEquals("200, {\"resultCode\":-1}", Game.answer("3"));
        assertTrue(activity.isFinishing());
    }
}
