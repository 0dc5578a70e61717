package com.onestore.iap.api;

/** Stand-in for the OneStore IAP SDK's PurchaseData: one purchase of one product. */
public class PurchaseData {
    private final String purchaseId;
    private final String productId;
    private final String developerPayload;

    public PurchaseData(String purchaseId, String productId, String developerPayload) {
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.developerPayload = developerPayload;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "PurchaseData{purchaseId=" + purchaseId + ", productId=" + productId
                + ", developerPayload=" + developerPayload + "}";
    }
}
