package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Oppo (nearme) GameCenterSDK (sign-in and pay service, not rebuilt). doLogin
 * signs in the account set with standInAccount and reports a cancel when none is set;
 * doGetTokenAndSsoid answers that account's token and ssoid. doPay answers cancelled unless a test
 * set standInPay(true). The exit dialog answers as confirmed. Results are posted to the main
 * Looper.
 */
public class GameCenterSDK {

    /** Result code of a sign-in or payment the user cancelled. */
    public static final int RESULT_CANCELED = -1;
    /** Result code of a call the service refused (no sign-in, bad request). */
    public static final int RESULT_FAILED = -2;

    private static final GameCenterSDK INSTANCE = new GameCenterSDK();

    private static volatile String[] account;
    private static volatile boolean pay = false;

    /** {ssoid, token} of the last sign-in, null before one. */
    private volatile String[] signedIn;

    private GameCenterSDK() {
    }

    /**
     * Sets the account that doLogin signs in (its ssoid and token); a null ssoid clears it, so
     * sign-in reports a cancel.
     */
    public static void standInAccount(String ssoid, String token) {
        account = TextUtils.isEmpty(ssoid) ? null : new String[] {ssoid, token};
    }

    /** Test hook: true makes doPay answer paid, false (the default) cancelled. */
    public static void standInPay(boolean paid) {
        pay = paid;
    }

    /**
     * Empty in this stub; the Oppo SDK sets itself up with the app secret here.
     */
    public static void init(String appSecret, Context context) {
    }

    public static GameCenterSDK getInstance() {
        return INSTANCE;
    }

    public void doLogin(Context context, final ApiCallback callback) {
        final String[] set = account;
        post(new Runnable() {
            @Override
            public void run() {
                signedIn = set;
                if (set == null) {
                    callback.onFailure("login canceled", RESULT_CANCELED);
                } else {
                    callback.onSuccess("login success");
                }
            }
        });
    }

    public void doGetTokenAndSsoid(final ApiCallback callback) {
        final String[] user = signedIn;
        post(new Runnable() {
            @Override
            public void run() {
                if (user == null) {
                    callback.onFailure("not logged in", RESULT_FAILED);
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("token", user[1]);
                    json.put("ssoid", user[0]);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onSuccess(json.toString());
            }
        });
    }

    public void doPay(Context context, final PayInfo payInfo, final ApiCallback callback) {
        final boolean paid = pay;
        final String[] user = signedIn;
        post(new Runnable() {
            @Override
            public void run() {
                if (user == null) {
                    callback.onFailure("not logged in", RESULT_FAILED);
                } else if (payInfo == null || TextUtils.isEmpty(payInfo.getOrder()) || payInfo.getAmount() <= 0) {
                    callback.onFailure("invalid pay info", RESULT_FAILED);
                } else if (!paid) {
                    callback.onFailure("pay canceled", RESULT_CANCELED);
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("order", payInfo.getOrder());
                        json.put("amount", payInfo.getAmount());
                        json.put("attach", payInfo.getAttach());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    callback.onSuccess(json.toString());
                }
            }
        });
    }

    /** The exit dialog: answered as confirmed, so exitGame is called. */
    public void onExit(Activity activity, final GameExitCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.exitGame();
            }
        });
    }

    public void doReportUserGameInfoData(final ReportUserGameInfoParam param, final ApiCallback callback) {
        final String[] user = signedIn;
        post(new Runnable() {
            @Override
            public void run() {
                if (user == null || param == null || TextUtils.isEmpty(param.getRoleId())) {
                    callback.onFailure("report failed", RESULT_FAILED);
                } else {
                    callback.onSuccess("report success");
                }
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
