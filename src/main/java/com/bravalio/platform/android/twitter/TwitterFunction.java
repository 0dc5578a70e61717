/*
 * Signs the user in to Twitter through the Twitter SDK, then acts on the stored loginMode.
 * Depending on the mode it logs in to the platform, binds Twitter to the current platform user,
 * fetches player info by Twitter user id, or opens the tweet composer. The public entry points
 * (login, bind, checkInfo, twitterShare) each set loginMode and a listener, then either reuse an
 * existing session or call twitterLogin. On success, twitterLogin's callback stores the session
 * and result and hands off to handlerResultByLoginMode. Each server exchange runs on its own
 * thread and reports only to the listener for the current mode. initTwitter configures the SDK,
 * and the host activity forwards onActivityResult so the auth client receives the sign-in outcome.
 */
package com.bravalio.platform.android.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydFileUtils;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TwitterFunction {

	/**
	 * Values stored in loginMode and matched in every listener check and in the
	 * handlerResultByLoginMode switch.
	 */
	public class TwitterLoginMode {
		public static final int LOGIN_MODE_NOMAL = 0;
		public static final int LOGIN_MODE_BIND = 1;
		public static final int LOGIN_MODE_CHECK_INFO = 2;
		public static final int LOGIN_MODE_SHARE = 3;
	}

	private Activity mActivity = null;
	private static TwitterFunction mTwitterFunction = null;
	/**
	 * Stays -1 until an entry point sets it, and -1 falls to the switch default, which does
	 * nothing. A later entry call changes how a pending sign-in result is handled.
	 */
	private int loginMode = -1;

	private Xinyd.XydLoginListener onTwitterLoginListener;
	private Xinyd.TpBindListener onTwitterBindListener;
	private Xinyd.GetTpUserGameInfoListener onTwitterCheckInfoListener;

	/**
	 * Only checkInfo overwrites this, and only with a non-null value; the value "-1" causes
	 * server_id to be left out of the request.
	 */
	private String serverId = "";
	private String message;
	private String imgUri;
	private String hashTag;
	private TwitterAuthClient mTwitterAuthClient;
	/**
	 * Cached after the first successful sign-in. login reuses it and skips authorization, while
	 * bind and checkInfo always authorize again.
	 */
	private Result<TwitterSession> result;
	private TwitterSession session;

	public TwitterFunction(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * @return:the instance of TwitterFunction
	 */
	public static TwitterFunction getInstance(Activity activity) {
		// Keeps one instance per activity. The same activity (by equals) gets the existing object;
		// a different one replaces it, discarding the cached result, session and listeners.
		if (mTwitterFunction == null) {
			mTwitterFunction = new TwitterFunction(activity);
			return mTwitterFunction;
		} else {
			if (activity.equals(mTwitterFunction.getActivity())) {
				return mTwitterFunction;
			} else {
				mTwitterFunction = null;
				mTwitterFunction = new TwitterFunction(activity);
				return mTwitterFunction;
			}
		}
	}

	private Activity getActivity() {
		return this.mActivity;
	}

	public static void initTwitter(Activity activity) {
		// Below API 15 the SDK is never initialized; twitterLogin has the same gate and reports
		// failure instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			return;
		}
		TwitterConfig config = new TwitterConfig.Builder(activity).logger(new DefaultLogger(Log.DEBUG))
				.twitterAuthConfig(new TwitterAuthConfig(Constant.twitterAppKey, Constant.twitterAppSecret)).debug(true).build();
		Twitter.initialize(config);
	}

	private void twitterLogin() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// The -101 error goes only to the listener matching the current mode; share mode gets
			// no callback on this path.
			if (onTwitterLoginListener != null && (loginMode == TwitterLoginMode.LOGIN_MODE_NOMAL)) {
				onTwitterLoginListener.onFail(-101, "Please upgrade your mobile phone system to more than Android 4.0");
			} else if (onTwitterBindListener != null && (loginMode == TwitterLoginMode.LOGIN_MODE_BIND)) {
				onTwitterBindListener.onFailed(-101, "Please upgrade your mobile phone system to more than Android 4.0", "");
			} else if (onTwitterCheckInfoListener != null && (loginMode == TwitterLoginMode.LOGIN_MODE_CHECK_INFO)) {
				onTwitterCheckInfoListener.onFailed("", -101, "Please upgrade your mobile phone system to more than Android 4.0");
			}
			return;
		}
		// The auth client is created and authorize is started on a new thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				mTwitterAuthClient = new TwitterAuthClient();
				mTwitterAuthClient.authorize(mActivity, new Callback<TwitterSession>() {

					@Override
					public void success(final Result<TwitterSession> tempResult) {
						// The session comes from the SDK session manager rather than from
						// tempResult, and twitterShare later passes it to the composer.
						session = TwitterCore.getInstance().getSessionManager().getActiveSession();
						result = tempResult;
						handlerResultByLoginMode(tempResult);
					}

					@Override
					public void failure(TwitterException exception) {
						XinydUtils.logE("twitter exception: " + exception.getMessage());
						// Sends an authorization failure to the listener for the current mode;
						// share mode uses the static listener kept in Constant.
						if (onTwitterLoginListener != null && (loginMode == TwitterLoginMode.LOGIN_MODE_NOMAL)) {
							onTwitterLoginListener.onFail(-101, XinydUtils.getWords("exception"));
						} else if (onTwitterBindListener != null && (loginMode == TwitterLoginMode.LOGIN_MODE_BIND)) {
							onTwitterBindListener.onFailed(-101, XinydUtils.getWords("exception"), "");
						} else if (onTwitterCheckInfoListener != null && (loginMode == TwitterLoginMode.LOGIN_MODE_CHECK_INFO)) {
							onTwitterCheckInfoListener.onFailed("", -101, XinydUtils.getWords("exception"));
						} else if (Constant.onTwitterShareListener != null && (loginMode == TwitterLoginMode.LOGIN_MODE_SHARE)) {
							Constant.onTwitterShareListener.onFailure();
						}
					}

				});
			}

		}).start();
	}

	private void handlerResultByLoginMode(Result<TwitterSession> result) {
		// Read before the switch so the worker threads below capture them as final locals.
		final String name = result.data.getUserName();
		final String tp_user_id = String.valueOf(result.data.getUserId());
		final String access_token = result.data.getAuthToken().token;
		switch (loginMode) {
			case TwitterLoginMode.LOGIN_MODE_SHARE:
				twitterShare();
				break;
			case TwitterLoginMode.LOGIN_MODE_CHECK_INFO:
				new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									Map<String, String> params = new HashMap<String, String>();
									params.put("tp_code", "twitter");
									// "-1" means no server filter, so the lookup is by Twitter
									// user id alone.
									if (!serverId.equals("-1")) {
										params.put("server_id", serverId);
									}
									params.put("tp_user_id", tp_user_id);
									String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_player_info_by_tp_user_id"), false);
									XinydUtils.logE("get_player_info_by_tp_user_id : " + res);
									JSONObject json = new JSONObject(res);
									int errorCode = json.optInt("error_code", -1);
									// Error code 0 passes player_info to onSuccess, and code 9
									// still passes player_info but to onFailed. Any other code, or
									// -1 when error_code is absent, passes null info.
									if (errorCode == 0) {
										String playerInfo = json.optString("player_info", "");
										if (onTwitterCheckInfoListener != null) {
											onTwitterCheckInfoListener.onSuccess(playerInfo);
										}
									} else if (errorCode == 9) {
										String playerInfo = json.optString("player_info", "");
										String errorMsg = json.optString("error_msg", "");
										if (onTwitterCheckInfoListener != null) {
											onTwitterCheckInfoListener.onFailed(playerInfo, errorCode, errorMsg);
										}
									} else {

										if (onTwitterCheckInfoListener != null) {
											onTwitterCheckInfoListener.onFailed(null, errorCode, json.optString("error_msg", ""));
										}
									}
								} catch (Exception e) {
									if (onTwitterCheckInfoListener != null) {
										onTwitterCheckInfoListener.onException(e);
									}
								}
							}
						}).start();
				break;
			case TwitterLoginMode.LOGIN_MODE_NOMAL:
				new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									JSONObject data = new JSONObject();
									data.put("name", name);
									data.put("email", "");
									data.put("gender", "");
									Map<String, String> params = new HashMap<String, String>();
									params.put("tp_code", "twitter");
									params.put("tp_data", data.toString());
									params.put("tp_user_id", tp_user_id);
									params.put("tp_app_id", Constant.twitterAppKey);
									params.put("access_token", access_token);
									// The current user's session is cleared before the login
									// request, so the old login is dropped even when this request
									// fails.
									Constant.CURRENT_USER.getSession().clearSession();
									String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("tp_user_login"));
									XinydUtils.logE("tp_user_login res: " + result);
									JSONObject resultObject = new JSONObject(result);
									// On error_code 0 a new user replaces CURRENT_USER and is
									// saved through UserDBManager. is_reg equal to 1 counts as a
									// registration for tracking; any other value counts as a
									// login.
									if (resultObject.optInt("error_code", -1) == 0) {
										// handle login result 
										String user_id = resultObject.getString("uid");
										XinydUser newUser = new XinydUser();
										newUser.setUserId(user_id);
										newUser.setSession(XinydUtils.getLoginSession(params, XinydMid.mid("tp_user_login"), 0));
										// Stored in whole seconds, e.g. 1500000000123 ms becomes
										// 1500000000.
										newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
										newUser.setUserType(XinydUserType.TYPE_TWITTER);
										newUser.addTpUser(XinydUserType.TYPE_TWITTER, tp_user_id, data.toString());
										Constant.CURRENT_USER = newUser;
										UserDBManager.insertUser(mActivity, newUser);
										if (resultObject.optInt("is_reg", -1) == 1) {
											XinydTracking.registerTracking(newUser);
										} else {
											XinydTracking.loginTracking(newUser);
										}
										if (onTwitterLoginListener != null) {
											// The response code is the mid value shifted left 16
											// bits, e.g. a mid of 3 gives 196608.
											onTwitterLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16, "login success", null),
													Constant.CURRENT_USER);
										}
									} else {
										if (onTwitterLoginListener != null) {
											onTwitterLoginListener.onFail(-101, resultObject.optString("error_msg", "Twitter login failed"));
										}
									}
								} catch (Exception e) {
									if (onTwitterLoginListener != null) {
										// Any exception, including JSON parsing errors on the
										// reply, ends here as -233.
										onTwitterLoginListener.onFail(-233, "twitter login exception");
									}
								}
							}
						}).start();
				break;
			case TwitterLoginMode.LOGIN_MODE_BIND:
				new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Binding needs a logged-in platform user; an empty or null
									// uid fails with -3001 before any request is made.
									if (TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
										if (onTwitterBindListener != null) {
											onTwitterBindListener.onFailed(-3001, "uid not exist", "");
										}
									} else {
										Map<String, String> params = new HashMap<String, String>();
										params.put("uid", Constant.CURRENT_USER.getUserId());
										params.put("tp_code", "twitter");
										params.put("tp_app_id", Constant.twitterAppKey);
										JSONObject data = new JSONObject();
										data.put("name", name);
										data.put("email", "");
										data.put("gender", "");
										// Checks the user's third-party info first. Only
										// error_code 0 here leads to the tp_user_bind request,
										// which carries the data object built above.
										String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_user_tp_info"));
										JSONObject json_res = new JSONObject(res);
										if (json_res.optInt("error_code", -1) == 0) {
											// Bind
											Map<String, String> bindParams = new HashMap<String, String>();
											bindParams.put("access_token", access_token);
											bindParams.put("uid", Constant.CURRENT_USER.getUserId());
											bindParams.put("tp_code", "twitter");
											bindParams.put("tp_data", data.toString());
											bindParams.put("tp_user_id", tp_user_id);
											bindParams.put("tp_app_id", Constant.twitterAppKey);
											String bindRes = XinydUtils.makeRequest(Constant.platformURL, bindParams, XinydMid.mid("tp_user_bind"));
											XinydUtils.logE("bindRes: " + bindRes);
											JSONObject bindResJSON = new JSONObject(bindRes);
											if (bindResJSON.optInt("error_code", -1) == 0) {
												// On bind success the Twitter account is added to
												// the in-memory user and persisted, then the
												// listener receives a JSON string with tp_user_id,
												// tp_code and tp_nickname.
												Constant.CURRENT_USER.addTpUser(XinydUserType.TYPE_TWITTER, tp_user_id, data.toString());
												UserDBManager.updateUserTpAccount(mActivity, Constant.CURRENT_USER.getUserId(),
														String.valueOf(XinydUserType.TYPE_TWITTER), Constant.CURRENT_USER.getTpUser(XinydUserType.TYPE_TWITTER));
												Constant.CURRENT_USER.show();
												JSONObject player_info = new JSONObject();
												player_info.put("tp_user_id", tp_user_id);
												player_info.put("tp_code", "twitter");
												player_info.put("tp_nickname", name);
												if (onTwitterBindListener != null) {
													onTwitterBindListener.onComplete(player_info.toString());
												}
											} else {
												if (onTwitterBindListener != null) {
													// The server's player_info is passed on as the third
													// argument so the caller can see which account is
													// involved.
													onTwitterBindListener.onFailed(-101,
															bindResJSON.optString("error_msg", "Twitter bind failed"),
															bindResJSON.optString("player_info", ""));
												}
											}
										} else {
											if (onTwitterBindListener != null) {
												onTwitterBindListener.onFailed(-101, json_res.optString("error_msg", "Twitter bind failed"), "");
											}
										}
									}
								} catch (Exception e) {
									if (onTwitterBindListener != null) {
										// Exceptions thrown during binding are reported with code
										// -101 and the exception.
										onTwitterBindListener.onException(-101, e);
									}
								}
							}
						}).start();
				break;
			default:
				break;
		}
	}

	/**
	 * A cached sign-in result is dispatched straight away under the new mode; otherwise
	 * authorization starts.
	 */
	public void login(int loginMode, final Xinyd.XydLoginListener xydLoginListener) {
		this.loginMode = loginMode;
		onTwitterLoginListener = xydLoginListener;
		if (result != null) {
			handlerResultByLoginMode(result);
		} else {
			twitterLogin();
		}
	}

	public void bind(int loginMode, final Xinyd.TpBindListener listener) {
		this.loginMode = loginMode;
		onTwitterBindListener = listener;
		// Always starts a fresh authorization, even when a result is already cached.
		twitterLogin();
	}

	public void checkInfo(final String serverId, int loginMode, final Xinyd.GetTpUserGameInfoListener listener) {
		this.loginMode = loginMode;
		// A null serverId keeps the value from an earlier call.
		if (serverId != null) {
			this.serverId = serverId;
		}
		onTwitterCheckInfoListener = listener;
		twitterLogin();
	}

	public void twitterShare(int loginMode, String message, String imgUri, String hashTag, Xinyd.OnTwitterShareListener listener) {
		this.loginMode = loginMode;
		Constant.onTwitterShareListener = listener;
		// With no active session the user signs in first, and share mode in
		// handlerResultByLoginMode then calls twitterShare. With a session the composer opens
		// directly.
		session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		this.message = message;
		this.imgUri = imgUri;
		this.hashTag = hashTag;
		if (session == null) {
			twitterLogin();
		} else {
			twitterShare();
		}
	}

	private void twitterShare() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A null imgUri shares text only, with no image attached.
				Uri uri = imgUri == null ? null : XinydFileUtils.getImageContentUriFromInternal(new File(imgUri));

				// The composer intent carries the active session, text, optional image and
				// hashtags, and is started from this background thread.
				Intent intent = new ComposerActivity.Builder(mActivity).session(session).text(message).image(uri).hashtags(hashTag).createIntent();

				mActivity.startActivity(intent);
			}

		}).start();
	}

	/**
	* Passes the authorization result on to the Twitter auth client.
	*/
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// mTwitterAuthClient stays null until twitterLogin's thread creates it, and only results
		// whose request code matches the auth client's are forwarded.
		if (mTwitterAuthClient != null) {
			if (requestCode == mTwitterAuthClient.getRequestCode()) {
				mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
