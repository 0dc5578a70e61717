/*
 * Adapts the com.gionee.gamesdk game SDK to the CNChannel contract. init registers the configured
 * apiKey on the UI thread and then sets isInitFinished, which CNChannel.login waits for before it
 * calls channelLogin. Login gets a token from GamePlatform, wraps it as amigo_token JSON and
 * exchanges it with the platform server through makeLoginRequest on a background thread, reporting
 * the result to the params' login listener. Payment takes the server order response that
 * CNChannel.pay passes in, builds an OrderInfo from it and hands it to GamePayer, showing a toast
 * for each outcome. Logout and the lifecycle hooks do nothing here.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.gionee.gamesdk.AccountInfo;
import com.gionee.gamesdk.GamePayer;
import com.gionee.gamesdk.GamePlatform;
import com.gionee.gamesdk.OrderInfo;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONObject;

public class CNAmigo extends CNChannel {

    /**
     * The superclass constructor parses paramsJSON into params and then calls init; if checklibs
     * fails in debug mode, params stays null and init is never called.
     */
    public CNAmigo(Activity activity, JSONObject paramsJSON) {
        super(activity, paramsJSON);
    }

    @Override
    protected void init(Activity activity) {
        final CNChannelParams initParams = getParams();
        // Without an activity, params or a non-empty apiKey, init returns early and isInitFinished
        // stays false, so a later CNChannel.login keeps polling and never reaches channelLogin.
        if (activity == null || initParams == null || TextUtils.isEmpty(initParams.getString("apiKey"))) {
            XinydUtils.logE("Amigo init failed");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GamePlatform.init(activity, initParams.getString("apiKey"));
                // The flag is set only after GamePlatform.init returns on the UI thread; because
                // the field is volatile, the polling thread in CNChannel.login sees the change.
                isInitFinished = true;
            }
        });
    }

    @Override
    protected void channelLogin(Activity activity) {
        final CNChannelParams initParams = getParams();
        // Each SDK outcome is mapped onto the params' login listener, with -1 as the failure code
        // for error, cancel and an empty token.
        GamePlatform.loginAccount(activity, true, new GamePlatform.LoginListener() {
            @Override
            public void onSuccess(AccountInfo accountInfo) {
                // An empty token is treated like an error, and nothing is sent to the server.
                if (!TextUtils.isEmpty(accountInfo.mToken)) {
                    final JSONObject json = new JSONObject();
                    try {
                        json.put("amigo_token", accountInfo.mToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // makeLoginRequest makes a blocking network call, so it runs on a new thread
                    // rather than inside the SDK callback; the login listener is therefore called
                    // on that thread.
                    new Thread() {
                        @Override
                        public void run() {
                            XinydUser user = makeLoginRequest(json.toString());
                            // A non-empty uid from the server counts as success and an empty one
                            // becomes onFail; the two checks exclude each other, so exactly one
                            // callback fires when a listener is set.
                            if (!TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
                                initParams.getLoginListener().onComplete(new XinydResponse(0, "", ""), user);
                            }
                            if (TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
                                initParams.getLoginListener().onFail(-1, "login failed");
                            }
                        }
                    }.start();

                } else {
                    XinydUtils.logE("amigo login failed : token is null");
                    initParams.getLoginListener().onFail(-1, "login failed");
                }
            }

            @Override
            public void onError(Exception e) {
                XinydUtils.logE("登录失败：" + e.getMessage());
                initParams.getLoginListener().onFail(-1, "login failed");
            }

            @Override
            public void onCancel() {
                XinydUtils.logE("登录取消");
                initParams.getLoginListener().onFail(-1, "login cancel");
            }
        });
    }

    @Override
    protected void channelLogout(Activity activity, LogoutListener listener) {
    }

    @Override
    protected void channelPay(Activity activity, String goodsInfo) {
        CNChannelParams params = getParams();
        // Both stay null if goodsInfo is not valid JSON, and the check below then treats the call
        // as a failure.
        JSONObject json = null;
        JSONObject initialRes = null;
        try {
            XinydUtils.logE("cn goods info:" + goodsInfo);
            json = new JSONObject(goodsInfo);
            initialRes = json.optJSONObject("initial_res");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // goodsInfo is the makePayRequest response. It must parse, carry error_code 0 (a missing
        // code defaults to -1) and include an initial_res object. Otherwise the server's error_msg
        // is toasted, or the generic failure text when there is no message, and no payment starts.
        if (json == null || json.optInt("error_code", -1) != 0 || initialRes == null) {
            final String msg;
            if (json == null) {
                msg = "";
            } else {
                msg = json.optString("error_msg");
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XinydToastUtil.showMessage(activity, TextUtils.isEmpty(msg) ? XinydUtils.getWords("Stored value failure") : msg);
                }
            });
            return;
        }

        XinydUtils.logE("start amigo pay");

        // The order is keyed by the server's order_sn and submit_time, together with the apiKey
        // that was given to init.
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setApiKey(params.getString("apiKey"));
        orderInfo.setOutOrderNo(json.optString("order_sn"));
        orderInfo.setSubmitTime(initialRes.optString("submit_time"));
        GamePayer mGamePayer = new GamePayer(activity);
        // The callback is an inner class of the GamePayer instance, so it is created through
        // mGamePayer.new. Results only produce toasts and logs; nothing is reported back to a
        // listener.
        GamePayer.GamePayCallback mGamePayCallback = mGamePayer.new GamePayCallback() {

            @Override
            public void onPaySuccess() {
                XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value success"));
            }

            @Override
            public void onPayFail(String stateCode) {
                // Each listed state code gets its own toast and log entry; any other code shows
                // the generic localized failure text and is not logged.
                switch (stateCode) {
                    case "4000":
                        XinydToastUtil.showMessage(activity, "Amigo支付系统异常");
                        XinydUtils.logE("错误码：" + stateCode + "    原因：Amigo支付系统异常");
                        break;
                    case "4001":
                        XinydToastUtil.showMessage(activity, "数据格式不正确");
                        XinydUtils.logE("错误码：" + stateCode + "    原因：数据格式不正确");
                        break;
                    case "4002":
                        XinydToastUtil.showMessage(activity, "空间不足，升级失败");
                        XinydUtils.logE("错误码：" + stateCode + "    原因：空间不足，升级失败");
                        break;
                    case "4003":
                        XinydToastUtil.showMessage(activity, "账号安全级别低，升级失败");
                        XinydUtils.logE("错误码：" + stateCode + "    原因：账号安全级别低，升级失败");
                        break;
                    case "4006":
                        XinydToastUtil.showMessage(activity, "订单支付失败");
                        XinydUtils.logE("错误码：" + stateCode + "    原因：订单支付失败");
                        break;
                    case "6000":
                        XinydToastUtil.showMessage(activity, "支付服务正在进行升级操作或异常");
                        XinydUtils.logE("错误码：" + stateCode + "    原因：支付服务正在进行升级操作或异常");
                        break;
                    case "6002":
                        XinydToastUtil.showMessage(activity, "网络连接异常");
                        XinydUtils.logE("错误码：" + stateCode + "    原因：网络连接异常");
                        break;
                    default:
                        XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
                        break;
                }
            }

            @Override
            public void onPayCancel() {
                XinydToastUtil.showMessage(activity, "支付取消");
            }
        };
        // An exception thrown by pay itself is reported with the same toast as an unknown failure
        // code, plus a log of its message.
        try {
            mGamePayer.pay(orderInfo, mGamePayCallback);
        } catch (Exception e) {
            XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
            XinydUtils.logE("支付接口调用失败，原因：" + e.getMessage());
        }
    }

    /**
     * The activity lifecycle hooks that CNChannel requires have no work to do for this channel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    protected boolean checklibs() {
        // The result is true only when every listed class loads; the first missing one throws
        // ClassNotFoundException, which is caught, so the result stays false. The nested
        // LoginListener is looked up by its binary name with $. The base constructor calls this
        // only in debug mode.
        boolean result = false;
        try {
            Class.forName("com.gionee.gamesdk.AccountInfo");
            Class.forName("com.gionee.gamesdk.GamePayer");
            Class.forName("com.gionee.gamesdk.GamePlatform");
            Class.forName("com.gionee.gamesdk.GamePlatform$LoginListener");
            Class.forName("com.gionee.gamesdk.OrderInfo");
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
