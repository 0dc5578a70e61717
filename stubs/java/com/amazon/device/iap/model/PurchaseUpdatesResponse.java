package com.amazon.device.iap.model;

import java.util.List;

/** Stand-in for Amazon In-App Purchasing's PurchaseUpdatesResponse, the answer to getPurchaseUpdates. */
public class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final UserData userData;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, UserData userData, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    /**
     * No hasMore here: all receipts come in one response, whereas Amazon may split them over
     * several.
     */
    public List<Receipt> getReceipts() {
        return receipts;
    }
}
