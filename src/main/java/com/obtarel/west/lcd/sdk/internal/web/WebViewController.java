package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.account.SdkError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The internal controller class for Web contents.
 */
public class WebViewController {
    /**
     * This class is singleton.
     */
    private static WebViewController instance = null;
    /**
     * The TAG string for logging.
     */
    static String logTag = WebViewController.class.getSimpleName();
    
    /**
     * The current parent Activity.
     */
    private Activity activity = null;
    /**
     * The current LCD EventHandler.
     */
    private LCDSDK.EventHandler eventHandler;
    /**
     * The current process of SDKWebView.
     */
    private LCDSDK.SDKWebViewProcess process = LCDSDK.SDKWebViewProcess.FINISHED;
    /**
     * The active in process Web content.
     */
    CustomWebView webView = null;
    /**
     * The callback to listen for the response from Web contents.
     */
    private WebViewCallback resultCallback;
    /**
     * The active WebViewProxy activity.
     */
    private SDKWebViewProxyActivity proxyActivity;
    /**
     * The timer to observe whether loading finishes or not for specified time.
     */
    Timer timeoutTimer;
    /**
     * The dialog to load contents.
     */
    private LcdWebDialog loadingDialog;
    /**
     * The ActivityResultHandler callback to handle the response for startActivityForResult().
     */
    private ActivityResultHandler activityResultHandler;
    /**
     * The current Intent to proxy request from Web contents.
     */
    private Intent proxyIntent;
    /**
     * The current ResultCallback instance to proxy request from Web contents.
     */
    private ProxyRequests.ResultCallback request;
    /**
     * The current WebViewAction.
     */
    private WebViewAction action;

    /**
     * The ActivityResultHandler interface definition for NativeRequest.
     */
    public interface ActivityResultHandler {
        /**
         * Invoked on receiving result from Activity.
         * @param requestCode Request code to handle.
         * @param resultCode Result code to handle.
         * @param data Result data to handle.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * The action information to load Web contents.
     */
    public enum WebViewAction {
        /**
         * The action to create session.
         */
        CREATE_SESSION,
        /**
         * The action to link user account with UI.
         */
        LINK_ACCOUNT,
        /**
         * The action to load user account with UI.
         */
        LOAD_ACCOUNT,
        /**
         * The action to purchase item.
         */
        PURCHASE,
        /**
         * The action to invite user.
         */
        INVITATION;

        /**
         * Get the relative URI path according to the specified action.
         * @param action The action to get path.
         * @return The relative URI path.
         */
        public static String getPath(WebViewAction action) {
            // action.equals throws NullPointerException on a null action. INVITATION returns a
            // full path starting with "/", which is used straight after the host. The other values
            // are query values appended to "/LCDWeb.html?action=". The final "" is not reached by
            // any current constant.
            return action.equals(CREATE_SESSION) ? "createSession" :
                action.equals(LINK_ACCOUNT) ? "linkAccount" :
                    action.equals(LOAD_ACCOUNT) ? "loadAccount" :
                        action.equals(PURCHASE) ? "purchase" :
                            action.equals(INVITATION) ? "/invitation/ui/index.html" : "";
        }
    }

    /**
     * The interface for the callback of Web contents execution.
     */
    public interface WebViewCallback {
        /**
         * The method invoked on successfully executing Web contents.
         * @param resultValue The result value that params from Web contents.
         */
        void onSuccess(JSONObject resultValue);

        /**
         * The method invoked on failing to execute Web contents.
         * @param error The error that occurred while execution.
         */
        void onFailure(LCDError error);
    }

    /**
     * The timer task to cancel loading with timeout error.
     */
    final class LoadTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            // Cancelling the Timer from inside its own task lets this run finish and stops the
            // timer thread. Clearing timeoutTimer makes a later cancelLoadTimeout do nothing.
            cancelLoadTimeout();

            // Create error JSONObject.
            JSONObject errorPacket = new JSONObject();
            JSONObject errorValue = new JSONObject();
            try {
                // This packet has the {"error":{type, code, message}} shape that reset turns into
                // an SdkError, here of type "network" with code 0.
                errorValue.put("type", "network");
                errorValue.put("code", 0);
                errorValue.put("message", "Contents loading can't be finished.");
                errorPacket.put("error", errorValue);
            } catch (JSONException e) {
                e.printStackTrace();
                // Only literal keys and values are put, so reaching this means the state is broken
                // and is treated as fatal.
                throw new IllegalStateException(e);
            }

