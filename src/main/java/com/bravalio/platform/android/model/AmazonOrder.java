/*
 * Plain value holder for one stored receipt. AmazonOrderDBManager builds it from an amazon_order
 * row in getOrder and writes its fields back in insertOrder and updateOrder. Only status can
 * change after construction.
 */
package com.bravalio.platform.android.model;

/**
 * One row of the amazon_order table, keyed by the Amazon receipt id. status 2 = bought, 3 =
 * confirmed by the server and fulfilled.
 */
public class AmazonOrder {
    private String receipt_id;
    private String user_id;
    private String market_place;
    private int status;
    private String order_sn;

    public AmazonOrder(String receiptId, String userId, String marketPlace, int status, String orderSn) {
        this.receipt_id = receiptId;
        this.user_id = userId;
        this.market_place = marketPlace;
        this.status = status;
        this.order_sn = orderSn;
    }

    public String getReceipt_id() {
        return receipt_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getMarket_place() {
        return market_place;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Changes only this object; updateOrder must be called afterwards for the new status to reach
     * the table.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
