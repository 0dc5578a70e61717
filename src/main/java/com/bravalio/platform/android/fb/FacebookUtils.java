/*
 * Handles the platform's Facebook work: it fetches or records the user's Facebook access token
 * through the platform server, lists friends through the Graph API, shares links through the share
 * dialog, and runs bind, login and token renewal through NewFBFunction. Static fields in Constant
 * carry state between threads: fbAccessToken, isUpdateFbTokenFailed and updateFbTokenMessage are
 * written by background threads and read by the polling thread in getInvitablefriends. Server
 * calls run on new threads, while Graph requests and the loading dialog go through
 * Constant.activity's UI thread. Bind, login and token renewal run only on API level 15 and up;
 * below that a toast is shown and the listener is not called.
 */
package com.bravalio.platform.android.fb;

import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtils {

	public static String TAG = "FacebookUtils";
	
	/**
	 * Asks the server for the Facebook token stored for the current user and app. If the token and
	 * user id come back non-empty, the token is cached in Constant.fbAccessToken; any other
	 * outcome starts an interactive Facebook login instead. This method never sets
	 * isUpdateFbTokenFailed to true; updateFbToken does that.
	 */
	public static void getFbTokenFromServer() {
		// The flags are reset on the caller's thread before the worker starts. A poller started
		// right after this call therefore cannot read a failure left over from an earlier attempt.
		Constant.isUpdateFbTokenFailed = false;
		Constant.updateFbTokenMessage = "";
		new Thread(new Runnable() {
			@Override
			public void run() {
		        try {
					XinydDebug.log(TAG,
							"getFbToken:ready to load fb token from server",
							2);
					Map<String, String> params = new HashMap<String, String>();
					params.put("uid", Constant.CURRENT_USER.getUserId());
					params.put("tp_app_id", Constant.fbAppID);
					String r = XinydUtils.makeRequest(Constant.platformURL, params,
							XinydMid.mid("get_fb_token"));
					XinydUtils.logE("fb info r : " + r);
					JSONObject rJsonObject = new JSONObject(r);
					// If error_code is missing, getInt throws JSONException, which falls into the
					// catch below and also ends in the login fallback.
					int retcode = rJsonObject.getInt("error_code");
					if (retcode == 0) {
						String token = rJsonObject.getString("access_token");
						String userId = rJsonObject.getString("tp_user_id");
						if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId)){
						    // The token is built from the server's access_token and tp_user_id
						    // plus the three fixed read permissions, with the remaining
						    // constructor arguments passed as null.
						    Constant.fbAccessToken = new AccessToken(token,
								    Constant.fbAppID, userId, Arrays.asList(
                                    "public_profile", "user_friends", "email")
								, null,
								null,
								null,
								null,
								null
						    );
						}else{
		                    LoginManager
                            .getInstance()
                            .logInWithReadPermissions(
                                    Constant.activity,
                                    Arrays.asList("public_profile",
                                            "user_friends", "email"));
						}
					}else{
	                    LoginManager
	                            .getInstance()
	                            .logInWithReadPermissions(
	                                    Constant.activity,
	                                    Arrays.asList("public_profile",
	                                            "user_friends", "email"));
					}
		        } catch (Exception e) {
		        	// The catch is broad, so a network error, malformed JSON or a null
		        	// CURRENT_USER all lead to the same interactive login.
		        	e.printStackTrace();
                    LoginManager
                            .getInstance()
                            .logInWithReadPermissions(
                                    Constant.activity,
                                    Arrays.asList("public_profile",
                                            "user_friends", "email"));
		        }
			}
		}).start();
	}

	/**
	 * With a cached token the friend request goes out at once. Otherwise a server fetch starts,
	 * and a watcher thread waits for a token or a failure before acting.
	 */
	public static void getInvitablefriends(final Xinyd.OnGetInvitablefriendsListener listener) {

		if (Constant.fbAccessToken == null) {
			getFbTokenFromServer();
			// wait till done
			new Thread() {
				@Override
				public void run() {
					// The loop checks every 500 ms and has no timeout. For example, if the token
					// arrives 1.2 s after the start, the checks at 0.5 s and 1.0 s keep waiting
					// and the check at 1.5 s breaks out.
					while (true) {
						try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
						if(Constant.fbAccessToken == null && !Constant.isUpdateFbTokenFailed){
							
						}else{
							break;
						}
					}
					
					// The failure flag wins: when it is set, the listener gets -4005 with the
					// stored message even if a token is also present.
					if(!Constant.isUpdateFbTokenFailed){
		                getInvitablefriendsRequest(Constant.fbAccessToken,listener);
					}else{
						if(listener != null){
							listener.onFailed(-4005, Constant.updateFbTokenMessage);
						}
					}
				}
			}.start();
		} else {
			getInvitablefriendsRequest(Constant.fbAccessToken,listener);
		}
	}
	
	/**
	 * Runs on the UI thread. It makes the given token current, then issues one of two Graph
	 * requests depending on Constant.isGetUninvitedFriends. Both branches reduce each entry to
	 * picture, id and name, report -4004 for an empty result, and start a new login instead of
	 * calling the listener when the HTTP status is not 200.
	 */
	public static void getInvitablefriendsRequest(final AccessToken accessToken,final Xinyd.OnGetInvitablefriendsListener listener){
		Constant.activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
	    	    AccessToken.setCurrentAccessToken(accessToken);
	    	    // The refresh is started but not awaited, and the request below is built with the
	    	    // accessToken argument, not with the refreshed one.
	    	    AccessToken.refreshCurrentAccessTokenAsync();
	    	    if(Constant.isGetUninvitedFriends){
	    	        GraphRequest request = GraphRequest.newGraphPathRequest(
	    		        accessToken,
	    	        "/me/invitable_friends",
	    	        new GraphRequest.Callback() {
    	                @Override
    	                public void onCompleted(GraphResponse response) {
    	                	try {
								XinydUtils.logE("response: "+response.toString());
								// On a non-200 status the listener is never called, so the caller
								// hears nothing back for this request.
								if (response.getConnection().getResponseCode() == 200) {
									JSONArray jarray = response.getJSONObject().getJSONArray("data");
									JSONArray resultArray = new JSONArray();
									for(int i = 0;i<jarray.length();i++){
										JSONObject temp = jarray.getJSONObject(i);
										// Every entry must carry picture.data.url, id and name. A
										// missing key throws JSONException, which goes to
										// onException and drops the entries already collected.
										String pic_url = temp.getJSONObject("picture").getJSONObject("data").getString("url");
										String id = temp.getString("id");
										String name = temp.getString("name");
										JSONObject result = new JSONObject();
										result.put("picture", pic_url);
										result.put("id", id);
										result.put("name", name);
										resultArray.put(result);
									}
									// An empty data array, for example "data":[], gives
									// onFailed(-4004) rather than onComplete with an empty array.
									if(resultArray.length() == 0){
										if (listener != null) {
											listener.onFailed(-4004,"no invitable friends");
										}
										return;
									}
									XinydUtils.logE("resultArray : "+resultArray.toString());
									XinydUtils.logE("resultArray len: "+resultArray.length());
									if (listener != null) {
										listener.onComplete(resultArray);
									}
                        		}else{
                        			LoginManager
                        			.getInstance()
									.logInWithReadPermissions(
											Constant.activity,
											Arrays.asList("public_profile",
											"user_friends", "email"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (listener != null) {
									listener.onException(e);
								}
							}catch (IOException e) {
								e.printStackTrace();
								if (listener != null) {
									listener.onException(e);
								}
							}
    	                    
    	                }
	    	        }
	    	    );    	    
	    	    Bundle parameters = new Bundle();
	    	    // Asks for at most 50 entries. Only the "data" array of this one response is read,
	    	    // and the paging links are not followed.
	    	    parameters.putString("limit", "50"); // limit
	    	    request.setParameters(parameters);
	    	    request.executeAsync();
	    	    
	    	    }else{
		    	    
		    	    // Unlike the path request above, this branch names the fields explicitly so
		    	    // that picture comes back for each friend.
		    	    GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken,
		    	  			new GraphRequest.GraphJSONArrayCallback() {
		    	  				@Override
		    	                public void onCompleted(JSONArray array, GraphResponse response) {
		    	  					try {
		     							XinydUtils.logE("response: "+response.toString());
		     							if (response.getConnection().getResponseCode() == 200) {
		         							JSONArray resultArray = new JSONArray();
		     								for(int i = 0;i<array.length();i++){
		     									JSONObject temp = array.getJSONObject(i);
		     									String pic_url = temp.getJSONObject("picture").getJSONObject("data").getString("url");
		     									String id = temp.getString("id");
		     									String name = temp.getString("name");
		     									JSONObject result = new JSONObject();
		     									result.put("picture", pic_url);
		     									result.put("id", id);
		     									result.put("name", name);
		     									resultArray.put(result);
		     								}
		     								if(resultArray.length() == 0){
		     									if (listener != null) {
		     										listener.onFailed(-4004,"no invitable friends");
		     									}
		     									return;
		     								}
		     								XinydUtils.logE("resultArray : "+resultArray.toString());
		     								XinydUtils.logE("resultArray len: "+resultArray.length());
		     								if (listener != null) {
		     									listener.onComplete(resultArray);
		     								}
		                         		}else{
		                         			LoginManager
		                         			.getInstance()
		     								.logInWithReadPermissions(
		     										Constant.activity,
		     										Arrays.asList("public_profile",
		     										"user_friends", "email"));
		     							}
		     						} catch (JSONException e) {
		     							e.printStackTrace();
		         						if (listener != null) {
		         							listener.onException(e);
		         						}
		     						}catch (IOException e) {
		     							e.printStackTrace();
		         						if (listener != null) {
		         							listener.onException(e);
		         						}
		     						}
		    	  				}
		    	  			});
		    	  			Bundle parameters = new Bundle();
		    	  			parameters.putString("fields", "id,name,picture");
		    	  			parameters.putString("limit", "50"); // limit
		    	  			request.setParameters(parameters);
		    	  			request.executeAsync();
	    	    }
		    }
		});
	}

	/**
	 * Reports the given token to the server for the current user. On error_code 0 it is cached in
	 * Constant.fbAccessToken; on any failure the message and flag are set instead. Either outcome
	 * ends the polling loop in getInvitablefriends.
	 */
	public static void updateFbToken(final AccessToken accessToken) {
		new Thread(){
			@Override
			public void run() {
				String tp_user_id = accessToken.getUserId();
				String access_token = accessToken.getToken();
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", Constant.CURRENT_USER.getUserId());
				params.put("tp_user_id", tp_user_id);
				params.put("tp_app_id", Constant.fbAppID);
				params.put("tp_code", "fb");
				params.put("access_token", access_token);
				try {
					String res = XinydUtils.makeRequest(Constant.platformURL, params,XinydMid.mid("update_third_token"));
					XinydUtils.logE("update third token res: "+res);
					JSONObject json = new JSONObject(res);
					// A missing error_code defaults to -1 and is treated as a failure.
					int error_code = json.optInt("error_code",-1);
					if(error_code != 0){
						String msg = json.optString("error_msg", "unknown error");
						Constant.updateFbTokenMessage = msg;
						Constant.isUpdateFbTokenFailed = true;
						// Only a server-side rejection logs out of Facebook; the IO and JSON
						// failures below leave the session as it is.
						LoginManager.getInstance().logOut();
					}else{
						Constant.fbAccessToken = accessToken;
					}
				} catch (IOException e) {
					// IOException may carry a null message, so toString is used instead so that
					// updateFbTokenMessage stays non-null.
					Constant.updateFbTokenMessage = e.getMessage() != null ? e.getMessage() : e.toString();
					Constant.isUpdateFbTokenFailed = true;
					e.printStackTrace();
				} catch (JSONException e) {
					Constant.isUpdateFbTokenFailed = true;
					Constant.updateFbTokenMessage = e.getMessage().toString();
					e.printStackTrace();
				}
			}
		}.start();
		
	}

	/**
	 * An empty link fails immediately without showing anything. Otherwise the callback is
	 * registered on Constant.callbackManager and a link share is built. Success and error are also
	 * recorded through recordShareData, but cancel is not recorded. If ShareDialog cannot show
	 * link content, or building the content fails, the listener is never called.
	 */
	public static void fbShare(boolean isToApp, String homePage, String title, String link, String des, String img_link,
	            String tag, String quote, final String player_id, final String type, final Xinyd.OnFbShareWithHashTagListener listener) {
		
		XinydUtils.logE("title: "+title+" ,link: "+link+" ,des: "+des+" ,img_link: "+img_link);
		XinydUtils.logE("tag: "+tag+" ,quote: "+quote);
		if (TextUtils.isEmpty(link)) {
			if (listener != null) {
				listener.onFailed();
			}
		} else {
			final ShareDialog shareDialog = new ShareDialog(Constant.activity);
			shareDialog.registerCallback(Constant.callbackManager, new FacebookCallback<Sharer.Result>() {

				@Override
				public void onSuccess(Sharer.Result arg0) {
					XinydUtils.logE("fb share success , getPostId: "+arg0.getPostId());
				    if (listener != null) {
				        listener.onSuccess();
                    }
					XinydUtils.recordShareData(true, player_id, type);
				}

				@Override
				public void onError(FacebookException arg0) {
					XinydUtils.logE("onError: "+arg0.toString());
					if (listener != null) {
						listener.onFailed();
					}
					XinydUtils.recordShareData(false, player_id, type);
				}

				@Override
				public void onCancel() {
					if (listener != null) {
						listener.onCancel();
					}
				}
			});
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				try {
					ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder();
					String s;
					if (TextUtils.isEmpty(homePage)) {
						s = link;
					} else {
						// homePage is prepended unchanged, so it must already end in a way that
						// lets "fb_share.php" follow it, such as a slash. Each value is
						// URL-encoded: with isToApp true and title "a b", the URL carries
						// use_app_link=1&title=a+b, and the real link travels as redirect_url.
						s = new StringBuilder(String.valueOf(homePage)).append("fb_share.php?")
								.append("use_app_link=")
								.append(isToApp?1:0)
								.append("&title=")
								.append(URLEncoder.encode(title, "utf-8"))
								.append("&description=")
								.append(URLEncoder.encode(des, "utf-8"))
								.append("&image=")
								.append(URLEncoder.encode(img_link, "utf-8"))
								.append("&app_id=")
								.append(URLEncoder.encode(Constant.fbAppID, "utf-8"))
								.append("&redirect_url=")
								.append(URLEncoder.encode(link, "utf-8"))
								.toString();
					}
					XinydUtils.logE("contentUrl: "+s);
					linkContentBuilder.setContentUrl(Uri.parse(s));
					if (!TextUtils.isEmpty(tag)) {
						linkContentBuilder.setShareHashtag(new ShareHashtag.Builder().setHashtag(tag).build());
					}
					if (!TextUtils.isEmpty(quote))
						linkContentBuilder.setQuote(quote);
					ShareLinkContent linkContent = linkContentBuilder.build();
					shareDialog.show(linkContent);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

			}
		}
	}

		
	/**
	 * Logs out any current NewFBFunction session, then binds using request code 1. The listener is
	 * dereferenced without a null check, so callers must pass one.
	 */
	public static void bindFacebookUser(final Xinyd.TpBindListener listener) {
		if(Build.VERSION.SDK_INT >= 15){
			   XinydUtils.logE("use new facebook function: fb bind");
		       NewFBFunction.getInstance(Constant.activity).logout();
		       NewFBFunction.getInstance(Constant.activity).bind(1, new FacebookInterface.OnBindCompleteListener() {
		        public void onComplete(XinydResponse response) {
			        if (response.isSuccess()) {
						// The local user record is switched to type 1 only for gameID 109 or
						// "normal" mode; the listener is notified in every success case.
						if(Constant.gameID == 109 || Constant.mode.equals("normal")){
							XinydUtils.logE("bind success: update user table");
							UserDBManager.updateUserType(Constant.activity, Constant.CURRENT_USER.getUserId(), 1);
						}
			        	listener.onComplete(response.getExtras());
			        } else {
			        	listener.onFailed(response.getShortErrorCode(), response.getMsg(), response.getExtras());
			        }
			    }
		    });
		    
		   }else{
			   XinydUtils.logE("facebook sdk不支持api15以下系统");
			   XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("facebook_low_api"));
		   }
		
	}
	
    /**
     * 弹出Facebook登录Dialog 登录完成后回调该接口
     */
	public static void fbLogin(Xinyd.XydLoginListener xydLoginListener) {
		fbLogin(true, xydLoginListener);
	}
	
	/**
	 * When isChangeLoginListener is true, the listener is also stored in
	 * Constant.mXydLoginListener, and the one-argument overload always passes true. A loading
	 * dialog is shown on the UI thread unless the mode is "anonymous_only", and it is dismissed
	 * only in the login callback.
	 */
	public static void fbLogin(boolean isChangeLoginListener,final Xinyd.XydLoginListener xydLoginListener) {
		boolean isStartUpFinished = Constant.isStartUpFinished;
		if(isChangeLoginListener) {
			Constant.mXydLoginListener = xydLoginListener;
		}
		final Dialog waitingDialog = XinydUtils.createLoadingDialog(Constant.activity, XinydUtils.getWords("loading"));
		Constant.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(waitingDialog != null && !waitingDialog.isShowing() && !Constant.mode.equals("anonymous_only")) {
						waitingDialog.show();
					}
				} catch (Exception e) {}
			}
		});
		if(Build.VERSION.SDK_INT >= 15){
		   XinydUtils.logE("use new facebook function: fb login");
	       // Login uses request code 0. Constant.CURRENT_USER is read when the callback runs, so
	       // it reflects whatever the login flow stored by then.
	       NewFBFunction.getInstance(Constant.activity).login(0, new FacebookInterface.FbLoginListener() {
	        public void onComplete(XinydResponse response) {
		        	
		        XinydDebug.log(TAG, "facebook login result:error_code"+response.getErrorCodeHex(), 5);
		        	
		        xydLoginListener.onComplete(response, Constant.CURRENT_USER);
		        	
            	// The dialog is dismissed after the listener returns, so an exception thrown
            	// inside the listener leaves it on screen.
            	if(waitingDialog != null && waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}
		        }
		    });
		    
		   }else{
		    
			   XinydUtils.logE("facebook sdk不支持api15以下系统");
			   XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("facebook_low_api"));
			   
		   }
	}
	
    /**
     * 重新登录Facebook以更新token, 完成后回调listener
     */
    public static void fbLoginToUpdateToken(final Xinyd.OnUpdateFBTokenListener listener) {
    	// A null listener only logs a message: no logout happens and no login starts.
    	if (listener==null) {
			XinydUtils.logE("OnUpdateFBTokenListener is null");
		}else {
			if(Build.VERSION.SDK_INT >= 15){
				   XinydUtils.logE("use new facebook function: update token");
			       NewFBFunction.getInstance(Constant.activity).logout();
			       // Renewal logs out first and then logs in again with request code 3, forwarding
			       // success, error and cancel to the caller's listener.
			       NewFBFunction.getInstance(Constant.activity).updateToken(3, new FacebookInterface.OnUpdateTokenListener() {							
						@Override
						public void onSuccess() {
							listener.onSuccess();
						}
						
						@Override
						public void onError(int error_code, String error_message) {
							listener.onError(error_message);
						}
						
						@Override
						public void onCancel() {
							listener.onCancel();
						}
					});
			    
			   }else{
				   XinydUtils.logE("facebook sdk不支持api15以下系统");
				   XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("facebook_low_api"));
			   }
		}
		
	}
}
