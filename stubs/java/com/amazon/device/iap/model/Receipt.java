package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Amazon In-App Purchasing's Receipt: one purchase of one SKU. */
public class Receipt {
    private final String receiptId;
    private final String sku;
    private final long purchaseDate;

    public Receipt(String receiptId, String sku, long purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
    }

    /**
     * Amazon's Receipt also offers getSku, getProductType, getPurchaseDate and isCanceled, which
     * this stub lacks.
     */
    public String getReceiptId() {
        return receiptId;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", receiptId);
            json.put("sku", sku);
            json.put("purchaseDate", purchaseDate);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
