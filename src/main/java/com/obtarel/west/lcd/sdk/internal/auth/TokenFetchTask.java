/*
 * Fetches the Google token off the main thread for a GoogleAuthRecovery owner and reports it from
 * onPostExecute. fetchToken encodes each outcome as a small record of status, key and value, which
 * onPostExecute rewraps as {key: value} with that status. For example, success gives 200 with
 * {"token": t}, and an IOException gives 503 with {"error": "Maybe network error."}. A
 * UserRecoverableAuthException instead leaves the record empty and launches the consent flow, so
 * no callback is made here and the owner's RecoveryResultHandler takes over.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.content.Intent;
import android.os.AsyncTask;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class TokenFetchTask extends AsyncTask<Void, Void, JSONObject> {

	final GoogleAuthRecovery owner;
	
	TokenFetchTask(final GoogleAuthRecovery owner) {
		this.owner = owner;
	}
	
	@Override
	protected final JSONObject doInBackground(Void... params) {
		return fetchToken();
	}
	
	@Override
	protected final void onPostExecute(final JSONObject result) {
		
		/* コールバック */
		if(result.has("status")) {
			JSONObject data = new JSONObject();
			try {
				// For example, {status: 401, key: "error", value: "Google side doesn't
				// authorize."} becomes onResult(401, {"error": "Google side doesn't authorize."}).
				data.put(result.getString("key"), result.getString("value"));
				owner.callback.onResult(result.getInt("status"), data);
				
			} catch (JSONException e) {
				owner.callback.onError(e);
			}
		}
	}
	
    /**
     * トークンをとってくる処理
     * @return tokenを含むJsonオブジェクト
     */
    private JSONObject fetchToken() {
    	/**
    	 * 最終的にcallbackへ返すオブジェクト
    	 */
        final JSONObject jo = new JSONObject();

        try {
            //Google認証トークン取得
            final String token;
            try {
            	// success code
                token = GoogleAuthUtil.getToken(owner.activity, owner.account, owner.audience);
                Logger.debug(GoogleAuthRecovery.TAG, "token : received");
                jo.put("status", GoogleAuthRecovery.successStatus);
                jo.put("key", "token");
                jo.put("value", token);
            } catch (UserRecoverableAuthException e) {
                // ユーザー承諾をもとめる。
                e.printStackTrace();
                
        		// The recovery handler is installed before the proxy starts, so the consent
        		// screen's result is routed to the owner's handler.
        		WebViewController.getInstance().setActivityResultHandler(owner.new RecoveryResultHandler());
        		WebViewController.getInstance().setProxyIntent(e.getIntent());
                final Intent intent = new Intent(owner.activity, SDKWebViewProxyActivity.class);
                intent.putExtra("requestCode", 200);
                owner.activity.startActivity(intent);
            } catch (IOException e) {
            	// Network error
                e.printStackTrace();
                jo.put("status", GoogleAuthRecovery.networkErrorStatus);
                jo.put("key", "error");
                jo.put("value", "Maybe network error.");
            } catch (GoogleAuthException e) {
                //Google側が認可しない場合
                e.printStackTrace();
                // Only non-recoverable GoogleAuthException reaches here, because its subclass
                // UserRecoverableAuthException is caught first; it is reported as 401.
                jo.put("status", GoogleAuthRecovery.authFailedStatus);
                jo.put("key", "error");
                jo.put("value", "Google side doesn't authorize.");
            }
        } catch (JSONException e) {
        	// A JSON failure is reported to onError from here, inside doInBackground, and the
        	// record built so far is still returned.
        	owner.callback.onError(e);
        }

        return jo;
    }

}
