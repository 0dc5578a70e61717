/*
 * Signs a user in through the Amazon authorization SDK and then, depending on the current mode,
 * logs into the platform server, binds the Amazon account to the current platform user, or looks
 * up player info for the Amazon user id. getInstance keeps one shared instance per Activity.
 * initAmazon must run first, because login, bind, checkInfo and amazonResume all use the
 * RequestContext it creates. Each entry point stores a mode and a listener (checkInfo also stores
 * a server id) in fields that the SDK callback reads later, so only the latest call's mode and
 * listener get the outcome. Server exchanges run on new threads, so success and server-failure
 * callbacks arrive off the calling thread.
 */
package com.bravalio.platform.android.amazon;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AmazonFunction {
    /**
     * Values written into loginMode; fetchUserProfile and the error and cancel callbacks branch on
     * them. Any other value, such as the initial -1, makes a finished authorization call no
     * listener.
     */
    public class AmazonLoginMode {
        public static final int LOGIN_MODE_NOMAL = 0;
        public static final int LOGIN_MODE_BIND = 1;
        public static final int LOGIN_MODE_CHECK_INFO = 2;
    }
    private Activity mActivity;
    private int loginMode = -1;
    private RequestContext requestContext;
    private Xinyd.XydLoginListener onAmazonLoginListener;
    private Xinyd.TpBindListener onAmazonBindListener;
    private Xinyd.GetTpUserGameInfoListener onAmazonCheckInfoListener;
    /**
     * Set on the first successful authorization and never cleared in this class. login reuses it
     * to skip the SDK prompt, while bind and checkInfo always authorize again.
     */
    private AuthorizeResult result;
    /**
     * The value "-1" means server_id is left out of the player-info request; any other value,
     * including this empty default, is sent.
     */
    private String serverId = "";

    private static AmazonFunction mAmazonFunction;
    public AmazonFunction(Activity activity) {
        mActivity = activity;
    }
    private Activity getActivity() {
        return mActivity;
    }

    /**
     * Returns the cached instance when the given Activity equals the stored one; otherwise it
     * builds a fresh instance for the new Activity. The fresh instance has no RequestContext and
     * no cached result, so initAmazon has to be called on it again.
     */
    public static AmazonFunction getInstance(Activity activity) {
        if (mAmazonFunction == null) {
            mAmazonFunction = new AmazonFunction(activity);
        } else if (activity.equals(mAmazonFunction.getActivity())) {
        } else {
            mAmazonFunction = null;
            mAmazonFunction = new AmazonFunction(activity);
        }
        return mAmazonFunction;
    }

    public void initAmazon() {
        // The listener registered below receives the outcome of every authorize call made through
        // this context, so it is registered once here rather than per request.
        requestContext = RequestContext.create(mActivity);
        requestContext.registerListener(new AuthorizeListener() {
            /* Authorization was completed successfully. */
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {
                // Cached before the profile is processed so that later login calls can skip the
                // SDK prompt.
                result = authorizeResult;
                fetchUserProfile(authorizeResult);
            }
            /* There was an error during the attempt to authorize the
               application. */
            @Override
            public void onError(AuthError ae) {
                XinydUtils.logE("amazon login onError: " + ae.getMessage());
                // Only the listener matching the current mode is told, with code -233. The bind
                // listener gets an empty player-info string and the check-info listener gets null
                // player info.
                if (loginMode == AmazonLoginMode.LOGIN_MODE_NOMAL && onAmazonLoginListener != null) {
                    onAmazonLoginListener.onFail(-233, ae.getMessage());
                }
                if (loginMode == AmazonLoginMode.LOGIN_MODE_BIND && onAmazonBindListener != null) {
                    onAmazonBindListener.onFailed(-233, ae.getMessage(), "");
                }
                if (loginMode == AmazonLoginMode.LOGIN_MODE_CHECK_INFO && onAmazonCheckInfoListener != null) {
                    onAmazonCheckInfoListener.onFailed(null, -233, ae.getMessage());
                }
            }
            /* Authorization was cancelled before it could be completed. */
            @Override
            public void onCancel(AuthCancellation cancellation) {
                XinydUtils.logE("amazon login onCancel");
                // Cancellation follows the same routing as errors but uses code -5001 and the
                // SDK's cancellation description.
                if (loginMode == AmazonLoginMode.LOGIN_MODE_NOMAL && onAmazonLoginListener != null) {
                    onAmazonLoginListener.onFail(-5001, cancellation.getDescription());
                }
                if (loginMode == AmazonLoginMode.LOGIN_MODE_BIND && onAmazonBindListener != null) {
                    onAmazonBindListener.onFailed(-5001, cancellation.getDescription(), "");
                }
                if (loginMode == AmazonLoginMode.LOGIN_MODE_CHECK_INFO && onAmazonCheckInfoListener != null) {
                    onAmazonCheckInfoListener.onFailed(null, -5001, cancellation.getDescription());
                }
            }
        });
    }

    /**
     * Starts authorization with the profile scope and returns at once; the result arrives at the
     * listener registered in initAmazon. requestContext must already exist.
     */
    private void amazonLogin() {
        AuthorizationManager.authorize(
                new AuthorizeRequest.Builder(requestContext)
                        .addScopes(ProfileScope.profile())
                        .build()
        );
    }

    private void fetchUserProfile(AuthorizeResult result) {
        // Read on the calling thread and captured as finals, so the worker threads below use these
        // values without touching the SDK result.
        final String tpUserId = result.getUser().getUserId();
        final String name = result.getUser().getUserName();
        final String email = result.getUser().getUserEmail();
        final String accessToken = result.getAccessToken();

        XinydUtils.logE("tpUserId: " + tpUserId);
        XinydUtils.logE("name: " + name);
        XinydUtils.logE("email: " + email);

        // For an unknown mode, including the initial -1, the switch does nothing and no listener
        // is called.
        switch (loginMode) {
            case AmazonLoginMode.LOGIN_MODE_NOMAL:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("name", name);
                            data.put("email", email);
                            data.put("gender", "");

                            Map<String, String> params = new HashMap<String,String>();
                            params.put("tp_code", "amazon");
                            params.put("tp_data", data.toString());
                            params.put("tp_user_id", tpUserId);
                            params.put("access_token", accessToken);
                            // Clears the session of the user that is current before the login
                            // request; the new user built below gets its own session.
                            Constant.CURRENT_USER.getSession().clearSession();
                            String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("tp_user_login"));
                            XinydUtils.logE("tp_user_login res: " + result);
                            JSONObject resultObject = new JSONObject(result);
                            // A missing error_code reads as -1 and counts as failure. On success
                            // "uid" is required; if it is absent, getString throws and the catch
                            // below reports -101.
                            if (0 == resultObject.optInt("error_code", -1)) {
                                String user_id = resultObject.getString("uid");

                                XinydUser newUser = new XinydUser();
                                newUser.setUserId(user_id);
                                // The session is derived from the same params and request id that
                                // were sent for tp_user_login.
                                newUser.setSession(XinydUtils.getLoginSession(params, XinydMid.mid("tp_user_login"), 0));
                                newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                                newUser.setUserType(XinydUserType.TYPE_AMAZON);
                                newUser.addTpUser(XinydUserType.TYPE_AMAZON, tpUserId, data.toString());
                                // The global current user is replaced before it is saved and
                                // tracked, so the listener below receives this new user.
                                Constant.CURRENT_USER = newUser;
                                UserDBManager.insertUser(mActivity, newUser);

                                // An is_reg of 1 counts as a registration; a missing is_reg or any
                                // other value is tracked as a login.
                                if (1 == resultObject.optInt("is_reg", -1)) {
                                    XinydTracking.registerTracking(newUser);
                                } else {
                                    XinydTracking.loginTracking(newUser);
                                }

                                if (onAmazonLoginListener != null) {
                                    // The response code is the request id shifted left by 16 bits;
                                    // for example, an id of 3 gives 196608.
                                    onAmazonLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16, "login success", null), Constant.CURRENT_USER);
                                }
                            } else {
                                if (onAmazonLoginListener != null) {
                                    onAmazonLoginListener.onFail(-101, resultObject.optString("error_msg", "amazon login failed"));
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, including a failed request or unparsable JSON, ends
                            // as -101 with a generic message.
                            e.printStackTrace();
                            if (onAmazonLoginListener != null) {
                                onAmazonLoginListener.onFail(-101, "amazon login failed");
                            }
                        }
                    }
                }).start();


                break;
            case AmazonLoginMode.LOGIN_MODE_BIND:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Binding needs an existing platform user. TextUtils.isEmpty treats null
                        // as empty, so a null or empty uid fails with -3001 and no request is
                        // made.
                        if (TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
                            if (onAmazonBindListener != null) {
                                onAmazonBindListener.onFailed(-3001, "uid not exist", "");
                            }
                        } else {
                            Map<String, String> params = new HashMap<String,String>();
                            params.put("uid", Constant.CURRENT_USER.getUserId());
                            params.put("tp_code", "amazon");
                            try {
                                JSONObject data = new JSONObject();
                                data.put("name", name);
                                data.put("email", email);
                                // Two requests run in order. get_user_tp_info must return
                                // error_code 0 before tp_user_bind is tried; only its error code
                                // and message are used.
                                String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_user_tp_info"));

                                JSONObject rJsonObject = new JSONObject(res);
                                if (0 == rJsonObject.optInt("error_code", -1)) {
                                    Map<String, String> bindParams = new HashMap<String,String>();
                                    bindParams.put("access_token", accessToken);
                                    bindParams.put("uid", Constant.CURRENT_USER.getUserId());
                                    bindParams.put("tp_code", "amazon");
                                    bindParams.put("tp_data", data.toString());
                                    bindParams.put("tp_user_id", tpUserId);

                                    String bindRes = XinydUtils.makeRequest(Constant.platformURL, bindParams, XinydMid.mid("tp_user_bind"));
                                    XinydUtils.logE("bindRes: " + bindRes);

                                    JSONObject bindResJSON = new JSONObject(bindRes);
                                    if (0 == bindResJSON.optInt("error_code", -1)) {
                                        // After a successful bind, the Amazon entry is added to
                                        // the in-memory user first and then written to the stored
                                        // user record. The payload reported to the listener
                                        // carries the Amazon user id and name.
                                        Constant.CURRENT_USER.addTpUser(XinydUserType.TYPE_AMAZON, tpUserId, data.toString());
                                        UserDBManager.updateUserTpAccount(mActivity, Constant.CURRENT_USER.getUserId(), String.valueOf(XinydUserType.TYPE_AMAZON), Constant.CURRENT_USER.getTpUser(XinydUserType.TYPE_AMAZON));
                                        Constant.CURRENT_USER.show();
                                        JSONObject bindInfoJSON = new JSONObject();
                                        bindInfoJSON.put("tp_user_id", tpUserId);
                                        bindInfoJSON.put("tp_code", "amazon");
                                        bindInfoJSON.put("tp_nickname", name);
                                        if (onAmazonBindListener != null) {
                                            onAmazonBindListener.onComplete(bindInfoJSON.toString());
                                        }
                                    } else {
                                        if (onAmazonBindListener != null) {
                                            // The bind response's player_info (empty if absent) is
                                            // passed as the third argument, unlike the earlier
                                            // failure branch, which passes an empty string.
                                            onAmazonBindListener.onFailed(-101, bindResJSON.optString("error_msg", "Line bind failed"), bindResJSON.optString("player_info", ""));
                                        }
                                    }
                                } else {
                                    if (onAmazonBindListener != null) {
                                        onAmazonBindListener.onFailed(-101, rJsonObject.optString("error_msg", "Line bind failed"), "");
                                    }
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                                if (onAmazonBindListener != null) {
                                    // Exceptions here go to onException instead of onFailed,
                                    // unlike the normal login path.
                                    onAmazonBindListener.onException(-101, e);
                                }
                            }
                        }
                    }
                }).start();
                break;
            case AmazonLoginMode.LOGIN_MODE_CHECK_INFO:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String,String>();
                            params.put("tp_code", "amazon");
                            // A null serverId would throw here; the catch below reports it through
                            // onException.
                            if (!serverId.equals("-1")) {
                                params.put("server_id", serverId);
                            }
                            params.put("tp_user_id", tpUserId);

                            String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_player_info_by_tp_user_id"), false);
                            XinydUtils.logE("get_player_info_by_tp_user_id : " + res);
                            JSONObject json = new JSONObject(res);
                            int errorCode = json.optInt("error_code", -1);
                            // Three outcomes follow. Code 0 succeeds with player_info (empty if
                            // absent). Code 9 fails but still carries player_info. Any other code,
                            // including a missing one read as -1, fails with null player info.
                            if (errorCode == 0) {
                                String playerInfo = json.optString("player_info", "");
                                if (onAmazonCheckInfoListener != null) {
                                    onAmazonCheckInfoListener.onSuccess(playerInfo);
                                }
                            } else if (errorCode == 9) {
                                String playerInfo = json.optString("player_info", "");
                                String errorMsg = json.optString("error_msg", "");
                                if (onAmazonCheckInfoListener != null) {
                                    onAmazonCheckInfoListener.onFailed(playerInfo, errorCode, errorMsg);
                                }
                            } else {
                                if (onAmazonCheckInfoListener != null) {
                                    onAmazonCheckInfoListener.onFailed(null, errorCode, json.optString("error_msg", ""));
                                }
                            }

                        } catch (Exception e) {
                            // Unlike the other modes, the exception is not printed; it is only
                            // handed to the listener when one is set.
                            if (onAmazonCheckInfoListener != null) {
                                onAmazonCheckInfoListener.onException(e);
                            }
                        }
                    }
                }).start();
                break;
            default:
                break;
        }
    }


    /**
     * When an earlier authorization is cached, the stored user id and token are sent to the server
     * again without showing the SDK prompt. With this, the listener runs the server login directly
     * rather than after an SDK callback.
     */
    public void login(int _loginMode, Xinyd.XydLoginListener listener) {
        loginMode = _loginMode;
        onAmazonLoginListener = listener;
        if (result != null) {
            fetchUserProfile(result);
        } else {
            amazonLogin();
        }
    }
    /**
     * Always starts a new SDK authorization. The mode and listener are stored first because the
     * callback reads them when it fires.
     */
    public void bind(int _loginMode, Xinyd.TpBindListener listener) {
        onAmazonBindListener = listener;
        loginMode = _loginMode;
        amazonLogin();
    }
    /**
     * The server id must be stored before authorizing, because the worker thread reads the field
     * only after the SDK reports success.
     */
    public void checkInfo(String _serverId, int _loginMode, Xinyd.GetTpUserGameInfoListener listener) {
        loginMode = _loginMode;
        serverId = _serverId;
        onAmazonCheckInfoListener = listener;
        amazonLogin();
    }


    /**
     * Passes the Activity's resume to the SDK context. requestContext is null until initAmazon
     * runs, so calling this first throws NullPointerException.
     */
    public void amazonResume() {
        XinydUtils.logE("amazon resume");
        requestContext.onResume();
    }
}
