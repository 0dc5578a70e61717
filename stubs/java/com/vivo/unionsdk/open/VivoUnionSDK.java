package com.vivo.unionsdk.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the vivo union SDK's VivoUnionSDK (sign-in and pay service, not rebuilt). login
 * signs in the account set with standInAccount through the registered VivoAccountCallback and
 * reports a cancel there when none is set. pay answers cancelled unless a test set
 * standInPay(true). The exit dialog answers as confirmed. Results are posted to the main Looper.
 */
public final class VivoUnionSDK {

    /** Error code of a payment the user cancelled. */
    public static final String PAY_CANCELED = "-1";
    /** Error code of a payment request the service refused (no sign-in, bad request). */
    public static final String PAY_FAILED = "-2";
    /** Error code of a paid order. */
    public static final String PAY_OK = "0";

    private static volatile String[] account;
    private static volatile boolean pay = false;
    private static volatile VivoAccountCallback accountCallback;
    /** {userName, openId, authToken} of the last sign-in, null before one. */
    private static volatile String[] signedIn;

    private VivoUnionSDK() {
    }

    /**
     * Sets the account that login signs in (user name, open id, auth token); a null openId clears
     * it, so sign-in reports a cancel.
     */
    public static void standInAccount(String userName, String openId, String authToken) {
        account = TextUtils.isEmpty(openId) ? null : new String[] {userName, openId, authToken};
    }

    /** Test hook: true makes pay answer paid, false (the default) cancelled. */
    public static void standInPay(boolean paid) {
        pay = paid;
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    public static void login(Activity activity) {
        final String[] set = account;
        final VivoAccountCallback callback = accountCallback;
        post(new Runnable() {
            @Override
            public void run() {
                signedIn = set;
                if (callback == null) {
                    return;
                }
                if (set == null) {
                    callback.onVivoAccountLoginCancel();
                } else {
                    callback.onVivoAccountLogin(set[0], set[1], set[2]);
                }
            }
        });
    }

    public static void pay(Activity activity, final VivoPayInfo payInfo, final VivoPayCallback callback) {
        final boolean paid = pay;
        final String[] user = signedIn;
        post(new Runnable() {
            @Override
            public void run() {
                String transNo = payInfo == null ? null : payInfo.getTransNo();
                if (user == null || payInfo == null || TextUtils.isEmpty(transNo) || !user[1].equals(payInfo.getUid())
                        || parsePrice(payInfo.getProductPrice()) <= 0) {
                    callback.onVivoPayResult(transNo, false, PAY_FAILED);
                } else if (!paid) {
                    callback.onVivoPayResult(transNo, false, PAY_CANCELED);
                } else {
                    callback.onVivoPayResult(transNo, true, PAY_OK);
                }
            }
        });
    }

    /** The exit dialog: answered as confirmed. */
    public static void exit(Activity activity, final VivoExitCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onExitConfirm();
            }
        });
    }

    /** Role report: refused (IllegalStateException) before a sign-in. */
    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        if (signedIn == null) {
            throw new IllegalStateException("not logged in");
        }
    }

    private static int parsePrice(String price) {
        try {
            return Integer.parseInt(price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