            // This runs on the timer thread, not the UI thread. reset posts the WebView teardown
            // to the UI thread itself.
            reset(errorPacket);
        }
    }

    /**
     * Construct a WebViewController instance.
     * @param handler The LCDSDK.EventHandler instance to send event to callee.
     */
    private WebViewController(LCDSDK.EventHandler handler) {
        this.eventHandler = handler;
    }

    /**
     * Initialize an instance.
     * @param handler The LCDSDK.EventHandler instance.
     */
    public static void init(LCDSDK.EventHandler handler) {
        // Initialize as singleton.
        if (instance == null) {
            // Later init calls are ignored, so the first handler stays for the life of the
            // process. getInstance returns null until init has run.
            instance = new WebViewController(handler);
        }
    }

    /**
     * Get the instance.
     * @return The WebViewController instance.
     */
    public static WebViewController getInstance() {
        return instance;
    }

    /**
     * Get the current EventHandler.
     * @return The current {@link LCDSDK.EventHandler} instance.
     */
    public final LCDSDK.EventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * Start loading Web contents with child methods.
     * @param parentActivity The parent Activity to start this loading.
     * @param action The action to load Web contents.
     * @param params The params passed to the WebViewClient.
     * @param result The callback to observe response from Web contents.
     */
    public final void start(Activity parentActivity, WebViewAction action, JSONObject params, WebViewCallback result) {
        // Save the caller Activity.
        this.activity = parentActivity;

        // It's possible to run this process just once at the same time.
        if (this.webView != null || this.process != LCDSDK.SDKWebViewProcess.FINISHED) {
            // Reported as USER_CANCEL with code -1. The running action and its resultCallback are
            // left untouched.
            result.onFailure(new SdkError(LCDError.ErrorType.USER_CANCEL, -1, "LCD WebView process can't be run multiply."));
            return;
        }
        this.action = action;
        // The callback is held until reset delivers one result and clears it.
        this.resultCallback = result;

        // Load the page
        parentActivity.runOnUiThread(new WebViewLoader(this, parentActivity, params, action));
    }

    /**
     * Stop loading and reset parameters.
     * @param resultValue The result value to be returned to callee.
     */
    public final void reset(JSONObject resultValue) {
        Logger.debug(logTag, "#resetSDKWebView : " + resultValue);
        // Destroy webView instance to finish.
        boolean isRunning = (this.activity != null && !this.activity.isFinishing());
        if (isRunning) {
            this.activity.runOnUiThread(new WebViewDestroyer(this));
        }
        // Reset other parameters.
        this.activityResultHandler = null;
        this.proxyIntent = null;
        this.request = null;
        this.loadingDialog = null;
        
        // Finalize the WebView.
        this.setProcess(LCDSDK.SDKWebViewProcess.FINISHED);
        // The process is set to FINISHED, and its event sent, before the result callback runs. So
        // the callback sees FINISHED.
        if (this.resultCallback != null) {
            try {
                // A result carrying an "error" object becomes onFailure. "type" is required,
                // "code" defaults to -1 and "message" to null. Anything else, including a null
                // resultValue, goes to onSuccess. Example: {"error":{"type":"cancel","code":403}}
                // gives SdkError("cancel", 403, null).
                if (resultValue != null && resultValue.has("error")) {
                    JSONObject errorValue = resultValue.getJSONObject("error");
                    String errorType = errorValue.getString("type");
                    int errorCode = errorValue.has("code") ? errorValue.getInt("code") : -1;
                    String errorDetail = errorValue.has("message") ? errorValue.getString("message") : null;
                    this.resultCallback.onFailure(new SdkError(errorType, errorCode, errorDetail));
                }
                else {
                    this.resultCallback.onSuccess(resultValue);
                }
                // Cleared only after delivery, so a second reset does not call it again. If the
                // callback throws, the field stays set.
                this.resultCallback = null;
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing "type" or a non-object "error" ends here, before resultCallback is
                // cleared.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Get the current WebView instance.
     * @return The current WebView instance.
     */
    public final CustomWebView getWebView() {
        return this.webView;
    }

    /**
     * Set process step. This method sends "onSDKWebViewProcess" event if the value has changed.
     * @param value The process value to set.
     */
    public final void setProcess(LCDSDK.SDKWebViewProcess value) {
        // Setting the current value again sends no onSDKWebViewProcess event.
        if (value != this.process) {
            this.process = value;
            this.eventHandler.onSDKWebViewProcess(this.process);
        }
    }

    /**
     * Get the current process step.
     * @return The SDKWebViewProcess enum value for the process.
     */
    public final LCDSDK.SDKWebViewProcess getProcess() {
        return this.process;
    }

    /**
     * Cancel the timer task for contents loading.
     */
    public final void cancelLoadTimeout() {
        // With no timer pending this does nothing, so repeated calls are harmless.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Set the current proxy Intent.
     * @param intent The Intent to proxy.
     */
    public final void setProxyIntent(Intent intent) {
        this.proxyIntent = intent;
    }

    /**
     * Get the current proxy Intent.
     * @return The Intent to be proxied.
     */
    public final Intent getProxyIntent() {
        return this.proxyIntent;
    }

    /**
     * Set the current request.
     * @param value The request to proxy.
     */
    public final void setRequest(ProxyRequests.ResultCallback value) {
        // Purchase callbacks pass null here to mark their request as answered. onResume reads that
        // when deciding whether to cancel.
        this.request = value;
    }

    /**
     * Get the current request.
     * @return The request to be proxied.
     */
    public final ProxyRequests.ResultCallback getRequest() {
        return this.request;
    }

    /**
     * Get the current ActivityResultHandler callback.
     * @return The callback instance.
     */
    public final ActivityResultHandler getActivityResultHandler() {
        return this.activityResultHandler;
    }

    /**
     * Set the ActivityResultHandler callback.
     * @param callback The callback instance.
     */
    public final void setActivityResultHandler(ActivityResultHandler callback) {
        this.activityResultHandler = callback;
    }

    /**
     * Set the ProxyActivity.
     * @param activity An activity to set.
     */
    public final void setProxyActivity(SDKWebViewProxyActivity activity) {
        this.proxyActivity = activity;
    }

    /**
     * Get the host name in each mode.
     * @return The host string.
     */
    public static String getHost() {
        // Example: sandbox plus staging gives "webapp-sandbox-staging.example". Neither flag gives
        // "webapp-prod.example".
        String host = "webapp";
        if (SdkConfig.isSandbox()) {
            host += "-sandbox";
        } else {
            host += "-prod";
        }
        if (SdkConfig.isStaging()) {
            host += "-staging";
        }
        host += ".example";
        return host;
    }

    /**
     * Deliver a pending ActivityResultHandler call, or cancel a purchase whose proxy Activity is gone.
     */
    public final synchronized void onResume() {
        // A pending handler is called once, with request code 0, result code 0 and null data, then
        // cleared. The purchase-cancel check is skipped on that resume.
        if (this.activityResultHandler != null) {
            Logger.info(logTag, "Calling ActivityResultHandler!!");
            this.activityResultHandler.onActivityResult(0, 0, null);
            this.activityResultHandler = null;
        }
        else {
            Logger.info(logTag, "ProxyActivity " + this.proxyActivity);
            if (this.proxyActivity != null) Logger.info(logTag, "ProxyActivity is finished? " + this.proxyActivity.isFinishing());
            // Check whether the waiting UI is canceled or not.
            if (this.process != LCDSDK.SDKWebViewProcess.FINISHED
                    && this.eventHandler instanceof UnityEventHandler
                    && this.action == WebViewAction.PURCHASE
                    && (this.proxyActivity == null || (this.proxyActivity.isFinishing() && this.request != null))) {
                // Reached only for a Unity purchase still in progress whose proxy Activity is
                // missing, or is finishing with a request still pending. The run is ended as a
                // cancel.
                JSONObject errorPacket = new JSONObject();
                // Create error JSONObject.
                JSONObject errorValue = new JSONObject();
                try {
                    errorValue.put("type", "cancel");
                    errorValue.put("code", 403);
                    errorValue.put("message", "Application is suspended");
                    errorPacket.put("error", errorValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new IllegalStateException(e);
                }
                // reset reports this to resultCallback as onFailure with type "cancel" and code
                // 403.
                reset(errorPacket);
            }
        }
    }

    /**
     * Show loading dialog.
     */
    public final void showLoading() {
        // Only the first call in a run shows a dialog. Once the process is APPEARED, further calls
        // do nothing. The dialog is built on the Activity last passed to start or setActivity.
        if (this.process != LCDSDK.SDKWebViewProcess.APPEARED) {
            this.loadingDialog = new LcdWebDialog(this.activity);
            this.loadingDialog.show();
            this.setProcess(LCDSDK.SDKWebViewProcess.APPEARED);
        }
    }

    /**
     * Set the caller Activity.
     * @param activity The Activity to set.
     */
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Hide loading dialog.
     */
    public final void hideLoading() {
        // The dialog is dismissed but the reference is kept. reset is what clears loadingDialog.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }
}
