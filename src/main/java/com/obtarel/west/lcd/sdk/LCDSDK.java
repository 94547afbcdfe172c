package com.obtarel.west.lcd.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;
import com.obtarel.west.lcd.sdk.internal.session.SessionManager;
import com.obtarel.west.lcd.sdk.internal.billing.AmazonStoreClient;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.account.SdkError;
import com.obtarel.west.lcd.sdk.internal.account.UserAccount;
import com.obtarel.west.lcd.sdk.internal.notification.NotificationBuilder;
import com.obtarel.west.lcd.sdk.internal.web.HttpRequests;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;
import com.obtarel.west.lcd.sdk.user.User;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade over a single instance. That instance is created by init on the UI thread; until
 * then most calls do nothing or return null.
 */
public class LCDSDK {

    public enum SDKWebViewProcess {
        /**
         * Fired when a SDK WebView is started.
         */
        STARTED,
        /**
         * Fired when a SDK WebView has appeared.
         */
        APPEARED,
        /**
         * Fired when a SDK WebView is finished.
         */
        FINISHED
    }

    public static interface EventHandler {
        /**
         * Called on receiving a remote message.
         *
         * @param message      message text
         * @param customEvent  custom parameter sent with the message
         */
        public void onRemoteMessage(String message, String customEvent);

        /**
         * Called on changing timing of UI process.
         */
        public void onSDKWebViewProcess(SDKWebViewProcess process);

        /**
         * Called if a session error occurred.
         *
         * @param errorInfo SDK error information
         */
        public void onSessionError(LCDError errorInfo);

        /**
         * Called if something has been updated in the session.
         *
         * @param state     internal state of the SDK
         * @param argument  current user
         */
        public void onSessionUpdate(String state, User argument);
    }

    public static interface ReportEventCallback {
        public void onComplete(LCDError error);
    }

    static LCDSDK instance;
    private Timer sessionTimer;
    private boolean extrasHandled = false;
    static String tag = LCDSDK.class.getSimpleName();


    /**
     * InvalidParameterException extends IllegalArgumentException, so a bad argument is caught
     * below and surfaces as IllegalStateException. Checked failures from the init calls are also
     * rethrown as IllegalStateException.
     */
    LCDSDK(Activity activity, EventHandler handler) {
        try {
            if (handler == null || activity == null || activity.isFinishing()) {
                throw new InvalidParameterException();
            }

            Logger.info(tag, "LCDSDK.onCreate() is called");
            SdkConfig.init(activity.getApplicationContext());
            Logger.info(tag, "Finished Capabilities.init()");

            SessionManager.init(activity.getApplicationContext());
            Logger.info(tag, "Finished Credentials.init()");

            WebViewController.init(handler);
            Logger.info(tag, "Finished SDKWebViewManager.init()");

            AmazonStoreClient.init(activity);

            Logger.info(tag, "Finished AmazonIAB.init()");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException("lcd.json is invalid JSON file.");
        } catch (PackageManager.NameNotFoundException e) {
            // Application is not managed in package manager
            e.printStackTrace();
            throw new IllegalStateException("Application is not managed in package manager.");
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 algorithm is not supported
            e.printStackTrace();
            throw new IllegalStateException("SHA-1 algorithm is not supported.");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        }
    }

    /**
     * Initialize SDK.
     *
     * @param activity starting activity
     * @param handler event handler to be used
     */
    public static void init(final Activity activity, final EventHandler handler) {
        // instance is assigned only when the posted task runs on the UI thread, not here.
        if (instance == null) {
            activity.runOnUiThread(new SdkInitTask(activity, handler));
        }
    }

    /**
     * Resume SDK.
     *
     * @param activity current activity
     */
    public static void resume(Activity activity) {
        Logger.info(tag, "Calling resume()");

        // This runs before the activity check, so the web view resumes even when resume then
        // throws.
        if (WebViewController.getInstance() != null) {
            WebViewController.getInstance().onResume();
        }

        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }

        if (WebViewController.getInstance() != null) {
            WebViewController.getInstance().setActivity(activity);
        }

