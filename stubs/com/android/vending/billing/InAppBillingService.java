/*
 * Keeps paid skus and owned purchase data in static state that every bound Stub and the BuyScreen
 * share.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (a billing service, not rebuilt).
 * It answers unpaid: the buy screen cancels and nothing is owned, unless a test's own call
 * to {@link #pay(String)} lets the next purchase of that sku go through.
 * Owned purchases stay owned until consumed.
 */
public class InAppBillingService extends Service {
    private static final Set<String> paid = new HashSet<String>();
    private static final Map<String, String> owned = new LinkedHashMap<String, String>();

    /** Lets the next purchase of the sku go through: for tests only. */
    public static void pay(String sku) {
        paid.add(sku);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 0);
                Intent buy = new Intent(InAppBillingService.this, BuyScreen.class)
                        .putExtra("packageName", packageName).putExtra("sku", sku);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle result = new Bundle();
                ArrayList<String> data = new ArrayList<String>(owned.values());
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                ArrayList<String> signatures = new ArrayList<String>();
                for (String purchase : data) {
                    signatures.add(sign(purchase));
                }
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                for (Map.Entry<String, String> purchase : owned.entrySet()) {
                    if (purchase.getValue().contains(purchaseToken)) {
                        owned.remove(purchase.getKey());
                        return 0;
                    }
                }
                return 8;
            }
        };
    }

    /** The store's signature of the purchase data (a plain digest here, not Google's key). */
    static String sign(String purchase) {
        // Google Play signs purchase data with the app's RSA key in Base64; this hex hash is no
        // such signature.
        return Integer.toHexString(purchase.hashCode());
    }

    /** Stand-in for Google Play's buy screen: the purchase goes through only for a paid sku. */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String sku = getIntent().getStringExtra("sku");
            Intent result = new Intent();
            if (!paid.remove(sku)) {
                setResult(RESULT_CANCELED, result.putExtra("RESPONSE_CODE", 1));
            } else {
                try {
                    String purchase = new JSONObject()
                            .put("orderId", UUID.randomUUID().toString())
                            .put("packageName", getIntent().getStringExtra("packageName"))
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .toString();
                    owned.put(sku, purchase);
                    setResult(RESULT_OK, result.putExtra("RESPONSE_CODE", 0)
                            .putExtra("INAPP_PURCHASE_DATA", purchase)
                            .putExtra("INAPP_DATA_SIGNATURE", sign(purchase)));
                } catch (JSONException e) {
                    setResult(RESULT_OK, result.putExtra("RESPONSE_CODE", 6));
                }
            }
            finish();
        }
    }
}
