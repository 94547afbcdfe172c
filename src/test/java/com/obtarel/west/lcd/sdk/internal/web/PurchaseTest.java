/*
 * Drives the SDK's purchase page under Robolectric as the page itself would, and checks the
 * status-and-JSON answers for Google Play, Amazon and unsupported store types. Every test starts
 * from the purchase page that the setup opens. Each request goes through call, which numbers it
 * and, for a Google purchase, also walks the proxy activity and the stub buy screen before reading
 * the answer. The google field that buyListAndConsume sets decides that extra walk, so it must be
 * set before any purchase call.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;
import com.obtarel.west.lcd.sdk.Game;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEventHandler;
import com.obtarel.west.lcd.sdk.internal.unity.UnityWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Billing bind action; the Google test routes it to the stub service and the error test makes
     * it unbindable.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    Game game;
    /**
     * Set by buyListAndConsume; when true, call walks a purchase through the proxy activity and
     * buy screen. It stays false in the error test.
     */
    boolean google;
    /**
     * Request counter; the pre-increment makes ids r1, r2, ... so each call reads back only its
     * own answer.
     */
    int n;

    /** The game opens the purchase page once the SDK's first (create-session) page is closed. */
    @Before
    public void openPurchasePage() throws Exception {
        game = Game.start();
        LCDSDK.init(game, UnityEventHandler.getInstance());
        Game.await(() -> WebViewController.getInstance() != null
                && WebViewController.getInstance().getProcess() == LCDSDK.SDKWebViewProcess.STARTED);
        Game.page("closeWebView", "0", null);
        UnityWrapper.openSDKWebView(game, "purchase", "{\"requestId\":\"p\"}", "Shop");
    }

    /** The page's call with the given data; a Google purchase goes through the proxy and, unless it fails first, the buy screen. */
    String call(String method, Object... data) throws Exception {
        JSONObject json = new JSONObject();
        // Arguments alternate key, value: an odd count throws ArrayIndexOutOfBoundsException and a
        // non-String key throws ClassCastException. For example, call("consume", "skus", skus,
        // "receipt", r) sends {"skus":[...],"receipt":r}.
        for (int i = 0; i < data.length; i += 2) {
            json.put((String) data[i], data[i + 1]);
        }
        String id = "r" + ++n;
        Game.page(method, id, json.toString());
        if (google && method.equals("purchase")) {
            ActivityController<SDKWebViewProxyActivity> proxy = Robolectric.buildActivity(
                    SDKWebViewProxyActivity.class, shadowOf(game).getNextStartedActivity()).create();
            shadowOf(Looper.getMainLooper()).idle();
            // A null request means the proxy never started the buy intent, as for an already owned
            // sku, so no buy screen runs.
            if (shadowOf(proxy.get()).getLastIntentSenderRequest() != null) {
                shadowOf(proxy.get()).getLastIntentSenderRequest().send();
                ShadowActivity buy = shadowOf(Robolectric.buildActivity(InAppBillingService.BuyScreen.class,
                        shadowOf(game.getApplication()).getNextStartedActivity()).create().get());
                // Feeds the buy screen's result code and intent back to the proxy as its activity
                // result, with request code 809.
                proxy.get().onActivityResult(809, buy.getResultCode(), buy.getResultIntent());
            }
            assertTrue(proxy.get().isFinishing());
            proxy.destroy();
            // The proxy's end must not cancel the running purchase page.
            assertNotEquals(LCDSDK.SDKWebViewProcess.FINISHED, WebViewController.getInstance().getProcess());
            assertFalse(Game.unity().toString().contains("Shop.onFailure"));
        }
        return Game.answer(id);
    }

    void buyListAndConsume(String store, String sku) throws Exception {
        google = store.equals("GOOGLE");
        assertTrue(call("setStoreType", "storeType", store).startsWith("200, "));
        assertEquals("409, {}", call("purchase", "sku", sku));
        if (google) {
            InAppBillingService.pay(sku);
        } else {
            PurchasingService.pay(sku);
        }
        String paid = call("purchase", "sku", sku);
        assertTrue(paid.startsWith("200, "));
        // substring(5) drops the five-character "200, " prefix and leaves the JSON body.
        String receipt = new JSONObject(paid.substring(5)).getString("receipt");
        // A Google receipt is the stub's purchase JSON, which holds the sku as productId.
        assertTrue(receipt.contains(google ? sku : "receiptIds"));
        if (google) { // already owned: Google's purchase fails before the buy screen
            assertEquals("500, {\"error\":\"Can't start the purchase of " + sku + "\"}", call("purchase", "sku", sku));
        }
        JSONArray skus = new JSONArray().put(sku);
        assertEquals(receipt, new JSONObject(call("getPendingReceipt", "skus", skus).substring(5)).getString(sku));
        assertEquals("200, {}", call("consume", "skus", skus, "receipt", receipt));
        // After consume the stub no longer owns or lists the purchase, so nothing is pending.
        assertEquals("200, {}", call("getPendingReceipt", "skus", skus));
    }

    @Test
    public void googlePurchaseIsPendingUntilConsumed() throws Exception {
        Intent bind = new Intent(BIND).setPackage("com.android.vending");
        // Makes binding the billing intent return the stub service's binder, so the SDK talks to
        // InAppBillingService in-process.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.buildService(InAppBillingService.class).create().get().onBind(bind));
        buyListAndConsume("GOOGLE", "gem.google");
    }

    @Test
    public void amazonPurchaseIsPendingUntilConsumed() throws Exception {
        buyListAndConsume("AMAZON", "gem.amazon");
    }

    @Test
    public void otherStoreTypesAndAnUnboundBillingServiceAnswerErrors() throws Exception {
        JSONArray skus = new JSONArray().put("gem.other");
        // null means setStoreType is never called, and the error then names the store as "null".
        for (String store : new String[] {null, "UNITY_EDITOR"}) {
            if (store != null) {
                call("setStoreType", "storeType", store);
            }
            for (String method : new String[] {"purchase", "getPendingReceipt", "consume"}) {
                assertEquals("500, {\"error\":\"'" + method + "' for StoreType " + store + " is unsupported\"}",
                        call(method, "sku", "gem.other", "skus", skus));
            }
        }
        // From here on, binding the billing action fails, so a Google call answers that billing is
        // unavailable; the setStoreType answer is not checked.
        shadowOf(game.getApplication()).declareActionUnbindable(BIND);
        call("setStoreType", "storeType", "GOOGLE");
        assertEquals("500, {\"error\":\"Billing service is unavailable\"}", call("getPendingReceipt", "skus", skus));
    }
}
