/*
 * Converts the result of VCBundle.getAsList into a single JSON reply for a Unity callback object.
 * An error goes straight to onFailure. On success every bundle becomes one object in an "items"
 * array holding its SKU, title, prices, currency and value, and the body is sent to onSuccess. A
 * JSON error while building the reply is logged and reported as an LCD_ERROR with code 500.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.internal.account.SdkError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BundleListCallback implements VCBundle.VCBundleCallback {
    final UnityOpenSDKWeb web;

    BundleListCallback(UnityOpenSDKWeb web) {
        this.web = web;
    }

    @Override
    public final void onComplete(final List<VCBundle> results, LCDError error) {
        // UnityWrapper passes null here when the caller gave no callback class name.
        if (web == null) {
            // No callback class was given, so there is nobody to notify.
            return;
        }
        // On error, results are not read.
        if (error != null) {
            web.onFailure(error);
        } else {
            try {
                JSONObject body = new JSONObject();
                JSONArray items = new JSONArray();

                // Items keep the order of the results list; an empty list gives {"items":[]}.
                for (int ix = 0; ix < results.size(); ix++) {
                    VCBundle bundle = results.get(ix);
                    JSONObject item = new JSONObject();
                    item.put("sku", bundle.getSKU());
                    item.put("title", bundle.getTitle());
                    item.put("price", bundle.getPrice());
                    item.put("priceCode", bundle.getPriceCode());
                    item.put("displayPrice", bundle.getDisplayPrice());
                    item.put("detail", bundle.getDetail());
                    item.put("usdPrice", bundle.getUsdPrice());
                    item.put("currency", bundle.getCurrency());
                    item.put("value", bundle.getValue());
                    items.put(item);
                }

                body.put("items", items);
                web.onSuccess(body);
            } catch (JSONException e) {
                Logger.error(UnityWrapper.TAG, e.getMessage(), e);
                web.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR, 500, e.getLocalizedMessage()));
            }
        }
    }
}
