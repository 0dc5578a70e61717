/*
 * Adapts Google login callbacks from the check-info flow to a GetTpUserGameInfoListener. A helper
 * failure or the response's short error code and message become one of onException, onFailed or
 * onSuccess, or no call at all. Every call is skipped when the listener is null.
 */
package com.bravalio.platform.android.utility;

import android.text.TextUtils;

import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.google.auth.GoogleLoginHelper;
import com.bravalio.platform.android.model.XinydUser;

class CheckInfoGoogleListener implements GoogleLoginHelper.GoogleLoginListener {
	final CheckInfoRunnable owner;

	private final Xinyd.GetTpUserGameInfoListener listener;

	CheckInfoGoogleListener(CheckInfoRunnable owner, Xinyd.GetTpUserGameInfoListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void onFailed(int errorCode, String errorMsg, Exception e) {
		// An exception takes precedence, and errorCode and errorMsg are then not passed on.
		if(e != null){
			if (listener != null)
				listener.onException(e);
		}else{
			if (listener != null)
				listener.onFailed(null,errorCode, errorMsg);
		}
	}

	@Override
	public void onComplete(XinydResponse response, XinydUser user) {
		try{
			// A null response throws here and is reported through onException by the catch below.
			String res = response.getExtras();
			int errorCode = response.getShortErrorCode();
			String errorMsg = response.getMsg();
			XinydUtils.logE("google check Info errorCode: " + errorCode + " , errorMsg: " + errorMsg);
			// Failure needs both a nonzero code and a nonempty message, and success needs code 0
			// with an empty message; other pairs, such as code 5 with an empty message, reach
			// neither callback.
			if (listener != null && errorCode != 0 && !TextUtils.isEmpty(errorMsg)) {
				listener.onFailed(res,errorCode, errorMsg);
			}
			if (listener != null && errorCode == 0 && TextUtils.isEmpty(errorMsg)) {
				listener.onSuccess(res);
			}
		}catch(Exception e){
			if (listener != null)
				listener.onException(e);
		}
	}
}
