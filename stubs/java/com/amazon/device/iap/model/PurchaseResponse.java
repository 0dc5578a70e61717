package com.amazon.device.iap.model;

/** Stand-in for Amazon In-App Purchasing's PurchaseResponse, the answer to PurchasingService.purchase. */
public class PurchaseResponse {
    public enum RequestStatus {
        /**
         * Amazon's RequestStatus also has ALREADY_PURCHASED, which this stub lacks and never
         * gives.
         */
        SUCCESSFUL, FAILED, INVALID_SKU, NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    /** Null unless the status is SUCCESSFUL. */
    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "PurchaseResponse{status=" + requestStatus + ", receipt=" + receipt + "}";
    }
}
