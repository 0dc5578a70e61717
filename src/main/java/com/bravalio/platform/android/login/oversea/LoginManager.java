/*
 * Drives the oversea phone login and phone binding flows. The public entry points choose the first
 * view. ViewManager's buttons call back into nextStep, sendCode, guestLogin and loginAccount, and
 * results come back on the UI thread through showLoginResult or showBindResult. The fields
 * doRequestListener, isChangeBind and phoneNumber carry state between those calls. phoneNumber
 * must be set before the code view is built, and a non-null doRequestListener turns the code
 * view's submission into a bind instead of a login. Login requests run on a background thread,
 * store the user through UserDBManager and set Constant.CURRENT_USER before the success view reads
 * it.
 */
package com.bravalio.platform.android.login.oversea;

import android.app.Activity;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.mobile.MobileFunction;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Oversea login screens, phone first: guest login, phone number login with a verification code,
 * choose a stored account, and bind or change the current user's phone number. ViewManager builds
 * the views; logins report to Constant.mXydLoginListener, binding to the DoRequestListener.
 */
public class LoginManager {
	/** tp_code of the stored account types that sign in again with anony_login or tp_user_login. */
	private static final String[] TP_CODES = {"anonymous", "fb", "google", "", "wb", "wx", "line", "twitter", "vk", "amazon"};
	/** The server's error code for a wrong verification code: the code view stays for another. */
	private static final int WRONG_CODE = 4003;
	private Activity activity;
	/**
	 * Created in the constructor and kept for this manager's lifetime, so every view swap goes
	 * through the same panel window.
	 */
	private ViewManager viewManager;
	/**
	 * Null until getUserList first reads the database. After that the same list object is handed
	 * out and reordered by the account adapter.
	 */
	private List<XinydUser> userList = null;
	// set while the views bind a number to the current user instead of logging in with it
	private DoRequestListener doRequestListener = null;
	/**
	 * Set only by changeBindEmailView. bindPhoneNumberView reads it while building, to pick its
	 * heading.
	 */
	private boolean isChangeBind = false;
	/**
	 * The number the code view shows and the code is sent for. nextStep sets it from the typed
	 * field, and loginAccount sets it for a stored phone account.
	 */
	private String phoneNumber = "";

	public LoginManager(Activity activity) {
		this.activity = activity;
		// The ViewManager keeps a reference back to this manager so its buttons can call nextStep,
		// sendCode and the login methods.
		viewManager = new ViewManager(activity, this);
	}

	/**
	 * Logs the device's guest in at once, or shows the first-login view (phone number, or the
	 * guest under "more login").
	 */
	public void showLoginView(boolean isGuestAutoLogin) {
		if (isGuestAutoLogin) {
			// No view is shown before the request. The panel window is first created when
			// showLoginResult adds the success view or the first-login view.
			guestLogin();
		} else {
			viewManager.addView(ViewManager.ViewType.FIRST_LOGIN);
		}
	}

	/**
	 * The stored accounts to pick from; with none stored, the first-login view.
	 */
	public void showChooseAccountView(Xinyd.XydLoginListener xydLoginListener) {
		// Kept in a global so showLoginResult, which runs later from the request callbacks, can
		// report to it.
		Constant.mXydLoginListener = xydLoginListener;
		// The first call reads the database. An empty result, including a null one turned into an
		// empty list, falls back to the first-login view.
		viewManager.addView(getUserList().isEmpty() ? ViewManager.ViewType.FIRST_LOGIN : ViewManager.ViewType.CHOOSE_ACCOUNT);
	}

	/**
	 * Binds a phone number to the current user: number, code, mobile_bind.
	 */
	public void bindEmailView(DoRequestListener doRequestListener) {
		// While this listener is set, sendCode sends mobile_bind for the current user instead of a
		// phone login.
		this.doRequestListener = doRequestListener;
		viewManager.addView(ViewManager.ViewType.BIND_PHONE_NUMBER);
	}

	/**
	 * Binds another number to the current user in place of the one it has.
	 */
	public void changeBindEmailView(DoRequestListener doRequestListener) {
		// Must be set before bindEmailView, because the bind view reads it for its heading while
		// it is being built.
		isChangeBind = true;
		bindEmailView(doRequestListener);
	}

