/*
 * Receives the session update result after an invitation UI failure. On success it restarts the
 * invitation UI with the same handler, whose retried flag is already set, so a second failure goes
 * to the caller. On failure it passes the error to the caller.
 */
package com.obtarel.west.lcd.sdk.user;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import org.json.JSONObject;

/**
 * The implement to retry loading invitation UI.
 */
final class InvitationRetryHandler implements WebViewController.WebViewCallback {
    final User.InvitationUIHandler invitationHandler;

    InvitationRetryHandler(User.InvitationUIHandler invitationHandler) {
        this.invitationHandler = invitationHandler;
    }

    @Override
    public final void onSuccess(JSONObject resultValue) {
        WebViewController.getInstance().start(invitationHandler.activity, WebViewController.WebViewAction.INVITATION, null, this.invitationHandler);
    }

    @Override
    public final void onFailure(LCDError error) {
        this.invitationHandler.callback.onComplete(error);
    }
}
