/*
 * Base for per-channel SDK adapters. The constructor loads the channel params and starts the
 * subclass's init. The public login and pay entry points show a loading dialog, do their blocking
 * work on background threads, and then call the subclass's channelLogin or channelPay on the UI
 * thread. Subclasses share isInitFinished, which init must set before login proceeds, and params,
 * which holds the parsed configuration and login listener. makeLoginRequest stores its user in
 * Constant.CURRENT_USER, and makePayRequest reads that user for pay_user_id, so a payment needs an
 * earlier login request.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CNChannel {

    /**
     * A subclass's init writes this flag, possibly from another thread, and login's background
     * thread polls it; volatile makes the write visible to that loop.
     */
    protected volatile boolean isInitFinished = false;
    /**
     * Stays null when checklibs fails in debug mode, because the constructor returns before
     * creating it.
     */
    protected CNChannelParams params = null;

    /**
     * 渠道SDK构造方法
     */
    protected CNChannel(Activity activity, JSONObject paramsJSON) {
        // The library check runs only in debug mode; when it fails, both params and init are
        // skipped and the channel stays uninitialised.
        if (Constant.isDebugMode && !this.checklibs()) {
            XinydUtils.logE("checklibs failed.");
            return;
        }
        params = new CNChannelParams();
        // Parsing happens before init because subclasses read their keys through getParams inside
        // init.
        this.params.initParams(paramsJSON, Constant.cnChannel_sdkType);
        Log.d("CNChannel", "初始化开始");
        this.init(activity);
    }

    /**
     * 初始化SDK
     */
    protected abstract void init(Activity activity);

    /**
     * 获取参数
     */
    public CNChannelParams getParams() {
        return this.params;
    }

    /**
     * 渠道登陆入口
     */
    public void login(Activity activity) {
        // channelLogin always runs on the UI thread. When init has not finished, a loading dialog
        // is shown first and a background thread checks the flag every 500 ms.
        final Dialog waitingDialog = XinydUtils.createLoadingDialog(activity, XinydUtils.getWords("loading"));
        if (!isInitFinished) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (waitingDialog != null && !waitingDialog.isShowing()) {
                        waitingDialog.show();
                    }
                }
            });

            new Thread() {
                @Override
                public void run() {
                    // The loop has no time limit: if init never sets isInitFinished, this thread
                    // keeps looping and channelLogin is never called. An interrupt only ends the
                    // current sleep.
                    while (true) {
                        Log.d("CNChannel", "初始化未完成");
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (isInitFinished) {
                            break;
                        }
                    }
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            channelLogin(activity);
                        }
                    });
                }
            }.start();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    channelLogin(activity);
                }
            });
        }
    }

    /**
     * 各渠道登陆的具体实现
     */
    protected abstract void channelLogin(Activity activity);


    /**
     * Delegates directly; unlike login and pay, no thread switch or dialog is involved.
     */
    protected void logout(Activity activity, LogoutListener listener) {
        this.channelLogout(activity, listener);
    }

    /**
     * 渠道登出的具体实现
     */
    protected abstract void channelLogout(Activity activity, LogoutListener listener);

    /**
     * 渠道支付入口
     */
    public void pay(final Activity activity, final String serverID, final String payAmount,
                    final String giftbagID, final String payMethodData) {
        // The dialog is shown on the UI thread, while makePayRequest runs on a new thread because
        // it makes a blocking network call.
        final Dialog waitingDialog = XinydUtils.createLoadingDialog(activity, XinydUtils.getWords("loading"));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waitingDialog != null && !waitingDialog.isShowing()) {
                    waitingDialog.show();
                }
            }
        });

        new Thread() {
            @Override
            public void run() {
                CNChannelParams payParams = getParams();
                // sdk_type and currencyName come from the channel params. The raw response string
                // is passed to channelPay even when it is empty after a failed request, and
                // channelPay decides whether it describes a valid order.
                final String res = makePayRequest(serverID, payParams.getString("sdk_type"), payParams.getString("currencyName"),
                        payAmount, giftbagID, payMethodData);
                Log.d("CNChannel", "makePayRequest res:" + res);
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        XinydUtils.logE("start channelPay");
                        channelPay(activity, res);
                    }
                });
            }
        }.start();
    }

    /**
     * 渠道支付的具体实现
     */
    protected abstract void channelPay(Activity activity, String goodsInfo);

    /**
     * 检测依赖库是否完整
     */
    protected abstract boolean checklibs();

    /**
     * 渠道登陆时请求登陆接口
     */
    protected XinydUser makeLoginRequest(String loginParamsJSON) {
        // The user object is published to Constant.CURRENT_USER before the request, so it is set
        // even when the request fails; its id and session are filled in afterwards.
        XinydUser user = new XinydUser();
        HashMap<String, String> params = new HashMap<>();
        params.put("login_info", loginParamsJSON);
        params.put("platform_type", this.getParams().getString("sdk_type"));
        Constant.CURRENT_USER = user;
        try {
            String result = XinydUtils.makeRequest(Constant.platformURL, params, "cn_channel_login");
            XinydUtils.logE("cn login result:" + result);
            // Only uid is read from the response; if the response is not JSON, the exception is
            // caught and the user is returned without its id being set.
            String id = new JSONObject(result).optString("uid");
            user.setUserId(id);
            if (Constant.CURRENT_USER != null) {
                // The session is derived from the same request params and the mid value for
                // cn_channel_login.
                user.setSession(XinydUtils.getLoginSession(params, XinydMid.mid("cn_channel_login"), 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    protected String makePayRequest(String serverID, String platformType, String currencyName,
                                    String payAmount, String giftbagID, String payMethodData) {
        // Starts as an empty string, so an IOException from the request yields an empty result
        // rather than null.
        String result = "";
        HashMap<String, String> params = new HashMap<>();
        // Requires an earlier makeLoginRequest, because pay_user_id is read from
        // Constant.CURRENT_USER.
        params.put("pay_user_id", Constant.CURRENT_USER.getUserId());
        params.put("server_id", serverID);
        params.put("platform_type", platformType);
        params.put("currency_name", currencyName);
        params.put("pay_amount", payAmount);
        params.put("package_name", Constant.packageName);
        // Optional fields are left out, not sent empty, when they are null or blank.
        if (!TextUtils.isEmpty(giftbagID)) {
            params.put("giftbag_id", giftbagID);
        }
        if (!TextUtils.isEmpty(payMethodData)) {
            params.put("pay_method_data", payMethodData);
        }

        // game_data and extra_data are sent as JSON strings nested inside the form params. sdk_id
        // is the channel ID as a string, and extra is added only when purchaseExtra is non-empty.
        JSONObject game_data = new JSONObject();
        try {
            game_data.put("sdk_id", String.valueOf(Constant.channelID));
            if (!TextUtils.isEmpty(Constant.purchaseExtra)) {
                game_data.put("extra", Constant.purchaseExtra);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("game_data", game_data.toString());
        JSONObject extra_data = new JSONObject();
        try {
            extra_data.put("channel", Constant.channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("extra_data", extra_data.toString());
        try {
            result = XinydUtils.makeRequest(Constant.platformURL, params, "initial_platform_unique_order");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 检查支付必要参数上传是否完整
     */
    private boolean checkPayParams(String serverID, String platformType, String currencyName, String payAmount) {
        // Returns false if any of the four values is null or empty; every value is checked even
        // after one has failed.
        boolean temp = true;
        if (TextUtils.isEmpty(serverID)) {
            temp = false;
        }
        if (TextUtils.isEmpty(platformType)) {
            temp = false;
        }
        if (TextUtils.isEmpty(currencyName)) {
            temp = false;
        }
        if (TextUtils.isEmpty(payAmount)) {
            temp = false;
        }

        return temp;
    }

    /**
     * READ_PHONE_STATE is requested only when it is not yet granted, with a notice toasted first.
     * If it is already granted, the caller's listener gets onSuccess at once; otherwise it gets
     * whatever the request reports. The UI work goes through Constant.activity rather than a
     * passed activity.
     */
    public void checkPermission(final Xinyd.OnRequestPermissionListener listener) {
        if (!XinydUtils.selfPermissionGranted("android.permission.READ_PHONE_STATE")) {
            Constant.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XinydToastUtil.showMessage(Constant.activity, "需要以下权限游戏才能正常登录");
                }
            });
            // 31129 is the request code handed to Xinyd.requestPermission.
            Xinyd.requestPermission(new String[]{"android.permission.READ_PHONE_STATE"}, 31129, new Xinyd.OnRequestPermissionListener() {
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }

                @Override
                public void onFailed(int errorCode) {
                    Constant.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XinydToastUtil.showMessage(Constant.activity, "未获取到权限，游戏将无法登录");
                        }
                    });
                    listener.onFailed(errorCode);
                }
            });
        } else {
            listener.onSuccess();
        }
    }

    /**
     * Callback for channelLogout; which of these methods are called depends on the subclass.
     */
    public interface LogoutListener {
        void onSuccess();

        void onFailed();

        void onException(Exception e);
    }

    /**
     * Only the qihoo sdk type forwards player info, to CNQihoo; for any other type the call does
     * nothing.
     */
    public static void upPlayerInfo(String info) {
        switch (Constant.cnChannel_sdkType) {
            case "qihoo":
                CNQihoo.upPlayerInfo(info);
                break;
        }
    }

    /**
     * These are the lifecycle callbacks each subclass must implement so the host activity can
     * forward its events to the channel SDK.
     */
    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onRestart();

    public abstract void onDestroy();

    public abstract void onBackPressed();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onNewIntent(Intent intent);
}