	/**
	 * Stored accounts, most recent login first. The list is read once and kept, so the account
	 * adapter's reordering (index 0 = selected account) holds for this manager.
	 */
	public List<XinydUser> getUserList() {
		if (userList == null) {
			userList = UserDBManager.getAllUser(activity);
			// A null from the database is replaced by an empty list, so callers can always test
			// isEmpty.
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
		// Only the database row goes. The cached userList keeps the account until the adapter
		// removes it.
		UserDBManager.deleteUser(activity, uid);
	}

	boolean isChangeBind() {
		return isChangeBind;
	}

	String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * The next-step button: an empty number is refused here, any other goes on to the code view.
	 */
	void nextStep(String number) {
		// The field is trimmed before it arrives here, so a number of only spaces is refused as
		// empty.
		if (TextUtils.isEmpty(number)) {
			XinydToastUtil.showMessage(activity, XinydUtils.getWords("phoneEmpty"));
			return;
		}
		// Stored before addView, because verificationCodeView reads getPhoneNumber while building
		// its views.
		phoneNumber = number;
		viewManager.addView(ViewManager.ViewType.VERIFICATION_CODE);
	}

	/**
	 * All six code boxes are filled: binds the number, or logs in with it.
	 */
	void sendCode(String code) {
		if (doRequestListener != null) {
			// Constant.CURRENT_USER must already be set, because its id names the account that
			// gets the number.
			MobileFunction.mobileBind(Constant.CURRENT_USER.getUserId(), phoneNumber, code, new MobileFunction.MobileBindListener() {
				@Override
				public void onComplete(int retcode, String msg, XinydUser newUser) {
					showBindResult(retcode, msg);
				}

				@Override
				public void onFailed(int retcode, String msgString, String detailString) {
					showBindResult(retcode, msgString);
				}

				@Override
				public void onException(int code, Exception e) {
					// 0x1000 is the same code the login path gives any exception.
					showBindResult(0x1000, XinydUtils.getWords("exception"));
				}
			});
		} else {
			MobileFunction.mobileLogin(phoneNumber, code, new Xinyd.XydLoginListener() {
				@Override
				public void onComplete(XinydResponse response, XinydUser user) {
					showLoginResult(response, user);
				}

				@Override
				public void onException(XinydLoginException e) {
					showLoginResult(new XinydResponse(0x1000, XinydUtils.getWords("exception"), null), null);
				}

				@Override
				public void onFail(int errorCode, String errorMessage) {
					// The server's error code is passed on as it is, without the message id in the
					// upper bits that login() adds.
					showLoginResult(new XinydResponse(errorCode, errorMessage, null), null);
				}
			});
		}
	}

	/**
	 * The device's guest: anony_login as the login screen's fast login sends it.
	 */
	void guestLogin() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("tp_code", "anonymous");
		params.put("game_id", String.valueOf(Constant.gameID));
		// A null stored user makes login() build the user from the reply's uid, is_anonymous and
		// nickname.
		login(XinydMid.mid("anony_login"), params, null);
	}

	/**
	 * The choose-account view's login: the picked account signs in again as it was stored; a phone
	 * account goes through the code view for its number.
	 */
	void loginAccount(XinydUser user) {
		int type = user.getUserType();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", user.getUserId());
		if (type == XinydUser.XinydUserType.TYPE_MOBILE) {
			// No request is sent here. The login happens in sendCode once all six digits of the
			// code are typed for this number.
			phoneNumber = user.getTpUser(type).getTpUserId();
			viewManager.addView(ViewManager.ViewType.VERIFICATION_CODE);
		} else if (type == XinydUser.XinydUserType.TYPE_NORMAL) {
			params.put("login_email", user.getEmail());
			params.put("password", user.getPassword());
			login(XinydMid.mid("platform_user_login"), params, user);
		} else {
			// The user type is used directly as an index into TP_CODES, so it must lie within that
			// array.
			params.put("tp_code", TP_CODES[type]);
			XinydUser.XinydTpUser tpUser = user.getTpUser(type);
			// A guest signs in again with only uid and tp_code. Other third-party accounts add
			// their id and data when a row for the type exists.
			if (type != XinydUser.XinydUserType.TYPE_ANONYMOUS && tpUser != null) {
				params.put("tp_user_id", tpUser.getTpUserId());
				params.put("tp_data", tpUser.getTpData());
			}
			login(XinydMid.mid(type == XinydUser.XinydUserType.TYPE_ANONYMOUS ? "anony_login" : "tp_user_login"), params, user);
		}
	}

