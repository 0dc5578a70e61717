/*
 * Wraps the VK Android SDK to sign in to the platform with a VK account, bind VK to the current
 * platform user, look up player info by VK id, post to the wall and fetch friends. Each public
 * entry point stores its mode in the shared loginMode field and its listener, then either acts at
 * once or starts VK authorization through VKSdk.login. The host activity must forward its results
 * to onActivityResult. On a token, a users.get request fetches the VK profile and caches it in
 * userInfo, and handlerResultByLoginMode then dispatches on whichever mode was set last. Failures
 * go through handlerErrorByLoginMode, which reports to the listener of the current mode; only one
 * pending operation is tracked, because a later call overwrites the mode and listeners.
 */
package com.bravalio.platform.android.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKFunction {
	/**
	 * Permission scopes passed to every VKSdk.login call; changing this list changes what the
	 * authorized token may do for the friends list and the share dialog.
	 */
	private static final String[] sMyScope = new String[]{
			"friends",
			"wall",
			"photos",
			"docs",
	};

	/**
	 * Integer codes stored in loginMode; both handlers branch on them after authorization. No
	 * branch in either handler matches 5, so a result or error in that mode reaches no listener.
	 */
	public class VKLoginMode {
		public static final int LOGIN_MODE_NOMAL = 0;
		public static final int LOGIN_MODE_BIND = 1;
		public static final int LOGIN_MODE_CHECK_INFO = 2;
		public static final int LOGIN_MODE_SHARE = 3;
		public static final int LOGIN_MODE_GET_FRIENDS_LIST = 4;
		public static final int LOGIN_MODE_INVITE_FRIEND = 5;
	}

	/**
	 * Single shared instance; getInstance replaces it when a different Activity is passed, so
	 * listeners, mode and cached userInfo set through the old instance are dropped.
	 */
	private static VKFunction mVKFunction;

	/**
	 * Mode of the operation that last started; -1 matches no mode, so a result or error that
	 * arrives before any entry-point call is ignored by both handlers.
	 */
	private int loginMode = -1;
	/**
	 * Server filter for check-info lookups; it keeps its earlier value when checkInfo receives
	 * null, and "-1" leaves the server_id parameter out.
	 */
	private String serverId = "";

	private Xinyd.XydLoginListener onVKLoginListener;
	private Xinyd.TpBindListener onVKBindListener;
	private Xinyd.GetTpUserGameInfoListener onVKCheckInfoListener;
	private Xinyd.OnVKShareListener onVKShareListener;
	private Xinyd.OnGetVKFriendsListListener onGetVKFriendsListListener;
	/**
	 * Share content is kept in fields because, when the user is not logged in, the dialog opens
	 * only after authorization returns through onActivityResult.
	 */
	private String message;
	private String link_title;
	private String link_url;
	private Bitmap image = null;



	private Activity mActivity;

	private Activity getActivity() {
		return mActivity;
	}

	/**
	 * Compares activities with equals, so the argument must not be null once an instance exists; a
	 * different activity yields a fresh instance with empty state.
	 */
	public static VKFunction getInstance(Activity activity) {
		if (mVKFunction == null) {
			mVKFunction = new VKFunction(activity);
		} else {
			if (!activity.equals(mVKFunction.getActivity())) {
				mVKFunction = null;
				mVKFunction = new VKFunction(activity);
			}
		}
		return mVKFunction;
	}

	public VKFunction(Activity activity) {
		mActivity = activity;
	}

	/**
	 * VK profile with id, first_name and last_name from the last successful users.get; once set,
	 * login skips authorization and reuses it. Nothing in this class clears it.
	 */
	private JSONObject userInfo;

	/**
	 * The other VK calls in this class all go through VKSdk, so this must run before them.
	 */
	public static void initVK(Context context) {
		VKSdk.initialize(context);
	}

	/**
	 * Opens VK authorization; the outcome arrives only through onActivityResult, so nothing
	 * continues unless the host activity forwards its results.
	 */
	private void vkLogin() {
		VKSdk.login(mActivity, sMyScope);

	}

	/**
	 * A cached profile sends a repeated login straight to the platform request without showing VK
	 * authorization again.
	 */
	public void login(int loginMode, Xinyd.XydLoginListener xydLoginListener) {
		this.loginMode = loginMode;
		onVKLoginListener = xydLoginListener;
		if (userInfo == null) {
			vkLogin();
		} else {
			handlerResultByLoginMode(userInfo);
		}
	}

	/**
	 * Bind and checkInfo always authorize again, even with a cached profile, and continue in
	 * onActivityResult.
	 */
	public void bind(int loginMode, Xinyd.TpBindListener listener) {
		this.loginMode = loginMode;
		onVKBindListener = listener;
		vkLogin();
	}

	public void checkInfo(String serverId, int loginMode, Xinyd.GetTpUserGameInfoListener listener) {
		if (serverId != null) {
			this.serverId = serverId;
		}
		this.loginMode = loginMode;
		onVKCheckInfoListener = listener;
		vkLogin();
	}

	/**
	 * img_link is a local file path; when BitmapFactory cannot decode it the result is null and
	 * the post goes out without an image. When not logged in, the dialog opens after authorization
	 * only if loginMode is LOGIN_MODE_SHARE.
	 */
	public void vkShare(int loginMode, String message, String link_title, String link_url, String img_link, Xinyd.OnVKShareListener listener) {
		this.loginMode = loginMode;
		this.message = message;
		this.link_title = link_title;
		this.link_url = link_url;
		this.image = BitmapFactory.decodeFile(img_link);
		onVKShareListener = listener;
		if (VKSdk.isLoggedIn())
			vkShare();
		else
			vkLogin();
	}

	/**
	 * Shows the dialog on mActivity's fragment manager under the tag "SHARE"; the image is
	 * attached as a PNG upload only when a bitmap was decoded, and the three dialog outcomes map
	 * to success, cancel and failure on the share listener.
	 */
	private void vkShare() {
		new VKShareDialogBuilder()
				.setText(message)
				.setAttachmentLink(link_title, link_url)
				.setAttachmentImages(image == null ? null : new VKUploadImage[]{
						new VKUploadImage(image, VKImageParameters.pngImage())
				})
				.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
					@Override
					public void onVkShareComplete(int postId) {
						if (onVKShareListener != null)
							onVKShareListener.onSuccess();
					}

					@Override
					public void onVkShareCancel() {
						if (onVKShareListener != null)
							onVKShareListener.onCancel();
					}

					@Override
					public void onVkShareError(VKError error) {
						if (onVKShareListener != null)
							onVKShareListener.onFailure();
					}
				})
				.show(mActivity.getFragmentManager(), "SHARE");
	}

	/**
	 * As with sharing, the list is fetched after authorization only if loginMode is
	 * LOGIN_MODE_GET_FRIENDS_LIST.
	 */
	public void getVKFriendsList(int loginMode, Xinyd.OnGetVKFriendsListListener listener) {
		this.loginMode = loginMode;
		onGetVKFriendsListListener = listener;
		if (VKSdk.isLoggedIn())
			getVKFriendsList();
		else
			vkLogin();
	}

	/**
	 * Runs friends.get on a new thread asking for names and the 50-pixel photo, and turns each
	 * item into a VKFriend through VKApiUser. An empty list is reported as the failure "no
	 * friends".
	 */
	private void getVKFriendsList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				VKRequest friendsInfo = VKApi.friends().get(VKParameters.from("fields", "id ,first_name,last_name,photo_50"));
				friendsInfo.executeWithListener(new VKRequest.VKRequestListener() {
					@Override
					public void onComplete(VKResponse response) {
						super.onComplete(response);
						XinydUtils.logE("response --> " + response.json.toString());
						ArrayList<VKFriend> vkFriendList = new ArrayList<>();
						try {
							// Expects the items array under "response"; a missing key throws, and
							// the catch below only prints the trace, so the listener gets no
							// callback then.
							JSONArray jsonArray = response.json.getJSONObject("response").getJSONArray("items");
							if (jsonArray.length() != 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									VKApiUser currentUser = new VKApiUser(jsonArray.getJSONObject(i));
									VKFriend vkFriend = new VKFriend();
									vkFriend.setName(currentUser.first_name + " " + currentUser.last_name);
									vkFriend.setVkId(String.valueOf(currentUser.id));
									vkFriend.setImgUrl(currentUser.photo_50);
									vkFriendList.add(vkFriend);
								}
								if (onGetVKFriendsListListener != null) {
									onGetVKFriendsListListener.onComplete(vkFriendList);
								}
							} else {
								if (onGetVKFriendsListListener != null) {
									onGetVKFriendsListListener.onFailure("no friends");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(VKError error) {
						super.onError(error);
						if (onGetVKFriendsListListener != null) {
							onGetVKFriendsListListener.onFailure(error.errorMessage);
						}
					}
				});
			}
		}).start();
	}


	/**
	 * VKSdk picks out its own authorization result from what the activity forwards here;
	 * everything after authorization starts from this callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
					@Override
					public void onResult(VKAccessToken res) {
						// An empty token ends here with no handler called, so the pending listener
						// receives no callback.
						if (!TextUtils.isEmpty(res.accessToken)) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									// users.get without user ids returns the authorized user, so
									// element 0 of the response array is the signed-in profile.
									VKRequest friendsInfo = VKApi.users().get(VKParameters.from("fields", "id, first_name, last_name"));
									friendsInfo.executeWithListener(new VKRequest.VKRequestListener() {
										@Override
										public void onComplete(VKResponse response) {
											try {
												JSONObject resJSONObject = response.json;
												XinydUtils.logE("resJSONObject: " + resJSONObject.toString());
												// optJSONArray gives null when "response" is absent
												// or not an array; the toString on the next line
												// then throws and the catch reports an error.
												JSONArray resJSONArray = resJSONObject.optJSONArray("response");
												XinydUtils.logE("resJSONArray: " + resJSONArray.toString());
												if (resJSONArray.length() > 0) {
													userInfo = resJSONArray.getJSONObject(0);
													XinydUtils.logE("userInfo: " + userInfo.toString());
													handlerResultByLoginMode(userInfo);
												} else {
													handlerErrorByLoginMode();
												}
											} catch (Exception exception) {
												exception.printStackTrace();
												handlerErrorByLoginMode();
											}
										}

										@Override
										public void onError(VKError error) {
											handlerErrorByLoginMode();
										}

										// Every failed attempt is passed to the error handler, not
										// only the final one.
										@Override
										public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
											handlerErrorByLoginMode();
										}
									});
								}
							}).start();
						}
					}
					@Override
					public void onError(VKError error) {
						handlerErrorByLoginMode();
					}
				}
		);
	}

	/**
	 * Reports code -101 with the localized "exception" text to the listener of the current mode
	 * only; a branch is taken only when that listener is also set.
	 */
	private void handlerErrorByLoginMode() {
		if (onVKLoginListener != null && loginMode == VKLoginMode.LOGIN_MODE_NOMAL) {
			onVKLoginListener.onFail(-101, XinydUtils.getWords("exception"));
		} else if (onVKBindListener != null && loginMode == VKLoginMode.LOGIN_MODE_BIND) {
			onVKBindListener.onFailed(-101, XinydUtils.getWords("exception"), "");
		} else if (onVKCheckInfoListener != null && loginMode == VKLoginMode.LOGIN_MODE_CHECK_INFO) {
			onVKCheckInfoListener.onFailed("", -101, XinydUtils.getWords("exception"));
		} else if (onVKShareListener != null && loginMode == VKLoginMode.LOGIN_MODE_SHARE) {
			onVKShareListener.onFailure();
		} else if (onGetVKFriendsListListener != null && loginMode == VKLoginMode.LOGIN_MODE_GET_FRIENDS_LIST) {
			onGetVKFriendsListListener.onFailure(XinydUtils.getWords("exception"));
		}
	}

	/**
	 * Joins first and last name with a space, so first_name "A" and last_name "B" give "A B", and
	 * a profile without either gives " ". tp_user_id is empty when id is missing. Platform modes
	 * run their requests on new threads, so their listener callbacks come from a background
	 * thread.
	 */
	private void handlerResultByLoginMode(JSONObject userInfo) {
		final String name = userInfo.optString("first_name", "")
				+ " " + userInfo.optString("last_name", "");
		final String tp_user_id = userInfo.optString("id", "");
		XinydUtils.logE("name: " + name + " ,userId: " + tp_user_id);

		switch (loginMode) {
			case VKLoginMode.LOGIN_MODE_NOMAL:
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (!TextUtils.isEmpty(tp_user_id)) {
							try {
								JSONObject data = new JSONObject();
								data.put("name", name);
								data.put("email", "");
								data.put("gender", "");

								Map<String, String> params = new HashMap<String, String>();
								params.put("tp_code", "vk");
								params.put("tp_data", data.toString());
								params.put("tp_user_id", tp_user_id);
								params.put("tp_app_id", Constant.VKChannelID);
								// The current session is cleared before the request, so after a
								// failed request no earlier session remains.
								Constant.CURRENT_USER.getSession().clearSession();

								String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("tp_user_login"));
								XinydUtils.logE("tp_user_login res: " + result);

								JSONObject resultObject = new JSONObject(result);
								// error_code defaults to -1 when absent, so only an explicit 0
								// counts as success.
								if (resultObject.optInt("error_code", -1) == 0) {
									String user_id = resultObject.getString("uid");
									XinydUser newUser = new XinydUser();
									newUser.setUserId(user_id);
									// The session is derived from the same params and mid as the
									// login request; the login time is stored in seconds.
									newUser.setSession(XinydUtils.getLoginSession(params, XinydMid.mid("tp_user_login"), 0));
									newUser.setLastLoginTime(System.currentTimeMillis() / 1000);

									newUser.setUserType(XinydUserType.TYPE_VK);
									newUser.addTpUser(XinydUserType.TYPE_VK, tp_user_id, data.toString());

									// The new user becomes CURRENT_USER and is stored before
									// tracking and the listener run, so the listener sees it.
									Constant.CURRENT_USER = newUser;
									UserDBManager.insertUser(mActivity, newUser);
									// is_reg equal to 1 is tracked as a registration; any other
									// value, including a missing one, as a login.
									if (resultObject.optInt("is_reg", -1) == 1) {
										XinydTracking.registerTracking(newUser);
									} else {
										XinydTracking.loginTracking(newUser);
									}

									if (onVKLoginListener != null) {
										// The response code holds the tp_user_login mid shifted
										// into the upper 16 bits, so a mid of 3 gives 196608.
										onVKLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16, "login success", null), Constant.CURRENT_USER);
									}
								} else {
									if (onVKLoginListener != null) {
										onVKLoginListener.onFail(-101, resultObject.optString("error_msg", "VK login failed"));
									}
								}
							} catch (Exception exception) {
								handlerErrorByLoginMode();
							}
						} else {
							if (onVKLoginListener != null) {
								onVKLoginListener.onFail(-3001, "vk login failed");
							}
						}
					}
				}).start();
				break;
			case VKLoginMode.LOGIN_MODE_BIND:
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Binding needs both a VK id and a platform user id; otherwise it fails
						// with -3001. CURRENT_USER must be non-null here.
						if (!TextUtils.isEmpty(tp_user_id)
								&& (!TextUtils.isEmpty(Constant.CURRENT_USER.getUserId()))) {
							try {
								//判断是否绑定过
								Map<String, String> params = new HashMap<String, String>();
								params.put("uid", Constant.CURRENT_USER.getUserId());
								params.put("tp_code", "vk");
								params.put("tp_app_id", Constant.VKChannelID);
								JSONObject data = new JSONObject();
								data.put("name", name);
								data.put("email", "");
								data.put("gender", "");

								// Only error_code of the get_user_tp_info reply is read; any
								// non-zero value stops before the bind request is sent.
								String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_user_tp_info"));
								JSONObject rJsonObject = new JSONObject(res);
								if (rJsonObject.optInt("error_code", -1) != 0) {
									if (onVKBindListener != null) {
										onVKBindListener.onFailed(-101, rJsonObject.optString("error_msg", "Line bind failed"), "");
									}
									return;
								}

								//绑定
								Map<String, String> bindParams = new HashMap<String, String>();
								bindParams.put("uid", Constant.CURRENT_USER.getUserId());
								bindParams.put("tp_code", "vk");
								bindParams.put("tp_data", data.toString());
								bindParams.put("tp_user_id", tp_user_id);
								bindParams.put("tp_app_id", Constant.VKChannelID);

								String bindRes = XinydUtils.makeRequest(Constant.platformURL, bindParams, XinydMid.mid("tp_user_bind"));
								XinydUtils.logE("bindRes: " + bindRes);
								JSONObject bindResJSON = new JSONObject(bindRes);
								// On success the VK account is added to the in-memory user and
								// persisted under the VK type key; the listener then receives JSON
								// with tp_user_id, tp_code and tp_nickname.
								if (bindResJSON.optInt("error_code", -1) == 0) {
									Constant.CURRENT_USER.addTpUser(XinydUserType.TYPE_VK, tp_user_id, data.toString());
									UserDBManager.updateUserTpAccount(mActivity, Constant.CURRENT_USER.getUserId(), String.valueOf(XinydUserType.TYPE_VK),
											Constant.CURRENT_USER.getTpUser(XinydUserType.TYPE_VK));
									Constant.CURRENT_USER.show();
									JSONObject bindInfoJSON = new JSONObject();
									bindInfoJSON.put("tp_user_id", tp_user_id);
									bindInfoJSON.put("tp_code", "vk");
									bindInfoJSON.put("tp_nickname", name);

									if (onVKBindListener != null) {
										onVKBindListener.onComplete(bindInfoJSON.toString());
									}
								} else {
									if (onVKBindListener != null) {
										// On refusal, the server's player_info goes to the
										// listener as the third argument.
										onVKBindListener.onFailed(-101, bindResJSON.optString("error_msg", "Line bind failed"), bindResJSON.optString("player_info", ""));
									}
								}
							} catch (Exception exception) {
								if (onVKBindListener != null) {
									onVKBindListener.onException(-101, exception);
								}
							}
						} else {
							if (onVKBindListener != null) {
								onVKBindListener.onFailed(-3001, "vk login failed", "");
							}
						}
					}
				}).start();
				break;
			case VKLoginMode.LOGIN_MODE_CHECK_INFO:

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("tp_code", "vk");
							// With the default empty serverId, server_id is sent as an empty
							// string; only "-1" omits it. tp_user_id is sent even when empty.
							if (!serverId.equals("-1")) {
								params.put("server_id", serverId);
							}
							params.put("tp_user_id", tp_user_id);

							String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_player_info_by_tp_user_id"), false);

							XinydUtils.logE("get_player_info_by_tp_user_id : " + res);


							JSONObject json = new JSONObject(res);
							int errorCode = json.optInt("error_code", -1);
							if (errorCode == 0) {
								String playerInfo = json.optString("player_info", "");
								if (onVKCheckInfoListener != null) {
									onVKCheckInfoListener.onSuccess(playerInfo);
								}
							} else if (errorCode == 9) {
								String playerInfo = json.optString("player_info", "");
								String errorMsg = json.optString("error_msg", "");
								if (onVKCheckInfoListener != null) {
									onVKCheckInfoListener.onFailed(playerInfo, errorCode, errorMsg);
								}
							} else {
								if (onVKCheckInfoListener != null) {
									onVKCheckInfoListener.onFailed(null, errorCode, json.optString("error_msg", ""));
								}
							}

						} catch (Exception exception) {
							if (onVKCheckInfoListener != null) {
								onVKCheckInfoListener.onException(exception);
							}
						}
					}
				}).start();
				break;
			// Share and friends run on the calling thread here; the friends request starts its own
			// thread.
			case VKLoginMode.LOGIN_MODE_SHARE:
				vkShare();
				break;
			case VKLoginMode.LOGIN_MODE_GET_FRIENDS_LIST:
				getVKFriendsList();
				break;
		}

	}
}
