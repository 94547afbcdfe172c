/*
 * Lets the user pick a Google account with the Play services account picker, shown through
 * SDKWebViewProxyActivity, and returns the chosen account name through a
 * ProxyRequests.ResultCallback. The constructor registers AccountPickerResultHandler with the
 * WebViewController singleton. start hands the picker intent to the controller and launches the
 * proxy with requestCode 100. The handler expects that request code and maps the result to 200
 * with googleAccount, 403 on cancel or a different request code, and 505 for any other result
 * code.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.ProxyRequests;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;
import com.google.android.gms.common.AccountPicker;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccountPicker {
	
    private static final String TAG = GoogleAccountPicker.class.getSimpleName();
    
    /**
     * status
     */
    private static int successCode = 200;
    private static int cancelCode = 403;
    private static int errorCode = 505;
    
	/**
	 * プロキシアクティビティ (アプリ側のアクティビティインスタンス)
	 */
	private Activity activity;
	
    /**
     * コールバック
     */
    private ProxyRequests.ResultCallback callback;
    
	public GoogleAccountPicker(final Activity activity, final ProxyRequests.ResultCallback callback) {
		this.activity = activity;
		this.callback = callback;
		WebViewController.getInstance().setActivityResultHandler(new AccountPickerResultHandler());
	}
	
	/**
	 * アプリ側（コンシューマ）向け
	 */
    public final void start() {
    	/*
    	 * Intent Add to WebViewController
    	 */
        final Intent googleIntent = AccountPicker.newChooseAccountIntent(
        		null, 
        		null, 
        		new String[]{"com.google"},
        		false,
        		null,
        		null,
        		null,
        		null);
        // The picker intent offers only "com.google" accounts, with no preselected account,
        // allowed-account list or extra options, and is stored in the controller for the proxy
        // activity to launch.
        WebViewController.getInstance().setProxyIntent(googleIntent);
    	
        // SDKProxyActivityをスタートさせる
        final Intent proxyIntent = new Intent(activity, SDKWebViewProxyActivity.class);
        // 100 must match the check in AccountPickerResultHandler; any other code is reported there
        // as a cancel.
        proxyIntent.putExtra("requestCode", 100);
        activity.startActivity(proxyIntent);
    }
    
    private final class AccountPickerResultHandler implements WebViewController.ActivityResultHandler {
        @Override
        public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    		Logger.info(TAG, "requestCode : " + requestCode + ", resultCode : " + resultCode);
            try {
        		if (requestCode == 100) {
            		if (resultCode == Activity.RESULT_OK) {
            			// On RESULT_OK the account name is read from
            			// AccountManager.KEY_ACCOUNT_NAME and sent as {"googleAccount": name} with
            			// status 200.
            			String selectedAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            			Logger.debug(TAG, "selectedAccount : " + selectedAccount);
            			JSONObject jsonResponse = new JSONObject();
            			jsonResponse.put("googleAccount", selectedAccount);
            			callback.onResult(successCode, jsonResponse);
            			
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        JSONObject jsonResponse = new JSONObject();
                        jsonResponse.put("error", "User cancel for Google Auth");
                        callback.onResult(cancelCode, jsonResponse);
                    } else {
                        JSONObject jsonResponse = new JSONObject();
                        jsonResponse.put("error", "Error occurred retrieving account from Google");
                        callback.onResult(errorCode, jsonResponse);
                    }
        		} else {
                    // A mismatched request code is reported the same way as a user cancel, with
                    // 403.
                    JSONObject jsonResponse = new JSONObject();
                    jsonResponse.put("error", "User cancel for Google Auth");
                    callback.onResult(cancelCode, jsonResponse);
        		}
            } catch (JSONException e) {
            	// A JSON failure goes to onError instead of a status code.
            	callback.onError(e);
            }
        }
    }

}
