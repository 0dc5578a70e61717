/*
 * Wraps the UC SDK behind the CNChannel hooks. init starts the SDK on the UI thread once the
 * params hold a gameId, then marks isInitFinished. channelLogin puts the UC token into a uc_token
 * JSON and exchanges it for a platform user through makeLoginRequest on a worker thread.
 * channelPay checks the platform's order reply and passes its order_sn and pay_amount to
 * UcGameSdk.pay. Logout and the lifecycle hooks do nothing.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.uc.gamesdk.UcGameSdk;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONObject;

/**
 * Channel adapter for UC (sdk_type "uc"). The UC SDK is set up with the gameId param, its login
 * token is swapped for a platform user, and it pays orders the platform has already created; a
 * failed pay is shown by CNUcToastTask.
 */
public class CNUc extends CNChannel {

	public CNUc(Activity activity, JSONObject paramsJSON) {
		super(activity, paramsJSON);
	}

	@Override
	protected void init(final Activity activity) {
		final CNChannelParams initParams = getParams();
		// A missing activity, params or gameId is logged and ends init, leaving isInitFinished
		// unchanged.
		if (activity == null || initParams == null || TextUtils.isEmpty(initParams.getString("gameId"))) {
			XinydUtils.logE("uc init failed");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UcGameSdk.init(activity, initParams.getString("gameId"));
				// Set only after UcGameSdk.init returns inside the posted task, so it stays false
				// until that task has run.
				isInitFinished = true;
			}
		});
	}

	@Override
	protected void channelLogin(Activity activity) {
		final CNChannelParams initParams = getParams();
		UcGameSdk.login(activity, new UcGameSdk.LoginListener() {
			@Override
			public void onLogin(String token) {
				final JSONObject json = new JSONObject();
				try {
					json.put("uc_token", token);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// makeLoginRequest talks to the server, so it runs on its own thread, and the
				// login listener is called from that thread.
				new Thread() {
					@Override
					public void run() {
						XinydUser user = makeLoginRequest(json.toString());
						// A non-empty user id is the only sign of success: onComplete then gets
						// code 0, otherwise onFail gets -1. When a listener exists, exactly one of
						// the two runs.
						if (!TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
							initParams.getLoginListener().onComplete(new XinydResponse(0, "", ""), user);
						}
						if (TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
							initParams.getLoginListener().onFail(-1, "login failed");
						}
					}
				}.start();
			}

			@Override
			public void onCancel() {
				XinydUtils.logE("uc login cancel");
				if (initParams.getLoginListener() != null) {
					initParams.getLoginListener().onFail(-1, "login cancel");
				}
			}
		});
	}

	@Override
	protected void channelLogout(Activity activity, LogoutListener listener) {
	}

	@Override
	protected void channelPay(final Activity activity, String goodsInfo) {
		JSONObject json = null;
		JSONObject data = null;
		try {
			XinydUtils.logE("uc goods info:" + goodsInfo);
			json = new JSONObject(goodsInfo);
			data = json.optJSONObject("data");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// As in the other channels, the order must have error_code 0 and a "data" object;
		// otherwise the server's error_msg, or the default text, is shown.
		if (json == null || json.optInt("error_code", -1) != 0 || data == null) {
			// Worked example: a reply {"error_code":3,"error_msg":"x"} shows "x", and an
			// unparseable goodsInfo passes "" to CNUcToastTask.
			activity.runOnUiThread(new CNUcToastTask(activity, json == null ? "" : json.optString("error_msg")));
			return;
		}
		XinydUtils.logE("start uc pay");
		// order_sn and pay_amount come from the platform's order data; if a key is missing,
		// optString passes "".
		UcGameSdk.pay(activity, data.optString("order_sn"), data.optString("pay_amount"), new UcGameSdk.PayListener() {
			@Override
			public void onPaySuccess(String orderSn) {
				XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value success"));
			}

			@Override
			public void onPayFail(String message) {
				// The failure toast is posted to the UI thread, since the thread this callback
				// runs on is not known here.
				activity.runOnUiThread(new CNUcToastTask(activity, message));
			}
		});
	}

	@Override
	protected boolean checklibs() {
		try {
			// Class.forName checks that the UC SDK is on the classpath; a missing class throws
			// ClassNotFoundException, which is caught, so false is returned.
			Class.forName("com.uc.gamesdk.UcGameSdk");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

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
