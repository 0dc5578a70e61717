/*
 * Connects the shared CNChannel flow to the Matrix SDK. Its screens open by sending
 * ContainerActivity intents that carry a function_code, and its answers arrive as JSON in
 * IDispatcherCallback. init waits for permissions, then registers a callback that marks the
 * channel ready and reacts to account switches. Login and account switch both store accessToken
 * and appUserId, which channelPay later puts into the payment bundle, so a login must complete
 * before paying. Lifecycle events go to Matrix with Constant.activity, onDestroy ends the process,
 * and the static upPlayerInfo methods turn a role JSON into the event map reported to Matrix.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CNQihoo extends CNChannel {
    /**
     * Holds the token from the latest login or account switch. channelPay sends it as
     * access_token.
     */
    private String accessToken;
    /**
     * Holds the user id returned by makeLoginRequest, which payments send as app_user_id. It is
     * overwritten on every attempt, even with an empty id after a failed login.
     */
    private String appUserId;
    /**
     * Receives account-switch results and may be null. Results from the background thread are
     * delivered only while it is set.
     */
    private Xinyd.XydLoginListener changeAccountListener;

    /**
     * This applies only when the current channel is a CNQihoo; otherwise the listener is
     * discarded. Set it before a switch happens, because doSdkSwitchAccount reads the field when
     * its callback runs.
     */
    public static void setChangeAccountListener(Xinyd.XydLoginListener listener) {
        if (Constant.CURRENT_CNCHANNEL != null && Constant.CURRENT_CNCHANNEL instanceof CNQihoo) {
            ((CNQihoo)Constant.CURRENT_CNCHANNEL).changeAccountListener = listener;
        }
    }

    public CNQihoo(Activity activity, JSONObject paramsJSON) {
        super(activity, paramsJSON);
    }

    @Override
    protected void init(final Activity activity) {
        // Without an activity nothing is initialised and isInitFinished stays false.
        if (activity == null) {
            Log.d("CNQihoo", "360 init failed");
        } else {
            // SDK setup waits for the permission grant. If the grant is refused, the game activity
            // is finished instead.
            checkPermission(new Xinyd.OnRequestPermissionListener() {
                @Override
                public void onSuccess() {
                    // Matrix setup is posted to the UI thread, so it runs after the permission
                    // callback has returned.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Matrix.initInApplication(activity.getApplication());
                            // This callback is registered through setActivity, and the SDK calls
                            // it with a functionCode identifying each event.
                            CPCallBackMgr.MatrixCallBack mSDKCallback = new CPCallBackMgr.MatrixCallBack() {
                                public void execute(Context context, int functionCode, String functionParams) {
                                    Log.d("CNQihoo", "初始化回调");
                                    switch (functionCode) {
                                        case 258:// 切换账号回调
                                            // Opens the switch-account screen, whose result goes
                                            // to changeAccountListener rather than the login
                                            // listener.
                                            doSdkSwitchAccount(true);
                                            break;
                                        case 2091:// sdk初始化完成
                                            // The channel is marked ready only when the SDK
                                            // reports this code, not when init returns.
                                            isInitFinished = true;
                                            break;
                                    }
                                }

                            };
                            Matrix.setActivity(activity, mSDKCallback, Constant.isDebugMode);
                            Matrix.setKillAppTag(true);
                        }
                    });
                }

                @Override
                public void onFailed(int errorCode) {
                    XinydUtils.logE("用户拒绝给权限");
                    // This uses Constant.activity, not the activity passed to init.
                    Constant.activity.finish();
                }
            });
        }
    }

    @Override
    protected void channelLogin(final Activity activity) {
        final CNChannelParams initParams = getParams();

        // function_code selects which SDK screen ContainerActivity shows. The same pattern drives
        // payment, the back-press screen and account switch.
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("function_code", 257);
        intent.putExtra("screen_orientation", true);
        intent.putExtra("show_autologin_switch", true);
        Matrix.execute(activity, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                try {
                    JSONObject joData = new JSONObject(data);
                    // A missing errno reads as -1 and is treated as a cancel. Any other value is
                    // read as a result carrying data.access_token.
                    if (joData.optInt("errno", -1) != -1) {
                        JSONObject joRes = joData.getJSONObject("data");
                        // The token is stored on the instance so channelPay can reuse it.
                        // getString throws when data or the token is absent, and that reaches the
                        // catch below.
                        accessToken = joRes.getString("access_token");

                        if (!TextUtils.isEmpty(accessToken)) {
                            final JSONObject json = new JSONObject();
                            json.put("access_token", accessToken);
                            // makeLoginRequest runs off the SDK callback thread, and the listener
                            // is called from this new thread.
                            new Thread() {
                                @Override
                                public void run() {
                                    XinydUser user = makeLoginRequest(json.toString());
                                    // appUserId is replaced on every attempt, including failed
                                    // ones.
                                    appUserId = user.getUserId();
                                    if (!TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
                                        initParams.getLoginListener().onComplete(new XinydResponse(0, "", ""), user);
                                    }
                                    // The two checks are complementary, so with a listener set
                                    // exactly one of onComplete or onFail fires.
                                    if (TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
                                        initParams.getLoginListener().onFail(-1, "login failed");
                                    }
                                }
                            }.start();
                        } else {
                            XinydUtils.logE("login failed : accessToken is null");
                            initParams.getLoginListener().onFail(-1, "login failed");
                        }
                    } else {
                        XinydUtils.logE("login canceled");
                        // A cancel reopens the login screen at once, so the screen keeps coming
                        // back until the player proceeds.
                        channelLogin(Constant.activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XinydUtils.logE("login failed : " + e.getMessage());
                    initParams.getLoginListener().onFail(-1, "login failed");
                }
            }
        });
    }

    @Override
    protected void channelPay(final Activity activity, String goodsInfo) {
        JSONObject json = null;
        JSONObject initialRes = null;

        try {
            XinydUtils.logE("cn goods info:" + goodsInfo);
            json = new JSONObject(goodsInfo);
            initialRes = json.optJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reply format matches the other channels: error_code must be 0 and data must be
        // present. Otherwise a toast shows error_msg or the localized failure text.
        if (json == null || json.optInt("error_code", -1) != 0 || initialRes == null) {
            String msg = "";
            if (json != null) {
                msg = json.optString("error_msg");
            }
            final String msg1 = msg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XinydToastUtil.showMessage(activity, TextUtils.isEmpty(msg1) ? XinydUtils.getWords("Stored value failure") : msg1);
                }
            });
            return;
        }
        XinydUtils.logE("start Qihoo pay");

        Intent intent = new Intent(activity, ContainerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", true);//是否横屏充值页面
        // accessToken and appUserId come from the last login or account switch, and both are still
        // null before either has happened.
        bundle.putString("access_token", accessToken);
        bundle.putString("qihoo_user_id", initialRes.optString("qihoo_user_id"));//360账号id
        // pay_amount is read as an int and scaled by 100, so 6 gives "600". A missing value gives
        // "0".
        bundle.putString("amount", String.valueOf(initialRes.optInt("pay_amount") * 100));
        bundle.putString("product_name", initialRes.optString("product_name"));
        bundle.putString("product_id", initialRes.optString("product_id"));
        bundle.putString("notify_uri", initialRes.optString("notify_uri"));
        bundle.putString("app_name", initialRes.optString("app_name"));
        bundle.putString("app_user_name", initialRes.optString("user_name"));
        bundle.putString("app_user_id", appUserId);//游戏的用户id 非360账号id
        // Unlike the fields around it, order_id is read from the top-level reply, not from data.
        bundle.putString("app_order_id", json.optString("order_id"));
        intent.putExtras(bundle);
        intent.putExtra("function_code", 1025);

        Matrix.invokeActivity(activity, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                // An empty result is ignored, and a result that fails to parse only prints a stack
                // trace. Either way the player sees no toast.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonRes = new JSONObject(data);
                        final int errorCode = jsonRes.optInt("error_code");
                        final String errorMsg = jsonRes.optString("error_msg");
                        // The listed codes show the SDK's error_msg and log the code. Code 0 shows
                        // the localized success text, and any other code just shows error_msg.
                        switch (errorCode) {
                            case -1:
                            case -2:
                            case 4009911:
                            case 4010201:
                            case 1:
                                XinydToastUtil.showMessage(activity, errorMsg);
                                XinydUtils.logE("错误码：" + errorCode + "    原因：" + errorMsg);
                                break;
                            case 0:
                                XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value success"));
                                XinydUtils.logE("状态码：" + errorCode + "    状态：" + errorMsg);
                                break;
                            default:
                                XinydToastUtil.showMessage(activity, errorMsg);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void channelLogout(Activity activity, LogoutListener listener) {

    }

    @Override
    protected boolean checklibs() {
        // Nested classes must be named with a $ for Class.forName. Any exception from the lookups
        // leaves result false and prints only a stack trace.
        boolean result = false;
        try {
            Class.forName("com.qihoo.gamecenter.sdk.matrix.Matrix");
            Class.forName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
            Class.forName("com.qihoo.gamecenter.sdk.common.IDispatcherCallback");
            Class.forName("com.qihoo.gamecenter.sdk.protocols.ProtocolConfigs");
            Class.forName("com.qihoo.gamecenter.sdk.protocols.ProtocolKeys");
            Class.forName("com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr$MatrixCallBack");
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    /**
     * Each lifecycle hook forwards to Matrix with Constant.activity, not a parameter, so that
     * field must point at the game activity.
     */
    @Override
    public void onStart() {
        Matrix.onStart(Constant.activity);

    }

    @Override
    public void onResume() {
        Matrix.onResume(Constant.activity);

    }

    @Override
    public void onPause() {
        Matrix.onPause(Constant.activity);

    }

    @Override
    public void onStop() {
        Matrix.onStop(Constant.activity);
    }

    @Override
    public void onRestart() {
        Matrix.onRestart(Constant.activity);
    }

    @Override
    public void onDestroy() {
        // After Matrix is torn down the whole process is killed, so no code after onDestroy in the
        // caller runs.
        Matrix.destroy(Constant.activity);
        int id = android.os.Process.myPid();
        if (id != 0) {
            android.os.Process
                    .killProcess(id);
        }
    }

    @Override
    public void onBackPressed() {
        // Opens the SDK screen chosen by function_code 2050, and its reply decides whether the
        // game finishes.
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", true);//是否横屏
        bundle.putInt("function_code", 2050);
        Intent intent = new Intent(Constant.activity, ContainerActivity.class);
        intent.putExtras(bundle);
        if (Constant.activity != null) {
            Matrix.invokeActivity(Constant.activity, intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    XinydUtils.logE("which ----> " + json.optInt("which"));
                    // optInt returns 0 when which is missing, so such a reply counts as a plain
                    // close. Any non-zero value finishes Constant.activity.
                    switch (json.optInt("which")) {
                        case 0:
                            XinydUtils.logE("返回键/X关闭");
                            break;
                        default:
                            XinydUtils.logE("退出游戏");
                            Constant.activity.finish();
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results and new intents go to Matrix through Constant.activity as well.
        Matrix.onActivityResult(Constant.activity, requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Matrix.onNewIntent(Constant.activity, intent);
    }

    /**
     * Opens the account-switch screen with function code 258, the same code the init callback
     * treats as a switch. The result updates accessToken and appUserId, so later payments use the
     * new account, and is reported to changeAccountListener.
     */
    protected void doSdkSwitchAccount(boolean isLandScape) {
        Intent intent = new Intent(Constant.activity, ContainerActivity.class);
        intent.putExtra("screen_orientation", true);
        intent.putExtra("show_autologin_switch", true);//是否显示自动登录开关
        intent.putExtra("function_code", 258);
        Matrix.invokeActivity(Constant.activity, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                try {
                    JSONObject joData = new JSONObject(data);
                    // The errno rule matches login: a missing errno reads as -1 and counts as a
                    // cancel, which reopens this screen.
                    if (joData.optInt("errno", -1) != -1) {
                        JSONObject joRes = joData.getJSONObject("data");
                        accessToken = joRes.getString("access_token");

                        if (!TextUtils.isEmpty(accessToken)) {
                            final JSONObject json = new JSONObject();
                            json.put("access_token", accessToken);

                            new Thread() {
                                @Override
                                public void run() {
                                    // The user lookup runs on a new thread, so
                                    // changeAccountListener is called from that thread.
                                    XinydUser user = makeLoginRequest(json.toString());
                                    appUserId = user.getUserId();
                                    if (!TextUtils.isEmpty(user.getUserId()) && changeAccountListener != null) {
                                        changeAccountListener.onComplete(new XinydResponse(0, "", ""), user);
                                    }
                                    if (TextUtils.isEmpty(user.getUserId()) && changeAccountListener != null) {
                                        changeAccountListener.onFail(-1, "change account failed");
                                    }
                                }
                            }.start();
                        } else {
                            XinydUtils.logE("change account failed : accessToken is null");
                            changeAccountListener.onFail(-1, "change account failed");
                        }
                    } else {
                        XinydUtils.logE("change account canceled");
                        doSdkSwitchAccount(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    XinydUtils.logE("change account failed : " + e.getMessage());
                    changeAccountListener.onFail(-1, "change account failed");
                }
            }
        });
    }

    /**
     * Bad JSON is dropped after a stack trace is printed, and no report is sent.
     */
    public static void upPlayerInfo(String info) {
        JSONObject infoObject;
        try {
            infoObject = new JSONObject(info);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        XinydUtils.logE("player info json:" + infoObject.toString());
        // Each missing key gets a default: "0" for ids and numeric fields, "无" for text fields
        // such as names, friendlist and ranking, and enterServer for type. Arguments must stay in
        // the order of the 21-parameter overload below.
        upPlayerInfo(Constant.activity,
                infoObject.optString("type", "enterServer"),
                infoObject.optString("zoneid", "0"),
                infoObject.optString("zonename", "无"),
                infoObject.optString("roleid", "0"),
                infoObject.optString("rolename", "无"),
                infoObject.optString("professionid", "0"),
                infoObject.optString("profession", "无"),
                infoObject.optString("gender", "无"),
                infoObject.optString("professionroleid", "0"),
                infoObject.optString("professionrolename", "无"),
                infoObject.optString("rolelevel", "0"),
                infoObject.optString("power", "0"),
                infoObject.optString("vip", "0"),
                infoObject.optString("balance", "0"),
                infoObject.optString("partyid", "0"),
                infoObject.optString("partyname", "无"),
                infoObject.optString("partyroleid", "0"),
                infoObject.optString("partyrolename", "无"),
                infoObject.optString("friendlist", "无"),
                infoObject.optString("ranking", "无"));
    }

    /**
     * 上报角色信息
     *
     * @param type                事件类型
     * @param zoneid              分服id
     * @param zonename            分服name
     * @param roleid              角色id
     * @param rolename            角色名称
     * @param professionid        职业id
     * @param profession          职业
     * @param gender              角色性别
     * @param professionroleid    角色职位id
     * @param professionrolename  角色职位名称
     * @param rolelevel           角色等级
     * @param power               战力
     * @param vip                 vip等级
     * @param balance             余额
     * @param partyid             帮派ID
     * @param partyname           帮派名称
     * @param partyroleid         帮派职位id
     * @param partyrolename       帮派职位名称
     * @param friendlist          好友id列表
     * @param ranking             社交排行
     */
    public static void upPlayerInfo(Activity activity,
                                    String type,
                                    String zoneid,
                                    String zonename,
                                    String roleid,
                                    String rolename,
                                    String professionid,
                                    String profession,
                                    String gender,
                                    String professionroleid,
                                    String professionrolename,
                                    String rolelevel,
                                    String power,
                                    String vip,
                                    String balance,
                                    String partyid,
                                    String partyname,
                                    String partyroleid,
                                    String partyrolename,
                                    String friendlist,
                                    String ranking) {
        XinydUtils.logE("up player infomation");
        // The map keys match the JSON keys that the String overload reads, so a parsed info object
        // is reported key for key.
        HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("type", type);
        eventParams.put("zoneid", zoneid);
        eventParams.put("zonename", zonename);
        eventParams.put("roleid", roleid);
        eventParams.put("rolename", rolename);
        eventParams.put("professionid", professionid);
        eventParams.put("profession", profession);
        eventParams.put("gender", gender);
        eventParams.put("professionroleid", professionroleid);
        eventParams.put("professionrolename", professionrolename);
        eventParams.put("rolelevel", rolelevel);
        eventParams.put("power", power);
        eventParams.put("vip", vip);
        eventParams.put("balance", balance);
        eventParams.put("partyid", partyid);
        eventParams.put("partyname", partyname);
        eventParams.put("partyroleid", partyroleid);
        eventParams.put("partyrolename", partyrolename);
        eventParams.put("friendlist", friendlist);
        eventParams.put("ranking", ranking);
        // Values are passed on as given with no checks, so nulls from direct callers go into the
        // map as null.
        Matrix.statEventInfo(activity, eventParams);
    }
}
