/*
 * Checks the Unity web-view plug-in under Robolectric. Messages from page script reach Unity only
 * with the key that SetGameObject gave. Page loads, visibility, readiness and teardown act on the
 * plug-in's own WebView, and the WebViewClient's callbacks reach the Unity objects named by the
 * observers. The setup finds that WebView as the first child of the frame the new plug-in added
 * last to the activity's content view, so the plug-in must be created before that lookup.
 */
package com.talvirio.unitywebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.west.lcd.sdk.Game;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    WebViewPlugin plugin;
    ViewGroup frame;
    WebView web;

    @Before
    public void setUp() throws Exception {
        ViewGroup content = Game.start().findViewById(android.R.id.content);
        plugin = new WebViewPlugin();
        frame = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        web = (WebView) frame.getChildAt(0);
    }

    @Test
    public void showsPagesAndPassesMessagesWithTheKey() {
        String key = plugin.SetGameObject("Obj");
        WebViewJavascriptInterface js = (WebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("UnityJSInterface");
        js.sendMessage("hi", key);
        // A wrong key still reaches Unity, but as "Bad Key" instead of the message.
        js.sendMessage("hi", "bad");
        assertEquals(Arrays.asList("Obj.MessageFromJS hi", "Obj.MessageFromJS Bad Key"), Game.unity());

        plugin.RequestURL("https://a.example/");
        assertEquals("https://a.example/", shadowOf(web).getLastLoadedUrl());
        plugin.ExecuteJS("f()");
        // ExecuteJS loads the script as a javascript: URL, so it shows up as the last loaded URL.
        assertEquals("javascript:f()", shadowOf(web).getLastLoadedUrl());

        plugin.SetVisibility(true);
        assertEquals(View.VISIBLE, web.getVisibility());
        plugin.SetVisibility(false);
        assertEquals(View.GONE, web.getVisibility());

        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        // Readiness waits for progress 100; progress 50 leaves it false.
        assertFalse(plugin.IsReady());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(plugin.IsReady());

        ViewGroup content = (ViewGroup) frame.getParent();
        new WebViewPlugin(); // a second plug-in keeps its own frame
        ViewGroup second = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        plugin.Destroy();
        assertEquals(0, frame.getChildCount());
        // Destroy empties only this plug-in's frame; the second frame keeps both of its children.
        assertEquals(2, second.getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void sendsTheClientsCallbacksToTheirObservers() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // With no observer set and overriding off, the client lets the WebView load the URL
        // itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://none/"));
        plugin.SetURLObserver("Obj", "OnUrl");
        plugin.SetErrorObserver("Obj", "OnError");
        plugin.SetStartObserver("Obj", "OnStart");
        plugin.SetFinishObserver("Obj", "OnFinish");
        plugin.OverrideURL(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://b/"));
        client.onReceivedError(web, -2, "down", "https://c/");
        client.onPageStarted(web, "https://d/", null);
        client.onPageFinished(web, "https://d/");
        assertEquals(Arrays.asList("Obj.OnUrl https://b/",
                "Obj.OnError { \"code\": -2, \"description\": \"down\", \"url\": \"https:\\/\\/c\\/\" }",
                "Obj.OnStart https://d/", "Obj.OnFinish https://d/"), Game.unity());
    }
}
