/*
 * Wraps Amazon's In-App Purchasing around one static listener instance. init registers that
 * instance with the service, so it must run before any response can arrive. purchase and
 * getPendingReceipts send requests and record the caller's listener, plus the sku filter for
 * receipts, under the RequestId the service returns. The on...Response methods, which the service
 * calls, remove those entries and translate the service's status into listener calls.
 */
package com.obtarel.west.lcd.sdk.internal.billing;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of Amazon's In-App Purchasing service.
 */
public class AmazonStoreClient implements PurchasingListener {

    /**
     * The outcomes of a request to the Amazon store.
     */
    public enum AmazonRequestStatus {
        SUCCESSFUL,
        FAILED_OR_CANCELED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    /**
     * The listener for the result of a purchase.
     */
    public interface PurchaseListener {
        void onPurchased(String amazonUserId, String receiptId);

        void onPurchaseFailed(AmazonRequestStatus status);
    }

    /**
     * The listener for the receipts not yet fulfilled.
     */
    public interface ReceiptListener {
        void onReceiptsReceived(String amazonUserId, Map<String, List<String>> receipts);

        void onReceiptsFailed(AmazonRequestStatus status);
    }

    /**
     * A single instance lets the RequestIds recorded by the static methods be found again when the
     * service calls this same object back.
     */
    private static final AmazonStoreClient instance = new AmazonStoreClient();

    /**
     * Each map entry is removed when its response arrives, so each listener is called at most
     * once.
     */
    private final Map<RequestId, PurchaseListener> purchases = new HashMap<RequestId, PurchaseListener>();
    private final Map<RequestId, List<String>> receiptSkus = new HashMap<RequestId, List<String>>();
    private final Map<RequestId, ReceiptListener> receiptListeners = new HashMap<RequestId, ReceiptListener>();

    /**
     * Register with Amazon's purchasing service.
     * @param activity The starting Activity.
     */
    public static void init(Activity activity) {
        // Registers with the application context, not the Activity itself.
        PurchasingService.registerListener(activity.getApplicationContext(), instance);
    }

    public static void purchase(String sku, PurchaseListener listener) {
        // The listener is keyed by the RequestId that the purchase call returns, which is how
        // onPurchaseResponse finds it again.
        instance.purchases.put(PurchasingService.purchase(sku), listener);
    }

    public static void getPendingReceipts(List<String> skus, ReceiptListener listener) {
        RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        // The sku filter and the listener are stored under the same RequestId, so
        // onPurchaseUpdatesResponse can take both out together.
        instance.receiptSkus.put(requestId, skus);
        instance.receiptListeners.put(requestId, listener);
    }

    /**
     * Notify the store that the receipt is fulfilled.
     * @param receiptId The receipt to fulfil.
     */
    public static void consumeReceipt(String receiptId) {
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Removing the entry here means a response for an unknown or already-answered request is
        // ignored.
        PurchaseListener listener = purchases.remove(response.getRequestId());
        if (listener == null) {
            return;
        }
        // SUCCESSFUL passes on the user id and receipt id, FAILED becomes FAILED_OR_CANCELED, and
        // any other status is mapped by its name, so INVALID_SKU stays INVALID_SKU.
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            listener.onPurchased(response.getUserData().getUserId(), response.getReceipt().getReceiptId());
        } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.FAILED) {
            listener.onPurchaseFailed(AmazonRequestStatus.FAILED_OR_CANCELED);
        } else {
            listener.onPurchaseFailed(AmazonRequestStatus.valueOf(response.getRequestStatus().name()));
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // Both entries are removed even when the listener turns out to be missing, so neither map
        // keeps stale ids.
        List<String> skus = receiptSkus.remove(response.getRequestId());
        ReceiptListener listener = receiptListeners.remove(response.getRequestId());
        if (listener == null) {
            return;
        }
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            Map<String, List<String>> receipts = new HashMap<String, List<String>>();
            // Groups receipt ids by sku and keeps only the requested skus; for example, skus
            // [gems] with receipts gems/r1, gems/r2 and coins/r3 gives {gems: [r1, r2]}, and a
            // requested sku with no receipts gets no key.
            for (Receipt receipt : response.getReceipts()) {
                if (skus.contains(receipt.getSku())) {
                    if (!receipts.containsKey(receipt.getSku())) {
                        receipts.put(receipt.getSku(), new ArrayList<String>());
                    }
                    receipts.get(receipt.getSku()).add(receipt.getReceiptId());
                }
            }
            listener.onReceiptsReceived(response.getUserData().getUserId(), receipts);
        } else if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.FAILED) {
            listener.onReceiptsFailed(AmazonRequestStatus.FAILED_OR_CANCELED);
        } else {
            // Any status other than SUCCESSFUL or FAILED is reported as NOT_SUPPORTED.
            listener.onReceiptsFailed(AmazonRequestStatus.NOT_SUPPORTED);
        }
    }
}
