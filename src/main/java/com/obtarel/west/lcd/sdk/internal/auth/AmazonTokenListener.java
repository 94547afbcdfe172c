/*
 * Handles the answer to AmazonAuth.requestToken: a token is sent to the callback as authToken with
 * status 200, while a missing or empty token starts interactive authorization, which loops back
 * through AmazonAuthListener to another token request.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.obtarel.west.lcd.sdk.internal.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class AmazonTokenListener implements APIListener {

	final AmazonAuth owner;
	
	AmazonTokenListener(final AmazonAuth owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onError(final AuthError ae) {
		Logger.warn(AmazonAuth.TAG, ae.getMessage(), ae);
		
		owner.finished = true;
		// An error from the manager ends the flow at once; no fallback to authorize is tried.
		owner.callback.onError(ae);
		
		// アクティビティを終了
		if(!owner.activity.isFinishing()) {
			owner.activity.finish();
		}
	}

	@Override
	public final void onSuccess(final Bundle response) {
	
		/* トークンを取得 */
		final String token = response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
		// Only whether a token arrived is logged, never the token itself.
		Logger.debug(AmazonAuth.TAG, "token : " + (TextUtils.isEmpty(token) ? "none" : "received"));
		
		// トークンチェック
		if (TextUtils.isEmpty(token)) {
			/* トークンが取れなかった場合：認証を実行し、認証リスナーにて再トライ */
			owner.authManager.authorize(owner.scopes, Bundle.EMPTY, owner.authListener);
			
		} else {
			/* トークンが取れた場合：コールバックする */
			try {
				final JSONObject data = new JSONObject();
				// The callback receives {"authToken": token} with status 200.
				data.put("authToken", token);
				
				owner.finished = true;
				owner.callback.onResult(200, data);
				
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
	
}
