/*
 * Signs a user in with a mobile number and verification code, or binds a number to an existing
 * uid, each on its own background thread. Both post a form map through XinydUtils.makeRequest with
 * an action name, parse the JSON reply and branch on error_code. On success they build a
 * mobile-type XinydUser, replace the shared Constant.CURRENT_USER, persist it with UserDBManager
 * and fire register or login tracking before notifying the listener. Every listener callback
 * therefore runs on the worker thread, not the caller's.
 */
package com.bravalio.platform.android.mobile;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号登录与绑定
 * 
 */
public class MobileFunction {
	public static String TAG = "MobileFunction";


	/**
	 * Returns at once because the request runs on a new thread. A nonzero error_code reaches
	 * onComplete with the server's error_msg and a null user, while network or parse failures go
	 * to onException wrapped in XinydLoginException.
	 */
	public static void mobileLogin(final String mobileNumber, final String verificationCode, final Xinyd.XydLoginListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("login_email", mobileNumber);
				params.put("verification_code", verificationCode);

				try {
					String res = XinydUtils.makeRequest(Constant.platformURL, params, "mobile_login");
					XinydDebug.log(TAG, "mobile login return:" + res, 5);

					JSONObject rJsonObject = new JSONObject(res);
					int retcode = rJsonObject.getInt("error_code");
					if (retcode != 0) {
						XinydDebug.log(TAG, "手机号登录失败:error_code" + retcode, 5);
						listener.onComplete(new XinydResponse(retcode, rJsonObject.optString("error_msg"), null), null);
					} else {
						XinydDebug.log(TAG, "手机号登录成功", 5);
						String uid = rJsonObject.getString("uid");
						XinydUser newUser = new XinydUser();
						newUser.setUserId(uid);
						newUser.setUserType(XinydUserType.TYPE_MOBILE);
						// The session is set only when a user was already signed in. This check
						// must run before CURRENT_USER is replaced below, because after that it
						// would always be true.
						if (Constant.CURRENT_USER != null)
							newUser.setSession(XinydUtils.getLoginSession(params, XinydMid.mid("anony_login"), 0));
						newUser.addTpUser(XinydUserType.TYPE_MOBILE, mobileNumber, rJsonObject.optString("nickname"));
						// Stored in whole seconds, so 5123 ms becomes 5.
						newUser.setLastLoginTime((System.currentTimeMillis() / 1000));
						Constant.CURRENT_USER = newUser;

						UserDBManager.insertUser(Constant.activity, newUser);
						try {
							// Looking the tracking library class up by name lets the code run
							// without it. When the class is absent, only a log line is written,
							// and the listener is still called.
							Class.forName("com.appsflyer.AppsFlyerLib");
							// optInt falls back to -1, so a missing or non-1 is_reg counts as a
							// login, not a registration.
							if (rJsonObject.optInt("is_reg", -1) == 1) {
								XinydTracking.registerTracking(newUser);
							} else {
								XinydTracking.loginTracking(newUser);
							}
						}catch (java.lang.ClassNotFoundException ce) {
							XinydDebug.log(TAG, "no com.appsflyer.AppsFlyerLib", 8);
						}
						listener.onComplete(new XinydResponse(retcode, null, null), newUser);
					}
				} catch (IOException e) {
					listener.onException(new XinydLoginException(e.getMessage()));
				} catch (JSONException e) {
					listener.onException(new XinydLoginException(e.getMessage()));
				}
			}
		}).start();
	}

	/**
	 * Works like mobileLogin but keeps the caller's uid, stores the number as both account name
	 * and display name, and reports through MobileBindListener. IOException reaches onException
	 * with code 0 and JSONException with code 1. A nonzero error_code goes to onComplete with the
	 * server message and a null user.
	 */
	public static void mobileBind(final String uid, final String mobileNumber, final String verificationCode, final MobileBindListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("login_email", mobileNumber);
				params.put("verification_code", verificationCode);

				try {
					String res = XinydUtils.makeRequest(Constant.platformURL, params, "mobile_bind");
					XinydDebug.log(TAG, "mobile bind return:" + res, 5);

					JSONObject rJsonObject = new JSONObject(res);
					int retcode = rJsonObject.getInt("error_code");
					if (retcode != 0) {
						XinydDebug.log(TAG, "手机号绑定失败:error_code" + retcode, 5);
						listener.onComplete(retcode, rJsonObject.optString("error_msg"), null);
					} else {
						XinydDebug.log(TAG, "手机号绑定成功", 5);
						XinydUser newUser = new XinydUser();
						newUser.setUserId(uid);
						newUser.setUserType(XinydUserType.TYPE_MOBILE);
						if (Constant.CURRENT_USER != null)
							newUser.setSession(XinydUtils.getLoginSession(params, XinydMid.mid("anony_login"), 0));
						newUser.addTpUser(XinydUserType.TYPE_MOBILE, mobileNumber, mobileNumber);
						newUser.setLastLoginTime((System.currentTimeMillis() / 1000));
						Constant.CURRENT_USER = newUser;
						UserDBManager.insertUser(Constant.activity, newUser);
						try {
							Class.forName("com.appsflyer.AppsFlyerLib");
							int is_reg = rJsonObject.optInt("is_reg", -1);
							if (is_reg == 1){
								XinydTracking.registerTracking(newUser);
							} else {
								XinydTracking.loginTracking(newUser);
							}
						}catch (java.lang.ClassNotFoundException ce) {
							XinydDebug.log(TAG, "no com.appsflyer.AppsFlyerLib", 8);
						}
						listener.onComplete(retcode, null, newUser);
					}
				} catch (IOException e) {
					listener.onException(0, e);
				} catch (JSONException e) {
					listener.onException(1, e);
				}
			}
		}).start();
	}

	/**
	 * mobileBind reports through onComplete and onException, always from its worker thread.
	 */
	public interface MobileBindListener {
		void onComplete(int retcode, String msg, XinydUser newUser);
		void onFailed(int retcode, String msgString, String detailString);
		void onException(int code, Exception e);
	}
}
