/*
 * Holds the activity, account and callback used to fetch a Google token for the audience
 * "audience:server:client_id:" plus the client id from SdkConfig. It restarts the fetch after the
 * user resolves a recoverable error. start runs a TokenFetchTask, which reads these
 * package-visible fields. When Google asks for user consent, that task installs a
 * RecoveryResultHandler and launches the consent screen through the proxy activity with request
 * code 200. The handler then fetches again on RESULT_OK and otherwise reports 505.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.app.Activity;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;
import com.obtarel.west.lcd.sdk.internal.web.ProxyRequests;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthRecovery {
	
	/**
	 * TAG
	 */
	static final String TAG = GoogleAuthRecovery.class.getSimpleName();

	/**
	 * コンストラクタ指定値格納フィールド
	 */
	Activity activity;
	ProxyRequests.ResultCallback callback;
	String account;
	
	/**
	 * statusCode 成功・失敗
	 */
	static int successStatus = 200;
	static int authFailedStatus = 401;
	/**
	 * 505 is used by both failure branches of RecoveryResultHandler.
	 */
	private static int suspendedStatus = 505;
	static int networkErrorStatus = 503;
	
	/**
	 * トークン要求のためのパラメータ
	 */
	String audience = "audience:server:client_id:";
	
	/**
	 * コンストラクタ
	 * @param account	: Google 認証画面のAccountPickerから取得したアカウント
	 * @param callback	: 認証終了後のコールバック
	 */
	public GoogleAuthRecovery(final Activity activity, final String account, final ProxyRequests.ResultCallback callback) {
		this.activity = activity;
		this.callback = callback;
		this.account = account;
		// audience の完成
		this.audience += SdkConfig.getGoogleClientId();
	}
	
	/**
	 * リカバリの開始
	 */
	public final void start() {
		// Each call starts a new background task; after a consent round trip,
		// RecoveryResultHandler calls fetchToken again.
		fetchToken();
	}
	
	/**
	 * トークン取得
	 */
	private void fetchToken() {
		(new TokenFetchTask(this)).execute();
	}
	
	/**
	 * リカバリ用結果ハンドラ
	 */
	final class RecoveryResultHandler implements WebViewController.ActivityResultHandler {
		
		@Override
		public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
			Logger.info(TAG, "requestCode : " + requestCode + ", resultCode : " + resultCode);
			try {
				// 200 is the request code TokenFetchTask puts on the proxy intent for the consent
				// screen; any other code is reported as 505.
				if (requestCode == 200) {
					if (resultCode == Activity.RESULT_OK) {
						// トークン要求実行
						fetchToken();
					} else {
		                JSONObject jsonResponse = new JSONObject();
		    			jsonResponse.put("error", "While getting Google account, an error occus on Google side.");
		    			callback.onResult(suspendedStatus, jsonResponse);
					}
				} else {
	                JSONObject jsonResponse = new JSONObject();
	    			jsonResponse.put("error", "While getting Google account, application is suspended.");
	    			callback.onResult(suspendedStatus, jsonResponse);
				}
			}catch (JSONException e) {
				callback.onError(e);
			}
		}
	}

}
