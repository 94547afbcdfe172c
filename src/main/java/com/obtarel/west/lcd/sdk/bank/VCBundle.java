/*
 * Models a virtual-currency bundle read from the LCD bank's inventory. getAsList sends a GET for
 * /bank/inventory through HttpRequests and returns at once. The answer arrives later at
 * InventoryCallback, which builds one bundle per entry of the JSON "items" array and hands the
 * whole list to the caller's callback. A parse error comes back as an LCD_ERROR with code 500, and
 * a request failure is passed on unchanged.
 */
package com.obtarel.west.lcd.sdk.bank;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.account.SdkError;
import com.obtarel.west.lcd.sdk.internal.web.HttpRequests;
import com.obtarel.west.lcd.sdk.internal.web.WebViewController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A virtual-currency bundle on sale in the LCD bank.
 */
public class VCBundle {

    /**
     * The callback for the list of bundles.
     */
    public interface VCBundleCallback {
        void onComplete(List<VCBundle> results, LCDError error);
    }

    private String sku;
    private String title;
    private int price;
    private String priceCode;
    private String displayPrice;
    private String detail;
    private double usdPrice;
    private String currency;
    private int value;

    /**
     * Every field uses a strict getter that throws JSONException when a key is missing or can't be
     * coerced, so one bad item fails the whole list; a numeric string such as "120" still coerces
     * to 120 for price.
     */
    private VCBundle(JSONObject item) throws JSONException {
        this.sku = item.getString("sku");
        this.title = item.getString("title");
        this.price = item.getInt("price");
        this.priceCode = item.getString("priceCode");
        this.displayPrice = item.getString("displayPrice");
        this.detail = item.getString("detail");
        this.usdPrice = item.getDouble("usdPrice");
        this.currency = item.getString("currency");
        this.value = item.getInt("value");
    }

    /**
     * Get the bundles on sale from the LCD server.
     * @param activity The current Activity.
     * @param callback The callback for the bundles or the error.
     */
    public static void getAsList(Activity activity, VCBundleCallback callback) {
        // The caller's callback is wrapped, so it receives parsed bundles rather than the raw
        // JSON.
        HttpRequests.sendRequest(activity, HttpRequests.HttpMethod.GET, "/bank/inventory", null, null, new InventoryCallback(callback));
    }

    public String getSKU() { return sku; }

    public String getTitle() { return title; }

    public int getPrice() { return price; }

    public String getPriceCode() { return priceCode; }

    public String getDisplayPrice() { return displayPrice; }

    public String getDetail() { return detail; }

    public double getUsdPrice() { return usdPrice; }

    public String getCurrency() { return currency; }

    public int getValue() { return value; }

    /**
     * Turns the server's inventory into bundles.
     */
    private static final class InventoryCallback implements WebViewController.WebViewCallback {
        private final VCBundleCallback callback;

        InventoryCallback(VCBundleCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject result) {
            // The list is filled completely before the callback runs, so the caller gets either
            // every bundle or none.
            List<VCBundle> bundles = new ArrayList<VCBundle>();
            try {
                JSONArray items = result.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    bundles.add(new VCBundle(items.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // On a parse error the results are null and the code is 500, and the return keeps
                // the partly built list from being delivered as well.
                callback.onComplete(null, new SdkError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
                return;
            }
            // An empty "items" array yields an empty list with a null error.
            callback.onComplete(bundles, null);
        }

        @Override
        public void onFailure(LCDError error) {
            // Server or transport errors reach the caller as they are, with a null list.
            callback.onComplete(null, error);
        }
    }
}
