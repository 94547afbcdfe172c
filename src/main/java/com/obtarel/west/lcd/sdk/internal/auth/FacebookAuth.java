/*
 * Gets a Facebook access token through the installed Facebook app's ProxyAuth activity, launched
 * through SDKWebViewProxyActivity, and reports the outcome through a ProxyRequests.ResultCallback.
 * start builds an explicit intent for that activity and checks that it resolves. It then stores
 * the intent in the WebViewController singleton together with a FacebookResultHandler and starts
 * the proxy activity. The proxy's activity result later reaches FacebookResultHandler, which turns
 * the returned extras into a status and a JSON body. Outcomes are 404 when the app is missing, 200
 * with facebookToken, 401 for a result without data or a user denial, and onError for anything
 * else.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.ProxyRequests;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth {
	
    private static final String TAG = FacebookAuth.class.getSimpleName();
    
	/**
	 * プロキシアクティビティ (アプリ側のアクティビティインスタンス)
	 */
	private Activity activity;
	
    /**
     * FacebookAppId
     */
    private String appId;
    
    /**
     * コールバック
     */
    private ProxyRequests.ResultCallback callback;
	
	/**
	 * FacebookAuthのコンストラクタ
	 * @param activity
	 * @param appId
	 * @param callback
	 */
	public FacebookAuth(final Activity activity, final String appId, final ProxyRequests.ResultCallback callback) {
		this.activity = activity;
		this.appId = appId;
		this.callback = callback;
		// The handler is registered already at construction; start registers a fresh one again
		// just before launching.
		WebViewController.getInstance().setActivityResultHandler(new FacebookResultHandler());
	}
	
    /**
     * アプリ側（コンシューマ）向け
     * FacebookConnect 起動
     */
    public final void start() throws JSONException {
    	/*
    	 * 変数チェック
    	 */
        Logger.debug(TAG, "Facebook App Id : " + appId);
        
        /**
         * コールバック用Json
         */
        final JSONObject jo = new JSONObject();
        
    	/*
    	 * Facebookアプリをインストールしているか確認
    	 */
        Intent fbProxyCallIntent = new Intent();
        // Targets the Facebook app's activity by explicit package and class name; client_id
        // carries appId and requestToken is set to fb_native_sso.
        fbProxyCallIntent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        fbProxyCallIntent.putExtra("client_id", appId);
        fbProxyCallIntent.putExtra("requestToken", "fb_native_sso");

        // If no installed activity resolves the explicit intent, the app is taken as absent, 404
        // is reported and nothing is launched.
        if (!ProxyRequests.canResolveIntent(activity.getApplicationContext(), fbProxyCallIntent)) {
           jo.put("error", "Facebook App is not installed");
           callback.onResult(404, jo);
        } else {
        	/*
        	 * Intent Add to WebViewController
        	 * そしてSDKProxyActivityをスタート
        	 */
            // 結果ハンドラ登録
            WebViewController.getInstance().setActivityResultHandler(new FacebookResultHandler());
            // Intent Add
            WebViewController.getInstance().setProxyIntent(fbProxyCallIntent);
            // プロクシ起動
            final Intent intent = new Intent(activity, SDKWebViewProxyActivity.class);
            // The proxy receives requestCode 1234 as an extra; FacebookResultHandler only logs the
            // request code it is handed and never checks it.
            intent.putExtra("requestCode", 1234);
            activity.startActivity(intent);
        }
    }
    
    /**
     * 認証結果ハンドラ
     */
    private final class FacebookResultHandler implements WebViewController.ActivityResultHandler {
    	
        /**
         * 結果通知
         */
        @Override
        public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        	/*
        	 * 変数チェック
        	 */
            Logger.debug(TAG, "requestCode : " + requestCode);
            Logger.debug(TAG, "resultCode : " + resultCode);

            /**
             * tokenを含むコールバック用Json
             */
            final JSONObject jo = new JSONObject();
            
            /*
             * Data から fb_access_token」を抜き出す
             */
            if (data == null) {
            	// A result with no data intent is reported as a 401 cancel.
            	try {
            		jo.put("error", "Press buck button");
            		callback.onResult(401, jo);
            	} catch (JSONException e) {
            		callback.onError(e);
            	}
            } else {
	            final Bundle extras = data.getExtras();
	            if (extras == null) {
	            	callback.onError(new Exception("Extras is null"));
	            } else {
		            // Every extra is logged for tracing, with the access_token value masked.
		            for (String key : extras.keySet()) {
		                final String value = extras.getString(key);
		                // トークンの値はログに出さない
		                Logger.debug(TAG, key + " : " + ("access_token".equals(key) ? "(hidden)" : value));
		            }
		
		            // Precedence: access_token wins over error_code; with neither key present,
		            // onError reports a missing token.
		            if (extras.containsKey("access_token")) {
		            	// Response has the token
		            	String token = extras.getString("access_token");
		            	// つめて、成功したコールバックを呼び出す
		                try {
		                    jo.put("facebookToken", token);
		                } catch (JSONException e) {
		                	callback.onError(e);
		                }
		                // The token is sent as {"facebookToken": token} with status 200.
		                callback.onResult(200, jo);
		            }
		            else if (extras.containsKey("error_code")) {
		            	// facebook app でエラーが発生した
		                if ("200".equals(extras.get("error_code"))) {
		                	// ユーザー認証の拒否
		                	try {
		                		// error_code "200" is treated as the user refusing authorization,
		                		// giving 401; only a String value matches, because equals compares
		                		// against the String "200", and any other code goes to onError.
		                		jo.put("error", "No Authorized by user");
		                		callback.onResult(401, jo);
		                	} catch (JSONException e) {
		                		callback.onError(e);
		                	}
		                } else {
		                	// その他のエラーが発生した場合
		                	callback.onError(new Exception("Not user_denied"));
		                }
		            }
		            else {
		            	// トークンがレスポンスに含まれていない
		                callback.onError(new Exception("No access token"));
		            }
	            }
        	}
        }
    }
}
