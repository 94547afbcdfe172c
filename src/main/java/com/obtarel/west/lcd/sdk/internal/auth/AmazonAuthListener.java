/*
 * Receives the result of the interactive Amazon authorization that AmazonTokenListener starts when
 * no token is returned, reading and setting state on its AmazonAuth owner.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.obtarel.west.lcd.sdk.internal.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class AmazonAuthListener implements AuthorizationListener {

	final AmazonAuth owner;
	
	AmazonAuthListener(final AmazonAuth owner) {
		this.owner = owner;
	}

	@Override
	public final void onError(final AuthError ae) {
		// finished is set before reporting, so the owner's activity-result handler will not also
		// report a cancel when the activity closes.
		owner.finished = true;
		Logger.warn(AmazonAuth.TAG, ae.getMessage(), ae);
		owner.callback.onError(ae);
		
		// アクティビティを終了
		if(!owner.activity.isFinishing()) {
			owner.activity.finish();
		}
	}
	
	/**
	 * 認可成功 -> トークン要求
	 */
	@Override
	public final void onSuccess(final Bundle response) {
		// Success carries no token here; finished is set so a later activity close is not reported
		// as a cancel, and requestToken asks the manager again, answering through
		// AmazonTokenListener.
		owner.finished = true;
		Logger.debug(AmazonAuth.TAG, "Auth success");
		owner.requestToken();
	}
	
	/**
	 * User キャンセル
	 */
	@Override
	public final void onCancel(final Bundle response) {
		Logger.info(AmazonAuth.TAG, "Auth canceled");
		try {
			final JSONObject failure = new JSONObject();
			failure.put("error", "User canceled authorization request");
			
			owner.finished = true;
			// A user cancel maps to status 401 with the same message the owner's result handler
			// uses.
			owner.callback.onResult(401, failure);

			// アクティビティを終了
			if(!owner.activity.isFinishing()) {
				owner.activity.finish();
			}
		} catch (JSONException e) {
			owner.finished = true;
			owner.callback.onError(e);
			// アクティビティを終了
			if(!owner.activity.isFinishing()) {
				owner.activity.finish();
			}
		}
	}

}
