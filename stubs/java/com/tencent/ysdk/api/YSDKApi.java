package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.ysdk.framework.common.eFlag;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.HashMap;

/**
 * Stand-in for Tencent YSDK's YSDKApi (QQ/WeChat sign-in and game-coin recharge, not rebuilt).
 * login signs in the account set with standInAccount on the chosen platform and reports the
 * platform's user-cancel flag to the UserListener when none is set; getLoginRecord reads the
 * signed-in record. recharge answers cancelled unless a test set standInPay(true); a paid recharge
 * adds the amount to the account's balance and cumulative save amount, kept here per open id
 * (standInBalance, standInSaveAmt, standInSpend). Results are posted to the main Looper. No
 * platform wake-up is ever raised.
 */
public final class YSDKApi {

    private static volatile String[] account;
    private static volatile boolean pay = false;
    private static volatile UserListener userListener;
    private static volatile BuglyListener buglyListener;
    /** The signed-in record, null when signed out. Guarded by YSDKApi.class. */
    private static UserLoginRet record;
    /** open id -> {balance, cumulative save amount}. Guarded by YSDKApi.class. */
    private static final HashMap<String, int[]> accounts = new HashMap<String, int[]>();

    private YSDKApi() {
    }

    /**
     * Sets the account that login signs in (open id, access token, pay token); a null openId
     * clears it, so sign-in reports a cancel.
     */
    public static void standInAccount(String openId, String accessToken, String payToken) {
        account = TextUtils.isEmpty(openId) ? null : new String[] {openId, accessToken, payToken};
    }

    /** Test hook: true makes recharge answer paid, false (the default) cancelled. */
    public static void standInPay(boolean paid) {
        pay = paid;
    }

    /** The game-coin balance of the account (0 when it never recharged). */
    public static synchronized int standInBalance(String openId) {
        int[] a = accounts.get(openId);
        return a == null ? 0 : a[0];
    }

    /** The cumulative recharged amount of the account (0 when it never recharged). */
    public static synchronized int standInSaveAmt(String openId) {
        int[] a = accounts.get(openId);
        return a == null ? 0 : a[1];
    }

    /** Takes amount from the account's balance when it covers it; false (nothing taken) otherwise. */
    public static synchronized boolean standInSpend(String openId, int amount) {
        int[] a = accounts.get(openId);
        if (amount <= 0 || a == null || a[0] < amount) {
            return false;
        }
        a[0] -= amount;
        return true;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** No platform wake-up is raised, so nothing is reported here. */
    public static void handleIntent(Intent intent) {
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void setBuglyListener(BuglyListener listener) {
        buglyListener = listener;
    }

    /**
     * With no pending wake-up account, switching to it fails (false); keeping the local account
     * succeeds only while one is signed in.
     */
    public static synchronized boolean switchUser(boolean switchToLaunchUser) {
        return !switchToLaunchUser && record != null;
    }

    public static synchronized void logout() {
        record = null;
    }

    public static void login(final ePlatform platform) {
        final String[] set = account;
        post(new Runnable() {
            @Override
            public void run() {
                UserLoginRet ret = new UserLoginRet();
                ret.platform = platform.val();
                if (set == null) {
                    ret.ret = 1;
                    ret.flag = platform == ePlatform.QQ ? eFlag.QQ_USER_CANCEL : eFlag.WX_USER_CANCEL;
                    ret.msg = "user canceled";
                } else {
                    ret.ret = 0;
                    ret.flag = eFlag.SUCCESS;
                    ret.open_id = set[0];
                    ret.setTokens(set[1], set[2]);
                    ret.pf = platform == ePlatform.QQ ? "desktop_m_qq" : "desktop_m_wx";
                    // Made up as the hex String hash of open id, pf and access token; in YSDK the
                    // pf_key comes back in the sign-in result.
                    ret.pf_key = Integer.toHexString((set[0] + ret.pf + set[1]).hashCode());
                    synchronized (YSDKApi.class) {
                        record = ret;
                    }
                }
                UserListener listener = userListener;
                if (listener != null) {
                    listener.OnLoginNotify(ret);
                }
            }
        });
    }

    /** Copies the signed-in record into ret; when signed out, ret answers flag LOGIN_EXPIRED. */
    public static synchronized void getLoginRecord(UserLoginRet ret) {
        if (record == null) {
            ret.ret = 1;
            ret.flag = eFlag.LOGIN_EXPIRED;
            ret.platform = ePlatform.None.val();
            return;
        }
        ret.ret = record.ret;
        ret.flag = record.flag;
        ret.msg = record.msg;
        ret.platform = record.platform;
        ret.open_id = record.open_id;
        ret.pf = record.pf;
        ret.pf_key = record.pf_key;
        ret.setTokens(record.getAccessToken(), record.getPayToken());
    }

    /** Recharges saveValue game coins to the signed-in account (see the class comment). */
    public static void recharge(String zoneId, final String saveValue, boolean isCanChange, byte[] resData,
            String ext, final PayListener listener) {
        final boolean paid = pay;
        final String openId;
        synchronized (YSDKApi.class) {
            openId = record == null ? null : record.open_id;
        }
        post(new Runnable() {
            @Override
            public void run() {
                PayRet ret = new PayRet();
                int value = parseValue(saveValue);
                if (openId == null) {
                    ret.ret = 1;
                    ret.flag = eFlag.LOGIN_EXPIRED;
                } else if (value <= 0) {
                    ret.ret = 1;
                    ret.flag = eFlag.PAY_PARAM_ERROR;
                } else if (!paid) {
                    ret.ret = 0;
                    ret.flag = eFlag.PAY_USER_CANCEL;
                    ret.payState = PayRet.PAYSTATE_CANCEL;
                } else {
                    synchronized (YSDKApi.class) {
                        // Balances live only in this process's memory and start at zero again on
                        // restart; in YSDK the game-coin balance is kept by the payment server.
                        int[] a = accounts.get(openId);
                        if (a == null) {
                            a = new int[2];
                            accounts.put(openId, a);
                        }
                        a[0] += value;
                        a[1] += value;
                    }
                    ret.ret = 0;
                    ret.flag = eFlag.SUCCESS;
                    ret.payState = PayRet.PAYSTATE_SUCCESS;
                    ret.realSaveNum = value;
                }
                listener.OnPayNotify(ret);
            }
        });
    }

    private static int parseValue(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
