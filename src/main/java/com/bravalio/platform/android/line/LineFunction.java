/*
 * Drives LINE sign-in through the LINE SDK and turns a successful result into one of three
 * platform server actions: logging in as a LINE user, binding LINE to the current user, or looking
 * up player info for the LINE account. A caller picks the action through login, bind or checkInfo.
 * Each stores a LineLoginMode value and a listener, then either starts the LINE login activity or,
 * in login's case, reuses a cached result. The host activity must pass the activity result to
 * onActivityResult, which caches a success and hands it to handlerResultByLoginMode; that method
 * runs the matching server requests on a new thread and reports through the stored listener. Mode
 * and listeners are shared fields, so the mode current when a result arrives decides which
 * listener hears of it.
 */
package com.bravalio.platform.android.line;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LineFunction {

	/**
	 * Activity used to launch the LINE login screen and as the context for UserDBManager writes;
	 * it also keys the shared instance in getInstance.
	 */
	private Activity mActivity;
	private static LineFunction mLineFunction;
	private Xinyd.XydLoginListener onLineLoginListener;
	private Xinyd.TpBindListener onLineBindListener;
	private Xinyd.GetTpUserGameInfoListener onLineCheckInfoListener;
	/**
	 * Last successful LINE login result; it is set only in onActivityResult on SUCCESS and never
	 * cleared here, so later login calls on the same instance reuse it.
	 */
	private LineLoginResult result;
	/**
	 * Holds one of the LineLoginMode values; -1 matches none of them, so a result arriving before
	 * any mode is set reaches no listener.
	 */
	private int loginMode = -1;
	/**
	 * Server id for checkInfo; the value "-1" means no server_id parameter is sent.
	 */
	private String serverId = "";

	public LineFunction(Activity activity) {
		mActivity = activity;
	}

	private Activity getActivity() {
		return mActivity;
	}

	/**
	 * Keeps one shared instance per activity. The same activity (compared with equals) gets it
	 * back; a different one replaces it with a fresh instance, which drops the old cached result,
	 * listeners and mode.
	 */
	public static LineFunction getInstance(Activity activity) {
		if (mLineFunction == null) {
			mLineFunction = new LineFunction(activity);
			return mLineFunction;
		} else {
			if (activity.equals(mLineFunction.getActivity())) {
				return mLineFunction;
			} else {
				mLineFunction = null;
				mLineFunction = new LineFunction(activity);
				return mLineFunction;
			}
		}
	}
	
	private void lineLogin() {
		// LINE login runs only on API level 15 or above; older devices get an immediate -101
		// failure instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				Intent loginIntent = LineLoginApi.getLoginIntent(
						mActivity, Constant.lineChannelID);
				// Request code 530 marks the LINE login; the result reaches this class only if the
				// host activity forwards it to onActivityResult.
				mActivity.startActivityForResult(loginIntent, 530);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Only the listener matching the current mode is told, and if that listener is null
			// nothing is reported.
			if (onLineLoginListener != null && loginMode == LineLoginMode.LOGIN_MODE_NOMAL) {
				onLineLoginListener
						.onFail(-101,
								"Please upgrade your mobile phone system to more than Android 4.0");
			} else if (onLineBindListener != null && loginMode == LineLoginMode.LOGIN_MODE_BIND) {
				onLineBindListener
						.onFailed(
								-101,
								"Please upgrade your mobile phone system to more than Android 4.0",
								"");
			} else if (onLineCheckInfoListener != null && loginMode == LineLoginMode.LOGIN_MODE_CHECK_INFO) {
				onLineCheckInfoListener
				.onFailed("", -101,
						"Please upgrade your mobile phone system to more than Android 4.0");
			}
		}
	}
	
	public void login(int type,
			Xinyd.XydLoginListener onLineLoginListener) {
		this.loginMode = type;
		this.onLineLoginListener = onLineLoginListener;
		// reuse the previous LINE login result instead of starting a new login
		if (result != null) {
			XinydUtils.logE("line login result is not null");
			handlerResultByLoginMode(result);
		} else {
			XinydUtils.logE("line login result is null");
			lineLogin();
		}
	}
	
	/**
	 * Unlike login, bind never reuses the cached result and always opens the LINE login screen.
	 */
	public void bind(int mode,
			Xinyd.TpBindListener linebindlistener) {
		this.onLineBindListener = linebindlistener;
		this.loginMode = mode;
		lineLogin();
	}
	
	/**
	 * Like bind, this always starts a fresh LINE login; the stored serverId is read later on the
	 * worker thread.
	 */
	public void checkInfo(String serverId, int mode,
			Xinyd.GetTpUserGameInfoListener onLineCheckInfoListener) {
		this.loginMode = mode;
		this.serverId = serverId;
		this.onLineCheckInfoListener = onLineCheckInfoListener;
		lineLogin();
	}

	/**
	 * Neither requestCode nor resultCode is read; the outcome comes only from the Intent via the
	 * LINE SDK. Failures map to -5001 on cancel and -101 otherwise, each sent to the listener of
	 * the current mode.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LineLoginResult tempResult = LineLoginApi.getLoginResultFromIntent(data);
		switch (tempResult.getResponseCode()) {
		case SUCCESS:
			// Caching here lets a later login call skip the LINE screen.
			result = tempResult;
			handlerResultByLoginMode(tempResult);
			break;
		case CANCEL:
			if (onLineLoginListener != null && loginMode == LineLoginMode.LOGIN_MODE_NOMAL) {
				onLineLoginListener.onFail(-5001, "cancel");
			} else if (onLineBindListener != null && loginMode == LineLoginMode.LOGIN_MODE_BIND) {
				onLineBindListener.onFailed(-5001, "cancel", "");
			} else if (onLineCheckInfoListener != null && loginMode == LineLoginMode.LOGIN_MODE_CHECK_INFO) {
				onLineCheckInfoListener.onFailed("",
						-5001, "cancel");
			}
			break;
		default:
			if (onLineLoginListener != null && loginMode == LineLoginMode.LOGIN_MODE_NOMAL) {
				onLineLoginListener
						.onFail(-101,
								XinydUtils.getWords("exception"));
			} else if (onLineBindListener != null && loginMode == LineLoginMode.LOGIN_MODE_BIND) {
				onLineBindListener
						.onFailed(-101,
								XinydUtils.getWords("exception"), "");
			} else if (onLineCheckInfoListener != null && loginMode == LineLoginMode.LOGIN_MODE_CHECK_INFO) {
				onLineCheckInfoListener
				.onFailed("", -101,
						XinydUtils.getWords("exception"));
			}
			break;
		}
	}
	
	/**
	 * Profile id, display name and access token are read on the calling thread. Each mode then
	 * runs its network requests on a new thread, so every listener callback from here arrives off
	 * the main thread.
	 */
	private void handlerResultByLoginMode(final LineLoginResult result) {
		final String tp_user_id = result.getLineProfile().getUserId();
		final String name = result.getLineProfile().getDisplayName();
		final String access_token = result.getLineCredential()
				.getAccessToken().getAccessToken();

		switch (loginMode) {
		case LineLoginMode.LOGIN_MODE_NOMAL:
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject data = new JSONObject();
						data.put("name", name);
						data.put("email", "");
						data.put("gender", "");

						Map<String, String> params = new HashMap<String, String>();
						params.put("tp_code", "line");
						params.put("tp_data", data.toString());
						params.put("tp_user_id", tp_user_id);
						params.put("tp_app_id", Constant.lineChannelID);
						params.put("access_token", access_token);

						// The old session is cleared before the request, so the current user loses
						// it even if this login then fails.
						Constant.CURRENT_USER.getSession()
								.clearSession();
						final String result = XinydUtils.makeRequest(
								Constant.platformURL, params,
								XinydMid.mid("tp_user_login"));
						XinydUtils.logE("tp_user_login res: "
								+ result);

						JSONObject resultObject = new JSONObject(result);
						// A missing error_code reads as -1 and counts as failure.
						int error_code = resultObject.optInt("error_code",
								-1);
						if (error_code == 0) {
							String user_id = resultObject.getString("uid");

							XinydUser newUser = new XinydUser();
							newUser.setUserId(user_id);
							newUser.setSession(XinydUtils
									.getLoginSession(params,
											XinydMid.mid("tp_user_login"), 0));
							// Stored in whole seconds, e.g. 1,700,000,123,456 ms becomes
							// 1,700,000,123.
							newUser.setLastLoginTime(System.currentTimeMillis() / 1000L);
							newUser.setUserType(XinydUserType.TYPE_LINE);
							newUser.addTpUser(XinydUserType.TYPE_LINE, tp_user_id,
									data.toString());

							// The new user replaces the current one before saving and tracking, so
							// the listener below receives this user.
							Constant.CURRENT_USER = newUser;

							UserDBManager.insertUser(mActivity, newUser);

							// An is_reg of 1 marks a newly created account and is tracked as a
							// registration; anything else, including a missing value, is tracked
							// as a login.
							if (resultObject.optInt("is_reg", -1) == 1) {
								XinydTracking.registerTracking(newUser);
							} else {
								XinydTracking.loginTracking(newUser);
							}

							if (onLineLoginListener != null) {
								// response code carries the request mid in its upper bits
								onLineLoginListener.onComplete(
										new XinydResponse(
												XinydMid.mid("tp_user_login") << 16,
												"login success", null),
										Constant.CURRENT_USER);
							}
						} else {
							if (onLineLoginListener != null) {
								onLineLoginListener
										.onFail(
												-101,
												resultObject
														.optString(
																"error_msg",
																"line login failed"));
							}
						}
					} catch (Exception e) {
						// Any request or parse failure in this thread, including a missing uid in
						// a success reply, ends as -233.
						if (onLineLoginListener != null) {
							onLineLoginListener.onFail(-233,
									"line login exception");
						}
					}
				}
			}).start();
			break;
		case LineLoginMode.LOGIN_MODE_BIND:
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Binding needs a logged-in user; an empty or null uid fails at once with
					// -3001 and sends no request.
					if (TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
						if (onLineBindListener != null) {
							onLineBindListener.onFailed(
									-3001,
									"uid not exist", "");
						}
					} else {
						Map<String, String> params = new HashMap<String, String>();
						params.put("uid", Constant.CURRENT_USER.getUserId());
						params.put("tp_code", "line");
						params.put("tp_app_id", Constant.lineChannelID);

						try {
							// Same tp_data shape as login: the display name plus empty email and
							// gender.
							JSONObject data = new JSONObject();
							data.put("name", name);
							data.put("email", "");
							data.put("gender", "");

							// This lookup must return error_code 0 before anything else happens.
							// Only then is the bind request sent, and the LINE account is recorded
							// locally once the bind succeeds.
							String res = XinydUtils.makeRequest(
									Constant.platformURL, params,
									XinydMid.mid("get_user_tp_info"));
							JSONObject rJsonObject = new JSONObject(res);
							if (rJsonObject.optInt("error_code", -1) == 0) {
								Map<String, String> bindParams = new HashMap<String, String>();
								bindParams.put("access_token", access_token);
								bindParams.put("uid", Constant.CURRENT_USER.getUserId());
								bindParams.put("tp_code", "line");
								bindParams.put("tp_data", data.toString());
								bindParams.put("tp_user_id", tp_user_id);
								bindParams.put("tp_app_id", Constant.lineChannelID);

								String bindRes = XinydUtils
										.makeRequest(Constant.platformURL,
												bindParams,
												XinydMid.mid("tp_user_bind"));
								XinydUtils.logE("bindRes: " + bindRes);
								JSONObject bindResJSON = new JSONObject(bindRes);

								if (bindResJSON.optInt("error_code", -1) == 0) {
									Constant.CURRENT_USER.addTpUser(XinydUserType.TYPE_LINE,
											tp_user_id, data.toString());
									UserDBManager.updateUserTpAccount(mActivity,
											Constant.CURRENT_USER.getUserId(),
											String.valueOf(XinydUserType.TYPE_LINE),
											Constant.CURRENT_USER
													.getTpUser(XinydUserType.TYPE_LINE));
									Constant.CURRENT_USER.show();
									// The listener gets a JSON string with the LINE user id, the
									// code "line" and the display name as nickname.
									JSONObject bindInfoJSON = new JSONObject();
									bindInfoJSON.put("tp_user_id", tp_user_id);
									bindInfoJSON.put("tp_code", "line");
									bindInfoJSON.put("tp_nickname", name);

									if (onLineBindListener != null) {
										onLineBindListener
												.onComplete(bindInfoJSON.toString());
									}
								} else {
									// A rejected bind passes the server's player_info as the third
									// argument, or an empty string if absent.
									if (onLineBindListener != null) {
										onLineBindListener
												.onFailed(
														-101,
														bindResJSON
																.optString(
																		"error_msg",
																		"Line bind failed"),
														bindResJSON
																.optString(
																		"player_info",
																		""));
									}
								}

							} else {
								// A failed lookup stops before the bind request and reports -101
								// with an empty third argument.
								if (onLineBindListener != null) {
									onLineBindListener
											.onFailed(
													-101,
													rJsonObject
															.optString(
																	"error_msg",
																	"Line bind failed"),
													"");
								}
							}
						} catch (Exception e) {
							// Exceptions in the bind flow go to onException with -101 rather than
							// to onFailed.
							if (onLineBindListener != null) {
								onLineBindListener.onException(-101, e);
							}
						}
					}
				}
			}).start();
			break;
		case LineLoginMode.LOGIN_MODE_CHECK_INFO:
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("tp_code", "line");
						if (!serverId.equals("-1")) {
							params.put("server_id", serverId);
						}
						params.put("tp_user_id", tp_user_id);
						// Unlike the other modes, this request sends no access token and passes
						// false as a fourth argument to makeRequest.
						String res = XinydUtils.makeRequest(Constant.platformURL, params,
								XinydMid.mid("get_player_info_by_tp_user_id"), false);
						XinydUtils.logE("get_player_info_by_tp_user_id : " + res);
						JSONObject json = new JSONObject(res);
						int errorCode = json.optInt("error_code", -1);
						// error_code 0 gives onSuccess; 9 still carries player_info into onFailed;
						// any other code passes null player info.
						if (errorCode == 0) {
							String playerInfo = json.optString("player_info", "");
							if (onLineCheckInfoListener != null) {
								onLineCheckInfoListener.onSuccess(playerInfo);
							}
						} else if (errorCode == 9) {
							String playerInfo = json.optString("player_info", "");
							String errorMsg = json.optString("error_msg", "");
							if (onLineCheckInfoListener != null) {
								onLineCheckInfoListener.onFailed(playerInfo, errorCode, errorMsg);
							}
						} else {
							if (onLineCheckInfoListener != null) {
								onLineCheckInfoListener.onFailed(null, errorCode, json.optString("error_msg", ""));
							}
						}
					} catch (Exception e) {
						// Request or JSON errors go to onException, not onFailed.
						if (onLineCheckInfoListener != null) {
							onLineCheckInfoListener.onException(e);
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
	 * Values stored in loginMode: 0 logs in, 1 binds, 2 looks up player info.
	 */
	public class LineLoginMode {
		public static final int LOGIN_MODE_NOMAL = 0;
		public static final int LOGIN_MODE_BIND = 1;
		public static final int LOGIN_MODE_CHECK_INFO = 2;
	}

}
