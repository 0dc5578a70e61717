/*
 * Runs one Google sign-in, account bind or player-info check as a single-use AsyncTask and reports
 * the outcome through a GoogleLoginListener. onPreExecute checks the network and prepares a shared
 * loading dialog. doInBackground then does one of three things: it hands off to the cached or
 * browser login when Google services are missing, opens the account picker, or reuses the last
 * picked account and starts GetNameInForeground for the profile scope. A fetched profile enters
 * through handleProfile, which dispatches on mode to googleLogin, googleBind or googleCheckInfo;
 * each of these posts to Constant.platformURL and ends in stopRunningAndCallback. The static
 * instance and waitingDialog let other code reach the live helper, so onActivityResult can be fed
 * the picker result; stopRunningAndCallback clears instance so that a new helper can be built.
 */
package com.bravalio.platform.android.google.auth;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.AccountPicker;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydGoogleUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Only one helper is tracked at a time, through the static instance; the AsyncTask result is
 * unused and completion is reported only through the listener.
 */
public class GoogleLoginHelper extends AsyncTask<Void, Void, Void> {

    /**
     * The mode string picks the branch in both handleProfile and stopRunningAndCallback. Any other
     * value makes handleProfile do nothing and makes stopRunningAndCallback skip the listener,
     * though it still cleans up.
     */
    public static final String MODE_LOGIN = "login";
    public static final String MODE_BIND = "bind";
    public static final String MODE_CHECK_INFO = "check_info";

    /**
     * Shared by every helper. onPreExecute creates it, the profile handlers re-show it on the UI
     * thread, and stopRunningAndCallback dismisses it.
     */
    private static Dialog waitingDialog = null;
    /**
     * Set by the constructor and cleared by stopRunningAndCallback and by the no-service branch of
     * doInBackground. getNewInstance refuses to build a new helper while this one reports
     * isRunning.
     */
    private static GoogleLoginHelper instance = null;
    private String mode = MODE_LOGIN;
    private GoogleLoginListener listener = null;
    private Activity mActivity = null;
    /**
     * Becomes true only when doInBackground starts. Between construction and execute, a second
     * getNewInstance call still succeeds and replaces instance.
     */
    private boolean isRunning = false;
    /**
     * Filled from the picker result or from Constant.lastPickedGoogleAccount, then handed to
     * GetNameInForeground. Request codes 4001 and 4002 reuse the value already held here.
     */
    private String email = "";
    /**
     * Read only by googleCheckInfo. An empty value fails that check with -101, and "-1" sends the
     * request without a server_id parameter.
     */
    private String serverId = "";
    /**
     * Built by googleBind before the bind request and returned as the payload of the MODE_BIND
     * success response.
     */
    private String bindInfo = "";

    /**
     * 初始化
     * @param activity GoogleLoginHelper所在的Activity
     * @param mode google登录的模式
     * @param listener google登录的回调实例
     */
    private GoogleLoginHelper(Activity activity, String mode, GoogleLoginListener listener) {
        // The mode is fixed for the helper's lifetime, and the same value later decides which
        // callback shape the listener receives.
        this.mode = mode;
        this.mActivity = activity;
        this.listener = listener;
        // Registering here means getInstance returns the newest helper even before execute has
        // been called.
        instance = this;
    }

    /**
     * Call this before execute when the mode is check_info, because googleCheckInfo reads the
     * field only when the profile arrives.
     */
    public void setServerId(String server_id) {
        this.serverId = server_id;
    }

    /**
     * Returns null while the tracked helper is running, so callers must null-check. For example, a
     * second tap during an open picker gets null, whereas a tap after stopRunningAndCallback gets
     * a fresh helper.
     */
    public static GoogleLoginHelper getNewInstance(Activity activity,
                                                   String mode,
                                                   GoogleLoginListener listener) {
        if (instance != null && instance.isRunning) {
            return null;
        } else {
            return new GoogleLoginHelper(activity, mode, listener);
        }
    }

    public static GoogleLoginHelper getInstance() {
        return instance;
    }

