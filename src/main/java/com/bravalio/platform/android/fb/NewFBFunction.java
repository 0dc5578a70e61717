/*
 * Connects the Facebook SDK to the platform's account server for six actions: normal login,
 * binding Facebook to the current platform account, looking up a player by Facebook id, re-sending
 * the Facebook token, friend invitations and link sharing. initFacebookSDK registers one
 * LoginManager callback and one share-dialog callback, and these must exist before any flow
 * starts. Each public entry method stores its listener in a static field and sets loginMode, then
 * starts an SDK login. The callback then runs loginOnSuccess, loginOnError or loginOnCancel, which
 * branch on loginMode. A success gets a Profile, either cached by the SDK or fetched by
 * getProfile, and a background thread then posts to Constant.platformURL and reports through the
 * stored listener. State is shared through the getInstance singleton, the static listeners and the
 * Constant fields (token, current user, callback manager, share dialog).
 */
package com.bravalio.platform.android.fb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is meant to be live: getInstance replaces it when the Context changes, and the
 * SDK callbacks reach it through active().
 */
public class NewFBFunction {

	/**
	 * The Context is cast to Activity in bind and checkInfo to post UI work, so an Activity is
	 * expected; getInstance compares it with equals to decide whether to reuse the instance.
	 */
	private Context mContext;
	/**
	 * The instance kept by getInstance; the callbacks registered once in initFacebookSDK read
	 * loginMode, playerId and type from it.
	 */
	private static NewFBFunction mNewFBFunction;
	/**
	 * Created by bind and bind(Profile); checkInfo only shows a dialog that already exists and
	 * never creates one.
	 */
	private Dialog waitingDialog = null;
	/**
	 * The listeners are static so the single set of SDK callbacks can reach the listener given by
	 * the latest entry call on any instance; each entry method overwrites its own listener.
	 */
	private static FacebookInterface.FbLoginListener fbLoginListener;
	private static FacebookInterface.OnBindCompleteListener fbBindListener;
	private static FacebookInterface.OnCheckInfoListener fbCheckInfoListener;
	private static FacebookInterface.OnUpdateTokenListener fbUpdateTokenListener;
	private static Xinyd.OnFbShareWithHashTagListener fbShareListener;
	private static Xinyd.OnFbInviteFriendsListener fbInviteFriendsListener;

	/**
	 * Stays -1 until an entry method sets it; no switch case matches -1, so a login result
	 * arriving before then is ignored.
	 */
	private int loginMode = -1;
	/**
	 * playerId and type are set only by share() and are passed to XinydUtils.recordShareData by
	 * the share dialog callback.
	 */
	private String type;
	private String playerId;
	/**
	 * JSON with tp_user_id, tp_code and tp_nickname, built by bind(Profile) and returned as the
	 * payload of a successful bind; it stays empty if building it fails.
	 */
	private String bindInfo = "";
	/**
	 * Server id for checkInfo; the value "-1" leaves server_id out of the request.
	 */
	private String serverId;
	public static String TAG = "NewFacebookFunction";

	/**
	 * Values stored in loginMode. SHARE has no case in loginOnSuccess and an empty case elsewhere,
	 * because share results come through the share dialog callback.
	 */
	public class NewFBFunctionMode {
		public static final int LOGIN_MODE_NORMAL = 0;
		public static final int LOGIN_MODE_BIND = 1;
		public static final int LOGIN_MODE_CHECK_INFO = 2;
		public static final int LOGIN_MODE_UPDATE_TOKEN = 3;
		public static final int LOGIN_MODE_INVITE = 4;
		public static final int LOGIN_MODE_SHARE = 5;
	}

	/**
	 * Does no SDK work; initFacebookSDK must be called separately before any login or share.
	 */
	public NewFBFunction(Context context) {
		mContext = context;
	}
	
