/*
 * Connects the platform's channel layer to the vivo union SDK. init registers an account callback:
 * on login it sends the auth token to makeLoginRequest on a worker thread and reports success or
 * failure to the params' login listener. The openid from that login is kept in a field and reused
 * as the uid when channelPay builds a VivoPayInfo from the server's order JSON, so a payment
 * started before any login sends the field's initial value. Payment results are shown only as
 * toasts. onBackPressed routes through the SDK's exit dialog, and upPlayerInfo reports role data
 * statically.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONObject;

import java.math.BigDecimal;

public class CNVivo extends CNChannel {

	/**
	 * Overwritten on each successful vivo login and read by channelPay as the payment uid.
	 */
	private String openId = "YOUR_VIVO_OPEN_ID";

	public CNVivo(Activity activity, JSONObject paramsJSON) {
		super(activity, paramsJSON);
	}

	@Override
	protected void init(final Activity activity) {
		final CNChannelParams params = getParams();
		// On either missing value init returns before registering the callback and leaves
		// isInitFinished unset, so no login result can reach the listener.
		if (null == activity || params == null) {
			XinydUtils.logE("vivo init failed");
			return;
		}
		VivoAccountCallback mVivoAccountCallbacks = new VivoAccountCallback() {

			@Override
			public void onVivoAccountLogout(int resultCode) {

			}

			@Override
			public void onVivoAccountLoginCancel() {
				XinydUtils.logE("login cancel");
				// A cancel reaches the listener as a failure with code -1, the same result as
				// every other login failure here.
				params.getLoginListener().onFail(-1, "login failed");
			}

			@Override
			public void onVivoAccountLogin(String userName, String openid, String authToken) {
				// Only a non-empty token leads to the server exchange; a null or empty token fails
				// at once.
				if (!TextUtils.isEmpty(authToken)) {
					openId = openid;
					final JSONObject json = new JSONObject();
					try {
						json.put("auth_token", authToken);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// makeLoginRequest runs on a new thread, so the listener below is called from
					// that worker thread, not from the SDK callback or UI thread.
					new Thread() {

						public void run() {
							XinydUser user = makeLoginRequest(json.toString());
							// Success is judged only by a non-empty user id, and the two checks
							// are opposites, so with a listener set exactly one of onComplete or
							// onFail is called.
							if (!TextUtils.isEmpty(user.getUserId()) && params.getLoginListener() != null) {
								params.getLoginListener().onComplete(new XinydResponse(0, "", ""), user);
							}

							if (TextUtils.isEmpty(user.getUserId()) && params.getLoginListener() != null) {
								params.getLoginListener().onFail(-1, "login failed");
							}
						};
					}.start();

				} else {
					XinydUtils.logE("vivo login failed : authToken is null");
					params.getLoginListener().onFail(-1, "login failed");
				}
			}
		};
		VivoUnionSDK.registerAccountCallback(activity, mVivoAccountCallbacks);
		// Set only after the callback is registered, so a finished init means login results can be
		// delivered.
		isInitFinished = true;
	}

	protected void channelLogin(Activity activity) {
		// The outcome arrives through the account callback registered in init, not from this call.
		VivoUnionSDK.login(activity);
	}

	protected void channelPay(final Activity activity, String data) {
		JSONObject json = null;
		JSONObject cnRawParamsJSON = null;
		CNChannelParams params = getParams();
		try {
			XinydUtils.logE("cn goods info:" + data);
			// A parse failure leaves json null, which sends the method into the error branch
			// below.
			json = new JSONObject(data);
			cnRawParamsJSON = json.optJSONObject("data");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Aborts when params are missing, data is unparseable, error_code is absent or non-zero
		// (optInt defaults to -1), or there is no data object; the server's error_msg is shown
		// when present, otherwise a generic failure text.
		if (params == null || json == null || json.optInt("error_code", -1) != 0 || cnRawParamsJSON == null) {
			String errorStr = "";
			if (json != null) {
				errorStr = json.optString("error_msg");
			}
			final String errorMsg = errorStr;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (TextUtils.isEmpty(errorMsg)) {
						XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
					} else {
						XinydToastUtil.showMessage(activity, errorMsg);
					}
				}
			});
			return;
		}
		XinydUtils.logE("start Vivo pay");
		VivoPayInfo.Builder builder = new VivoPayInfo.Builder();
		builder.setProductName(cnRawParamsJSON.optString("product_name")); // 产品名称
		builder.setProductDes(cnRawParamsJSON.optString("product_desc"));
		// The amount arrives in yuan as a string and is sent in fen, so "6.00" becomes 600. The
		// conversion drops any fraction of a fen. An empty amount shows the failure toast instead.
		String payAmount = cnRawParamsJSON.optString("pay_amount").trim();
		if (TextUtils.isEmpty(payAmount)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
				}
			});
			return;
		}
		// Digits beyond the fen are cut, not rounded: "6.999" moves to 699.9 and toBigInteger
		// gives 699.
		String priceFen = new BigDecimal(payAmount).movePointRight(2).toBigInteger().toString();
		builder.setProductPrice(priceFen); // 单位：分
		builder.setVivoSignature(cnRawParamsJSON.optString("sign")); // 签名
		builder.setAppId(cnRawParamsJSON.optString("appId"));
		builder.setTransNo(cnRawParamsJSON.optString("transNo"));
		// Uses the openid captured by the most recent successful login.
		builder.setUid(openId);
		
		Log.d("vivo", "product_name:" + cnRawParamsJSON.optString("product_name"));
		Log.d("vivo", "product_desc:" + cnRawParamsJSON.optString("product_desc"));
		Log.d("vivo", "pay_amount:" + priceFen);
		Log.d("vivo", "sign:" + cnRawParamsJSON.optString("sign"));
		Log.d("vivo", "appId:" + cnRawParamsJSON.optString("appId"));
		Log.d("vivo", "transNo:" + cnRawParamsJSON.optString("transNo"));
		Log.d("vivo", "openId:" + openId);
		
		VivoUnionSDK.pay(activity, builder.build(), new VivoPayCallback() {
			@Override
			public void onVivoPayResult(String transNo, boolean isSuccess, String errorCode) {
				// The result goes only to a toast; no listener is told of success or failure.
				if (isSuccess) {
					XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value success"));
				} else {
					XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
					XinydUtils.logE("错误码：" + errorCode);
				}
			}
		});
	}

	@Override
	protected boolean checklibs() {
		// Stays false unless every listed SDK class loads; the first one missing throws
		// ClassNotFoundException, which is caught here.
		boolean b = false;
		try {
			Class.forName("com.vivo.unionsdk.open.VivoAccountCallback");
			Class.forName("com.vivo.unionsdk.open.VivoExitCallback");
			Class.forName("com.vivo.unionsdk.open.VivoPayCallback");
			Class.forName("com.vivo.unionsdk.open.VivoPayInfo");
			Class.forName("com.vivo.unionsdk.open.VivoRoleInfo");
			Class.forName("com.vivo.unionsdk.open.VivoUnionSDK");
			b = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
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
		// Uses the shared Constant.activity, not an activity passed in; confirming in the SDK's
		// dialog finishes that activity, and cancelling does nothing.
		VivoUnionSDK.exit(Constant.activity, new VivoExitCallback() {

			@Override
			public void onExitConfirm() {
				Constant.activity.finish();
			}

			@Override
			public void onExitCancel() {

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onNewIntent(Intent intent) {

	}

	@Override
	protected void channelLogout(Activity activity, LogoutListener listener) {
	}

	/**
	 * Reports the player's role information to the vivo SDK.
	 */
	public static void upPlayerInfo(Activity activity, String roleId, String roleName, String roleLevel, String zoneId,
			String zoneName) {
		XinydUtils.logE("up player information");
		try {
			// VivoRoleInfo takes the level before the name, so its argument order differs from
			// this method's parameters.
			VivoUnionSDK.reportRoleInfo(new VivoRoleInfo(roleId, roleLevel, roleName, zoneId, zoneName));
		} catch (Exception e) {
			// Any exception from the report shows a toast asking the player to log in again and is
			// otherwise only printed.
			XinydToastUtil.showMessage(activity, "角色数据获取失败，有可能影响游戏体验，请重新登录游戏");
			e.printStackTrace();
		}
	}
}
