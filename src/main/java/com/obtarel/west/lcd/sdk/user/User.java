package com.obtarel.west.lcd.sdk.user;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.account.SdkError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SessionManager;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to represent LCD user information.
 */
public class User {
    /**
     * The tag for this class.
     */
    private static final String logTag = User.class.getSimpleName();

    /**
     * Fields keep Java defaults (0, null, false) until a subclass or same-package code sets them.
     */
    protected long userId;
    protected String country;
    protected String region;
    protected String city;
    protected boolean developer;
    protected StoreAccount storeAccount;

    /**
     * No public constructor.
     */
    protected User() { }

    /**
     * Get the user Id.
     * @return The user Id.
     */
    public long getUserId() { return userId; }

    /**
     * Get the country.
     * @return The country.
     */
    public String getCountry() { return country; }

    /**
     * Get the region.
     * @return The region.
     */
    public String getRegion() { return region; }

    /**
     * Get the city.
     * @return The city.
     */
    public String getCity() { return city; }

    /**
     * Check whether the user is developer account or not.
     * @return True if the user is developer, otherwise false.
     */
    public boolean isDeveloper() { return developer; }

    /**
     * Get the account information.
     * @return The store account information.
     */
    public StoreAccount getStoreAccount() { return storeAccount; }

    /**
     * Callback interface for linking account.
     */
    public interface LinkAccountCallback {
        /**
         * Call the callback resume the process after returned from WebView.
         * @param error The LCDError instance to determine whether the process has been succeeded or not.
         */
        void onComplete(LCDError error);
    }

    /**
     * Callback interface for loading account.
     */
    public interface LoadAccountCallback {
        /**
         * Call the callback resume the process after returned from WebView.
         * @param newUserId The new user Id to be shown.
         * @param oldUserId The old user Id to load.
         * @param error The LCDError instance to determine whether the process has been succeeded or not.
         */
        void onComplete(long newUserId, long oldUserId, LCDError error);
    }

    /**
     * Launch WebView to link user account.
     * @param parentActivity The current Activity instance of the calling application.
     * @param callback The callback to get result.
     */
    public void linkAccount(Activity parentActivity, LinkAccountCallback callback) {
        // A null or finishing Activity is rejected before the controller is touched. If a run is
        // already active, start reports that through the callback instead of throwing.
        if (parentActivity == null || parentActivity.isFinishing()) {
            throw new InvalidParameterException();
        }

        // Launch the WebView to link the user account
        final WebViewController webViewController = WebViewController.getInstance();
        // callback may be null. LinkAccountHandler then drops the result.
        webViewController.start(parentActivity, WebViewController.WebViewAction.LINK_ACCOUNT, null, new LinkAccountHandler(callback));
    }

    /**
     * Launch WebView to load user account.
     * @param parentActivity The current Activity instance of the calling application.
     * @param callback The callback to get result.
     */
    public void loadAccount(Activity parentActivity, LoadAccountCallback callback) {
        // Same rule as linkAccount: a null or finishing Activity throws InvalidParameterException.
        if (parentActivity == null || parentActivity.isFinishing()) {
            throw new InvalidParameterException();
        }

        // Launch the WebView to load the user account.
        final WebViewController webViewController = WebViewController.getInstance();
        // callback may be null. LoadAccountHandler then drops the result.
        webViewController.start(parentActivity, WebViewController.WebViewAction.LOAD_ACCOUNT, null, new LoadAccountHandler(callback));
    }

    /**
     * Callback interface for opening invitation UI.
     */
    public interface OpenInvitationUICallback {
        /**
         * Call this when the activity will be finished.
         * @param error The error that might occur. In case of empty, error is null.
         */
        void onComplete(LCDError error);
    }

    /**
     * Open the LCD invitation UI.
     * @param parentActivity The current Activity instance of the calling application.
     * @param callback The callback to get notification.
     */
    public void openInvitationUI(Activity parentActivity, OpenInvitationUICallback callback) {
        final WebViewController webViewController = WebViewController.getInstance();
        // Unlike linkAccount and loadAccount, the Activity is not checked here. On failure the
        // handler refreshes the session and retries once.
        webViewController.start(parentActivity, WebViewController.WebViewAction.INVITATION, null, new InvitationUIHandler(parentActivity, callback));
    }

    /**
     * The private class to handle link account result.
     */
    private final class LinkAccountHandler implements WebViewController.WebViewCallback {
        private LinkAccountCallback callback;
        LinkAccountHandler(LinkAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject resultValue) {
            if (callback != null) {
                callback.onComplete(null);
            }
        }

        @Override
        public final void onFailure(LCDError error) {
            if (callback != null) {
                callback.onComplete(error);
            }
        }
    }

    /**
     * The private class to handle load account result.
     */
    private final class LoadAccountHandler implements WebViewController.WebViewCallback {
        private LoadAccountCallback callback;
        LoadAccountHandler(LoadAccountCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject resultValue) {
            if (callback != null) {
                // -1 marks a missing id, both on parse failure and in onFailure.
                long oldUserId = -1;
                long newUserId = -1;
                try {
                    // Both keys are required. If either is missing or not numeric, the caller gets
                    // (-1, -1) and an LCD_ERROR with code 500.
                    newUserId = resultValue.getLong("newUserId");
                    oldUserId = resultValue.getLong("oldUserId");
                    callback.onComplete(newUserId, oldUserId, null);
                } catch (JSONException e) {
                    callback.onComplete(-1, -1, new SdkError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
                }
            }
        }

        @Override
        public final void onFailure(LCDError error) {
            if (callback != null) {
                callback.onComplete(-1, -1, error);
            }
        }
    }

    /**
     * The private class to handle invitation result.
     */
    final class InvitationUIHandler implements WebViewController.WebViewCallback {
        OpenInvitationUICallback callback;
        Activity activity;
        /**
         * Limits the session refresh and retry to one per openInvitationUI call.
         */
        boolean retried = false;

        InvitationUIHandler(Activity parentActivity, OpenInvitationUICallback callback) {
            this.activity = parentActivity;
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject resultValue) {
            // Unlike the other handlers, callback is not null-checked, so a null callback passed
            // to openInvitationUI throws here.
            this.callback.onComplete(null);
        }

        @Override
        public final void onFailure(LCDError error) {
            Logger.warn(logTag, "Can't get content, and try to update session!");
            if (!this.retried) {
                // First failure: refresh the session and retry through InvitationRetryHandler. Any
                // later failure is passed to the caller. The warning is logged every time.
                this.retried = true;
                // Update session and retry to load invitation UI once.
                SessionManager.updateSession(this.activity, SessionManager.SessionAction.UPDATE, new InvitationRetryHandler(this));
            }
            else {
                this.callback.onComplete(error);
            }
        }
    }
}
