package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play's purchase screen, which the PendingIntent of getBuyIntent opens for the
 * app's result. With StandInBillingService.standInPay(true) it records the purchase and returns
 * RESULT_OK with the signed purchase data; otherwise it returns RESULT_CANCELED with response code 1
 * (the user left the screen).
 */
public class StandInPurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Answers at once without showing anything, where Google Play waits for the user to
        // confirm or leave the screen.
        if (StandInBillingService.pay) {
            try {
                setResult(RESULT_OK, StandInBillingService.buy(this, getIntent()));
            } catch (Exception e) {
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
            }
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        finish();
    }
}