	/**
	 * Does its work only while Constant.callbackManager is null. The work is posted to the UI
	 * thread, so the Constant fields are filled after this method returns, not during it.
	 */
	public void initFacebookSDK() {
		if (Constant.callbackManager == null) { 
			Constant.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FacebookSdk.sdkInitialize(Constant.activity);
					Constant.callbackManager = CallbackManager.Factory.create();
					// The callbacks call active() instead of capturing this, because they are
					// registered once while getInstance may later replace the instance whose
					// loginMode should decide the branch.
					LoginManager.getInstance().registerCallback(Constant.callbackManager,
							new FacebookCallback<LoginResult>() {
								@Override
								public void onSuccess(LoginResult loginResult) {
									XinydUtils.logE("LoginManager onSuccess");
									active().loginOnSuccess(loginResult);
								}

								@Override
								public void onError(FacebookException exception) {
									XinydUtils.logE("LoginManager onError");
									active().loginOnError(exception);
								}

								@Override
								public void onCancel() {
									XinydUtils.logE("LoginManager onCancel");
									active().loginOnCancel();
								}
							});

					// One share dialog is kept in Constant and reused by share(). Its callback
					// reads playerId and type from the current instance when the result arrives, so it
					// reports the values from the latest share() call.
					Constant.fbShareDialog = new ShareDialog(Constant.activity);

					Constant.fbShareDialog.registerCallback(Constant.callbackManager, new FacebookCallback<Sharer.Result>() {
						@Override
						public void onError(FacebookException error) {
							XinydUtils.logE("onError: " + error.getMessage());
							if (fbShareListener != null) {
								fbShareListener.onFailed();
							}
							// Only error and success are recorded with recordShareData; a cancel
							// only notifies the listener.
							XinydUtils.recordShareData(false, active().playerId, active().type);
						}

						@Override
						public void onCancel() {

							if (fbShareListener != null) {
								fbShareListener.onCancel();
							}
						}

						@Override
						public void onSuccess(Sharer.Result result) {
							XinydUtils.logE("fb share success , getPostId: " + result.getPostId());
							if (fbShareListener != null) {
								fbShareListener.onSuccess();
							}
							XinydUtils.recordShareData(true, active().playerId, active().type);
						}

					});
					// Set last, after both callbacks are registered.
					Constant.isFacebookSdkInited = true;
				}
			}); 

		}
	}

	/**
	 * Caches the token in Constant and makes it the SDK's current token, then dispatches on
	 * loginMode. The first four modes need a Profile: they use the SDK's cached one or fetch id
	 * and name with getProfile, and report a mode-specific error if none comes back. Invite mode
	 * needs only the token.
	 */
	private void loginOnSuccess(LoginResult loginResult) {
		// Facebook Access Token
		if (loginResult.getAccessToken() != null) {
			Constant.fbAccessToken = loginResult.getAccessToken();
            AccessToken.setCurrentAccessToken(Constant.fbAccessToken);
            // refresh current access token
            AccessToken.refreshCurrentAccessTokenAsync();
		}

		// May be null right after login; each branch then falls back to a Graph request through
		// getProfile.
		Profile profile = Profile.getCurrentProfile();
		switch (loginMode) {
		case NewFBFunctionMode.LOGIN_MODE_NORMAL:
			if (profile != null) {
				login(profile);
			} else {
				this.getProfile(loginResult.getAccessToken(), new onGetProfileListener() {

					@Override
					public void onSuccess(Profile profile) {
						if (profile == null) {
							XinydUtils.logE("profile is null");
							if (fbLoginListener != null) {
								// Result codes put XinydMid.mid(...) in the bits above 16 and OR a
								// low code into the bottom 16 bits; the same pattern is used
								// throughout.
								fbLoginListener.onComplete(new XinydResponse(
										XinydMid.mid("tp_user_login") << 16 | 0x111f,
										"no profile response", null));
							}
						} else {
							login(profile);
						}
					}

				});
			}
			break;
		case NewFBFunctionMode.LOGIN_MODE_BIND:

			if (profile != null) {
				bind(profile);
			} else {
				this.getProfile(loginResult.getAccessToken(), new onGetProfileListener() {

					@Override
					public void onSuccess(Profile profile) {
						XinydUtils.logE("getProfile profile is null --> " + (profile == null));
						if (profile == null) {
							XinydUtils.logE("fb bind failed: profile is null");
							if (fbBindListener != null) {
								fbBindListener.onComplete(new XinydResponse(
										XinydMid.mid("get_user_tp_info") << 16 | 0x2130,
										"facebook id not exist", null));
							}
						} else {
							bind(profile);
						}
					}

				});
			}
			break;

		case NewFBFunctionMode.LOGIN_MODE_CHECK_INFO:
			if (profile != null) {
				checkInfo(profile);
			} else {
				this.getProfile(loginResult.getAccessToken(), new onGetProfileListener() {

					@Override
					public void onSuccess(Profile profile) {
						XinydUtils.logE("getProfile profile is null --> " + (profile == null));
						if (profile == null) {
							XinydUtils.logE("check info failed: profile is null");
							if (fbCheckInfoListener != null) {
								// Check-info listeners get a response object (null here), a
								// message, a numeric code and an optional exception.
								fbCheckInfoListener.onComplete(null, "profile is null", -3001, null);
							}
						} else {
							checkInfo(profile);
						}
					}

				});
			}

			break;
		case NewFBFunctionMode.LOGIN_MODE_UPDATE_TOKEN:
			if (profile != null) {
				updateToken(profile);
			} else {
				this.getProfile(loginResult.getAccessToken(), new onGetProfileListener() {

					@Override
					public void onSuccess(Profile profile) {
						XinydUtils.logE("getProfile profile is null --> " + (profile == null));
						if (profile == null) {
							XinydUtils.logE("update token failed: profile is null");
							if (fbUpdateTokenListener != null) {
								fbUpdateTokenListener.onError(-5001, XinydUtils.getWords("cancel"));
							}
						} else {
							updateToken(profile);
						}
					}

				});
			}

			break;
		case NewFBFunctionMode.LOGIN_MODE_INVITE:
			// Invite mode passes the new token to FacebookUtils.updateFbToken and loads no
			// profile.
			FacebookUtils.updateFbToken(loginResult.getAccessToken());
			break;
		}
	}

	/**
	 * Reports a failed SDK login to the listener for the current mode, with a mode-specific code
	 * and the localized "exception" text. It also writes every mode except invite and share to
	 * SDKLog.
	 */
	private void loginOnError(FacebookException exception) {
		switch (loginMode) {
		case NewFBFunctionMode.LOGIN_MODE_NORMAL:
			XinydUtils.logE("fb login failed:login failed: " + exception.getMessage());
			SDKLog.writeLogTOFile("new facebook login failed: " + exception.getMessage(), 0);
			if (fbLoginListener != null) {
				fbLoginListener
						.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16
								| 0x111d, XinydUtils.getWords("exception"), null));
			}
			break;

		case NewFBFunctionMode.LOGIN_MODE_BIND:
			XinydUtils.logE("fb bind failed:login failed");
			SDKLog.writeLogTOFile("new facebook bind failed: " + exception.getMessage(), 0);
			if (fbBindListener != null) {
				fbBindListener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")
						<< 16 | 0x113d,
						XinydUtils.getWords("exception"), null));
			}
			break;

		case NewFBFunctionMode.LOGIN_MODE_CHECK_INFO:
			SDKLog.writeLogTOFile("new facebook check info failed: " + exception.getMessage(), 0);
			XinydUtils.logE("check facebook info failed:login failed");
			if (fbCheckInfoListener != null) {
				fbCheckInfoListener.onComplete(null, XinydUtils.getWords("exception"),
						-101, null);
			}

			break;

		case NewFBFunctionMode.LOGIN_MODE_UPDATE_TOKEN:
			SDKLog.writeLogTOFile("new facebook update token failed: " + exception.getMessage(), 0);
			XinydUtils.logE("update facebook token failed: login failed");
			if (fbUpdateTokenListener != null) {
				fbUpdateTokenListener.onError(-101,
						XinydUtils.getWords("exception"));
			}

			break;
		case NewFBFunctionMode.LOGIN_MODE_INVITE:
			// Setting this flag, with the message, ends the 500 ms polling loop in
			// fbInviteFriends, which then reports -4005 with updateFbTokenMessage.
			Constant.isUpdateFbTokenFailed = true;
			Constant.updateFbTokenMessage = exception.getMessage().toString();
			XinydUtils.logE("invite facebook friend failed: login failed");
			if (fbInviteFriendsListener != null) {
				fbInviteFriendsListener.onFailed(-233, XinydUtils.getWords("exception"));
			}
			break;
		case NewFBFunctionMode.LOGIN_MODE_SHARE:

			break;
		}
	}

	/**
	 * Login and bind report a cancel as code 10. Check info gets both a response with code 10 and
	 * the separate code -5001. Update token calls onCancel, and invite sets the same failure flag
	 * as loginOnError with the message "user cancel".
	 */
	private void loginOnCancel() {
		switch (loginMode) {
		case NewFBFunctionMode.LOGIN_MODE_NORMAL:
			XinydUtils.logE("fb login failed:login cancel");
			if (fbLoginListener != null) {
				fbLoginListener.onComplete(new XinydResponse(10,
						XinydUtils.getWords("cancel"), null));
			}
			break;

		case NewFBFunctionMode.LOGIN_MODE_BIND:
			XinydUtils.logE("fb bind failed:login cancel");
			if (fbBindListener != null) {
				fbBindListener.onComplete(new XinydResponse(10,
						XinydUtils.getWords("cancel"), null));
			}
			break;

		case NewFBFunctionMode.LOGIN_MODE_CHECK_INFO:
			XinydUtils.logE("fb check info failed:login cancel");
			if (fbCheckInfoListener != null) {
				fbCheckInfoListener.onComplete(new XinydResponse(10,
						XinydUtils.getWords("cancel"), null), XinydUtils.getWords("cancel"),
						-5001, null);
			}

			break;

		case NewFBFunctionMode.LOGIN_MODE_UPDATE_TOKEN:
			XinydUtils.logE("fb update token failed:login cancel");
			if (fbUpdateTokenListener != null) {
				fbUpdateTokenListener.onCancel();
			}

			break;
		case NewFBFunctionMode.LOGIN_MODE_INVITE:
			Constant.isUpdateFbTokenFailed = true;
			Constant.updateFbTokenMessage = "user cancel";
			XinydUtils.logE("fb invite friends failed:login cancel");
			if (fbInviteFriendsListener != null) {
				fbInviteFriendsListener.onFailed(10, XinydUtils.getWords("cancel"));
			}
			break;
		case NewFBFunctionMode.LOGIN_MODE_SHARE:

			break;
		}
	}

	/**
	 * Returns the singleton if its Context equals the given one. Otherwise it logs the old
	 * instance out of Facebook and replaces it, so switching Context ends the SDK session and the
	 * next flow shows the login dialog again. The static listeners are not reset.
	 */
	public static NewFBFunction getInstance(Context context) {
		if (mNewFBFunction == null) {
			mNewFBFunction = new NewFBFunction(context);
            return mNewFBFunction;
		} else {
			if (context.equals(mNewFBFunction.getContext())) {
				return mNewFBFunction;
			} else { 
				mNewFBFunction.logout();
				mNewFBFunction = null;
				mNewFBFunction = new NewFBFunction(context);
				return mNewFBFunction;
			}
		}
	}

	/**
	 * Falls back to this only when no singleton exists, as when the instance was built directly
	 * with the constructor.
	 */
	private NewFBFunction active() {
		return mNewFBFunction != null ? mNewFBFunction : this;
	}


    /**
     * Clears the token cached in Constant and, if the SDK has a current token, logs out through
     * LoginManager.
     */
    public void logout() {
        if (Constant.fbAccessToken != null) {
        	Constant.fbAccessToken = null;
        }

        if (AccessToken.getCurrentAccessToken() != null) {
        	LoginManager.getInstance().logOut();
        }
    }

	/**
	 * Without an SDK token it starts the read-permission login, and the result comes back through
	 * loginOnSuccess, which uses loginMode. With a token it skips the dialog and always does a
	 * normal login, whatever loginMode was passed.
	 */
	public void login(int loginMode, FacebookInterface.FbLoginListener onfbLoginListener) {
		this.loginMode = loginMode;
		fbLoginListener = onfbLoginListener;
		if (AccessToken.getCurrentAccessToken() == null) {
			LoginManager.getInstance().logInWithReadPermissions(Constant.activity, Arrays.asList("public_profile", "email"));
		} else { 
			Profile profile = Profile.getCurrentProfile();
			if (profile != null) {
				login(profile);
			} else {
				this.getProfile(AccessToken.getCurrentAccessToken(), new onGetProfileListener() {

					@Override
					public void onSuccess(Profile profile) {
						XinydUtils.logE("getProfile profile is null --> " + (profile == null));
						if (profile == null) {
							XinydUtils.logE("profile is null");
							if (fbLoginListener != null) {
								fbLoginListener.onComplete(new XinydResponse(
										XinydMid.mid("tp_user_login") << 16 | 0x111f,
										"no profile response", null));
							}
						} else {
							login(profile);
						}
					}

				});
			}
		}
	}

	/**
	 * Sends tp_user_login on a new thread because makeRequest does network I/O. If error_code is 0
	 * it builds a new XinydUser with the returned uid, makes it Constant.CURRENT_USER and stores
	 * it in the database. Any exception, including a missing error_code, is reported with low code
	 * 0x111e.
	 */
	private void login(final Profile profile) {
		final String id = profile.getId();
		final String username = profile.getName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject data = new JSONObject();
					data.put("name", username);
					// Only the name comes from the profile; email and gender are always sent
					// empty, and the same JSON becomes the stored Facebook tp data.
					data.put("email", "");
					data.put("gender", "");

					Map<String, String> params = new HashMap<String, String>();

					params.put("tp_code", "fb");
					params.put("tp_data", data.toString());
					params.put("tp_user_id", id);
					params.put("game_id", String.valueOf(Constant.gameID));
					params.put("tp_app_id", Constant.fbAppID);
					// This fallback is needed when login is reached from an existing SDK session,
					// where loginOnSuccess never filled Constant.fbAccessToken.
					String token = "";
					// Falls back to the SDK's current token when no token is cached in Constant,
					// as happens when login is reached from an existing SDK session.
					if (Constant.fbAccessToken == null || Constant.fbAccessToken.getToken() == null) {
						token = AccessToken.getCurrentAccessToken().getToken();
					} else {
						token = Constant.fbAccessToken.getToken();
					}
					params.put("access_token", token);

					// The previous user's session is cleared before the request, and a failed
					// login leaves CURRENT_USER in place with that session still cleared.
					Constant.CURRENT_USER.getSession().clearSession();
					String result = XinydUtils.makeRequest(Constant.platformURL, params,
							XinydMid.mid("tp_user_login"));
					XinydUtils.logE("tp_user_login res: " + result);

					JSONObject resultObject = new JSONObject(result);
					int error_code = resultObject.getInt("error_code");
					if (error_code == 0) {
						SDKLog.writeLogTOFile("new facebook login success, result: " + resultObject.toString(), 0);
						XinydDebug.log(TAG, "facebook normal login success", 2);
						String user_id = resultObject.getString("uid");
						XinydUser newUser = new XinydUser();
						newUser.setUserId(user_id);
						// The session is derived from the same params that were sent, so it must
						// be built after every param is in place.
						newUser.setSession(XinydUtils.getLoginSession(params, XinydMid.mid("tp_user_login"), 0));
						// Stored in seconds, not milliseconds.
						newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
						newUser.setUserType(XinydUserType.TYPE_FACEBOOK);
						newUser.addTpUser(XinydUserType.TYPE_FACEBOOK, id, data.toString());
						Constant.CURRENT_USER = newUser;
						UserDBManager.insertUser(mContext, newUser);

						// optInt's default of -1 means a missing is_reg is tracked as a login, not
						// a registration.
						if (resultObject.optInt("is_reg", -1) == 1) {
							XinydTracking.registerTracking(newUser);
						}else {
							XinydTracking.loginTracking(newUser);
						}

						if (fbLoginListener != null) {
							// A success code has only the module id in the upper bits and nothing
							// in the low 16 bits.
							fbLoginListener.onComplete(new XinydResponse(
									XinydMid.mid("tp_user_login") << 16, "login success", null));
						}
					} else {
						SDKLog.writeLogTOFile("new facebook login failed, result: " + resultObject.toString(), 0);
						XinydUtils.logE("fb login error_code != 0");
						String msg = resultObject.optString("error_msg", "login fail");
						XinydDebug.log(TAG, "error_code != 0", 2);
						if (fbLoginListener != null) {
							fbLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")
									<< 16 | 0x11b, msg, null));
						}
					}
				} catch (Exception e) {
					SDKLog.writeLogTOFile("new facebook login failed exception", 0);
					if (fbLoginListener != null) {
						fbLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login")
								<< 16 | 0x111e,
								XinydUtils.getWords("exception"), null));
					}
				}
			}
		}).start();
	}

	/**
	 * Unlike login, this always starts the SDK login dialog, even when a token exists.
	 */
	public void bind(int loginMode, FacebookInterface.OnBindCompleteListener onBindCompleteListener) {
		this.loginMode = loginMode;
		fbBindListener = onBindCompleteListener;
		LoginManager.getInstance().logInWithReadPermissions(Constant.activity, Arrays.asList("public_profile", "email"));
	}

	/**
	 * The first of two bind steps. It needs a logged-in platform user (non-empty uid) and checks
	 * it with get_user_tp_info. On error_code 0 it attaches the Facebook id and name to
	 * CURRENT_USER, saves them to the database, and then calls bind() on the UI thread for the
	 * actual tp_user_bind request.
	 */
	private void bind(Profile profile) {
		final String id = profile.getId();
		final String username = profile.getName();
		try {
			JSONObject bindInfoJSON = new JSONObject();
			bindInfoJSON.put("tp_user_id", id);
			bindInfoJSON.put("tp_code", "fb");
			bindInfoJSON.put("tp_nickname", username);
			bindInfo = bindInfoJSON.toString();
			XinydUtils.logE("fb bindInfoJSON: " + bindInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		XinydUtils.logE("fb bind id: " + id + ", name: " + username);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					((Activity) mContext).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								waitingDialog = XinydUtils.createLoadingDialog(mContext, XinydUtils.getWords("loading"));
								if (waitingDialog != null && !waitingDialog.isShowing()) {
									waitingDialog.show();
								}
							} catch (Exception e) {
							}
						}
					});

				} catch (Exception e1) {
				}
				// An empty uid means no platform user is logged in; it is reported with the same
				// low code 0x2130 used when no profile is found.
				if (!Constant.CURRENT_USER.getUserId().equals("")) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("uid", Constant.CURRENT_USER.getUserId());

					params.put("tp_code", "fb");
					params.put("tp_app_id", Constant.fbAppID);

					try {
						// This JSON is not sent in this request; it is stored as the Facebook tp
						// data, and bind() later sends it as tp_data.
						JSONObject data = new JSONObject();
						data.put("name", username);
						data.put("email", "");
						data.put("gender", "");

						String r = XinydUtils.makeRequest(Constant.platformURL, params,
								XinydMid.mid("get_user_tp_info"));
						XinydUtils.logE("get_user_tp_info result: " + r);
						JSONObject rJsonObject = new JSONObject(r);
						int retcode = rJsonObject.getInt("error_code");
						if (retcode == 0) {
							SDKLog.writeLogTOFile("new facebook get_user_tp_info success, result: " + rJsonObject.toString(), 0);
							XinydDebug.log(TAG, "用户账户正确，准备绑定", 2);
							Constant.CURRENT_USER.addTpUser(XinydUserType.TYPE_FACEBOOK, id, data.toString());
							UserDBManager.updateUserTpAccount(mContext, Constant.CURRENT_USER.getUserId(),
									String.valueOf(XinydUserType.TYPE_FACEBOOK), Constant.CURRENT_USER.getTpUser(XinydUserType.TYPE_FACEBOOK));
							Constant.CURRENT_USER.show();

							if (waitingDialog != null && waitingDialog.isShowing()) {
								waitingDialog.dismiss();
							}
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									NewFBFunction.this.bind();
								}
							});
						} else {
							SDKLog.writeLogTOFile("new facebook get_user_tp_info failed, result: " + rJsonObject.toString(), 0);
							String msg = rJsonObject.optString("error_msg", "user not exists");
							XinydDebug.log(TAG, "用户uid不存在", 2);
							if (waitingDialog != null && waitingDialog.isShowing()) {
								waitingDialog.dismiss();
							}
							XinydUtils.logE("fb bind failed: uid not exist");
							if (fbBindListener != null) {
								fbBindListener.onComplete(
										new XinydResponse(XinydMid.mid("get_user_tp_info") << 16
												| 0x2130, msg, ""));
							}
						}
					} catch (IOException e) {
						SDKLog.writeLogTOFile("new facebook get_user_tp_info failed io exception", 0);
						XinydDebug.log(TAG, "facebook bind get a exception", 2);
						if (fbBindListener != null) {
							fbBindListener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")
									<< 16 | 0x113e,
									XinydUtils.getWords("exception"), null));
						}
						e.printStackTrace();
					} catch (JSONException e) {
						SDKLog.writeLogTOFile("new facebook get_user_tp_info failed json exception", 0);
						XinydDebug.log(TAG, "facebook bind get a exception", 2);
						if (fbBindListener != null) {
							fbBindListener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info")
									<< 16 | 0x113e,
									XinydUtils.getWords("exception"), null));
						}
						e.printStackTrace();
					} finally {
						if (waitingDialog != null && waitingDialog.isShowing()) {
							waitingDialog.dismiss();
						}
					}

				} else {
					SDKLog.writeLogTOFile("new facebook get_user_tp_info failed: uid not exist", 0);
					if (waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
					XinydUtils.logE("fb bind failed: uid not exist");
					if (fbBindListener != null) {
						fbBindListener.onComplete(new XinydResponse(
								XinydMid.mid("get_user_tp_info") << 16 | 0x2130,
								"uid not exist", null));
					}
				}
			}
		}).start();
	}

	/**
	 * The second bind step: it sends tp_user_bind with the token, the platform uid and the
	 * Facebook id and tp_data that bind(Profile) stored on CURRENT_USER. Calling it directly needs
	 * that stored Facebook entry. The failure code ORs 0xe, 0x1000 and 0x130 into 0x113e.
	 */
	public void bind() {
		XinydDebug.log(TAG, "bind 操作开始", 2);
		Constant.CURRENT_USER.show();
		final String user_app_id = Constant.CURRENT_USER.getFacebookUserId();
		// binding needs the user's facebook id
		if (user_app_id == null || "".equals(user_app_id)) {
			SDKLog.writeLogTOFile("new facebook bind failed: user has no app id", 0);
			XinydDebug.log(TAG, "user app id 为空！！", 2);
			XinydUtils.logE("fb bind failed: user has no app id");
			if (fbBindListener != null) {
				fbBindListener.onComplete(
						new XinydResponse(XinydMid.mid("tp_user_bind") << 16 | 0xe | 0x1000
								| 0x130, XinydUtils.getWords("exception"), null));
			}
		} else {
			waitingDialog = XinydUtils.createLoadingDialog(mContext, XinydUtils.getWords("loading"));
			if (waitingDialog != null && !waitingDialog.isShowing()) {
				waitingDialog.show();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					// The returned user type is not used.
					Constant.CURRENT_USER.getUserType();
					try {
						String token = "";
						// Same token fallback as login: the cached Constant token first, then the
						// SDK's current token.
						if (Constant.fbAccessToken == null) {
							token = AccessToken.getCurrentAccessToken().getToken();
						} else if (Constant.fbAccessToken.getToken() == null) {
							token = AccessToken.getCurrentAccessToken().getToken();
						} else {
							token = Constant.fbAccessToken.getToken();
						}
						params.put("access_token", token);
						params.put("uid", Constant.CURRENT_USER.getUserId());
						params.put("tp_code", "fb");
						String tp_data = Constant.CURRENT_USER.getTpUser(XinydUserType.TYPE_FACEBOOK).getTpData();
						params.put("tp_data", tp_data);
						params.put("tp_user_id", user_app_id);
						params.put("tp_app_id", Constant.fbAppID);
						XinydDebug.log(TAG, "tp_data:" + tp_data, 1);
						String r = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("tp_user_bind"));
						XinydDebug.log(TAG, "reponsefrom server:" + r, 1);
						JSONObject rJsonObject = new JSONObject(r);
						int retcode = rJsonObject.getInt("error_code");
						if (retcode == 0) {
							SDKLog.writeLogTOFile("new facebook bind success, result: " + rJsonObject.toString(), 0);
							if (fbBindListener != null) {
								XinydUtils.logE("facebook bind success");
								// The payload is the bindInfo JSON built in bind(Profile).
								fbBindListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind")
										<< 16, "bind success", bindInfo));
							}
						} else {
							SDKLog.writeLogTOFile("new facebook bind failed, result: " + rJsonObject.toString(), 0);
							String msg = rJsonObject.optString("error_msg");
							XinydUtils.logE("fb bind failed: error_code != 0");
							if (fbBindListener != null) {
								// 0x130 | 0xb gives low code 0x13b; the server's player_info is
								// passed as the payload.
								fbBindListener.onComplete(new XinydResponse(
										XinydMid.mid("tp_user_bind") << 16 | 0x130 | 0xb,
										msg, rJsonObject.optString("player_info", "")));
							}

						}
					} catch (IOException e) {
						e.printStackTrace();
						SDKLog.writeLogTOFile("new facebook bind failed io exception", 0);
						XinydUtils.logE("fb bind failed: network error");
						if (fbBindListener != null) {
							fbBindListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind") << 16
									| 0xe | 0x1000 | 0x130, XinydUtils.getWords("exception"), null));
						}
						// The finally block still runs after this return, so the dialog is
						// dismissed on error too.
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						SDKLog.writeLogTOFile("new facebook bind failed json exception", 0);
						XinydUtils.logE("fb bind failed: network error");
						if (fbBindListener != null) {
							fbBindListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind") << 16
									| 0xe | 0x1000 | 0x130, XinydUtils.getWords("exception"), null));
						}
						return;
					} finally {
						if (waitingDialog != null && waitingDialog.isShowing()) {
							waitingDialog.dismiss();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * An empty or null serverId is rejected at once with code -1 and no login dialog; otherwise
	 * the lookup runs in loginOnSuccess after the SDK login.
	 */
	public void checkInfo(String serverId, int loginMode, FacebookInterface.OnCheckInfoListener onCheckInfoListener) {
		this.serverId = serverId;
		this.loginMode = loginMode;
		fbCheckInfoListener = onCheckInfoListener;
		if (!TextUtils.isEmpty(serverId)) {
			LoginManager.getInstance().logInWithReadPermissions(Constant.activity, Arrays.asList("public_profile", "email"));
		}else {
			XinydUtils.logE("check facebook info failed: serverId is null");
			if (fbCheckInfoListener != null) {
				fbCheckInfoListener.onComplete(null, "check facebook info failed: serverId is null", -1, null);
			}
		}
	}

	/**
	 * Asks the server for the player linked to this Facebook id with
	 * get_player_info_by_tp_user_id. Code 0 returns player_info in the response. Code 9 also
	 * returns a response holding player_info and error_msg. Any other code returns a null
	 * response, and an exception is passed to the listener with code -1.
	 */
	private void checkInfo(final Profile profile) {
		final String tp_user_id = profile.getId();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					((Activity) mContext).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Shows only a dialog left from an earlier bind, and never when
							// Constant.mode is "anonymous_only".
							if (waitingDialog != null && !waitingDialog.isShowing() && !Constant.mode.equals("anonymous_only")) {
								waitingDialog.show();
							}
						}

					});

					Map<String, String> params = new HashMap<String, String>();
					params.put("tp_code", "fb");
					// The value "-1" means no server filter, so server_id is left out of the
					// request.
					if (!serverId.equals("-1")) {
						params.put("server_id", serverId);
					}
					params.put("tp_user_id", tp_user_id);
					params.put("tp_app_id", Constant.fbAppID);
					String res = XinydUtils.makeRequest(Constant.platformURL, params,
							XinydMid.mid("get_player_info_by_tp_user_id"), false);
					XinydUtils.logE("get_player_info_by_tp_user_id : " + res);
					JSONObject json = new JSONObject(res);
					// A missing error_code becomes -1 and takes the generic failure branch.
					int errorCode = json.optInt("error_code", -1);
					if (errorCode == 0) {
						SDKLog.writeLogTOFile("new facebook check info success, result: " + res, 0);
						String playerInfo = json.optString("player_info", "");
						XinydUtils.logE("facebook check info success");
						if (fbCheckInfoListener != null) {
							fbCheckInfoListener.onComplete(new XinydResponse(0, "", playerInfo), "check info success",
									errorCode, null);
						}
					} else {
						if (errorCode == 9) {
							SDKLog.writeLogTOFile("new facebook check info failed, result: " + res, 0);
							String playerInfo = json.optString("player_info", "");
							String errorMsg = json.optString("error_msg", "");
							if (fbCheckInfoListener != null) {
								fbCheckInfoListener.onComplete(new XinydResponse(errorCode, errorMsg, playerInfo), errorMsg,
										errorCode, null);
							}
						} else {
							SDKLog.writeLogTOFile("new facebook check info failed, result: " + res, 0);
							XinydUtils.logE("getTpUserGameInfo failed, errorCode ！= 0");
							if (fbCheckInfoListener != null) {
								fbCheckInfoListener.onComplete(null, json.optString("error_msg", ""), errorCode, null);
							}
						}
					}
				} catch (Exception e) {
					SDKLog.writeLogTOFile("new facebook check info failed, exception", 0);
					XinydUtils.logE("getTpUserGameInfo failed, Exception");
					if (fbCheckInfoListener != null) {
						fbCheckInfoListener.onComplete(null, "check info failed", -1,
								e);
					}
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Always starts the SDK login dialog; the token is sent in updateToken(Profile) once the login
	 * succeeds.
	 */
	public void updateToken(int loginMode, FacebookInterface.OnUpdateTokenListener listener) {
		this.loginMode = loginMode;
		fbUpdateTokenListener = listener;
		LoginManager.getInstance().logInWithReadPermissions(Constant.activity, Arrays.asList("public_profile", "email"));
	}

	/**
	 * Sends the Facebook token to update_third_token for the current platform uid. If the server
	 * returns a non-zero code it logs out of Facebook before reporting, so the next attempt starts
	 * a fresh login; a thrown exception reports -101 without logging out.
	 */
	private void updateToken(final Profile profile) {
		final String tp_user_id = profile.getId();
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", Constant.CURRENT_USER.getUserId());
				params.put("tp_user_id", tp_user_id);
				params.put("tp_app_id", Constant.fbAppID);
				params.put("tp_code", "fb");
				String token = "";
				// Reached only through loginOnSuccess, which stores Constant.fbAccessToken when
				// the login result carries a token.
				if (Constant.fbAccessToken.getToken() == null) {
					token = AccessToken.getCurrentAccessToken().getToken();
				} else {
					token = Constant.fbAccessToken.getToken();
				}
				params.put("access_token", token);
				try {
					String res = XinydUtils.makeRequest(Constant.platformURL, params,
							XinydMid.mid("update_third_token"));
					XinydUtils.logE("update fb token res:" + res);
					JSONObject json = new JSONObject(res);
					int errorCode = json.optInt("error_code", -1);
					if (errorCode == 0) {
						SDKLog.writeLogTOFile("new facebook update token success, result: " + res, 0);
						if (fbUpdateTokenListener != null) {
							fbUpdateTokenListener.onSuccess();
						}
					} else {
						SDKLog.writeLogTOFile("new facebook update token failed, result: " + res, 0);
						String msg = json.optString("error_msg", "unknown error");
						logout();
						if (fbUpdateTokenListener != null) {
							fbUpdateTokenListener.onError(errorCode, msg);
						}
					}
				} catch (Exception e) {
					SDKLog.writeLogTOFile("new facebook update token failed, exception", 0);
					if (fbUpdateTokenListener != null) {
						fbUpdateTokenListener.onError(-101,
								XinydUtils.getWords("exception"));
					}
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Sets loginMode to route later SDK login errors and cancels to fbInviteFriendsListener, then
	 * goes straight to fbInviteFriends.
	 */
	public void inivteFriends(int loginMode, final String message, final String friendsId,
			Xinyd.OnFbInviteFriendsListener listener) {
		this.loginMode = loginMode;
		fbInviteFriendsListener = listener;
		fbInviteFriends(message, friendsId, listener);
	}

	/**
	 * Without a cached token, it asks FacebookUtils.getFbTokenFromServer for one and waits on a
	 * thread that checks every 500 ms until either the token or the failure flag is set, then
	 * calls itself again or reports -4005. With a token, it shows a GameRequestDialog on the UI
	 * thread.
	 */
	public void fbInviteFriends(final String message, final String friendsId, final Xinyd.OnFbInviteFriendsListener listener) {
		if (Constant.fbAccessToken == null) {
			FacebookUtils.getFbTokenFromServer();
			new Thread() {
				@Override
				public void run() {
					while (true) {
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (Constant.fbAccessToken != null || Constant.isUpdateFbTokenFailed) {
							break;
						}
					}
					if (Constant.isUpdateFbTokenFailed) {
						if (listener != null) {
							listener.onFailed(-4005, Constant.updateFbTokenMessage);
						}
					} else {
						// The token is now set, so this second call takes the branch that shows
						// the dialog.
						fbInviteFriends(message, friendsId, listener);
					}
				}
			}.start();
		} else {
			Constant.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The cached token becomes the SDK's current token before the dialog opens, so
					// the request is made under that session.
					AccessToken.setCurrentAccessToken(Constant.fbAccessToken);
					// refresh current access token
					AccessToken.refreshCurrentAccessTokenAsync();
					GameRequestContent content = new GameRequestContent.Builder().setMessage(message).setTo(friendsId)
							.build();
					GameRequestDialog requestDialog = new GameRequestDialog(Constant.activity);
					// A new dialog and callback are registered on the shared callbackManager for
					// each invitation, and the result goes straight to the listener passed in, not
					// to the static one.
					requestDialog.registerCallback(Constant.callbackManager,
							new FacebookCallback<GameRequestDialog.Result>() {
								public void onSuccess(GameRequestDialog.Result result) {
									if (listener != null) {
										listener.onSuccess();
									}
								}

								public void onCancel() {
									if (listener != null) {
										// Cancel uses -5001 and error uses -233, the same code
										// loginOnError uses for invite mode.
										listener.onFailed(-5001, "user cancel");
									}
								}

								public void onError(FacebookException error) {
									if (listener != null) {
										listener.onFailed(-233, "unknow error");
									}
								}
							});
					requestDialog.show(content);
				}
			});
		}
	}

	/**
	 * Stores the listener, player_id and type so the share callback registered in initFacebookSDK
	 * can report and record the result. The dialog needs initFacebookSDK to have created
	 * Constant.fbShareDialog.
	 */
	public void share(boolean isToApp, String homePage, String title, String link, String des, String img_link,
			String tag, String quote, String player_id, String type, Xinyd.OnFbShareWithHashTagListener listener) {
		fbShareListener = listener;
		this.playerId = player_id;
		this.type = type;
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			try {
				ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder();
				String contentUrl;

				// With no homePage the shared URL is Constant.platformURL and the title,
				// description, image and redirect link are not used.
				if (TextUtils.isEmpty(homePage)) {
					contentUrl = Constant.platformURL;
				} else {
					// homePage is used as a plain prefix, so it must end with its path separator:
					// a homePage of "H" gives "Hfb_share.php?use_app_link=1&title=...".
					contentUrl = homePage + "fb_share.php?";
					contentUrl += "use_app_link=" + (isToApp ? "1" : "0");
					// Each value is URL-encoded as UTF-8 (a space becomes "+"). A null title,
					// description, image or link throws here; the catch only prints it, so no
					// dialog is shown and the listener is not called.
					contentUrl += "&title=" + URLEncoder.encode(title, "utf-8");
					contentUrl += "&description=" + URLEncoder.encode(des, "utf-8");
					contentUrl += "&image=" + URLEncoder.encode(img_link, "utf-8");
					contentUrl += "&app_id=" + URLEncoder.encode(Constant.fbAppID, "utf-8");
					contentUrl += "&redirect_url=" + URLEncoder.encode(link, "utf-8");
				}
				XinydUtils.logE("contentUrl: " + contentUrl);

				linkContentBuilder.setContentUrl(Uri.parse(contentUrl));

				// The hashtag and quote are optional and are added only when non-empty.
				if (!TextUtils.isEmpty(tag)) {
					ShareHashtag shareHashtag = new ShareHashtag.Builder().setHashtag(tag).build();

					linkContentBuilder.setShareHashtag(shareHashtag);
				}

				if (!TextUtils.isEmpty(quote)) {
					linkContentBuilder.setQuote(quote);
				}

				ShareLinkContent linkContent = linkContentBuilder.build();
				// The result comes back through the share callback registered in initFacebookSDK,
				// not through this method.
				Constant.fbShareDialog.show(linkContent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// When the share dialog cannot show link content, the listener is told at once and
			// recordShareData is not called.
			listener.onFailed();
		}
	}

	/**
	 * Gets the fetched profile, or null when the Graph response has no id.
	 */
	public interface onGetProfileListener {
		void onSuccess(Profile profile);
	}

	/**
	 * Runs an asynchronous Graph "me" request for the id and name fields. It builds a Profile
	 * holding only the id and name, with the other name fields empty and no link, makes it the
	 * SDK's current profile and passes it to the listener.
	 */
	public void getProfile(AccessToken accessToken, final onGetProfileListener listener) {
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject jsonObject,
					GraphResponse response) {
				try {
					String id = jsonObject != null ? jsonObject.optString("id", "") : "";
					String name = jsonObject != null ? jsonObject.optString("name", "") : "";
					Profile profile = null;
					// An empty or missing id, including a null JSON body, leaves profile null.
					if (!TextUtils.isEmpty(id)) {
						profile = new Profile(id, "", "", "", name, null);
					}
					// A null profile here also clears the SDK's current profile, so later
					// Profile.getCurrentProfile calls also return null.
					Profile.setCurrentProfile(profile);
					// An exception thrown by the listener is caught and printed below; the
					// listener is not called again.
					listener.onSuccess(profile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * getInstance uses this to decide whether the singleton can be reused.
	 */
	public Context getContext() {
		return mContext;
	}
}
