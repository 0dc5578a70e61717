/*
 * Records a purchase amount with Facebook app events: run creates a fresh logger from the
 * activity, then a new thread sends the amount and ignores any exception.
 */
package com.bravalio.platform.android.utility;

import com.facebook.appevents.AppEventsLogger;
import com.bravalio.platform.android.Constant;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

class PurchaseAmountRunnable implements Runnable {

    private final BigDecimal purchaseAmount;

    PurchaseAmountRunnable(BigDecimal purchaseAmount) {
        this.purchaseAmount = purchaseAmount;
    }

    @Override
    public void run() {
        Constant.fbAppEventsLogger = AppEventsLogger.newLogger(Constant.activity);
        new Thread() {

            public void run() {
                try {
                    // Locale.US resolves to USD, so every amount is logged as dollars.
                    Constant.fbAppEventsLogger.logPurchase(purchaseAmount, Currency.getInstance(Locale.US));
                } catch (Exception e) {
                }
                super.run();
            }
        }.start();
    }
}
