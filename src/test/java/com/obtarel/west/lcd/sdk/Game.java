package com.obtarel.west.lcd.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.internal.web.WebViewController;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the tests: a game Activity registered as the launcher, as Unity's would be,
 * and the page's part of the SDK's web flows.
 */
public class Game extends Activity {

    /** Forget the SDK's singletons and messages, then start the game. */
    public static Game start() throws Exception {
        return start(null);
    }

    /** The same, the game launched with the intent (say, a notification's). */
    public static Game start(Intent intent) throws Exception {
        // Idling first lets tasks left over from the previous test run before the state is reset.
        shadowOf(Looper.getMainLooper()).idle();
        // sessionTimer is private, so it is read by reflection. Cancelling it stops its thread
        // from running into the next test.
        Timer timer = LCDSDK.instance == null ? null : (Timer) field(LCDSDK.class, "sessionTimer").get(LCDSDK.instance);
        if (timer != null) {
            timer.cancel();
        }
        if (WebViewController.getInstance() != null) {
            // The pending load timeout of the last flow is cancelled so it does not fire later.
            WebViewController.getInstance().cancelLoadTimeout();
        }
        LCDSDK.instance = null;
        for (String name : new String[] {"internal.web.WebViewController", "internal.session.SdkConfig",
                "internal.session.SessionManager", "internal.account.UserAccount"}) {
            // The singletons live in static fields, so the target object passed to set is null.
            field(Class.forName("com.obtarel.west.lcd.sdk." + name), "instance").set(null, null);
        }
        // Clearing the log means unity() only returns this test's messages.
        ShadowLog.clear();

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The signature and the launcher registration are set before the Activity is built.
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signatures = new Signature[] {new Signature("0102030405")};
        ComponentName launcher = new ComponentName(pkg, Game.class.getName());
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);

        // setup() runs create, start and resume. A null intent gives a plain launch.
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class, intent).setup();
        // UnityPlayer.currentActivity is where Unity-side code finds the running Activity.
        UnityPlayer.currentActivity = controller.get();
        return controller.get();
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The messages that reached Unity, as "object.method message". */
    public static List<String> unity() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Run the main looper until the condition holds, for fifteen seconds at the most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each idle. The 10 ms sleep gives other threads' work
        // time to arrive.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Wait until a message whose text starts with the prefix reached Unity, and give it. */
    public static String awaitUnity(final String prefix) throws Exception {
        final String[] found = new String[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (String message : unity()) {
                    // The last matching message wins, not the first.
                    if (message.startsWith(prefix)) {
                        found[0] = message;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The SDK's web view of the running flow. */
    public static WebView webView() {
        return WebViewController.getInstance().getWebView();
    }

    /** The page's call lcd://METHOD/REQUESTID?data=JSON, as its script makes it. */
    public static void page(String method, String requestId, String data) throws Exception {
        // The data is URL-encoded as UTF-8, e.g. {"a":1} becomes %7B%22a%22%3A1%7D, and spaces
        // become "+".
        call("lcd://" + method + "/" + requestId + (data == null ? "" : "?data=" + URLEncoder.encode(data, "UTF-8")));
    }

    /**
     * The LCD page navigates to the url. A web view keeps its page when it loads a javascript: answer,
     * the shadow doesn't: the page is put back first.
     */
    public static void call(String url) {
        // The LCD page is put back first, so the SDK sees its host as the current page.
        shadowOf(webView()).pushEntryToHistory("https://" + WebViewController.getHost() + "/LCDWeb.html");
        // The URL goes straight to the WebViewClient, as a navigation from the page would.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    /** The server's session of the token, as the page saves it. */
    public static String session(String token) {
        return "{\"accessToken\":\"" + token + "\",\"accessTokenIat\":1,\"accessTokenExp\":2,"
                + "\"userId\":7,\"developer\":false,\"storeType\":\"GOOGLE\",\"storeUserId\":\"g7\"}";
    }

    /** The page's part of the CREATE_SESSION flow: it saves the session of the token, then closes. */
    public static void createSession(String token) throws Exception {
        page("saveSessionResponse", "save", session(token));
        // Waiting for the save answer keeps the close from overtaking the save.
        answer("save");
        page("closeWebView", "close", null);
    }

    /** Wait for the SDK's answer to the page's request, and give it. */
    public static String answer(final String requestId) throws Exception {
        final String prefix = "javascript:respondToWeb(\"" + requestId + "\", ";
        await(new Callable<Boolean>() {
            public Boolean call() {
                String url = shadowOf(webView()).getLastLoadedUrl();
                return url != null && url.startsWith(prefix);
            }
        });
        String url = shadowOf(webView()).getLastLoadedUrl();
        // The prefix and the trailing ");" are cut off: javascript:respondToWeb("save",
        // {"ok":true}); gives {"ok":true}.
        return url.substring(prefix.length(), url.length() - 2);
    }
}
