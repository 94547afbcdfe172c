/*
 * Drives Google Play's in-app billing service, version 3, through a bound AIDL interface. connect
 * makes one client per task and binds the service. When the binding arrives, onServiceConnected
 * checks that billing is supported and then hands the client to the task's onConnected, where
 * purchase, getPendingReceipts and consume use the stored service. A bind or support error goes to
 * the task's outOfBandError through BillingTask.handleError, and a proxy Activity is finished.
 * service is null until connection and again after dispose or a disconnect, so its methods belong
 * from onConnected onward.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.account.SdkError;
import com.obtarel.west.lcd.sdk.internal.billing.exception.StoreServiceException;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to Google Play's in-app billing service (version 3).
 */
public class GoogleBillingClient implements ServiceConnection {

    /**
     * The callback for the result of a purchase.
     */
    public interface PurchaseCallback {
        void onSuccess(String receipt);

        void onFailure(LCDError error);
    }

    /**
     * The callback for the end of a consume.
     */
    public interface GoogleBillingListener {
        void onComplete();

        void onError(LCDError error);
    }

    private static final String TAG = GoogleBillingClient.class.getSimpleName();
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    public static final int PURCHASE_REQUEST_CODE = 809;
    /**
     * This is the buy screen's response code for a user cancel, which is treated as a cancel
     * whatever the Activity result code is.
     */
    private static final int RESULT_USER_CANCELED = 1;

    private final Activity activity;
    private final BillingTask task;
    private IInAppBillingService service;

    private GoogleBillingClient(Activity activity, BillingTask task) {
        this.activity = activity;
        this.task = task;
    }

