package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

/**
 * Stand-in for the Xiaomi game center SDK's MiCommplatform (sign-in and pay service, not
 * rebuilt). miLogin signs in the account set with standInAccount and reports a cancel when none is
 * set; miUniPay answers cancelled unless a test set standInPay(true), and fails for a request
 * without an order id or amount, or before a sign-in. Results are posted to the main Looper.
 */
public class MiCommplatform {

    private static final MiCommplatform INSTANCE = new MiCommplatform();

    private static volatile MiAccountInfo account;
    private static volatile boolean pay = false;

    /** The account of the last sign-in, null before one. */
    private volatile MiAccountInfo signedIn;

    private MiCommplatform() {
    }

    /**
     * Sets the account that miLogin signs in (its uid and session id); a null uid clears it, so
     * sign-in reports a cancel.
     */
    public static void standInAccount(String uid, String sessionId) {
        account = TextUtils.isEmpty(uid) ? null : new MiAccountInfo(uid, sessionId);
    }

    /** Test hook: true makes miUniPay answer paid, false (the default) cancelled. */
    public static void standInPay(boolean paid) {
        pay = paid;
    }

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    /**
     * No sign-in screen is shown and the activity is ignored, unlike the Xiaomi SDK, which shows
     * its account UI on it.
     */
    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final MiAccountInfo set = account;
        post(new Runnable() {
            @Override
            public void run() {
                signedIn = set;
                if (set == null) {
                    listener.finishLoginProcess(MiErrorCode.CANCEL, null);
                } else {
                    listener.finishLoginProcess(MiErrorCode.SUCCESS, set);
                }
            }
        });
    }

    /**
     * No pay screen is shown and the activity is ignored here, and RemoteException is never
     * thrown.
     */
    public void miUniPay(Activity activity, final MiBuyInfo buyInfo, final OnPayProcessListener listener)
            throws RemoteException {
        final boolean paid = pay;
        final MiAccountInfo payer = signedIn;
        post(new Runnable() {
            @Override
            public void run() {
                if (payer == null || buyInfo == null || TextUtils.isEmpty(buyInfo.getCpOrderId())
                        || buyInfo.getAmount() <= 0) {
                    listener.finishPayProcess(MiErrorCode.FAILURE);
                } else {
                    listener.finishPayProcess(paid ? MiErrorCode.SUCCESS : MiErrorCode.CANCEL);
                }
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
