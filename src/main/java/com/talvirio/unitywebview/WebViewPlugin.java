/*
 * Builds and drives a WebView overlay with a thin horizontal progress bar on top of the Unity
 * activity, for calls from Unity scripts. Every public method except IsReady does its view work by
 * posting to the activity's UI thread. That work runs in call order, but possibly after the method
 * has returned. The constructor queues creation of the views and of the
 * WebViewClientImplementation, and later calls rely on being queued behind it. SetGameObject
 * registers the JavaScript bridge and returns its key to the caller.
 */
package com.talvirio.unitywebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

public class WebViewPlugin
{
    private FrameLayout _frameLayout;
    private WebView _webView;
    private ProgressBar _progressBar;

    private WebViewClientImplementation _webViewClient;
    /**
     * volatile because the progress callback writes it on the UI thread while IsReady reads it on
     * the caller's thread; once true, nothing sets it back to false.
     */
    private volatile boolean isReady;

    public WebViewPlugin()
    {
        final Activity currentActivity = getUnityActivity();

        isReady = false;

        // The steps inside depend on their order: setUp configures the web view and progress bar,
        // and addContent needs all three views to exist.
        callRunnable( new Runnable()
        {
            public void run()
            {
                createWebView();
                createProgressBar();
                createFrameLayout();
                setUp();
                addContent();
            }

            private void createWebView()
            {
                _webView = new WebView( currentActivity );
                _webView.setInitialScale( 1 );
                // Starts hidden and unfocusable, so it takes no input until SetVisibility(true).
                _webView.setVisibility( View.GONE );
                _webView.setFocusable( false );
                _webView.setFocusableInTouchMode( false );
            }

            private void createProgressBar()
            {
                _progressBar = new ProgressBar( currentActivity, null, android.R.attr.progressBarStyleHorizontal );
                _progressBar.setMax( 100 );
            }

            private void createFrameLayout()
            {
                _frameLayout = new FrameLayout( currentActivity );
                _frameLayout.setFocusable( true );
                _frameLayout.setFocusableInTouchMode( true );
            }

            @SuppressLint("SetJavaScriptEnabled")
            private void setUp()
            {
                _webView.setWebChromeClient( new WebChromeClient()
                {
                    public void onProgressChanged( WebView view, int progress )
                    {
                        // Below 100 the bar shows the value against the max of 100 set earlier, so
                        // 40 fills 40 percent; reaching 100 hides it and marks the plugin ready.
                        if ( progress < 100 )
                        {
                            _progressBar.setVisibility( ProgressBar.VISIBLE );
                            _progressBar.setProgress( progress );
                        }
                        else
                        {
                            _progressBar.setVisibility( View.GONE );
                            isReady = true;
                        }
                    }
                } );

                _webViewClient = new WebViewClientImplementation();
                _webView.setWebViewClient( _webViewClient );

                WebSettings webSettings = _webView.getSettings();
                webSettings.setSupportZoom( true );

                final DisplayMetrics metrics = new DisplayMetrics();
                currentActivity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
                // Low-density screens get CLOSE, medium MEDIUM and high FAR; any other density,
                // such as xhdpi, falls back to MEDIUM.
                switch ( metrics.densityDpi )
                {
                    case DisplayMetrics.DENSITY_LOW:
                        webSettings.setDefaultZoom( WebSettings.ZoomDensity.CLOSE );
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        webSettings.setDefaultZoom( WebSettings.ZoomDensity.MEDIUM );
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        webSettings.setDefaultZoom( WebSettings.ZoomDensity.FAR );
                        break;
                    default:
                        webSettings.setDefaultZoom( WebSettings.ZoomDensity.MEDIUM );
                        break;
                }

                webSettings.setLoadWithOverviewMode( true );
                webSettings.setUseWideViewPort( true );

                // JavaScript must be on for ExecuteJS and for the bridge added by SetGameObject to
                // do anything.
                webSettings.setJavaScriptEnabled( true );
                webSettings.setPluginState( WebSettings.PluginState.ON_DEMAND );
            }

            private void addContent()
            {
                // Because it is added after the web view, the progress bar, 5 pixels high, is
                // drawn over the web view's top edge.
                _frameLayout.addView( _webView, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0 ) );
                _frameLayout.addView( _progressBar, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 5 ) );
                currentActivity.addContentView( _frameLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
            }
        } );
    }

	public String SetGameObject( String gameObject )
    {
        // Built on the calling thread so its key exists and can be returned at once, even though
        // registration happens later on the UI thread.
        final WebViewJavascriptInterface jsInterface = new WebViewJavascriptInterface( gameObject );
        callRunnable( new Runnable()
        {
            public void run()
            {
                // Page scripts call it as UnityJSInterface.sendMessage(message, key); an Android
                // WebView exposes a newly added interface from the next page load on.
                _webView.addJavascriptInterface( jsInterface, "UnityJSInterface" );
            }
        } );

        return jsInterface.getSecurityKey();
    }

    public void Destroy()
    {
        callRunnable( new Runnable()
        {
            public void run()
            {
                // Setting _webView to null after destroy makes a repeated Destroy do nothing.
                if ( _webView != null )
                {
                    // Both children are detached before the frame leaves its parent in the
                    // activity and the WebView is destroyed.
                    _frameLayout.removeView( _webView );
                    _frameLayout.removeView( _progressBar );
                    ( (ViewGroup) _frameLayout.getParent() ).removeView( _frameLayout );
                    _webView.destroy();
                    _webView = null;
                }
            }
        } );
    }

    public void RequestURL( final String url )
    {
        callRunnable( new Runnable()
        {
            public void run()
            {
                _webView.loadUrl( url );
            }
        } );
    }

    public void ExecuteJS( final String javascript )
    {
        // The javascript: scheme makes loadUrl run the code in the current page, so alert(1) is
        // loaded as javascript:alert(1).
        RequestURL( "javascript:" + javascript );
    }

    public void SetOffset( final int left, final int top, final int right, final int bottom )
    {
        // Margins are in pixels. The web view is inset on all four sides, while the 5-pixel bar
        // takes only the left, top and right margins, so it stays on the web view's top edge.
        final FrameLayout.LayoutParams myParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0 );
        myParams.setMargins( left, top, right, bottom );

        final FrameLayout.LayoutParams myProgressParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 5 );
        myProgressParams.setMargins( left, top, right, 0 );

        callRunnable( new Runnable()
        {
            public void run()
            {
                _webView.setLayoutParams( myParams );
                _progressBar.setLayoutParams( myProgressParams );
            }
        } );
    }

    public void SetVisibility( final boolean visibility )
    {
        callRunnable( new Runnable()
        {
            public void run()
            {
                // Showing makes the web view focusable and moves focus to it through the frame;
                // hiding takes away focusability along with visibility.
                if ( visibility )
                {
                    _webView.setVisibility( View.VISIBLE );
                    _webView.setFocusable( true );
                    _webView.setFocusableInTouchMode( true );
                    _frameLayout.requestFocus();
                    _webView.requestFocus();
                }
                else
                {
                    _webView.setVisibility( View.GONE );
                    _webView.setFocusable( false );
                    _webView.setFocusableInTouchMode( false );
                }
            }
        } );
    }

    public boolean IsReady()
    {
        return isReady;
    }

    public void SetURLObserver( final String targetObject, final String targetFunction )
    {
        callRunnable( new Runnable()
        {
            public void run()
            {
                // _webViewClient is assigned inside the runnable queued by the constructor, and
                // UI-thread ordering lets this run only after that one.
                _webViewClient.SetURLObserver( targetObject, targetFunction );
            }
        } );
    }

    public void SetErrorObserver( final String targetObject, final String targetFunction )
    {
        callRunnable( new Runnable()
        {
            public void run()
            {
                _webViewClient.SetErrorObserver( targetObject, targetFunction );
            }
        } );
    }

    public void SetStartObserver( final String targetObject, final String targetFunction )
    {
        callRunnable( new Runnable()
        {
            public void run()
            {
                _webViewClient.SetStartObserver( targetObject, targetFunction );
            }
        } );
    }

    public void SetFinishObserver( final String targetObject, final String targetFunction )
    {
        callRunnable( new Runnable()
        {
            public void run()
            {
                _webViewClient.SetFinishObserver( targetObject, targetFunction );
            }
        } );
    }

    public void OverrideURL( final boolean value )
    {
        callRunnable( new Runnable()
        {
            public void run()
            {
                // shouldOverrideUrlLoading reads this value on each navigation; true stops the
                // WebView from loading links itself.
                _webViewClient.OverrideURL( value );
            }
        } );
    }

    private Activity getUnityActivity()
    {
        return UnityPlayer.currentActivity;
    }

    private void callRunnable( Runnable runnable )
    {
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise posts
        // it to the UI thread's queue.
        getUnityActivity().runOnUiThread( runnable );
    }
}