    @Override
    protected void onPreExecute() {
        // With no network, the task fails at once with -401 and the localized network-error text,
        // which also raises a toast outside anonymous_only mode.
        if (!XinydUtils.isNetAvailable(this.mActivity)) {
            this.stopRunningAndCallback(false, -401, XinydUtils.getWords("networkError"), null);
        } else {
            // The dialog is always created but shown only outside anonymous_only mode, so silent
            // logins stay invisible; every later show call repeats this check.
            waitingDialog = XinydUtils.createLoadingDialog(this.mActivity, XinydUtils.getWords("loading"));
            if (!Constant.mode.equals("anonymous_only")) {
                waitingDialog.show();
            }
            super.onPreExecute();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected Void doInBackground(Void... params) {
        // This runs on the background thread, so isRunning flips only after execute has actually
        // started the task.
        this.isRunning = true;

        // 清除FB登录
        NewFBFunction.getInstance(mActivity).logout();
        // When Google services are missing, the flow is handed off. Mode, server id and listener
        // are copied into static Constant fields, because this task ends right here and the cache
        // or browser flow must pick them up.
        if (!XinydGoogleUtils.checkGoogleService(mActivity, false)) {
            // 没有谷歌服务，使用缓存或浏览器登录
            if (waitingDialog != null || waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
            Constant.googleMode = this.mode;
            Constant.serverID = this.serverId;
            Constant.onGoogleLoginListener = this.listener;
            // The cache is used only for MODE_LOGIN with both a googleID and a googleName cached.
            // Bind and check_info always go through the browser.
            if (!TextUtils.isEmpty(Constant.googleID)
                    && !TextUtils.isEmpty(Constant.googleName)
                    && this.mode.equals(MODE_LOGIN)) {
                XinydUtils.logE("有谷歌账号缓存");
                SDKLog.writeLogTOFile("no google service, google login by cache", 0);
                XinydGoogleUtils.googleLoginByCache(this.listener);
            } else {
                SDKLog.writeLogTOFile("no google service, google login by browser", 0);
                XinydGoogleUtils.googleLoginByBrowser(this.mActivity);
            }
            // The task cancels itself and drops instance without calling the listener; the outcome
            // comes from the cache or browser flow, which received the listener.
            this.cancel(true);
            this.isRunning = false;
            instance = null;
        } else {
            // 有谷歌服务，若是静默登录，则获取上次登录的谷歌账号；若上次登录的谷歌账号为空，则弹出选择谷歌账号的界面
            if (Constant.mode.equals("anonymous_only") && this.mode.equals(MODE_LOGIN)) {
                // Opens the picker when no account was remembered. For gameID 113 or 115 the
                // picker opens even when an account is remembered.
                if (TextUtils.isEmpty(Constant.lastPickedGoogleAccount) || Constant.gameID == 113 || Constant.gameID == 115) {
                    // 弹出谷歌账号选择界面
                    SDKLog.writeLogTOFile("has google service, google login by pick account", 0);
                    // The picker result comes back through onActivityResult with request code
                    // 4000; until then the helper stays running.
                    pickUserAccount();
                } else {
                    // 根据上次选择的谷歌账号，访问API，获取对应账号信息
                    SDKLog.writeLogTOFile("has google service, google login by last pickedGoogleAccount", 0);
                    // Reuses the remembered account so that an anonymous_only login needs no
                    // picker; the profile fetch starts directly with that email.
                    this.email = Constant.lastPickedGoogleAccount;
                    XinydUtils.logE("anonymous login email:" + email);
                    new GetNameInForeground(mActivity,
                            this.listener,
                            this.email,
                            "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
                }
            } else {
                // 必须手动登录或绑定，弹出账号选择界面
                SDKLog.writeLogTOFile("has google service, google login by pick account", 0);
                // Bind, check_info and any login outside anonymous_only mode always ask the user
                // to choose an account.
                pickUserAccount();
            }
        }

        // Returns right away; the real end of the task is signalled only through
        // stopRunningAndCallback, never through onPostExecute.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    /**
     * 获取Google Profile成功后，处理流程
     * @param profileStr 获取的谷歌账号Profile
     * @param email 绑定的邮箱
     */
    public void handleProfile(String profileStr, String email) {
        // Each handler waits on the string returned by XinydUtils.makeRequest, so the calling
        // thread is held for the whole server exchange. An unknown mode leaves the helper running.
        switch (this.mode) {
            case MODE_CHECK_INFO:
                googleCheckInfo(profileStr, email);
                break;
            case MODE_BIND:
                googleBind(profileStr, email);
                break;
            case MODE_LOGIN:
                googleLogin(profileStr, email);
                break;
            default:
                break;
        }
    }

    /**
     * This is the single exit for every outcome. It dismisses the dialog, calls the listener in
     * the shape the mode expects, then cancels the task and clears the running state. The listener
     * runs on the caller's thread; only the toasts are posted to the UI thread.
     */
    public void stopRunningAndCallback(boolean isSuccess, int errorCode,
                                       String errorMsg, Exception e,
                                       XinydResponse response, XinydUser user) {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
        if (this.listener != null) {
            switch (this.mode) {
                case MODE_LOGIN:
                    if (isSuccess) {
                        XinydUtils.logE("google login success");
                        this.listener.onComplete(response, user);
                    } else {
                        SDKLog.writeLogTOFile("google login failed, errorCode: " + errorCode, 0);
                        this.listener.onFailed(errorCode, errorMsg, e);
                        // A toast appears only when errorMsg is non-empty, an Activity is present
                        // and the mode is not anonymous_only. googleLogin's exception path passes
                        // "", so it never toasts.
                        if (!TextUtils.isEmpty(errorMsg) && mActivity != null && !Constant.mode.equals("anonymous_only")) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    XinydToastUtil.showMessage(mActivity, errorMsg);
                                }
                            });
                        }
                    }
                    break;
                case MODE_BIND:
                    if (isSuccess) {
                        XinydUtils.logE("google bind success");
                        // The stored user type is updated to 2 only for gameID 109 or when
                        // Constant.mode is "normal"; other configurations only get the callback.
                        if (Constant.gameID == 109 || Constant.mode.equals("normal")) {
                            XinydUtils.logE("bind success: update user table");
                            UserDBManager.updateUserType(Constant.activity, Constant.CURRENT_USER.getUserId(), 2);
                        }
                        // The response code puts the bind message id in the high bits. For
                        // example, if XinydMid.mid returned 5, the code would be 5 << 16 = 327680,
                        // and the payload is the bindInfo JSON string.
                        this.listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind") << 16,
                                "bind success", this.bindInfo), null);
                    } else {
                        // A failure without a response goes to onFailed. A failure that carries a
                        // response, such as googleBind's player_info case, goes to onComplete so
                        // that the caller can read the payload.
                        if (response == null) {
                            SDKLog.writeLogTOFile("google bind failed, errorCode: " + errorCode, 0);
                            XinydUtils.logE("ggBind failed:" + errorCode + ", " + errorMsg);
                            this.listener.onFailed(errorCode, errorMsg, e);
                            if (!TextUtils.isEmpty(errorMsg) && mActivity != null && !Constant.mode.equals("anonymous_only")) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        XinydToastUtil.showMessage(mActivity, errorMsg);
                                    }
                                });
                            }
                        } else {
                            SDKLog.writeLogTOFile("google bind failed, errorCode: " + errorCode, 0);
                            XinydUtils.logE("ggBind failed:" + errorCode + ", " + errorMsg);
                            this.listener.onComplete(response, null);
                            if (!TextUtils.isEmpty(errorMsg) && mActivity != null && !Constant.mode.equals("anonymous_only")) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        XinydToastUtil.showMessage(mActivity, errorMsg);
                                    }
                                });
                            }
                        }
                    }
                    break;
                case MODE_CHECK_INFO:
                    // Success requires exactly the shape googleCheckInfo sends for error_code 0:
                    // true, 0, empty message, no exception, no user and a non-null response.
                    if (isSuccess && errorCode == 0 && TextUtils.isEmpty(errorMsg)
                            && e == null && user == null && response != null) {
                        XinydUtils.logE("google check info success");
                        this.listener.onComplete(response, user);
                    } else if (!isSuccess && errorCode != 0 && !TextUtils.isEmpty(errorMsg)
                            && e == null && user == null && response != null) {
                        // A kick-out (googleCheckInfo's error_code 9) is reported through
                        // onComplete rather than onFailed. Its response carries the error code,
                        // the message and the player_info.
                        XinydUtils.logE("google check info kick out");
                        this.listener.onComplete(response, user);
                    } else {
                        // Every other combination lands here, including -101 for an empty serverId
                        // and -401 for I/O failures.
                        SDKLog.writeLogTOFile("google check info failed, errorCode: " + errorCode, 0);
                        this.listener.onFailed(errorCode, errorMsg, e);
                        if (!TextUtils.isEmpty(errorMsg) && mActivity != null && !Constant.mode.equals("anonymous_only")) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    XinydToastUtil.showMessage(mActivity, errorMsg);
                                }
                            });
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Cleanup always runs, even with a null listener or an unknown mode, which is what lets
        // getNewInstance build the next helper.
        this.cancel(true);
        this.isRunning = false;
        instance = null;
        XinydUtils.logE("google login helper stop running.");
    }

    /**
     * A shorthand with no response or user. In MODE_BIND a failure sent through it therefore goes
     * to onFailed, and in MODE_CHECK_INFO it can never match the success or kick-out branches.
     */
    public void stopRunningAndCallback(boolean isSuccess, int errorCode,
                                       String errorMsg, Exception e) {
        this.stopRunningAndCallback(isSuccess, errorCode, errorMsg, e, null, null);
    }

    public static Dialog getWaitingDialog() {
        return waitingDialog;
    }

    /**
     * Returns false when no helper is tracked, for example after stopRunningAndCallback or after
     * the no-service hand-off.
     */
    public static boolean isRunning() {
        return instance == null ? false : instance.isRunning;
    }



    /**
     *
     * google登录
     */
    private void googleLogin(final String profileStr, final String email) {
        // Re-shows the shared dialog on the UI thread under the same anonymous_only rule as
        // onPreExecute, while this thread goes on with the request.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waitingDialog != null
                        && !waitingDialog.isShowing()
                        && !Constant.mode.equals("anonymous_only")) {
                    waitingDialog.show();
                }
            }
        });
        // Assumes Constant.CURRENT_USER is non-null; the old session is cleared before the server
        // is asked, so a failed login leaves it cleared.
        Constant.CURRENT_USER.getSession().clearSession();
        try {

            JSONObject profile = new JSONObject(profileStr);
            // optString yields "" for missing keys, so a profile without name or gender still
            // produces a request.
            String tp_user_id = profile.optString("id");
            String tp_user_name = profile.optString("name");
            String tp_user_gender = profile.optString("gender");
            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("tp_user_id", tp_user_id);
            dataJsonObject.put("name", tp_user_name);
            dataJsonObject.put("gender", tp_user_gender);
            Map<String, String> params = new HashMap<>();
            params.put("tp_code", "google");
            params.put("tp_data", dataJsonObject.toString());
            params.put("tp_user_id", tp_user_id);
            params.put("game_id", String.valueOf(Constant.gameID));
            String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("tp_user_login"));
            JSONObject resultObject = new JSONObject(result);
            // getInt throws when error_code is absent or not numeric, and that is reported as -401
            // through the catch below.
            int error_code = resultObject.getInt("error_code");
            if (error_code == 0) {
                SDKLog.writeLogTOFile("GoogleLoginHelper googleLogin(final String profileStr,final String email) success, result: " + resultObject.toString(), 0);
                String uid = resultObject.getString("uid");
                // When Google gave no name, the server's nickname is stored as the name instead.
                // For example, name "" with nickname "Kai" saves "Kai".
                if (TextUtils.isEmpty(dataJsonObject.getString("name")) && !TextUtils.isEmpty(resultObject.optString("nickname"))) {
                    dataJsonObject.remove("name");
                    dataJsonObject.put("name", resultObject.optString("nickname"));
                }
                XinydUser newUser = new XinydUser();
                newUser.setUserId(uid);
                // The session is derived from the same params and message id as the login request.
                newUser.setSession(XinydUtils.getLoginSession(params, XinydMid.mid("tp_user_login"), 0));
                newUser.setUserType(XinydUserType.TYPE_GOOGLE);
                newUser.addTpUser(XinydUserType.TYPE_GOOGLE, tp_user_id, dataJsonObject.toString());
                // The last login time is stored in seconds, not milliseconds.
                newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                // The new user becomes current and is persisted before the callback, so the
                // listener already sees it in Constant and in the database.
                Constant.CURRENT_USER = newUser;
                UserDBManager.insertUser(mActivity, newUser);
                // The listener is called before tracking, so tracking runs after instance has
                // already been cleared.
                stopRunningAndCallback(true, error_code, "", null,
                        new XinydResponse(XinydMid.mid("tp_user_login") << 16,
                                XinydUtils.getWords("success"), null), newUser);

                // Only is_reg == 1 counts as a registration; a missing value (defaulting to -1) or
                // any other value is tracked as a login.
                if (resultObject.optInt("is_reg", -1) == 1) {
                    XinydTracking.registerTracking(newUser);
                } else {
                    XinydTracking.loginTracking(newUser);
                }
            } else {
                SDKLog.writeLogTOFile("GoogleLoginHelper googleLogin(final String profileStr,final String email) failed, result: " + resultObject.toString(), 0);
                XinydUtils.logE("google login failed: error_code != 0");
                stopRunningAndCallback(false, error_code, resultObject.optString("error_msg"), null);
            }

        } catch (Exception e) {
            SDKLog.writeLogTOFile("GoogleLoginHelper googleLogin(final String profileStr,final String email) failed exception", 0);
            XinydUtils.logE("google login failed: network error");
            stopRunningAndCallback(false, -401, "", e);
        }
    }

    /**
     * google绑定
     */
    private void googleBind(final String profileStr, final String email) {
        // Binding needs a logged-in platform user; without a user id it fails with -3001 before
        // any request is sent.
        if (Constant.CURRENT_USER == null || TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
            SDKLog.writeLogTOFile("GoogleLoginHelper googleBind(final String profileStr,final String email) failed: no login user", 0);
            XinydUtils.logE("google bind failed: no login user");
            stopRunningAndCallback(false, -3001, XinydUtils.getWords("exception"), null);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", Constant.CURRENT_USER.getUserId());
        params.put("tp_code", "google");
        params.put("tp_app_id", "");
        try {
            // Only this request's error_code is read; a non-zero value ends the bind with the
            // server's message before the bind request is sent.
            String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_user_tp_info"));
            JSONObject json = new JSONObject(res);
            int error_code = json.optInt("error_code", -1);
            if (error_code == 0) {
                SDKLog.writeLogTOFile("GoogleLoginHelper googleBind(final String profileStr,final String email) get_user_tp_info success, result: " + res, 0);
                JSONObject profile = new JSONObject(profileStr);
                String tp_user_id = profile.optString("id");
                String tp_user_name = profile.optString("name");
                String tp_user_gender = profile.optString("gender");
                // Unlike login, the bind data also carries the picked email.
                JSONObject data = new JSONObject();
                data.put("name", tp_user_name);
                data.put("email", email);
                data.put("gender", tp_user_gender);

                // The bind info is saved to the field before the bind request, because
                // stopRunningAndCallback returns it on success.
                JSONObject bindInfoJSON = new JSONObject();
                bindInfoJSON.put("tp_user_id", tp_user_id);
                bindInfoJSON.put("tp_code", "google");
                bindInfoJSON.put("tp_nickname", tp_user_name);
                this.bindInfo = bindInfoJSON.toString();
                XinydUtils.logE("gg bindInfoJSON: " + this.bindInfo);

                Map<String, String> params2 = new HashMap<>();
                params2.put("uid", Constant.CURRENT_USER.getUserId());
                params2.put("tp_code", "google");
                params2.put("access_token", "");
                params2.put("tp_data", data.toString());
                params2.put("tp_user_id", tp_user_id);
                params2.put("tp_app_id", "");
                String res2 = XinydUtils.makeRequest(Constant.platformURL, params2, XinydMid.mid("tp_user_bind"));
                JSONObject json2 = new JSONObject(res2);
                int error_code2 = json2.optInt("error_code", -1);
                if (error_code2 == 0) {
                    SDKLog.writeLogTOFile("GoogleLoginHelper googleBind(final String profileStr,final String email) tp_user_bind success, result: " + res2, 0);
                    // On success the in-memory user gains the Google entry first, then the same
                    // entry is written to the database.
                    Constant.CURRENT_USER.addTpUser(XinydUserType.TYPE_GOOGLE, tp_user_id, data.toString());
                    UserDBManager.updateUserTpAccount(Constant.activity, Constant.CURRENT_USER.getUserId(),
                            String.valueOf(XinydUserType.TYPE_GOOGLE), Constant.CURRENT_USER.getTpUser(XinydUserType.TYPE_GOOGLE));
                    stopRunningAndCallback(true, 0, "", null);
                } else {
                    SDKLog.writeLogTOFile("GoogleLoginHelper googleBind(final String profileStr,final String email) tp_user_bind failed, result: " + res2, 0);
                    String msg2 = json2.optString("error_msg");
                    XinydUtils.logE("google bind failed: error_code != 0");
                    // When the server returns player_info, the failure carries a response with
                    // code mid << 16 | 0x1000. For example, mid 5 gives 327680 | 4096 = 331776,
                    // and stopRunningAndCallback sends it through onComplete.
                    if (TextUtils.isEmpty(json2.optString("player_info", ""))) {
                        stopRunningAndCallback(false, error_code2, msg2, null);
                    } else {
                        stopRunningAndCallback(false, error_code2, msg2, null,
                                new XinydResponse(XinydMid.mid("tp_user_bind") << 16 | 0x1000, "bind failed",
                                        json2.optString("player_info", "")), null);
                    }
                }
            } else {
                SDKLog.writeLogTOFile("GoogleLoginHelper googleBind(final String profileStr,final String email) get_user_tp_info failed, result: " + res, 0);
                String msg = json.optString("error_msg");
                XinydUtils.logE("get user google info failed: error_code != 0");
                stopRunningAndCallback(false, error_code, msg, null);
            }
        } catch (Exception e) {
            SDKLog.writeLogTOFile("GoogleLoginHelper googleBind(final String profileStr,final String email) get_user_tp_info failed exception", 0);
            XinydUtils.logE("google bind failed: network error");
            // Failures of either request or of JSON parsing all report -401 with the localized
            // network-error text.
            stopRunningAndCallback(false, -401, XinydUtils.getWords("networkerror"), e);
        }
    }

    /**
     * google校验信息
     */
    private void googleCheckInfo(final String profileStr, final String email) {
        // An empty serverId fails at once with -101 and an empty message, so no toast is shown.
        if (TextUtils.isEmpty(this.serverId)) {
            SDKLog.writeLogTOFile("GoogleLoginHelper googleCheckInfo(final String profileStr,final String email) failed: server_id is null", 0);
            XinydUtils.logE("google check info failed: server_id is null");
            stopRunningAndCallback(false, -101, "", null);
        } else {
            try {
                // The profile is parsed before the dialog is shown, so a malformed profile fails
                // with -101 without the dialog being shown.
                JSONObject profile = new JSONObject(profileStr);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (waitingDialog != null
                                && !waitingDialog.isShowing()
                                && !Constant.mode.equals("anonymous_only")) {
                            waitingDialog.show();
                        }
                    }
                });
                Map<String, String> params = new HashMap<>();
                params.put("tp_code", "google");
                // A serverId of "-1" sends the lookup with no server_id parameter at all.
                if (!this.serverId.equals("-1")) {
                    params.put("server_id", this.serverId);
                }
                // 按谷歌账号id查询玩家信息
                String userId = profile.optString("id", "");
                params.put("tp_user_id", userId);
                String res = null;
                JSONObject json = null;
                String playerInfo = null;

                res = XinydUtils.makeRequest(Constant.platformURL, params,
                        XinydMid.mid("get_player_info_by_tp_user_id"),
                        false);
                json = new JSONObject(res);
                int errorCode = json.optInt("error_code", -1);
                // error_code 0 returns the player_info with response code 0; 9 is the kick-out
                // case; any other code goes to onFailed with the server's error_msg.
                if (errorCode == 0) {
                    SDKLog.writeLogTOFile("GoogleLoginHelper googleCheckInfo(final String profileStr,final String email) success result: " + res, 0);
                    playerInfo = json.optString("player_info", "");
                    stopRunningAndCallback(true, errorCode, "", null,
                            new XinydResponse(0, "", playerInfo), null);
                } else if (errorCode == 9) {
                    SDKLog.writeLogTOFile("GoogleLoginHelper googleCheckInfo(final String profileStr,final String email) failed result: " + res, 0);
                    XinydUtils.logE("google check info failed: kick out");
                    playerInfo = json.optString("player_info", "");
                    String errorMsg = json.optString("error_msg", "");
                    stopRunningAndCallback(false, errorCode, errorMsg, null,
                            new XinydResponse(errorCode, errorMsg, playerInfo),
                            null);
                } else {
                    SDKLog.writeLogTOFile("GoogleLoginHelper googleCheckInfo(final String profileStr,final String email) failed result: " + res, 0);
                    XinydUtils.logE("google check info failed: error_code != 0");
                    stopRunningAndCallback(false, errorCode, json.optString("error_msg", ""), null);
                }
            } catch (IOException e) {
                SDKLog.writeLogTOFile("GoogleLoginHelper googleCheckInfo(final String profileStr,final String email) failed io exception", 0);
                XinydUtils.logE("google check info failed: get Exception");
                stopRunningAndCallback(false, -401, "", e);
            } catch (Exception e1) {
                SDKLog.writeLogTOFile("GoogleLoginHelper googleCheckInfo(final String profileStr,final String email) failed exception", 0);
                XinydUtils.logE("google check info failed: get Exception");
                stopRunningAndCallback(false, -101, "", e1);
            }
        }
    }

    /**
     * 选择谷歌账号
     */
    private void pickUserAccount() {
        // Only Google accounts are offered. API 26 and above use the platform AccountManager
        // chooser, and older devices use the Play services AccountPicker.
        String[] accountTypes = new String[]{"com.google"};
        Intent intent;
        if (Build.VERSION.SDK_INT >= 26) {
            intent = AccountManager.newChooseAccountIntent(null, null, accountTypes,
                    false, null, null, null, null);
        } else {
            intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,
                    false, null, null, null, null);
        }
        // Request code 4000 is what onActivityResult matches to read the chosen account name.
        this.mActivity.startActivityForResult(intent, 4000);
    }

    /**
     * The host must forward its results here, because the helper has no other way to learn what
     * the picker returned.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLog.writeLogTOFile("googleLoginHelper onActivityReuslt-[requestCode:"+requestCode+" ,resultCode:"+resultCode+"], data: "
                + (data == null ? "NULL" : data.toString()), 0);
        XinydUtils.logE("googleLoginHelper requestCode: " + requestCode + ", resultCode: " + resultCode);
        if (requestCode == 4000) {
            // On OK the chosen name is kept both here and in Constant.lastPickedGoogleAccount,
            // where later anonymous_only logins reuse it. Other result codes leave the helper
            // running.
            if (resultCode == Activity.RESULT_OK) {
                this.email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Constant.lastPickedGoogleAccount = this.email;
                new GetNameInForeground(this.mActivity,
                        this.listener,
                        this.email,
                        "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
            }  else if (resultCode == Activity.RESULT_CANCELED) {
                stopRunningAndCallback(false, -5001, "", null);
            }
        } else if (requestCode == 4001 || requestCode == 4002) {
            // For 4001 and 4002 the profile fetch is retried with the email already held; missing
            // data ends the task with -401.
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    stopRunningAndCallback(false, -401, "", null);
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    new GetNameInForeground(this.mActivity,
                            this.listener,
                            this.email,
                            "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    stopRunningAndCallback(false, -5001, "", null);
                    return;
                } else {
                    XinydToastUtil.showMessage(this.mActivity, "Unknown error, click the button again");
                }
            }
        }

        // Only 4002 ends the task when cancelled; a cancelled 4001 leaves the helper running.
        if (requestCode == 4002
                && resultCode == Activity.RESULT_CANCELED) {
            stopRunningAndCallback(false, -5001, "", null);
        }

        // Any result for 1001 ends the task as a cancellation with -5001.
        if (requestCode == 1001) {
            stopRunningAndCallback(false, -5001, "", null);
        }

        // For 1002, results 2001 and 2002 only toast and keep the helper running. Result 2003
        // reports a login success with the current Constant.CURRENT_USER.
        if (requestCode == 1002) {
            if (resultCode == 2001) {
                XinydToastUtil.showMessage(this.mActivity, XinydUtils.getWords("oauthCancel"));
            } else if (resultCode == 2002) {
                XinydToastUtil.showMessage(this.mActivity, XinydUtils.getWords("oauthCancel"));
            } else if (resultCode == 2003) {
                stopRunningAndCallback(true, 0, "", null,
                        new XinydResponse(XinydMid.mid("tp_user_login") << 16,
                                "success",
                                null),
                        Constant.CURRENT_USER);
            }
        }
    }

    /**
     * onComplete receives successes, bind conflicts that carry player info, and check_info
     * kick-outs; onFailed receives every other failure, together with its code and message.
     */
    public interface GoogleLoginListener {
        void onComplete(XinydResponse xinydResponse, XinydUser xinydUser);
        void onFailed(int errorCode, String errorMsg, Exception e);
    }
}
