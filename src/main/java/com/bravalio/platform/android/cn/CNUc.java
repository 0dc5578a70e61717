package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONObject;

/**
 * Channel adapter for UC (sdk_type "uc"). The UC SDK itself is not wired in yet: login reports a
 * failure to the login listener, and a payment shows the failure toast (the server's error_msg
 * when the order was refused), so nothing is ever paid through it.
 */
public class CNUc extends CNChannel {

	public CNUc(Activity activity, JSONObject paramsJSON) {
		super(activity, paramsJSON);
	}

	@Override
	protected void init(Activity activity) {
		// Nothing to set up until the UC SDK is wired in.
		isInitFinished = true;
	}

	@Override
	protected void channelLogin(Activity activity) {
		XinydUtils.logE("uc login: UC SDK not available");
		CNChannelParams params = getParams();
		if (params != null && params.getLoginListener() != null) {
			params.getLoginListener().onFail(-1, "login failed");
		}
	}

	@Override
	protected void channelLogout(Activity activity, LogoutListener listener) {
	}

	@Override
	protected void channelPay(Activity activity, String goodsInfo) {
		XinydUtils.logE("uc goods info:" + goodsInfo);
		String errorMsg = "";
		try {
			errorMsg = new JSONObject(goodsInfo).optString("error_msg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		activity.runOnUiThread(new CNUcToastTask(activity, errorMsg));
	}

	@Override
	protected boolean checklibs() {
		// This adapter uses no UC SDK classes yet.
		return true;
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
