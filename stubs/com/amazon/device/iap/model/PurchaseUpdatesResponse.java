/*
 * Holds an updates response as given; unlike Amazon's class, it has no hasMore paging flag.
 */
package com.amazon.device.iap.model;

import java.util.List;

/** Stand-in for Amazon In-App Purchasing's PurchaseUpdatesResponse. */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final UserData userData;
    private final List<Receipt> receipts;
    private final RequestStatus requestStatus;

    public PurchaseUpdatesResponse(RequestId requestId, UserData userData, List<Receipt> receipts, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.userData = userData;
        this.receipts = receipts;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public UserData getUserData() {
        return userData;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
