/*
 * Continues login once game package info is known: success runs automatic login processing.
 * Failure, or use before initialization, is reported to the login listener as a numeric code and
 * message.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;

class LoginPackageListener implements XinydUtils.OnGetGamePackageInfoListener {
	final GamePackageLoginThread owner;
	private final Xinyd.XydLoginListener xydLoginListener;
	private final boolean isLandscape;

	LoginPackageListener(GamePackageLoginThread owner, Xinyd.XydLoginListener xydLoginListener, boolean isLandscape) {
		this.owner = owner;
		this.xydLoginListener = xydLoginListener;
		this.isLandscape = isLandscape;
	}

	@Override
	public void onSuccess() {
		try {
			XinydUtils.loginAutoProcessing(xydLoginListener, isLandscape);
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
			if (xydLoginListener != null)
				xydLoginListener.onFail(-101, "before init use class");
		}
	}

	@Override
	public void onFailed() {
		// Any package-info failure is reported as -401, network error.
		if (xydLoginListener != null)
			xydLoginListener.onFail(-401, "network error");
	}
}
