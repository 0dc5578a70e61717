package com.bravalio.platform.android.login.oversea;

import android.app.Activity;

import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Oversea login screens: guest/phone login, choose account, bind and change-bind email. The
 * stored-account list and deleting a stored account work; the screens themselves are not built
 * yet, so the show and bind calls show nothing and report nothing.
 */
public class LoginManager {
	private Activity activity;
	private List<XinydUser> userList = null;

	public LoginManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Not built yet: shows nothing and reports nothing to Constant.mXydLoginListener.
	 */
	public void showLoginView(boolean isGuestAutoLogin) {
	}

	/**
	 * Not built yet: shows nothing and reports nothing to the listener.
	 */
	public void showChooseAccountView(Xinyd.XydLoginListener xydLoginListener) {
	}

	/**
	 * Not built yet: shows nothing and reports nothing to the listener.
	 */
	public void bindEmailView(DoRequestListener doRequestListener) {
	}

	/**
	 * Not built yet: shows nothing and reports nothing to the listener.
	 */
	public void changeBindEmailView(DoRequestListener doRequestListener) {
	}

	/**
	 * Stored accounts, most recent login first. The list is read once and kept, so the account
	 * adapter's reordering (index 0 = selected account) holds for this manager.
	 */
	public List<XinydUser> getUserList() {
		if (userList == null) {
			userList = UserDBManager.getAllUser(activity);
			if (userList == null) {
				userList = new ArrayList<XinydUser>();
			}
		}
		return userList;
	}

	/**
	 * Deletes the stored account and its third-party rows. The caller removes it from the list.
	 */
	public void deleteUser(String uid) {
		UserDBManager.deleteUser(activity, uid);
	}

	public interface DoRequestListener {
		void onSuccess();

		void onFailed(int code, String msg);
	}
}
