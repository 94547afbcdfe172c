/*
 * Unlike Amazon's, it keeps only the id and sku.
 */
package com.amazon.device.iap.model;

/** Stand-in for Amazon In-App Purchasing's Receipt. */
public final class Receipt {
    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }
}
