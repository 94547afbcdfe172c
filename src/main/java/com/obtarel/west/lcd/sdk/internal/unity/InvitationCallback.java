/*
 * Reports the end of the invitation UI to a Unity callback: no error gives onSuccess with no data,
 * otherwise the error goes to onFailure.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.user.User;

final class InvitationCallback implements User.OpenInvitationUICallback {
    final UnityOpenSDKWeb web;

    InvitationCallback(UnityOpenSDKWeb web) {
        this.web = web;
    }

    @Override
    public final void onComplete(LCDError error) {
        if (error == null) {
            web.onSuccess(null);
        } else {
            web.onFailure(error);
        }
    }
}
