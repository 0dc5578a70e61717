/*
 * Wires the Huawei HMS agent into the CN channel flow. init connects to HMS and then runs an
 * update check, and only that callback sets isInitFinished, which channelLogin requires. Login
 * sends the authenticated player's id, level, timestamp and auth sign to the platform server
 * through makeLoginRequest on a new thread, then reports to the login listener from getParams().
 * channelPay turns the server's order JSON into a ProductPayRequest and checks the returned
 * signature against the payPubKey parameter. The lifecycle hooks do nothing here.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.game.handler.LoginHandler;
import com.huawei.android.hms.agent.pay.PaySignUtil;
import com.huawei.android.hms.agent.pay.handler.ProductPayHandler;
import com.huawei.hms.support.api.entity.game.GameUserData;
import com.huawei.hms.support.api.entity.pay.ProductPayRequest;
import com.huawei.hms.support.api.pay.ProductPayResultInfo;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CNHuawei extends CNChannel {

    public CNHuawei(Activity activity, JSONObject paramsJSON) {
        super(activity, paramsJSON);
    }

    @Override
    public void init(final Activity activity) {
        final CNChannelParams initParams = getParams();
        // Without an activity or parsed channel params, init only logs, so isInitFinished stays
        // false and later logins are refused.
        if (activity == null || initParams == null) {
            XinydUtils.logE("huawei init failed");
            return;
        }
        // An exception thrown by connect itself is swallowed, which leaves isInitFinished false.
        try {
            HMSAgent.connect(activity, new ConnectHandler() {

                @Override
                public void onConnect(int rst) {
                    XinydUtils.logE("huawei connect result:" + rst);
                    // The update check is chained inside the connect callback, so it only starts
                    // after connect reports. Both result codes are only logged.
                    HMSAgent.checkUpdate(activity, new CheckUpdateHandler() {

                        @Override
                        public void onResult(int rst) {
                            XinydUtils.logE("huawei checkUpdates result:" + rst);
                            // The flag is set whatever the update result is, so a failed connect
                            // or update check still lets login proceed.
                            isInitFinished = true;
                        }
                    
                    });
                }
            });
        } catch (Exception e) {
        }

    }



    @Override
    public void channelLogin(final Activity activity) {
        final CNChannelParams initParams = getParams();
        // This return only logs. The login listener gets no onFail, so a caller waiting on it
        // hears nothing if init has not finished.
        if (activity == null || initParams == null || !isInitFinished) {
            XinydUtils.logE("huawei login failed");
            return;
        }
        HMSAgent.Game.login(new LoginHandler() {
            @Override
            public void onChange() {
                XinydUtils.logE("game login: login changed!");
                // A change of account on the SDK side restarts the whole login with the same
                // activity.
                channelLogin(activity);
            }
            @Override
            public void onResult(int retCode, GameUserData userData) {
                // Only retCode 0 with a non-null, authenticated user reaches the server; any other
                // outcome reports a failure to the login listener.
                if (retCode == 0) {
                    if (userData != null) {
                        XinydUtils.logE("game login: onResult: retCode=" + retCode + "  user="
                                + userData.getDisplayName() + "|" + userData.getPlayerId() + "|"
                                + userData.getIsAuth() + "|" + userData.getPlayerLevel());
                        
                        // 是否已经登陆认证成功
                        if (userData.getIsAuth() == 1) {
                            // These four values are the only data forwarded to the platform server
                            // for this login.
                            final String playerId = userData.getPlayerId();
                            final Integer playerLevel = userData.getPlayerLevel();
                            final String ts = userData.getTs();
                            final String gameAuthSign = userData.getGameAuthSign();


                            final JSONObject json = new JSONObject();
                            try {
                                json.put("playerId", playerId);
                                json.put("playerLevel", playerLevel);
                                json.put("ts", ts);
                                json.put("gameAuthSign", gameAuthSign);
                            } catch (JSONException e) {
                                // After a JSONException the partly filled object is still sent.
                                e.printStackTrace();
                            }

                            // The server call runs on its own thread, so the listener's onComplete
                            // or onFail is invoked on that thread and not on the UI thread.
                            new Thread() {
                                @Override
                                public void run() {
                                    XinydUser user = makeLoginRequest(json.toString());
                                    if (!TextUtils.isEmpty(user.getUserId())) {
                                        if (initParams.getLoginListener() != null) {
                                            initParams.getLoginListener().onComplete(new XinydResponse(0, "", ""), user);
                                        }
                                    }
                                    // An empty userId from makeLoginRequest gives onFail. Together
                                    // with the check above, exactly one of onComplete and onFail
                                    // fires.
                                    if (TextUtils.isEmpty(user.getUserId())) {
                                        if (initParams.getLoginListener() != null) {
                                            initParams.getLoginListener().onFail(-1, "login failed");
                                        }
                                    }
                                }
                            }.start();
                            // This return keeps the authenticated path from also reaching the
                            // shared onFail below.
                            return;
                        }
                    }

                }
                // Reached for a non-zero retCode, for null userData, or when getIsAuth() is not 1.
                if (initParams.getLoginListener() != null) {
                    initParams.getLoginListener().onFail(-1, "login failed");
                }
            }
        }, 1);
    }

    @Override
    protected void channelLogout(final Activity activity, final LogoutListener logoutListener) {
    }

    @Override
    public void channelPay(final Activity activity, final String goodsInfo) {
        final CNChannelParams payParams = getParams();

        // These remain null if goodsInfo is not valid JSON, which sends the method into the
        // failure branch below.
        JSONObject json = null;
        String msg = "";
        JSONObject data = null;

        try {
            XinydUtils.logE("cn goods info:" + goodsInfo);
            json = new JSONObject(goodsInfo);
            data = json.optJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // goodsInfo must look like {"error_code":0,"data":{...}}. For
        // {"error_code":5,"error_msg":"x"} the toast shows "x", and with no error_msg it shows the
        // localized "Stored value failure".
        if (payParams == null || json == null || json.optInt("error_code", -1) != 0 || data == null) {
            if (json != null) {
                msg = json.optString("error_msg");
            }
            final String msg1 = msg;
            // The toast is posted through runOnUiThread, so it is shown on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XinydToastUtil.showMessage(activity,
                            TextUtils.isEmpty(msg1) ? XinydUtils.getWords("Stored value failure") : msg1);
                }
            });
            return;
        }

        ProductPayRequest payReq = new ProductPayRequest();
        // The merchant and application ids come from the channel params, while every
        // order-specific field, including sign, comes from the server's data object.
        payReq.merchantId = payParams.getString("cpId");
        payReq.applicationID = payParams.getString("appId");
        payReq.productNo = data.optString("productNo");
        payReq.requestId = data.optString("requestId");
        payReq.sdkChannel = 1;
        payReq.merchantName = data.optString("companyName");
        payReq.serviceCatalog = "X5";
        payReq.extReserved = data.optString("extra");
        payReq.sign = data.optString("sign");

        HMSAgent.Pay.productPay(payReq, new ProductPayHandler() {

            // 支付成功时验签
            public void onResult(int retCode, ProductPayResultInfo payInfo) {
                // Only a zero retCode with payInfo present has its signature checked. The toast
                // then depends on the check result rather than on retCode alone.
                if (retCode == 0 && payInfo != null) {
                    if (payInfo != null) {
                        // The result is checked against the payPubKey channel parameter.
                        boolean chkRst = PaySignUtil.checkSign(payInfo, getParams().getString("payPubKey"));
                        XinydUtils.logE(
                                "PMS pay: onResult: pay success and checksign=" + chkRst + "\n");

                        if (chkRst) {
                            XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value success"));
                        } else {
                            XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
                        }
                    }
                } else if (retCode != -1005
                        && retCode != 30002
                        && retCode != 30005) {
                    XinydUtils.logE("PMS pay: onResult: pay fail=" + retCode + "\n");
                    XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
                } else {
                    XinydUtils.logE(
                            "PMS pay: onResult: need wait for result, rstcode=" + retCode + "\n");
                    XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
                }
            }
        });
    }

    @Override
    protected boolean checklibs() {

        // Returns true only when both HMS classes load. Otherwise it logs the missing class name
        // and returns false.
        try {
            Class.forName("com.huawei.android.hms.agent.HMSAgent");
            Class.forName("com.huawei.hms.support.api.pay.ProductPayResultInfo");
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            XinydUtils.logE("missing class:" + e.getMessage());
        }

        return false;
    }

    /**
     * This channel needs no work in the activity lifecycle callbacks below.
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

}