    /**
     * Bind the billing service and run the task once it is connected.
     * @param activity The Activity that binds the service.
     * @param task The task to run.
     */
    public static void connect(Activity activity, BillingTask task) {
        GoogleBillingClient client = new GoogleBillingClient(activity, task);
        // The explicit package means only the Play Store's billing service can answer the bind.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false no connection callback will ever come, so the error, with
        // code 503, is reported here.
        if (!activity.bindService(intent, client, Context.BIND_AUTO_CREATE)) {
            BillingTask.handleError(new SdkError(LCDError.ErrorType.LCD_ERROR, 503, "Billing service is unavailable"), task.outOfBandError);
            finishProxy(activity);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        int response;
        try {
            // The service returns 0 when billing is supported, and a RemoteException becomes -1 so
            // it is reported with that code.
            response = service.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE);
        } catch (RemoteException e) {
            response = -1;
        }
        if (response != 0) {
            // Releasing the binding before reporting works because service is already set, so
            // dispose does unbind.
            dispose();
            BillingTask.handleError(new SdkError(LCDError.ErrorType.LCD_ERROR, response, "Billing is not supported"), task.outOfBandError);
            finishProxy(activity);
            return;
        }
        // The task runs only after support is confirmed, with service ready for its calls.
        task.onConnected(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /**
     * Start the store's purchase of the sku; its result comes back through the proxy Activity,
     * which finishes when the purchase ends before the buy screen.
     * @param sku The product to buy.
     * @param callback The callback for the receipt or the error.
     */
    public void purchase(String sku, PurchaseCallback callback) {
        try {
            // Asks for a buy intent for one in-app product, with no extra payload.
            Bundle buy = service.getBuyIntent(API_VERSION, activity.getPackageName(), sku, ITEM_TYPE, null);
            int response = buy.getInt("RESPONSE_CODE");
            // A non-zero code ends the purchase before the buy screen, reports that code and
            // finishes the Activity.
            if (response != 0) {
                callback.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR, response, "Can't start the purchase of " + sku));
                activity.finish();
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // The handler is registered before the buy screen starts, so it is already in place
            // when the result comes back.
            WebViewController.getInstance().setActivityResultHandler(new PurchaseResultHandler(callback));
            // The result returns under PURCHASE_REQUEST_CODE, and the empty Intent and zero flags
            // leave the buy intent unchanged.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            callback.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR, 500, e.toString()));
            activity.finish();
        } catch (IntentSender.SendIntentException e) {
            callback.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR, 500, e.toString()));
            activity.finish();
        }
    }

    /**
     * Get the receipts of the owned purchases among the skus.
     * @param skus The products to look for.
     * @return The receipts keyed by sku.
     */
    public JSONObject getPendingReceipts(List skus) throws JSONException, StoreServiceException {
        // Index i of the three lists describes the same purchase; for example, items [a, b] with
        // skus [b] gives {"b": receipt(data1, sig1)}, whose value is a JSON string rather than a
        // nested object.
        Bundle owned = getPurchases();
        ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        JSONObject receipts = new JSONObject();
        for (int i = 0; i < items.size(); i++) {
            if (skus.contains(items.get(i))) {
                receipts.put(items.get(i), receipt(purchases.get(i), signatures.get(i)));
            }
        }
        return receipts;
    }

    /**
     * Consume each owned purchase among the skus.
     * @param skus The products to consume.
     * @param listener The listener for the end of the consume.
     */
    public void consume(List skus, GoogleBillingListener listener) throws StoreServiceException {
        // Matching purchases are consumed in list order, and the first non-zero response stops the
        // loop with an error, leaving the earlier ones already consumed.
        Bundle owned = getPurchases();
        ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        try {
            for (int i = 0; i < items.size(); i++) {
                if (skus.contains(items.get(i))) {
                    // The token that identifies the purchase to consumePurchase comes from the
                    // purchase's own JSON data.
                    String token = new JSONObject(purchases.get(i)).getString("purchaseToken");
                    int response = service.consumePurchase(API_VERSION, activity.getPackageName(), token);
                    if (response != 0) {
                        listener.onError(new SdkError(LCDError.ErrorType.LCD_ERROR, response, "Can't consume " + items.get(i)));
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            listener.onError(new SdkError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
            return;
        } catch (RemoteException e) {
            // A RemoteException is thrown to the caller instead of going to the listener.
            throw new StoreServiceException(e.toString());
        }
        // onComplete is also reached when no owned item matches the skus.
        listener.onComplete();
    }

    /**
     * Unbind the billing service.
     */
    public void dispose() {
        // The null check makes a second dispose a no-op, since unbinding an unbound connection
        // throws IllegalArgumentException.
        if (service != null) {
            service = null;
            activity.unbindService(this);
        }
    }

    /**
     * Finish the proxy Activity of a purchase that ends before the buy screen.
     */
    private static void finishProxy(Activity activity) {
        // Only the SDK's proxy Activity is finished, and any other Activity passed to connect
        // keeps running.
        if (activity instanceof SDKWebViewProxyActivity) {
            activity.finish();
        }
    }

    private Bundle getPurchases() throws StoreServiceException {
        try {
            Bundle owned = service.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE, null);
            // A non-zero RESPONSE_CODE becomes an exception naming that code.
            if (owned.getInt("RESPONSE_CODE") != 0) {
                throw new StoreServiceException("getPurchases answered " + owned.getInt("RESPONSE_CODE"));
            }
            return owned;
        } catch (RemoteException e) {
            throw new StoreServiceException(e.toString());
        }
    }

    /**
     * Wraps purchase data and signature as {"purchaseData": ..., "signature": ...} and returns it
     * as a string, so the inner JSON is escaped.
     */
    static String receipt(String purchaseData, String signature) throws JSONException {
        JSONObject receipt = new JSONObject();
        receipt.put("purchaseData", purchaseData);
        receipt.put("signature", signature);
        return receipt.toString();
    }

    /**
     * The handler for the buy screen's result.
     */
    private static final class PurchaseResultHandler implements WebViewController.ActivityResultHandler {
        private final PurchaseCallback callback;

        PurchaseResultHandler(PurchaseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Missing data gives -1, while a missing extra defaults to 0, so RESULT_OK without a
            // code counts as success.
            int response = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", 0);
            Logger.info(TAG, "Purchase result : " + resultCode + " : " + response);
            // For example, RESULT_OK with 0 gives success, RESULT_CANCELED or code 1 gives
            // USER_CANCEL, which handleError answers with 409, and RESULT_OK with 7 gives
            // LCD_ERROR 7.
            if (resultCode == Activity.RESULT_OK && response == 0) {
                try {
                    callback.onSuccess(receipt(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")));
                } catch (JSONException e) {
                    callback.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
                }
            } else if (resultCode == Activity.RESULT_CANCELED || response == RESULT_USER_CANCELED) {
                callback.onFailure(new SdkError(LCDError.ErrorType.USER_CANCEL, response, "The purchase was canceled"));
            } else {
                callback.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR, response, "The purchase failed"));
            }
        }
    }
}
