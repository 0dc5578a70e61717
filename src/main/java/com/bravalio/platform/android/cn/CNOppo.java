/*
 * Connects the shared CNChannel flow to GameCenterSDK. init hands the configured appSecret to the
 * SDK and marks the channel ready. Login chains the SDK login with a token-and-ssoid request, then
 * passes that JSON to the inherited makeLoginRequest on a background thread. Pay turns the
 * server's order reply into a PayInfo. Login results reach the listener held in getParams(), while
 * payment results only appear as toasts. onBackPressed and the static upPlayerInfo reach the SDK
 * singleton directly, and the lifecycle hooks forward nothing.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CNOppo extends CNChannel {

    public CNOppo(Activity activity, JSONObject paramsJSON) {
        super(activity, paramsJSON);
    }

    @Override
    protected void init(final Activity activity) {
        // Params come from the base class, and appSecret must be non-empty. Otherwise the SDK is
        // never initialised and isInitFinished stays false.
        final CNChannelParams initParams = getParams();
        String appSecret = initParams.getString("appSecret");
        if (activity == null || initParams == null || TextUtils.isEmpty(appSecret)) {
            XinydUtils.logE("oppo init failed : null");
        } else {
            GameCenterSDK.init(appSecret, activity);
            // isInitFinished is set as soon as the SDK init call returns, without waiting for any
            // callback.
            isInitFinished = true;
        }
    }

    @Override
    protected void channelLogin(final Activity activity) {
        final CNChannelParams initParams = getParams();
        // These are two nested SDK calls: the token request is made only after doLogin succeeds. A
        // failure at either step reports onFail(-1, "login failed") to the listener.
        GameCenterSDK.getInstance().doLogin(activity, new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                GameCenterSDK.getInstance().doGetTokenAndSsoid(new ApiCallback() {
                    @Override
                    public void onSuccess(String tokenMsg) {
                        try {
                            // tokenMsg is read as JSON with token and ssoid keys. getString throws
                            // JSONException when either key is absent, and that lands in the catch
                            // below.
                            final JSONObject json = new JSONObject(tokenMsg);
                            final String token = json.getString("token");
                            final String ssoid = json.getString("ssoid");
                            if (token != null && ssoid != null) {
                                // The login request runs on a new thread so the SDK callback
                                // returns at once. As a result, the listener is called from that
                                // background thread, not the UI thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // The whole token JSON, with both token and ssoid, is
                                        // sent. A returned user with an empty id counts as a
                                        // failed login.
                                        XinydUser user = makeLoginRequest(json.toString());
                                        // The two checks are complementary on the user id, so when
                                        // a listener is set exactly one of onComplete or onFail
                                        // fires.
                                        if (!TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
                                            initParams.getLoginListener().onComplete(new XinydResponse(0, "", ""), user);
                                        }
                                        if (TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
                                            initParams.getLoginListener().onFail(-1, "login failed");
                                        }
                                    }
                                }.start();
                            } else {
                                XinydUtils.logE("token or ssoid is null");
                                initParams.getLoginListener().onFail(-1, "login failed");
                            }
                        } catch (JSONException e) {
                            XinydUtils.logE("login failed : " + e.getMessage());
                            initParams.getLoginListener().onFail(-1, "login failed");
                        }
                    }

                    @Override
                    public void onFailure(String resultMsg, int resultCode) {
                        XinydUtils.logE("get token and ssoid failed");
                        initParams.getLoginListener().onFail(-1, "login failed");
                    }
                });
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                XinydUtils.logE("login failed");
                initParams.getLoginListener().onFail(-1, "login failed");
            }
        });
    }

    @Override
    protected void channelPay(final Activity activity, String goodsInfo) {
        // goodsInfo is the server's order reply: a top-level error_code plus a data object
        // carrying the order fields. A parse error leaves json null and falls into the failure
        // branch below.
        JSONObject json = null;
        JSONObject data = null;
        try {
            XinydUtils.logE("cn goods info:" + goodsInfo);
            json = new JSONObject(goodsInfo);
            data = json.optJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // error_code must be exactly 0, and a missing one reads as -1. So a reply like {"data":{}}
        // still shows the failure toast.
        if (json == null || json.optInt("error_code", -1) != 0 || data == null) {
            XinydUtils.logE("error_code:" + (json != null ? json.optInt("error_code", -1) : -1));
            XinydUtils.logE("data:" + data);
            String msg = "";
            if (json != null) {
                msg = json.optString("error_msg");
            }
            final String msg1 = msg;
            // The toast is posted through runOnUiThread so it shows on the UI thread whatever
            // thread channelPay runs on. The server's error_msg is preferred, with the localized
            // failure text as fallback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XinydToastUtil.showMessage(activity, TextUtils.isEmpty(msg1) ? XinydUtils.getWords("Stored value failure") : msg1);
                }
            });
            return;
        }
        XinydUtils.logE("start oppo pay");
        // order_sn becomes the PayInfo request id, and attach is passed through unchanged.
        String requestId = data.optString("order_sn");
        String attach = data.optString("attach");
        // pay_amount is a decimal string in yuan and is converted to whole fen, e.g. "6.00" gives
        // 600. An empty value gives 0 and the failure toast below; a non-numeric one throws
        // NumberFormatException.
        String payAmount = data.optString("pay_amount");
        int amount = TextUtils.isEmpty(payAmount) ? 0 : new BigDecimal(payAmount).movePointRight(2).intValue();
        String productName = data.optString("product_name");
        String productDesc = data.optString("product_desc");
        String callbackUrl = data.optString("product_callbackurl");
        // Only a positive amount lets payment start. For example, pay_amount "0.004" becomes 0.4
        // after movePointRight(2), intValue gives 0, and the method stops here.
        if (requestId == null || amount <= 0 || productName == null || callbackUrl == null) {
            XinydToastUtil.showMessage(activity, "Stored value failure");
            return;
        }
        PayInfo payInfo = new PayInfo(requestId, attach, amount);
        payInfo.setProductName(productName);
        payInfo.setProductDesc(productDesc);
        payInfo.setCallbackUrl(callbackUrl);
        // The outcome is shown only as a toast: a success message, or a failure message with the
        // SDK's resultMsg appended. Nothing is returned to a caller or listener.
        GameCenterSDK.getInstance().doPay(activity, payInfo, new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                XinydToastUtil.showMessage(activity, "支付成功");
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                XinydToastUtil.showMessage(activity, "支付失败，原因：" + resultMsg);
            }
        });
    }

    /**
     * Logout does nothing for this channel and never calls the listener.
     */
    @Override
    protected void channelLogout(Activity activity, LogoutListener listener) {

    }

    @Override
    protected boolean checklibs() {
        // Each SDK class is loaded by name, and the first missing one throws, logs its name and
        // leaves result false. So true means all five classes were found.
        boolean result = false;
        try {
            Class.forName("com.nearme.game.sdk.GameCenterSDK");
            Class.forName("com.nearme.game.sdk.callback.ApiCallback");
            Class.forName("com.nearme.game.sdk.common.model.biz.PayInfo");
            Class.forName("com.nearme.game.sdk.common.util.AppUtil");
            Class.forName("com.nearme.game.sdk.callback.GameExitCallback");
            result = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            XinydUtils.logE("missing class : " + e.getMessage());
        }
        return result;
    }

    /**
     * This lifecycle override and the ones after it down to onNewIntent forward nothing to the
     * SDK.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onBackPressed() {
        // The shared Constant.activity is used rather than a parameter, and when it is null the
        // back press is ignored entirely.
        if (Constant.activity != null) {
            // The SDK drives the exit flow and calls exitGame when the game should close. That
            // callback finishes Constant.activity.
            GameCenterSDK.getInstance().onExit(Constant.activity, new GameExitCallback() {
                @Override
                public void exitGame() {
                    Constant.activity.finish();
                }
            });
        }
    }

    /**
     * This method is static, so it needs no channel instance. combatValue goes in as the only
     * extra number, and the other role fields are passed to ReportUserGameInfoParam as given.
     */
    public static void upPlayerInfo(final Activity activity, String roleId, String roleName, int roleLevel, String zoneId, String zoneName, String chapter, final int combatValue) {
        XinydUtils.logE("up player information");
        // The double-brace initializer builds an anonymous HashMap subclass, which is why
        // combatValue must be final.
        Map<String, Number> map = new HashMap<String, Number>() {
            {
                put("combatValue", combatValue);
            }
        };
        // Success is ignored. On failure a toast tells the player that role data could not be
        // fetched and asks them to log in again.
        GameCenterSDK.getInstance().doReportUserGameInfoData(new ReportUserGameInfoParam(roleId, roleName, roleLevel, zoneId, zoneName, chapter, map), new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {

            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                XinydToastUtil.showMessage(activity, "角色数据获取失败，有可能影响游戏体验，请重新登录游戏");
            }
        });
    }

}
