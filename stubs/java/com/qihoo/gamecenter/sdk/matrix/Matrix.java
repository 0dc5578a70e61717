package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;
import com.qihoo.gamecenter.sdk.protocols.ProtocolConfigs;
import com.qihoo.gamecenter.sdk.protocols.ProtocolKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Qihoo 360 game SDK's Matrix (sign-in and pay service, not rebuilt). No SDK
 * screen is shown: each request intent is answered on its IDispatcherCallback by its function
 * code. Sign-in and account switch sign in the account set with standInAccount (errno 0 and its
 * access token) and report a cancel (errno -1) when none is set. Pay answers cancelled unless a test
 * set standInPay(true). The quit dialog answers as confirmed. setActivity reports init done to the
 * MatrixCallBack. Results are posted to the main Looper. statEventInfo keeps what it was given in
 * statEvents.
 */
public final class Matrix {

    /** The events given to statEventInfo, in order, for a test to read back. */
    public static final List<HashMap<String, String>> statEvents =
            Collections.synchronizedList(new ArrayList<HashMap<String, String>>());

    private static volatile String account;
    private static volatile boolean pay = false;
    /** Access token of the last sign-in, null before one. */
    private static volatile String signedIn;

    private Matrix() {
    }

    /**
     * Sets the account that sign-in signs in, by its access token; null clears it, so sign-in
     * reports a cancel.
     */
    public static void standInAccount(String accessToken) {
        account = TextUtils.isEmpty(accessToken) ? null : accessToken;
    }

    /** Test hook: true makes the pay screen answer paid, false (the default) cancelled. */
    public static void standInPay(boolean paid) {
        pay = paid;
    }

    public static void initInApplication(Application application) {
    }

    public static void setActivity(final Activity activity, final CPCallBackMgr.MatrixCallBack callback,
            boolean isDebug) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.execute(activity, ProtocolConfigs.FUNC_CODE_INIT_DONE, "");
            }
        });
    }

    public static void setKillAppTag(boolean kill) {
    }

    public static void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
        dispatch(intent, callback);
    }

    public static void invokeActivity(Activity activity, Intent intent, IDispatcherCallback callback) {
        dispatch(intent, callback);
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void destroy(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    /**
     * Only a copy of the event is kept in statEvents; the 360 SDK reports the event to its
     * statistics service.
     */
    public static void statEventInfo(Context context, HashMap<String, String> eventParams) {
        statEvents.add(new HashMap<String, String>(eventParams));
    }

    /** Answers the request by its function code, as the SDK screen for it would. */
    private static void dispatch(Intent intent, final IDispatcherCallback callback) {
        final int functionCode = intent.getIntExtra(ProtocolKeys.FUNCTION_CODE, 0);
        final String token = intent.getStringExtra(ProtocolKeys.ACCESS_TOKEN);
        final String amount = intent.getStringExtra(ProtocolKeys.AMOUNT);
        final String orderId = intent.getStringExtra(ProtocolKeys.APP_ORDER_ID);
        final String set = account;
        final boolean paid = pay;
        post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                try {
                    switch (functionCode) {
                        case ProtocolConfigs.FUNC_CODE_LOGIN:
                        case ProtocolConfigs.FUNC_CODE_SWITCH_ACCOUNT:
                            // A cancelled switch keeps the account already signed in.
                            if (set != null || functionCode == ProtocolConfigs.FUNC_CODE_LOGIN) {
                                signedIn = set;
                            }
                            if (set == null) {
                                result.put("errno", -1);
                                result.put("errmsg", "login canceled");
                            } else {
                                result.put("errno", 0);
                                result.put("data", new JSONObject().put("access_token", set));
                            }
                            break;
                        case ProtocolConfigs.FUNC_CODE_PAY:
                            if (signedIn == null || !signedIn.equals(token) || TextUtils.isEmpty(orderId)
                                    || parseAmount(amount) <= 0) {
                                result.put("error_code", -2);
                                result.put("error_msg", "pay request refused");
                            } else if (!paid) {
                                result.put("error_code", -1);
                                result.put("error_msg", "pay canceled");
                            } else {
                                result.put("error_code", 0);
                                result.put("error_msg", "pay success");
                                result.put("data", new JSONObject().put("app_order_id", orderId)
                                        .put("amount", parseAmount(amount)));
                            }
                            break;
                        case ProtocolConfigs.FUNC_CODE_QUIT:
                            result.put("which", ProtocolConfigs.QUIT_WHICH_EXIT);
                            break;
                        default:
                            result.put("error_code", -2);
                            result.put("error_msg", "unsupported function " + functionCode);
                            break;
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onFinished(result.toString());
            }
        });
    }

    private static int parseAmount(String amount) {
        try {
            return Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
