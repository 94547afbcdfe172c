package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Amazon In-App Purchasing's PurchasingService (a billing service, not rebuilt).
 * It answers unpaid: a purchase fails and nothing is bought, unless a test's own call to
 * {@link #pay(String)} lets the next purchase of that sku go through. A bought receipt is listed
 * by getPurchaseUpdates until it is fulfilled. Responses reach the listener on the main thread.
 */
public final class PurchasingService {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> paid = new HashSet<String>();
    private static final Map<String, Receipt> unfulfilled = new LinkedHashMap<String, Receipt>();
    private static final UserData user = new UserData("amzn1.account." + UUID.randomUUID());
    private static PurchasingListener listener;

    /** Lets the next purchase of the sku go through: for tests only. */
    public static void pay(String sku) {
        paid.add(sku);
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        Receipt receipt = null;
        if (paid.remove(sku)) {
            receipt = new Receipt(UUID.randomUUID().toString(), sku);
            unfulfilled.put(receipt.getReceiptId(), receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(id, user, receipt,
                receipt == null ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL);
        main.post(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
        return id;
    }

    /**
     * The reset flag is ignored and every unfulfilled receipt is listed each time, where Amazon's
     * reset=false lists only those since the last call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id, user,
                new ArrayList<Receipt>(unfulfilled.values()), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL);
        main.post(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            unfulfilled.remove(receiptId);
        }
    }
}
