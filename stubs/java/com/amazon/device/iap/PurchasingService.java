package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Amazon In-App Purchasing's PurchasingService (billing service, not rebuilt).
 * Answers go to the one registered listener, posted to the main Looper. A purchase is answered
 * FAILED (Amazon's answer for a cancelled purchase) unless a test called standInPay(true); then it
 * gets a receipt for the requested SKU with a new receipt id, which stays in the purchase updates
 * until notifyFulfillment marks it fulfilled. The Amazon user id is made once per install and kept.
 * standInPaid answers what Amazon's receipt verification reports to a game server about a receipt.
 */
public class PurchasingService {
    private static boolean pay = false;
    private static Context context;
    private static PurchasingListener listener;
    private static final List<Receipt> unfulfilled = new ArrayList<Receipt>();
    private static final Map<String, Receipt> paid = new HashMap<String, Receipt>();

    /** Test hook: true makes purchases succeed, false (the default) answers them as cancelled. */
    public static void standInPay(boolean paid) {
        pay = paid;
    }

    /** The paid receipt with this id, or null when Amazon issued none. */
    public static Receipt standInPaid(String receiptId) {
        synchronized (unfulfilled) {
            return paid.get(receiptId);
        }
    }

    public static void registerListener(Context ctx, PurchasingListener purchasingListener) {
        context = ctx.getApplicationContext();
        listener = purchasingListener;
    }

    /**
     * Returns nothing here, unlike Amazon's purchase, which returns a RequestId that its response
     * carries; getUserData and getPurchaseUpdates below differ the same way.
     */
    public static void purchase(final String sku) {
        final UserData userData = userData();
        final PurchaseResponse response;
        if (TextUtils.isEmpty(sku)) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, userData, null);
        } else if (!pay) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, userData, null);
        } else {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, System.currentTimeMillis());
            synchronized (unfulfilled) {
                unfulfilled.add(receipt);
                paid.put(receipt.getReceiptId(), receipt);
            }
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, userData, receipt);
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
    }

    public static void getUserData() {
        final UserDataResponse response = new UserDataResponse(userData());
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(response);
            }
        });
    }

    /** Answers with the receipts not yet fulfilled; reset makes no difference here. */
    public static void getPurchaseUpdates(boolean reset) {
        final List<Receipt> receipts;
        synchronized (unfulfilled) {
            receipts = new ArrayList<Receipt>(unfulfilled);
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, userData(), receipts);
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    /**
     * The result is ignored, so any value drops the receipt from later purchase updates.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        synchronized (unfulfilled) {
            for (int i = unfulfilled.size() - 1; i >= 0; i--) {
                if (unfulfilled.get(i).getReceiptId().equals(receiptId)) {
                    unfulfilled.remove(i);
                }
            }
        }
    }

    private static UserData userData() {
        String userId = "";
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("com.amazon.device.iap", Context.MODE_PRIVATE);
            userId = prefs.getString("user_id", "");
            if (userId.length() == 0) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString("user_id", userId).apply();
            }
        }
        // The marketplace here is the device locale's country, not that of the Amazon account, and
        // is empty when the locale sets no country.
        return new UserData(userId, Locale.getDefault().getCountry());
    }

    private static void answer(final Runnable call) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(call);
    }
}
