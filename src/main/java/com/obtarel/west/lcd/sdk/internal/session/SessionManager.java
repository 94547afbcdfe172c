/*
 * Tracks the player's session: at init it restores saved guest and last-session identity from
 * shared preferences plus device account names, then holds the current access token and
 * accumulates elapsed time between updates while not paused. updateSession either opens a session
 * through the web view flow when no token exists, or reports the accumulated duration to the
 * /session endpoint; both routes end in SessionCallback, which passes successful responses to
 * applySession. applySession copies the token and profile into the shared UserAccount and
 * SdkConfig, then notifies the event handler. init must run before updateSession and applySession,
 * which use the instance directly.
 */
package com.obtarel.west.lcd.sdk.internal.session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.account.SdkError;
import com.obtarel.west.lcd.sdk.internal.account.UserAccount;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.web.HttpRequests;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    public enum SessionAction {
        START, RESUME, UPDATE, PAUSE
    }

    private static String tag = SessionManager.class.getSimpleName();
    private static SessionManager instance;

    /**
     * Null means no session, which makes updateSession start the create-session flow.
     */
    private String accessToken;
    private long accessTokenExpiry;
    private long accessTokenIssuedAt;

    private String userId;
    private String nickname;
    private String password;
    private String facebookId;
    private List<String> googleAccounts;

    /**
     * Epoch milliseconds of the last timed update; 0 until the first one or a new session.
     */
    private long lastTimestamp;
    /**
     * Milliseconds accumulated while not paused; sent as the session duration.
     */
    private long durationMillis;
    /**
     * True after a PAUSE update, so the gap until the next update is not counted.
     */
    private boolean paused;

    /**
     * Reads only stored values and device accounts; no network call happens here.
     */
    private SessionManager(Context context) {
        this.lastTimestamp = 0;
        this.durationMillis = 0;

        // guest account
        SharedPreferences guest = context.getSharedPreferences("guest", Context.MODE_PRIVATE);
        if(guest != null) {
            this.nickname = guest.getString("nickname", null);
            this.password = guest.getString("password", null);
        }

        // last closed session
        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        if(prefs != null) {
            this.userId = prefs.getString("user_id", null);
            // A guest nickname takes precedence over the one saved with the last session.
            if (this.nickname == null) {
                this.nickname = prefs.getString("nickname", null);
            }
            this.facebookId = prefs.getString("facebookId", null);
        }

        // google accounts
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();
        this.googleAccounts = new ArrayList<String>();
        for (int i = 0; i < accounts.length; i++) {
            // Only accounts of type "com.google" are kept, by name.
            if("com.google".equals(accounts[i].type)) {
                this.googleAccounts.add(accounts[i].name);
            }
        }
    }

    /**
     * Later calls keep the first instance.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
    }

    public static String getUserId() {
        return instance == null ? null : instance.userId;
    }

    public static String getNickname() {
        return instance == null ? null : instance.nickname;
    }

    public static String getPassword() {
        return instance == null ? null : instance.password;
    }

    public static String getFacebookId() {
        return instance == null ? null : instance.facebookId;
    }

    public static List<String> getGoogleAccounts() {
        // Returns the internal list itself, not a copy.
        return instance == null ? null : instance.googleAccounts;
    }

    public static void setAccessToken(String token) {
        if(instance != null) {
            instance.accessToken = token;
        }
    }

    public static String getAccessToken() {
        return instance == null ? null : instance.accessToken;
    }

    /**
     * Both preference files are cleared even before init; in-memory fields are reset only when an
     * instance exists, and the access token and account list are kept.
     */
    public static void clearSessions(Context context) {
        // guest account
        SharedPreferences guest = context.getSharedPreferences("guest", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = guest.edit().clear();
        editor.commit();

        // last closed session
        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        editor = prefs.edit().clear();
        editor.commit();

        if (instance != null) {
            instance.userId = null;
            instance.nickname = null;
            instance.password = null;
            instance.facebookId = null;
        }
    }

    /**
     * Requires init, because instance is dereferenced without a null check.
     */
    public static void updateSession(Activity activity, SessionAction action, WebViewController.WebViewCallback callback) {
        // START drops any token, forcing the create-session branch below.
        if (action == SessionAction.START) {
            instance.accessToken = null;
        }

        if (getAccessToken() == null) {
            final SessionManager session = instance;
            final LCDSDK.SDKWebViewProcess process = WebViewController.getInstance().getProcess();
            // The web view flow starts only when the web view reports FINISHED; in any other state
            // this update does nothing.
            if(process == LCDSDK.SDKWebViewProcess.FINISHED) {
                WebViewController.getInstance().start(activity, WebViewController.WebViewAction.CREATE_SESSION, null, session.new SessionCallback(callback));
            }
        } else {
            final SessionManager session = instance;
            long now = Calendar.getInstance().getTimeInMillis();
            // For example, with lastTimestamp 10000, now 25000 and not paused, the duration grows
            // by 15000; the update after a PAUSE adds nothing for the paused gap and only moves
            // the timestamp.
            if (!session.paused) {
                session.durationMillis = session.durationMillis + (now - session.lastTimestamp);
            }
            session.lastTimestamp = now;

            // Every action other than PAUSE, START and UPDATE included, counts as running.
            if (action == SessionAction.PAUSE) {
                session.paused = true;
            } else {
                session.paused = false;
            }

            try {
                JSONObject data = new JSONObject();
                data.put("duration", String.valueOf(session.durationMillis));
                data.put("action", action);

                HashMap<String, String> headers = new HashMap<>();
                // The device token header is sent only when a non-empty registration id is stored.
                if (SdkConfig.getRegistrationId() != null && !SdkConfig.getRegistrationId().isEmpty()) {
                    headers.put("X-LCD-DeviceToken", SdkConfig.getRegistrationId());
                }

                // Like the create-session branch, the caller's callback is wrapped so the response
                // is applied before the caller hears of it.
                HttpRequests.sendRequest(activity, headers, HttpRequests.HttpMethod.GET, "/session", data, session.new SessionCallback(callback));
            } catch (JSONException e) {
                Logger.error(tag, e.getMessage());
            }
        }
    }

    /**
     * accessToken, accessTokenIat, accessTokenExp, userId, developer, storeType and storeUserId
     * are required and throw JSONException when absent; country, region and city reset to null
     * when missing or null.
     */
    public static void applySession(JSONObject result) throws JSONException {
        // access_token
        setAccessToken(result.getString("accessToken"));
        long iat = result.getLong("accessTokenIat");
        if(instance != null) { instance.accessTokenIssuedAt = iat; }
        long exp = result.getLong("accessTokenExp");
        if(instance != null) { instance.accessTokenExpiry = exp; }

        final UserAccount user = UserAccount.getInstance();
        user.setUserId(result.getLong("userId"));

        if(result.has("country") && ! result.isNull("country")) {
            user.setCountry(result.getString("country"));
        } else {
            user.setCountry(null);
        }
        if(result.has("region") && ! result.isNull("region")) {
            user.setRegion(result.getString("region"));
        } else {
            user.setRegion(null);
        }
        if(result.has("city") && ! result.isNull("city")) {
            user.setCity(result.getString("city"));
        } else {
            user.setCity(null);
        }

        user.setDeveloper(result.getBoolean("developer"));
        // An unrecognised store type string yields a null store type rather than an error.
        StoreAccount.StoreType storeType = UserAccount.parseStoreType(result.getString("storeType"));
        String storeUserId = result.getString("storeUserId");
        String advertisingId = null;
        if(result.has("advertisingId") && !result.isNull("advertisingId")) {
            advertisingId = result.getString("advertisingId");
        }
        String deviceToken = null;
        if(result.has("deviceToken") && !result.isNull("deviceToken")) {
            deviceToken = result.getString("deviceToken");
        }
        user.setStoreAccount(new UserAccount.StoreAccountInfo(storeType, storeUserId, advertisingId, deviceToken));
        // Only an explicit true resets the timer, so duration counts afresh from now.
        if(result.has("newSession") && !result.isNull("newSession")) {
            if(result.getBoolean("newSession")) {
                instance.durationMillis = 0;
                instance.lastTimestamp = Calendar.getInstance().getTimeInMillis();
            }
        }

        // A missing or null version keeps the previously stored one.
        if (result.has("publishedAppVersion") && !result.isNull("publishedAppVersion")) {
            SdkConfig.setPublishedAppVersion(result.getString("publishedAppVersion"));
        }

        LCDSDK.EventHandler handler = WebViewController.getInstance().getEventHandler();
        // A UnityEventHandler receives the raw response; other handlers get the token and the
        // user.
        if(handler instanceof UnityEventHandler) {
            ((UnityEventHandler)handler).onSessionUpdate(result);
        } else {
            handler.onSessionUpdate(SessionManager.getAccessToken(), user);
        }
    }

    /**
     * Wraps the caller's callback, which may be null, so session handling runs before it.
     */
    private final class SessionCallback implements WebViewController.WebViewCallback {

        WebViewController.WebViewCallback delegate;

        SessionCallback(WebViewController.WebViewCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void onSuccess(JSONObject result) {
            // A null result skips applySession but is still reported as success.
            if(result != null) {
                try {
                    applySession(result);
                } catch (JSONException e) {
                    // A malformed response becomes an LCD_ERROR with code 500, reported to the
                    // event handler and the delegate, and the delegate's onSuccess is skipped.
                    final SdkError error = new SdkError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                    WebViewController.getInstance().getEventHandler().onSessionError(error);
                    e.printStackTrace();
                    if (delegate != null) { delegate.onFailure(error); }
                    return;
                }
            }
            if (delegate != null) { delegate.onSuccess(result); }
        }

        @Override
        public final void onFailure(LCDError error) {
            // A 401 discards the token so the next updateSession creates a new session.
            if (error.getErrorCode() == 401) {
                SessionManager.setAccessToken(null);
            }
            WebViewController.getInstance().getEventHandler().onSessionError(error);
            if (delegate != null) { delegate.onFailure(error); }
        }
    }
}
