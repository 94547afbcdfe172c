/*
 * Reports WebView navigation events to Unity. Four UnityCallbackMessage instances each have their
 * own setter. They receive the URL on link checks, page start and page finish, and a JSON object
 * on load errors. One flag, set through OverrideURL, decides whether the WebView is told not to
 * load the URLs it asks about.
 */
package com.talvirio.unitywebview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class WebViewClientImplementation extends WebViewClient
{
    /**
     * Returned as-is from shouldOverrideUrlLoading, so the default false lets the WebView load
     * each link itself.
     */
    private boolean overrideUrlLoading = false;
    private UnityCallbackMessage urlObserver = new UnityCallbackMessage();
    private UnityCallbackMessage errorObserver = new UnityCallbackMessage();
    private UnityCallbackMessage startedObserver = new UnityCallbackMessage();
    private UnityCallbackMessage finishObserver = new UnityCallbackMessage();

    public void SetURLObserver( String targetObject, String targetFunction )
    {
        urlObserver.SetTarget( targetObject, targetFunction );
    }

    public void SetErrorObserver( String targetObject, String targetFunction )
    {
        errorObserver.SetTarget( targetObject, targetFunction );
    }

    public void SetStartObserver( String targetObject, String targetFunction )
    {
        startedObserver.SetTarget( targetObject, targetFunction );
    }
    
    public void SetFinishObserver( String targetObject, String targetFunction )
    {
        finishObserver.SetTarget( targetObject, targetFunction );
    }

    public void OverrideURL( boolean value )
    {
        overrideUrlLoading = value;
    }

    @Override
    public boolean shouldOverrideUrlLoading( WebView view, String url )
    {
        urlObserver.SendMessage( url );
        // The observer hears the URL before the decision is returned, so Unity sees links even
        // when loading is blocked with true.
        return overrideUrlLoading;
    }

    @Override
    public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
    {
        super.onReceivedError( view, errorCode, description, failingUrl );
        // JSONObject.quote wraps and escapes the strings, so for code -2 the message reads {
        // "code": -2, "description": "...", "url": "..." }.
        errorObserver.SendMessage( "{ \"code\": " + errorCode + ", \"description\": " + JSONObject.quote( description ) + ", \"url\": " + JSONObject.quote( failingUrl ) + " }" );
    }

    @Override
    public void onPageStarted( WebView view, String url, Bitmap favicon )
    {
        super.onPageStarted( view, url, favicon );
        startedObserver.SendMessage( url );
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished( view, url );
        finishObserver.SendMessage( url );
    }
}
