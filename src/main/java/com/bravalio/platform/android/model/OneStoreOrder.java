/*
 * Read-only holder for one stored purchase: the constructor fixes every field and there are no
 * setters, so a status change means building a new object and storing that.
 */
package com.bravalio.platform.android.model;

/**
 * One row of the onestore_order table. orderStatus 1 = bought but not confirmed by the server,
 * 2 = confirmed; isSandbox is 0 or 1.
 */
public class OneStoreOrder {
    private String uid;
    private String orderSn;
    private String purchaseId;
    private String productId;
    private int orderStatus;
    private int isSandbox;

    public OneStoreOrder(String uid, String orderSn, String purchaseId, String productId, int orderStatus, int isSandbox) {
        this.uid = uid;
        this.orderSn = orderSn;
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.orderStatus = orderStatus;
        this.isSandbox = isSandbox;
    }

    /**
     * The getter name differs from the field: it returns uid.
     */
    public String getUserId() {
        return uid;
    }

    public String getOrderSn() {
        return orderSn;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    /**
     * Kept as an int rather than a boolean, matching the 0 or 1 the class comment gives.
     */
    public int getIsSandbox() {
        return isSandbox;
    }
}