        if (instance != null) {
            SessionManager.updateSession(activity, SessionManager.SessionAction.RESUME, null);

            // A timer is created only when none is running. pause cancels it and sets it to null,
            // so the next resume starts a fresh one.
            if (instance.sessionTimer == null) {
                UpdateTimerTask timerTask = new UpdateTimerTask(activity);
                // A daemon timer thread does not keep the process alive. The first update comes
                // 180000 ms after resume, then every 180000 ms.
                instance.sessionTimer = new Timer(true);
                // session update every 3 minutes
                instance.sessionTimer.schedule(timerTask, 60 * 3 * 1000L, 60 * 3 * 1000L);
            }

            // launch triggered notification event if the game is launched with this from killed state
            if (!instance.extrasHandled) {
                // Launch extras are checked once per SDK instance, at the first resume, whether or
                // not they hold the event.
                Bundle extras = activity.getIntent().getExtras();
                if (extras != null
                        && extras.containsKey("LCDEvent")
                        && extras.getString("LCDEvent").equals("Notification")) {
                    NotificationBuilder.dispatchRemoteMessage(extras);
                }
                instance.extrasHandled = true;
            }
        }
    }

    /**
     * Pause SDK.
     */
    public static void pause(Activity activity) {
        Logger.info(tag, "Calling pause()");

        // pause before init completes does nothing.
        if (instance == null) {
            return;
        }
        if (instance.sessionTimer != null) {
            instance.sessionTimer.cancel();
            instance.sessionTimer = null;
        }
        SessionManager.updateSession(activity, SessionManager.SessionAction.PAUSE, null);
    }

    /**
     * Get access token.
     *
     * @return Access token.
     */
    public static String getAccessToken() {
        // Returns null until init has created the instance.
        return instance != null ? SessionManager.getAccessToken() : null;
    }

    /**
     * Get current user.
     *
     * @return Current user instance.
     */
    public static User getCurrentUser() {
        return instance != null ? UserAccount.getInstance() : null;
    }

    /**
     * Get SDK version.
     *
     * @return SDK version.
     */
    public static String getSDKVersion() {
        return SdkConfig.getSdkVersion();
    }

    /**
     * Sandbox or not.
     *
     * @return True if sandbox is used.
     */
    public static boolean isSandbox() {
        return SdkConfig.isSandbox();
    }

    /**
     * Report events.
     *
     * @param eventName name of events
     * @param label label of events
     * @param time time of event occurrence, current time if null
     * @param payload event payload
     * @param playerState player state
     */
    public static void reportEvent(String eventName,
                                   String label,
                                   Long time,
                                   String payload,
                                   String playerState) {
        // A null callback means the outcome is not reported.
        reportEvent(eventName, label, time, payload, playerState, null);
    }

    /**
     * Report events.
     *
     * @param eventName name of events
     * @param label label of events
     * @param time time of event occurrence, current time if null
     * @param payload event payload
     * @param playerState player state
     * @param callback callback after report completion
     */
    public static void reportEvent(String eventName,
                                   String label,
                                   Long time,
                                   String payload,
                                   String playerState,
                                   ReportEventCallback callback) {
        JSONObject params = new JSONObject();
        JSONObject body = new JSONObject();

        try {
            // The event type is always GAME. Payload and playerState are left out of the body when
            // null.
            params.put("eventType", "GAME");

            if (payload != null) {
                body.put("payload", payload);
            }
            if (playerState != null) {
                body.put("playerState", playerState);
            }
            // eventTime is in epoch milliseconds, defaulting to the current time.
            body.put("eventTime", time == null ? Long.valueOf(Calendar.getInstance().getTimeInMillis()) : time);
        } catch (JSONException exception) {
            // Without a callback this error is neither logged nor reported.
            if (callback != null) {
                Logger.error(tag, "Analytics data error", exception);
                callback.onComplete(
                        new SdkError(
                                LCDError.ErrorType.LCD_ERROR,
                                500,
                                exception.getMessage()
                        )
                );
            }
            return;
        }

        // A null label is concatenated as the text null.
        String api = "/analytics/" + eventName;
        api += ("/" + label);

        HttpRequests.sendRequest(
                null,
                HttpRequests.HttpMethod.POST,
                api,
                params,
                body,
                new ReportCallbackAdapter(callback)
        );
    }

    /**
     * Get current application version.
     *
     * @return Current application version.
     */
    public static String getCurrentAppVersion() {
        return SdkConfig.getAppVersion();
    }

    /**
     * Get published application version.
     *
     * @return Published application version.
     */
    public static String getPublishedAppVersion() {
        return SdkConfig.getPublishedAppVersion();
    }
}
