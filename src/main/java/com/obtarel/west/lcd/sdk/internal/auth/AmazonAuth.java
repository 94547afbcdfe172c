/*
 * Gets an Amazon access token for the "profile" scope for a proxy activity and reports it through
 * a ProxyRequests.ResultCallback. The constructor builds the authorization manager and both
 * listeners, all sharing this instance, and registers AmazonResultHandler with the
 * WebViewController singleton. start asks for a token; when none comes back, AmazonTokenListener
 * starts authorize, and AmazonAuthListener then calls requestToken again on success. Each listener
 * path that ends the flow sets the shared finished flag, calls the callback and finishes the
 * activity, so the handler reports a cancel only when the activity closes before any listener has
 * set finished.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.shared.APIListener;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.ProxyRequests;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonAuth {
	
	/* TAG */
    static final String TAG = AmazonAuth.class.getSimpleName();
    
    /**
     * 認証画面から呼び出されるアクティビティ。
     * アプリ側から呼び出される。
     */
    Activity activity;
    
    /**
     * Amazon から必要な権限(スコープ)を設定配列(必ず1以上)
     */
    String[] scopes = { "profile" };

    /**
     *	Amazon認証マネージャ
     */
    AmazonAuthorizationManager authManager;
    
    /**
     * 認証・ライフサイクル結果コールバック
     */
    ProxyRequests.ResultCallback callback;
    
    /**
     * Result コールバック済みチェック
     */
    boolean finished = false;

    /**
     * 認証マネージャ向けリスナー
     */
    private APIListener apiListener;
    
    /**
     * 認証・認証許可向けリスナー
     */
    AuthorizationListener authListener;

	/**
	 * 認証マネージャ結果ハンドラ
	 */
	private final class AmazonResultHandler implements WebViewController.ActivityResultHandler {
		
		/**
		 * 結果通知
		 */
		@Override
		public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
			Logger.info(TAG, "Auth activity is closed : " + requestCode);
			// Reached only while no listener has set finished, so closing the activity early is
			// reported as a 401 cancel with the same message AmazonAuthListener.onCancel uses.
			if(!finished) {
				try {
					final JSONObject error = new JSONObject();
					error.put("error", "User canceled authorization request");
					finished = true;
					callback.onResult(401, error);
					
					if(!activity.isFinishing()) {
						activity.finish();
					}
				} catch (JSONException e) {
					finished = true;
					callback.onError(e);
					
					if(!activity.isFinishing()) {
						activity.finish();
					}
				}
			}
		}
		
	}
	
	/**
	 * 
	 * @param act					: 認証スタートアクティビティ (ProxyActivity)
	 * @param cb					: 認証結果コールバック
	 * @throws IllegalArgumentException 
	 */
	public AmazonAuth(final Activity act, final ProxyRequests.ResultCallback cb) throws IllegalArgumentException {
		this.activity = act;
		this.callback = cb;
		
		// Auth Manager
		this.apiListener = new AmazonTokenListener(this);
		// Bundle.EMPTY passes no extra options to the manager.
		this.authManager = new AmazonAuthorizationManager(activity, Bundle.EMPTY);
		this.authListener = new AmazonAuthListener(this);
		
        // Finish 通知登録
		WebViewController.getInstance().setActivityResultHandler(new AmazonResultHandler());
	}

	/**
	 * Token Request 起動
	 */
	public final void start() {
		requestToken();
	}
	
	/**
	 * Token を要求
	 */
	final void requestToken() {
		// The answer arrives on AmazonTokenListener; both start and AmazonAuthListener.onSuccess
		// come through here, so a retry always asks for the same scopes.
		authManager.getToken(scopes, apiListener);
	}
	
}
