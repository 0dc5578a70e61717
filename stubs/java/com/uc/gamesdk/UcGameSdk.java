package com.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the UC game SDK (sign-in and pay service, not rebuilt). No caller in the tree names
 * a member of UC's SDK, so these names are the stand-in's own: the plainest init, sign-in and pay
 * that CNUc calls. login signs in the account set with standInAccount (its token) and reports
 * onCancel when none is set, or before init with a game id. pay answers failed ("pay canceled")
 * unless a test set standInPay(true), and refuses an order without a sign-in, order number or
 * amount. Results are posted to the main Looper.
 */
public final class UcGameSdk {

    private static volatile String account;
    private static volatile boolean pay = false;
    private static volatile String gameId;
    /** Token of the last sign-in, null before one. */
    private static volatile String signedIn;

    private UcGameSdk() {
    }

    /** Sets the account that login signs in, by its token; null clears it (cancel). */
    public static void standInAccount(String token) {
        account = TextUtils.isEmpty(token) ? null : token;
    }

    /** Test hook: true makes pay answer paid, false (the default) cancelled. */
    public static void standInPay(boolean paid) {
        pay = paid;
    }

    public static void init(Activity activity, String id) {
        gameId = id;
    }

    public static void login(Activity activity, final LoginListener listener) {
        final String set = TextUtils.isEmpty(gameId) ? null : account;
        post(new Runnable() {
            @Override
            public void run() {
                signedIn = set;
                if (set == null) {
                    listener.onCancel();
                } else {
                    listener.onLogin(set);
                }
            }
        });
    }

    /** Pays amount (yuan) for the order. */
    public static void pay(Activity activity, final String orderSn, final String amount, final PayListener listener) {
        final boolean paid = pay;
        final String user = signedIn;
        post(new Runnable() {
            @Override
            public void run() {
                if (user == null || TextUtils.isEmpty(orderSn) || parseAmount(amount) <= 0) {
                    listener.onPayFail("pay request refused");
                } else if (!paid) {
                    listener.onPayFail("pay canceled");
                } else {
                    listener.onPaySuccess(orderSn);
                }
            }
        });
    }

    private static double parseAmount(String amount) {
        try {
            return Double.parseDouble(amount);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Sign-in callback: the account's token, or a cancel. */
    public interface LoginListener {
        void onLogin(String token);

        void onCancel();
    }

    /** Pay callback: the paid order, or the reason it was not paid. */
    public interface PayListener {
        void onPaySuccess(String orderSn);

        void onPayFail(String message);
    }
}