	/**
	 * Sends a login message on a new thread. The stored user, or for a guest's first login a user
	 * made from the reply, becomes current with the new session and is stored.
	 */
	private void login(final int mid, final Map<String, String> params, final XinydUser storedUser) {
		// The request runs off the UI thread. showLoginResult brings the result back to it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				XinydResponse response;
				XinydUser user = null;
				try {
					JSONObject resultJson = new JSONObject(XinydUtils.makeRequest(Constant.platformURL, params, mid));
					// getInt throws JSONException when error_code is missing, which ends in the
					// exception response below.
					int error_code = resultJson.getInt("error_code");
					if (error_code == 0) {
						user = storedUser;
						if (user == null) {
							user = new XinydUser();
							user.setUserId(resultJson.getString("uid"));
							// is_anonymous 0 gives user type 3. Any other value, including a
							// missing one (read as -1), gives type 0.
							user.setUserType(resultJson.optInt("is_anonymous", -1) == 0 ? 3 : 0);
							user.setEmail(URLDecoder.decode(resultJson.optString("nickname"), "UTF-8"));
						}
						// The session is derived from the same params and message id that were
						// just sent.
						user.setSession(XinydUtils.getLoginSession(params, mid, 0));
						user.setLastLoginTime(System.currentTimeMillis() / 1000);
						// Stored and made current before showLoginResult, because the success view
						// reads Constant.CURRENT_USER.
						UserDBManager.insertUser(activity, user);
						Constant.CURRENT_USER = user;
						// A reply with is_reg 1 counts as a new registration. Anything else,
						// including no field, counts as a login.
						if (resultJson.optInt("is_reg", -1) == 1) {
							XinydTracking.registerTracking(user);
						} else {
							XinydTracking.loginTracking(user);
						}
						// The message id goes in the upper 16 bits. With mid 2, success is 2 << 16
						// = 131072, and error 4003 gives 131072 | 4003 = 135075.
						response = new XinydResponse(mid << 16, XinydUtils.getWords("loginSuccess"), null);
					} else {
						response = new XinydResponse(mid << 16 | error_code, resultJson.optString("error_msg"), null);
					}
				} catch (JSONException e) {
					response = new XinydResponse(mid << 16 | 0x1000, XinydUtils.getWords("exception"), null);
				} catch (IOException e) {
					response = new XinydResponse(mid << 16 | 0x1000, XinydUtils.getWords("exception"), null);
				}
				// user stays null on every failure path, which tells showLoginResult to show the
				// message instead of the success view.
				showLoginResult(response, user);
			}
		}).start();
	}

	/**
	 * On the UI thread: a user shows the login-success view, else the message shows; on the code
	 * view a wrong code empties the boxes for another try, and any other refusal goes back to the
	 * first-login view for the number. The login listener hears either.
	 */
	private void showLoginResult(final XinydResponse response, final XinydUser user) {
		// Called from the request thread or the MobileFunction callbacks, so all view work is
		// posted to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (user != null) {
					viewManager.addView(ViewManager.ViewType.LOGIN_SUCCESS);
					XinydUtils.doAfterLogin();
				} else {
					XinydToastUtil.showMessage(activity, response.getMsg());
					// showsCodeView is true only while the code view is the shown view. A wrong
					// code (4003) keeps it, and any other refusal returns to number entry.
					if (viewManager.showsCodeView() && response.getShortErrorCode() != WRONG_CODE) {
						viewManager.addView(ViewManager.ViewType.FIRST_LOGIN);
					} else {
						viewManager.clearCodeViews();
					}
				}
				// The listener hears the result after the views change, for success and failure
				// alike.
				if (Constant.mXydLoginListener != null) {
					Constant.mXydLoginListener.onComplete(response, user);
				}
			}
		});
	}

	/**
	 * On the UI thread: success or any refusal but a wrong code closes the window; a wrong code
	 * empties the code boxes for another try.
	 */
	private void showBindResult(final int code, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (code == 0) {
					viewManager.removeAll();
					// doRequestListener is non-null here, because showBindResult is only reached
					// from sendCode's bind branch.
					doRequestListener.onSuccess();
				} else {
					XinydToastUtil.showMessage(activity, msg);
					// The raw code from mobile_bind is compared, so 4003 keeps the code view and
					// the window open for another try.
					if (code == WRONG_CODE) {
						viewManager.clearCodeViews();
					} else {
						viewManager.removeAll();
					}
					doRequestListener.onFailed(code, msg);
				}
			}
		});
	}

	/**
	 * The result of binding or changing the bound phone number, on the UI thread.
	 */
	public interface DoRequestListener {
		void onSuccess();

		void onFailed(int code, String msg);
	}
}
