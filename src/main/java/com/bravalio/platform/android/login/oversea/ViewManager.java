package com.bravalio.platform.android.login.oversea;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydUtils;

/**
 * Builds and swaps the oversea login views. For now it keeps the chosen account and gives
 * drawables and sizes; the views themselves (confirm-delete and the rest) are not built yet, so
 * addView shows nothing.
 */
public class ViewManager {
	private Activity activity;
	private XinydUser chooseAccount_user = null;

	public ViewManager(Activity activity) {
		this.activity = activity;
	}

	public void setChooseAccount_user(XinydUser user) {
		this.chooseAccount_user = user;
	}

	/**
	 * Drawable by name from Constant.resPackageName; throws when the name is missing.
	 */
	public Drawable getDrawableFromResource(String name) {
		return XinydPictureUtils.getDrawableFromResource(activity, name);
	}

	public int dp2px(int dp) {
		return XinydUtils.dip2px(activity, dp);
	}

	/**
	 * Not built yet: shows nothing.
	 */
	public void addView(ViewType viewType) {
	}

	public enum ViewType {
		CONFIRM_DELETE_ACCOUNT
	}
}
