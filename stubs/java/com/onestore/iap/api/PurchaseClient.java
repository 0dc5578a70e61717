package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OneStore IAP SDK's PurchaseClient (billing service, not rebuilt). connect binds
 * at once (onConnected is posted to the main Looper); calls made while not connected answer
 * onErrorRemoteException. launchPurchaseFlowAsync opens StandInPurchaseActivity for a result; the
 * app hands that result to handlePurchaseData, which answers the PurchaseFlowListener. Purchases
 * are answered cancelled unless a test called standInPay(true); a paid purchase carries the
 * requested product id and developer payload and stays owned (queryPurchasesAsync lists it).
 * standInPaid answers what ONE store reports to a game server about a purchase id.
 */
public class PurchaseClient {
    static boolean pay = false;
    private static final List<PurchaseData> ownedPurchases = new ArrayList<PurchaseData>();

    private boolean connected;
    private ServiceConnectionListener connectionListener;
    private PurchaseFlowListener purchaseFlowListener;

    /** Test hook: true makes purchases succeed, false (the default) answers them as cancelled. */
    public static void standInPay(boolean paid) {
        pay = paid;
    }

    /** The paid purchase with this id, or null when ONE store knows none. */
    public static PurchaseData standInPaid(String purchaseId) {
        synchronized (ownedPurchases) {
            for (PurchaseData purchase : ownedPurchases) {
                if (purchase.getPurchaseId().equals(purchaseId)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    static void owned(PurchaseData purchase) {
        synchronized (ownedPurchases) {
            ownedPurchases.add(purchase);
        }
    }

    /**
     * Both arguments are ignored in this stub; OneStore's client binds to the ONE store service
     * and uses the key to verify purchase signatures.
     */
    public PurchaseClient(Context context, String base64PublicKey) {
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener {
        void onSuccess();

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    /** Opens the ONE store install or update page; the stand-in service never needs one. */
    public static void launchUpdateOrInstallFlow(Activity activity) {
    }

    public void connect(final ServiceConnectionListener listener) {
        connected = true;
        connectionListener = listener;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void terminate() {
        if (connected && connectionListener != null) {
            final ServiceConnectionListener listener = connectionListener;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnected();
                }
            });
        }
        connected = false;
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        final boolean supported = connected;
        post(new Runnable() {
            @Override
            public void run() {
                if (supported) {
                    listener.onSuccess();
                } else {
                    listener.onErrorRemoteException();
                }
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        final boolean wasConnected = connected;
        final List<PurchaseData> purchases;
        synchronized (ownedPurchases) {
            purchases = new ArrayList<PurchaseData>(ownedPurchases);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!wasConnected) {
                    listener.onErrorRemoteException();
                } else if (IapEnum.ProductType.IN_APP.getType().equals(productType)) {
                    listener.onSuccess(purchases, productType);
                } else {
                    listener.onSuccess(new ArrayList<PurchaseData>(), productType);
                }
            }
        });
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
            String productName, String productType, String developerPayload, String gameUserId,
            boolean promotionApplicable, final PurchaseFlowListener listener) {
        if (!connected) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onErrorRemoteException();
                }
            });
            return;
        }
        if (TextUtils.isEmpty(productId)) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(IapResult.RESULT_ITEM_UNAVAILABLE);
                }
            });
            return;
        }
        purchaseFlowListener = listener;
        Intent intent = new Intent(activity, StandInPurchaseActivity.class);
        intent.putExtra(StandInPurchaseActivity.EXTRA_PRODUCT_ID, productId);
        intent.putExtra(StandInPurchaseActivity.EXTRA_PAYLOAD, developerPayload);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Answers the pending purchase flow from the payment screen's result data (none: cancelled). */
    public void handlePurchaseData(Intent data) {
        PurchaseFlowListener listener = purchaseFlowListener;
        purchaseFlowListener = null;
        if (listener == null) {
            return;
        }
        String purchaseId = data == null ? null : data.getStringExtra(StandInPurchaseActivity.EXTRA_PURCHASE_ID);
        if (purchaseId == null) {
            listener.onError(IapResult.RESULT_USER_CANCELED);
        } else {
            listener.onSuccess(new PurchaseData(purchaseId,
                    data.getStringExtra(StandInPurchaseActivity.EXTRA_PRODUCT_ID),
                    data.getStringExtra(StandInPurchaseActivity.EXTRA_PAYLOAD)));
        }
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
