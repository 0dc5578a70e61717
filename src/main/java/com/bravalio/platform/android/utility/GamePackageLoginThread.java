/*
 * Fetches game package info off the calling thread, then lets LoginPackageListener continue or
 * fail the login with the given listener and orientation flag.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.Xinyd;

class GamePackageLoginThread extends Thread {
	private final Xinyd.XydLoginListener xydLoginListener;
	private final boolean isLandscape;

	GamePackageLoginThread(Xinyd.XydLoginListener listener, boolean isLandscape) {
		this.xydLoginListener = listener;
		this.isLandscape = isLandscape;
	}

	@Override
	public void run() {
		XinydUtils.getGamePackageInfo(new LoginPackageListener(this,xydLoginListener,isLandscape));
	}
}
