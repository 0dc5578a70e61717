package com.onestore.iap.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the ONE store payment screen that launchPurchaseFlowAsync opens for a result. With
 * PurchaseClient.standInPay(true) it records the purchase (as owned) and returns RESULT_OK with it;
 * otherwise it returns RESULT_CANCELED (the user left the payment screen).
 */
public class StandInPurchaseActivity extends Activity {
    static final String EXTRA_PRODUCT_ID = "product_id";
    static final String EXTRA_PAYLOAD = "developer_payload";
    static final String EXTRA_PURCHASE_ID = "purchase_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (PurchaseClient.pay) {
            PurchaseData purchase = new PurchaseData(UUID.randomUUID().toString(),
                    request.getStringExtra(EXTRA_PRODUCT_ID), request.getStringExtra(EXTRA_PAYLOAD));
            PurchaseClient.owned(purchase);
            Intent data = new Intent();
            data.putExtra(EXTRA_PURCHASE_ID, purchase.getPurchaseId());
            data.putExtra(EXTRA_PRODUCT_ID, purchase.getProductId());
            data.putExtra(EXTRA_PAYLOAD, purchase.getDeveloperPayload());
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
