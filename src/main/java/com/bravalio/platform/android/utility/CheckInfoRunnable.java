/*
 * Runs the check-info request by logging out of Facebook, then starting a Google login helper
 * tagged check_info with the server id set before it executes. CheckInfoGoogleListener forwards
 * the helper's results to the caller's listener.
 */
package com.bravalio.platform.android.utility;

import android.os.Build;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.google.auth.GoogleLoginHelper;

import java.util.concurrent.Executors;

class CheckInfoRunnable implements Runnable {
	private final String serverId;
	private final Xinyd.GetTpUserGameInfoListener listener;

	CheckInfoRunnable(String s, Xinyd.GetTpUserGameInfoListener listener) {
		serverId = s;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			// A logout failure is only printed, so the Google check still runs.
			NewFBFunction.getInstance(Constant.activity).logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		GoogleLoginHelper helper = GoogleLoginHelper.getNewInstance(Constant.activity, "check_info", new CheckInfoGoogleListener(this, listener));
		// When no helper is returned nothing runs and the listener is never called.
		if(helper != null){
			helper.setServerId(serverId);
			// From API 11 the helper runs on a new cached thread pool instead of through plain
			// execute.
			if (Build.VERSION.SDK_INT >= 11) {
				helper.executeOnExecutor(Executors.newCachedThreadPool());
			} else {
				helper.execute();
			}
		}
	}
}
