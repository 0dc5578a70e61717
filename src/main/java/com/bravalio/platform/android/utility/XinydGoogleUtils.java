/*
 * Connects the SDK's Google features: Google Play purchases, a shared lock on the buy buttons,
 * binding a Google or Google Play Games identity to the logged-in platform user, and Google login
 * through a helper, a browser redirect or cached ids. The state is static and shared between
 * threads: the fields here plus Constant globals such as activity, CURRENT_USER,
 * googleBindListener, googleID and googleName. A native bind runs bindGoogleUser, then
 * pickUserAccount, which opens a chooser with request code 4000; the host activity must pass that
 * result into onGoogleBindResult. getGoogleCheckInfo fills the cached id and name that
 * googleLoginByCache reads later. Network calls run on new threads, so listeners are called off
 * the UI thread.
 */
package com.bravalio.platform.android.utility;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Button;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.google.auth.GetNameInForeground;
import com.bravalio.platform.android.google.auth.GoogleLoginHelper;
import com.bravalio.platform.android.model.Goods;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.model.XinydUser.XinydUserType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class XinydGoogleUtils {
	/**
	 * Tag passed to XinydDebug.log in onGoogleBindResult.
	 */
	public static final String TAG = "XinydGoogleUtils";
	/**
	 * Summary JSON of the last bind attempt (tp_user_id, tp_code, tp_nickname). googleBind and
	 * getGoogleBindInfo overwrite it and hand it to the listener on success.
	 */
	private static String bindInfo = "";
	/**
	 * Loading dialog created by bindGoogleUser. Each bind path dismisses it when it ends, and
	 * onGoogleBindResult shows it again before retrying the profile fetch.
	 */
	public static Dialog googleBindWaitingDialog = null;
	/**
	 * Set to true when a bind starts or an account has been picked. Cleared on entry to
	 * onGoogleBindResult and googleLogin.
	 */
	public static boolean googleBindFlag = false;
	/**
	 * Account name taken from the 4000 chooser result. It is kept so that a later 4001/4002 result
	 * can retry with the same account.
	 */
	private static String googleBindEmail = "";
	
	/**
	 * Shortest overload: SKU-based purchase with direct buying, subscription and new-complete all
	 * false.
	 */
	public static void initGooglePlay(Activity activity, String SKU, String orderId,
			Goods goods, String uid) {
		initGooglePlay(activity, SKU, orderId, goods, uid, false, false);
	}
	
	/**
	 * Same as the full overload, with isNewComplete set to false.
	 */
	public static void initGooglePlay(Activity activity, String SKU, String orderId,
			Goods goods, String uid, boolean isDirectBuying, boolean isSubscribe) {
		initGooglePlay(activity, SKU, orderId, goods, uid, isDirectBuying, isSubscribe, false);
	}
	
	/**
	 * Checks Google Play services first. If they are unusable it reports failure and releases one
	 * button lock. Otherwise it builds a GooglePlayPurchaseHelper and runs it as an AsyncTask.
	 */
	public static void initGooglePlay(Activity activity, String SKU, String orderId,
			Goods goods, String uid, boolean isDirectBuying, boolean isSubscribe, boolean isNewComplete) {
		int ConnectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
     	XinydUtils.logE("connnection result is "+ConnectionResult);
     	// SERVICE_VERSION_UPDATE_REQUIRED counts as usable here, so only other non-success codes
     	// abort the purchase.
     	if( ConnectionResult != com.google.android.gms.common.ConnectionResult.SUCCESS && ConnectionResult != com.google.android.gms.common.ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
     		// The blocking dialog appears only when the caller is the stored purchase activity
     		// (compared by reference). Other callers learn of the failure only through the
     		// listener below.
     		if(activity == Constant.purchaseActivity) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	    builder.setMessage(XinydUtils.getWords("setupFailed"));                
        	    builder.setNeutralButton(XinydUtils.getWords("ok"), new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int which) {
        		        try {
        	                dialog.dismiss();
        	            } catch (Exception e) {
        	            	
        	            }
     	            }
        	    });
        	    builder.setCancelable(false);
        	    AlertDialog dialog = builder.create();
        	    dialog.show();
            }
         // The global purchase listener gets code -1 and a text message.
         if(Constant.mXinydGooglePlayPurchaseListener != null) {
				Constant.mXinydGooglePlayPurchaseListener.onGooglePlayPurchaseComplete(-1, "GooglePlayService is not Available on this phone");
			}
			// Decrements the shared lock count, so buttons locked before this purchase can become
			// clickable again.
			unlockBuyButtons();
     		return;
     	}
     	
     	GooglePlayPurchaseHelper helper;
     	// With goods null the SKU constructor is used and receives the three flags. With goods
     	// present, the SKU and the flags are not passed to the helper.
     	if(goods == null) {
     		helper = new GooglePlayPurchaseHelper(activity,SKU,orderId,uid, isDirectBuying, isSubscribe, isNewComplete);
     	} else {
     		helper = new GooglePlayPurchaseHelper(activity,goods,orderId,uid);
     	}
     	// Below API 11 the task is started from the UI thread with plain execute. From Honeycomb
     	// on it runs on a new cached thread pool, so it does not wait behind other AsyncTasks on
     	// the default serial executor.
     	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
         	final GooglePlayPurchaseHelper helper1 = helper;
 	    		activity.runOnUiThread(new Runnable() {
 	    		@Override
 	    		public void run() {
 		 	    		helper1.execute();}
 	    		});
 	    } else {
 	    		helper.executeOnExecutor(Executors.newCachedThreadPool());
 	    }
	}
	
	/**
	 * The counter lets overlapping purchases share the lock. Example: two locks take the count
	 * 0→1→2; the first unlock gives 1 and the buttons stay disabled; the second gives 0 and they
	 * are enabled again.
	 */
	public static void lockBuyButtons() {
		Constant.googlePlayPurchaseLockCount = Constant.googlePlayPurchaseLockCount + 1;
		XinydUtils.logE("lock buttons:" + Constant.googlePlayPurchaseLockCount);
		// Every registered button in Constant.buyButtonSet is disabled, including buttons already
		// disabled.
		for(Button button : Constant.buyButtonSet) {
			button.setClickable(false);
		}
	}
	
	public static void unlockBuyButtons() {
		Constant.googlePlayPurchaseLockCount = Constant.googlePlayPurchaseLockCount - 1;
		XinydUtils.logE("unlock buttons:" + Constant.googlePlayPurchaseLockCount);
		// The test is "< 1", not "== 0", so a count that has dropped to zero or below also enables
		// the buttons.
		if(Constant.googlePlayPurchaseLockCount < 1) {
			for(Button button : Constant.buyButtonSet) {
				button.setClickable(true);
			}
		}
	}
	
	/**
	 * Same check, with the toast shown.
	 */
	public static boolean checkGoogleService(Context context) {
		return checkGoogleService(context, true);
	}
	
	/**
	 * Returns false only for a result other than SUCCESS or SERVICE_VERSION_UPDATE_REQUIRED. The
	 * toast is optional so that callers can switch to another flow quietly.
	 */
	public static boolean checkGoogleService(Context context, boolean isNeedToast) {
		boolean result = true;
		int ConnectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
     	if( ConnectionResult != com.google.android.gms.common.ConnectionResult.SUCCESS && ConnectionResult != com.google.android.gms.common.ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
     		if(isNeedToast) {
	            XinydToastUtil.showMessage(context, XinydUtils.getWords("setupFailed"));
     		}
     		result = false;
     	} else {
     		result = true;
     	}
     	return result;
	}
	
	/**
	 * Starts a Google bind for the current user. The Facebook session is logged out first. Without
	 * network only a toast is shown and the listener is not called. Otherwise the listener is
	 * stored globally and the flow goes either to the account chooser or to GoogleLoginHelper in
	 * "bind" mode.
	 */
	public static void bindGoogleUser(final com.bravalio.platform.android.Xinyd.TpBindListener listener) {
		NewFBFunction.getInstance(Constant.activity).logout();
		googleBindWaitingDialog = XinydUtils.createLoadingDialog(Constant.activity, XinydUtils.getWords("loading"));
		if(!XinydUtils.isNetAvailable(Constant.activity)) {
			XinydUtils.logE("google bind network error");
			XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
		} else {
			// The flag and the listener must be stored before anything is launched.
			// onGoogleBindResult reaches the listener only through Constant.googleBindListener.
			googleBindFlag = true;
			Constant.googleBindListener = listener;
			
			// When Play services are unusable, the method falls back to GoogleLoginHelper on the
			// UI thread. When they are usable, it opens the system account chooser through
			// pickUserAccount.
			if(!checkGoogleService(Constant.activity, false)) {
				XinydUtils.logE("google service non-existent");
				Constant.activity.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	NewFBFunction.getInstance(Constant.activity).logout();
				    	XinydUtils.logE("start get new instance and google bind");
				    	GoogleLoginHelper helper = GoogleLoginHelper.getNewInstance(Constant.activity, "bind", new GoogleLoginHelper.GoogleLoginListener() {
							
							// A failure that carries an exception goes to onException. Otherwise
							// it goes to onFailed with empty extras.
							@Override
							public void onFailed(int errorCode, String errorMsg, Exception e) {
								if(e != null) {
									if( listener != null) {
										listener.onException(errorCode, e);
									}
								} else {
									if( listener != null) {
										listener.onFailed(errorCode, errorMsg, "");
									}
								}
								
								
							}
							
							@Override
							public void onComplete(XinydResponse response, XinydUser user) {
								// On success the response extras are forwarded as the bind info.
								// On failure the short error code, the message and the extras are
								// passed on.
								if(response.isSuccess()) {
									if( listener != null) {
										listener.onComplete(response.getExtras());
									}
								} else {
									if( listener != null) {
										listener.onFailed(response.getShortErrorCode(), response.getMsg(), response.getExtras());
									}
								}
							}
						});
				    	// If getNewInstance returns null, nothing starts and the listener is never
				    	// called.
				    	if (helper != null) {
				    	    	XinydUtils.logE("helper is not null");
				    	    	// Same API 11 split as in initGooglePlay; here the code already
				    	    	// runs on the UI thread.
				    	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				    	        	helper.execute();
				    	        } else {
				    	        	helper.executeOnExecutor(Executors.newCachedThreadPool());
				    	        }
				    	    }
				    }
				});
				
			} else {
				pickUserAccount();
			}
		}
		
	}
	
	/**
	 * Binds a Google profile to the logged-in user on a new thread. First a get_user_tp_info
	 * request must return error_code 0. Then the profile JSON is parsed and tp_user_bind is sent.
	 * On success the in-memory user and the local database are updated. Every exit dismisses the
	 * wait dialog before calling the listener.
	 */
	public static void googleBind(final String profileStr, final String email,final com.bravalio.platform.android.Xinyd.TpBindListener listener ) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// No logged-in user ends the method with onException(-3001) before any request is
				// made.
				if(Constant.CURRENT_USER == null || TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
					if(googleBindWaitingDialog != null && googleBindWaitingDialog.isShowing()) {
	                	googleBindWaitingDialog.dismiss();
	                }
					
					if( listener != null) {
						listener.onException(-3001, new NullPointerException("no user to bind"));
					}
					
					return;
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", Constant.CURRENT_USER.getUserId());
				params.put("tp_code", "google");
				params.put("tp_app_id", "");
				try {
					// Only error_code is read from this response. If the key is missing, optInt
					// gives -1, which counts as a failure.
					String res = XinydUtils.makeRequest(Constant.platformURL,params,XinydMid.mid("get_user_tp_info"));
					JSONObject json = new JSONObject(res);
					int error_code = json.optInt("error_code", -1);
					if(error_code != 0) {
						String msg2 = json.optString("error_msg", XinydUtils.getWords("exception"));
						if(googleBindWaitingDialog != null && googleBindWaitingDialog.isShowing()) {
		                	googleBindWaitingDialog.dismiss();
		                }
						
						if( listener != null) {
							listener.onFailed(error_code, msg2, "");
						}
						
						return;
					}
				
					// profileStr must be a JSON object, otherwise the catch below reports -401.
					// Missing id, name or gender keys become empty strings through optString.
					JSONObject profileJSON = new JSONObject(profileStr);
					String tp_user_id = profileJSON.optString("id");
					String tp_user_name = profileJSON.optString("name");
					String tp_user_gender = profileJSON.optString("gender");
					
					JSONObject data = new JSONObject();
					data.put("name", tp_user_name);
					data.put("email", email);
					data.put("gender", tp_user_gender);
					
					JSONObject bindInfoJSON = new JSONObject();
					bindInfoJSON.put("tp_user_id", tp_user_id);
					bindInfoJSON.put("tp_code", "google");
					bindInfoJSON.put("tp_nickname", tp_user_name);	
					// bindInfo is written before the bind request, so it holds this attempt's data
					// even when the bind fails.
					bindInfo = bindInfoJSON.toString();
					XinydUtils.logE("fb bindInfoJSON: " + bindInfo);
					
					params = new HashMap<String, String>();
					params.put("uid", Constant.CURRENT_USER.getUserId());
					params.put("tp_code", "google");
					params.put("access_token", "");
					params.put("tp_data", data.toString());
					params.put("tp_user_id", tp_user_id);
					params.put("tp_app_id", "");
					res = XinydUtils.makeRequest(Constant.platformURL,params,XinydMid.mid("tp_user_bind"));
					json = new JSONObject(res);
					error_code = json.optInt("error_code", -1);
					if(error_code == 0) {
						// The in-memory user gets the Google entry first, so the database write
						// below stores the updated tp record.
						Constant.CURRENT_USER.addTpUser(XinydUserType.TYPE_GOOGLE, tp_user_id, data.toString());
						UserDBManager.updateUserTpAccount(Constant.activity, 
					 			   Constant.CURRENT_USER.getUserId(),
					 			   String.valueOf(XinydUserType.TYPE_GOOGLE),
					 			   Constant.CURRENT_USER.getTpUser(XinydUserType.TYPE_GOOGLE));
						// The user type is changed to 2 only when gameID is 109 or mode is
						// "normal".
						if(Constant.gameID == 109 || Constant.mode.equals("normal")) {
							XinydUtils.logE("bind success: update user table");
							UserDBManager.updateUserType(Constant.activity, 
					 				   Constant.CURRENT_USER.getUserId(),2);
						}
						
						if(googleBindWaitingDialog != null && googleBindWaitingDialog.isShowing()) {
		                	googleBindWaitingDialog.dismiss();
		                }
						
						if( listener != null) {
							listener.onComplete(bindInfo);
						}
					} else {
						String msg2 = json.optString("error_msg", XinydUtils.getWords("exception"));
						if(googleBindWaitingDialog != null && googleBindWaitingDialog.isShowing()) {
		                	googleBindWaitingDialog.dismiss();
		                }
						
						if( listener != null) {
							// The failure passes player_info as the third argument, or "" when the
							// key is absent.
							listener.onFailed(error_code, msg2, json.optString("player_info", ""));
						}
					}
				} catch (Exception e) {
					if(googleBindWaitingDialog != null && googleBindWaitingDialog.isShowing()) {
	                	googleBindWaitingDialog.dismiss();
	                }
					
					if( listener != null) {
						listener.onException(-401, e);
					}
					e.printStackTrace();
				}
				
				
			}
		}).start();
		
	}
	/**
	 * Must be called from the host activity's onActivityResult. Request code 4000 is the chooser
	 * opened by pickUserAccount. 4001 and 4002 are handled as retries of the profile fetch. Other
	 * request codes only clear googleBindFlag.
	 */
	public static void onGoogleBindResult(final int requestCode, int resultCode, final Intent data) {
		googleBindFlag = false;
    	
    	XinydUtils.logE("onGoogleBindReuslt, requestCode:" + requestCode + ", resultCode:" + resultCode);
    	if (requestCode == 4000) {
    		switch(resultCode) {
    		case Activity.RESULT_OK:
    			// On RESULT_OK the result intent is read without a null check, and its account
    			// name is stored for later retries.
    			googleBindEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    			XinydDebug.log(TAG, "获取到账户，准备向谷歌发起请求", 5);
    			googleBindFlag = true;
    			// Asks for the userinfo.profile OAuth scope for the chosen account, with the
    			// stored bind listener.
    			GetNameInForeground login = new GetNameInForeground(Constant.activity, Constant.googleBindListener, googleBindEmail, "oauth2:https://www.googleapis.com/auth/userinfo.profile");
			    login.execute();
    			break;
    		// A cancelled chooser is only logged. The wait dialog and the listener are left as
    		// they are.
    		case Activity.RESULT_CANCELED:
    			XinydDebug.log(TAG, "onActivityResult:RESULT_CANCELED", 5);
    			break;
    		}
    	} else if(requestCode == 4001 || requestCode == 4002) {
    		// An OK result without data is reported as onException(-401).
    		if(data == null && resultCode == Activity.RESULT_OK) {
    			if(googleBindWaitingDialog != null && googleBindWaitingDialog.isShowing()) {
    				googleBindWaitingDialog.dismiss();
                }
    			if( Constant.googleBindListener != null) {
    				Constant.googleBindListener.onException(-401, new NullPointerException("google bind data is null"));
				}
			} else if(resultCode == Activity.RESULT_OK) {
				Constant.activity.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	try {
					    	if(googleBindWaitingDialog != null && !googleBindWaitingDialog.isShowing()) {
					    		googleBindWaitingDialog.show();
					    	}
				    	} catch (Exception e) {
						}
				    }
			    });
				
				new GetNameInForeground(Constant.activity, Constant.googleBindListener, googleBindEmail, "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
    		} else if(resultCode == Activity.RESULT_CANCELED) {
    			if(googleBindWaitingDialog != null && googleBindWaitingDialog.isShowing()) {
                	googleBindWaitingDialog.dismiss();
                }
    			if( Constant.googleBindListener != null) {
					Constant.googleBindListener.onException(-3001, new NullPointerException("user canceled"));
				}
    		} else {
    			if(googleBindWaitingDialog != null && googleBindWaitingDialog.isShowing()) {
                	googleBindWaitingDialog.dismiss();
                }
    			if( Constant.googleBindListener != null) {
					Constant.googleBindListener.onException(-233, new NullPointerException("Unknown error"));
				}
    		}
    	}
	}
	
	// Lets the user choose a Google account for binding
	public static void pickUserAccount() {
    	// API 26 and later use the platform AccountManager chooser, older versions the Play
    	// services AccountPicker. Both are limited to "com.google" accounts and do not force a
    	// prompt. The result returns as request code 4000.
    	Intent intent = null;
    	String[] accountTypes = new String[]{"com.google"};
    	if (Build.VERSION.SDK_INT >= 26) {
    	 	intent = AccountManager.newChooseAccountIntent(null, null,
                 accountTypes, false, null, null, null, null);
       	
    	}	else {
    		intent = AccountPicker.newChooseAccountIntent(null, null,
                    accountTypes,false, null, null, null, null);
    	}
    	// Request code 4000 is the value onGoogleBindResult matches for the chooser result.
    	Constant.activity.startActivityForResult(intent, 4000);
    }
    
    /**
     * True only when CURRENT_USER exists and has a non-empty user id.
     */
    public static boolean isThereAnyLoginUser() {
    	if(Constant.CURRENT_USER == null || TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    /**
     * Opens the platform's Google login page in a browser. The app's package name is used as the
     * return_url scheme, and the get...Info methods below read the id and name query parameters
     * from an incoming Intent's data URI.
     */
    public static void googleLoginByBrowser( Activity activity) {
        
		if(activity != null) {
			Intent intent = new Intent();  
		    intent.setAction("android.intent.action.VIEW");  
		    // Game id, device id and package name are joined into the query string exactly as they
		    // are.
		    String login_url = Constant.platformURL + "login/goo?game_id=" + Constant.gameID + "&device_id=" + Constant.deviceID + "&return_url=" + Constant.packageName + "://";
		    XinydUtils.logE("google login url:"+login_url);
		    Uri content_url = Uri.parse(login_url);  
		    intent.setData(content_url);  
		    activity.startActivity(intent); 
		}
	}
    
    /**
     * Finishes a browser login. Reads id and name from the intent URI, clears the current session,
     * sends tp_user_login on a new thread, makes the returned uid the new current user, saves it,
     * notifies the listener and then records tracking.
     */
    public static void getGoogleLoginInfo(Intent intent, final GoogleLoginHelper.GoogleLoginListener listener) {
    	XinydUtils.logE("get google login information from browser");
    	
    	final Dialog waitingDialog = XinydUtils.createLoadingDialog(Constant.activity, XinydUtils.getWords("loading"));

    	// Bad input is reported as -101 to the global login listener, not to the listener given
    	// here. The dialog has been created but is not shown in this case.
    	if(Constant.activity == null || intent == null || intent.getData() == null || listener == null) {
    		if(Constant.mXydLoginListener != null) {
    			Constant.mXydLoginListener.onFail(-101, "execute_failed");
    		}
    		XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
    		return;
    	}
    	
    	Constant.activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	// The dialog is not shown in "anonymous_only" mode.
		    	if(waitingDialog != null && !waitingDialog.isShowing() && !Constant.mode.equals("anonymous_only")) {
		    		waitingDialog.show();
		    	}
		    }
	    });
    	
    	final String id = intent.getData().getQueryParameter("id");
    	final String name = intent.getData().getQueryParameter("name");
    	
    	SDKLog.writeLogTOFile("get google login information from browser, id: "+ id + ", name: " + name, 0);
    	
		// Clearing the session requires CURRENT_USER to be non-null. The new user created below
		// replaces it.
		Constant.CURRENT_USER.getSession().clearSession();

		final JSONObject dataJsonObject;
		try {
			dataJsonObject = new JSONObject();
			dataJsonObject.put("tp_user_id", id);
			dataJsonObject.put("name", name);
			
			final Map<String, String> params = new HashMap<String, String>();
			params.put("tp_code", "google");
			params.put("tp_data", dataJsonObject.toString());
			params.put("tp_user_id", id);
			params.put("game_id", String.valueOf(Constant.gameID));
			
			Thread checkThread = new Thread() {
				@Override
				public void run() {
					try	{
						String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("tp_user_login"));
						
						JSONObject json = new JSONObject(result);
						int errorCode = json.optInt("error_code", -1);
						if(errorCode == 0) {
							SDKLog.writeLogTOFile("get google login information from browser success, result: "+ result, 0);
							String uid = json.optString("uid");
							// If the browser gave no name, the server's nickname is stored in the
							// tp data instead.
							if (TextUtils.isEmpty(dataJsonObject.optString("name")) && !TextUtils.isEmpty(json.optString("nickname"))) {
								dataJsonObject.remove("name");
								dataJsonObject.put("name", json.optString("nickname"));
							}
							
							XinydUser newUser = new XinydUser();
							newUser.setUserId(uid);
							// The session is built from the same params and mid used for the login
							// request, with 0 as the third argument.
							newUser.setSession(XinydUtils.getLoginSession(params, 
									XinydMid.mid("tp_user_login"), 0));
							newUser.setUserType(XinydUserType.TYPE_GOOGLE);
							newUser.addTpUser(XinydUserType.TYPE_GOOGLE, id, dataJsonObject.toString());
							// The login time is stored in seconds, not milliseconds.
							newUser.setLastLoginTime(System.currentTimeMillis() / 1000L);
							Constant.CURRENT_USER = newUser;
							
							UserDBManager.insertUser(Constant.activity, newUser);
							// The response code is the mid shifted left by 16 bits. For example, a
							// mid of 5 gives 5 << 16 = 327680.
							listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16, XinydUtils.getWords("success"), null), newUser);
							// is_reg 1 triggers registration tracking. Any other value, including
							// -1 when the key is missing, triggers login tracking. Tracking runs
							// after the listener.
							if (json.optInt("is_reg", -1) == 1) {
								XinydTracking.registerTracking(newUser);
							} else {
								XinydTracking.loginTracking(newUser);
							}

						} else {
							SDKLog.writeLogTOFile("get google login information from browser failed, result: "+ result, 0);
							listener.onFailed(json.optInt("error_code", -1), json.optString("error_msg", XinydUtils.getWords("exception")), null);
						}
					}catch(IOException e) {
						SDKLog.writeLogTOFile("get google login information from browser failed io exception", 0);
						listener.onFailed(-401, XinydUtils.getWords("exception"),e);
						e.printStackTrace();
					}catch(JSONException e) {
						SDKLog.writeLogTOFile("get google login information from browser failed json exception", 0);
						listener.onFailed(-401, XinydUtils.getWords("exception"),e);
						e.printStackTrace();
					}
					
					// Runs after either caught outcome, so the dialog closes on success and on a
					// handled failure.
					if(waitingDialog != null && waitingDialog.isShowing())
						waitingDialog.dismiss();
				}
			};

			checkThread.start();			
		} catch (JSONException e) {
			// An error while building the JSON happens before the thread starts, so the dialog is
			// closed and the failure reported here.
			if(waitingDialog != null && waitingDialog.isShowing())
				waitingDialog.dismiss();
			
			listener.onFailed(-401, "", e);
			e.printStackTrace();
		}
    }
    
    /**
     * Browser version of googleBind. It uses the id and name from the intent URI, has no email or
     * gender, and calls the same two requests in order. Requires a logged-in user, and reads the
     * intent data without a null check.
     */
    public static void getGoogleBindInfo(Intent intent, final GoogleLoginHelper.GoogleLoginListener listener) {
    	XinydUtils.logE("get google bind information from browser");
    	
    	if(Constant.CURRENT_USER == null || TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
    		XinydUtils.logE("google bind failed: no login user");
    		if(listener != null) {
    			listener.onFailed(-101, "no login user", null);
    		}
    		if(googleBindWaitingDialog != null && googleBindWaitingDialog.isShowing()) {
            	googleBindWaitingDialog.dismiss();
            }
    		return;
    	}
    	
    	final String id = intent.getData().getQueryParameter("id");
    	final String name = intent.getData().getQueryParameter("name");
    	try {
    		JSONObject bindInfoJSON = new JSONObject();
			bindInfoJSON.put("tp_user_id", id);
			bindInfoJSON.put("tp_code", "google");
			bindInfoJSON.put("tp_nickname", name);
			
			// bindInfo is written before any request, so onComplete below sends this attempt's
			// data.
			bindInfo = bindInfoJSON.toString();
			XinydUtils.logE("fb bindInfoJSON: " + bindInfo);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	SDKLog.writeLogTOFile("get google bind information from browser, id: "+ id + ", name: " + name, 0);
    	
    	new Thread() {
			
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", Constant.CURRENT_USER.getUserId());
				params.put("tp_code", "google");
				params.put("tp_app_id", "");
				try {
					String res = XinydUtils.makeRequest(Constant.platformURL,params,XinydMid.mid("get_user_tp_info"));
					JSONObject json = new JSONObject(res);
					int errorCode = json.optInt("error_code", -1);
					String errorMsg = json.optString("error_msg", XinydUtils.getWords("exception"));
					if(errorCode == 0) {
						SDKLog.writeLogTOFile("get google get_user_tp_info information from browser success, result: "+ res, 0);
				
						JSONObject data = new JSONObject();
						data.put("name", name);
						// The browser flow has no email or gender, so empty strings are sent.
						data.put("email", "");
						data.put("gender", "");

						params = new HashMap<String, String>();
						params.put("uid", Constant.CURRENT_USER.getUserId());
						params.put("tp_code", "google");
						params.put("access_token", "");
						params.put("tp_data", data.toString());
						params.put("tp_user_id", id);
						params.put("tp_app_id", "");
						res = XinydUtils.makeRequest(Constant.platformURL,params,XinydMid.mid("tp_user_bind"));
						json = new JSONObject(res);
						errorCode = json.optInt("error_code", -1);
						if(errorCode == 0) {
							SDKLog.writeLogTOFile("get google tp_user_bind information from browser success, result: "+ res, 0);
							// The in-memory user is updated first, so the database receives the
							// new Google tp record.
							Constant.CURRENT_USER.addTpUser(XinydUserType.TYPE_GOOGLE, id, data.toString());
							UserDBManager.updateUserTpAccount(Constant.activity, 
						 			   Constant.CURRENT_USER.getUserId(),
						 			   String.valueOf(XinydUserType.TYPE_GOOGLE),
						 			   Constant.CURRENT_USER.getTpUser(XinydUserType.TYPE_GOOGLE));
							// Same rule as in googleBind: the user type becomes 2 only for gameID
							// 109 or mode "normal".
							if(Constant.gameID == 109 || Constant.mode.equals("normal")) {
								XinydUtils.logE("bind success: update user table");
								UserDBManager.updateUserType(Constant.activity, 
						 				   Constant.CURRENT_USER.getUserId(),
										   2);
							}
							
							if(listener != null) {
								listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind") << 16, "bind success", bindInfo), null);
							}
						} else {
							SDKLog.writeLogTOFile("get google tp_user_bind information from browser failed, result: "+ res, 0);
							if(listener != null) {
								// A failed bind that returns player_info goes through onComplete,
								// not onFailed. The code is the mid shifted by 16 with bit 0x1000
								// set; a mid of 5 gives 327680 | 4096 = 331776, and player_info is
								// carried as the data. Without player_info the failure goes to
								// onFailed.
								if(TextUtils.isEmpty(json.optString("player_info", ""))) {
									listener.onFailed(json.optInt("error_code", -1), json.optString("error_msg", XinydUtils.getWords("exception")), null);
								} else {
									listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind") << 16 | 0x1000, "bind failed", json.optString("player_info", "")), null);
								}
							}
						}
					} else {
						// A failed get_user_tp_info check reports its code and message and skips
						// the bind request.
						SDKLog.writeLogTOFile("get google get_user_tp_info information from browser success, result: "+ res, 0);
						if(listener != null) {
			    			listener.onFailed(errorCode, errorMsg, null);
			    		}
					}

				}catch(Exception e) {
					if(listener != null) {
		    			listener.onFailed(-233, "", e);
		    		}
		    		e.printStackTrace();
				}
				
				// Runs after every path above, so the shared bind dialog is always closed once the
				// thread finishes.
				if(googleBindWaitingDialog != null && googleBindWaitingDialog.isShowing()) {
	            	googleBindWaitingDialog.dismiss();
	            }
			}
    	}.start();
    }
	    
    
    /**
     * Looks up the player linked to the Google id from the browser intent. Requires
     * Constant.serverID to be set. On success it caches the id and name in Constant.googleID and
     * googleName for googleLoginByCache, and returns player_info as the data of a response with
     * code 0.
     */
    public static void getGoogleCheckInfo(Intent intent, final GoogleLoginHelper.GoogleLoginListener listener) {
    	if(TextUtils.isEmpty(Constant.serverID)) {
    		XinydUtils.logE("google check info failed: server_id is null");
    		if(listener != null) {
    			listener.onFailed(-101, "server_id is null", null);
    		}
    		return;
    	}
    	final Dialog waitingDialog = XinydUtils.createLoadingDialog(Constant.activity, XinydUtils.getWords("loading"));

    	Constant.activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	if(waitingDialog != null && !waitingDialog.isShowing() && !Constant.mode.equals("anonymous_only")) {
		    		waitingDialog.show();
		    	}
		    }
	    });
    	
    	final String id = intent.getData().getQueryParameter("id");
    	final String name = intent.getData().getQueryParameter("name");
    	
    	SDKLog.writeLogTOFile("get google check info information from browser, id: "+ id + ", name: " + name, 0);
    	
    	new Thread() {
			
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("tp_code", "google");
				// A serverID of "-1" means the server_id parameter is left out.
				if(!Constant.serverID.equals("-1")) {
					params.put("server_id", Constant.serverID);
				}
				params.put("tp_user_id", id);
				
				try {
					String res = XinydUtils.makeRequest(Constant.platformURL,params,XinydMid.mid("get_player_info_by_tp_user_id"), false);
					JSONObject json = new JSONObject(res);
					int errorCode = json.optInt("error_code", -1);
					if(errorCode == 0) {
						SDKLog.writeLogTOFile("get google get_player_info_by_tp_user_id information from browser success, result: "+ res, 0);
						String playerInfo = "";
						// The cached values are written only on success, before the listener is
						// called.
						Constant.googleID = id;
						Constant.googleName = name;
						playerInfo = json.optString("player_info", "");
						
						if(listener != null) {
							listener.onComplete(new XinydResponse(0, "", playerInfo), null);
			    		}
					} else {
						SDKLog.writeLogTOFile("get google get_player_info_by_tp_user_id information from browser failed, result: "+ res, 0);
						String errorMsg = json.optString("error_msg","");
						XinydUtils.logE("google check info failed: error_code != 0");
						if(listener != null) {
							listener.onFailed(errorCode, errorMsg, null);
			    		}
					}
				} catch (Exception e) {
					SDKLog.writeLogTOFile("get google get_player_info_by_tp_user_id information from browser failed: exception", 0);
					e.printStackTrace();
					if(listener != null) {
						listener.onFailed(-401, "", e);
		    		}
				}
				// Closes the dialog after success, a server failure or an exception.
				if(waitingDialog != null && waitingDialog.isShowing())
					waitingDialog.dismiss();
				
			}
    	}.start();
    }
    
    /**
     * Logs in with the Google id and name cached by getGoogleCheckInfo, without a browser intent
     * or a dialog. Otherwise it follows getGoogleLoginInfo: clear session, tp_user_login, replace
     * and save the user, notify, track.
     */
    public static void googleLoginByCache(final GoogleLoginHelper.GoogleLoginListener listener) {
    	Constant.CURRENT_USER.getSession().clearSession();
    	final JSONObject dataJsonObject;
    	try {
    		dataJsonObject = new JSONObject();
			dataJsonObject.put("tp_user_id", Constant.googleID);
			// If googleName is null, org.json's put removes the key. getString below then throws,
			// and the JSONException branch reports -401.
			dataJsonObject.put("name", Constant.googleName);
			
			final Map<String, String> params = new HashMap<String, String>();
			params.put("tp_code", "google");
			params.put("tp_data", dataJsonObject.toString());
			params.put("tp_user_id", Constant.googleID);
			params.put("game_id", String.valueOf(Constant.gameID));
			
			Thread checkThread = new Thread() {
				public void run() {
					try	{
						String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("tp_user_login"));
						
						JSONObject json = new JSONObject(result);
						int errorCode = json.optInt("error_code", -1);
						if(errorCode == 0) {
							SDKLog.writeLogTOFile("googleLoginByCache tp_user_login from cache success, result: "+ result, 0);
							String uid = json.optString("uid");
							// getString is used here, unlike the optString in the browser path, so
							// a missing name key ends the login as a JSON failure.
							if (TextUtils.isEmpty(dataJsonObject.getString("name")) && !TextUtils.isEmpty(json.optString("nickname"))) {
								dataJsonObject.remove("name");
								dataJsonObject.put("name", json.optString("nickname"));
							}
							
							XinydUser newUser = new XinydUser();
							newUser.setUserId(uid);
							newUser.setSession(XinydUtils.getLoginSession(params, 
									XinydMid.mid("tp_user_login"), 0));
							newUser.setUserType(XinydUserType.TYPE_GOOGLE);
							newUser.addTpUser(XinydUserType.TYPE_GOOGLE, Constant.googleID, dataJsonObject.toString());
							newUser.setLastLoginTime(System.currentTimeMillis() / 1000L);
							Constant.CURRENT_USER = newUser;
							
							UserDBManager.insertUser(Constant.activity, newUser);
							// Same response code as the browser login: the mid shifted left by 16.
							listener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16, XinydUtils.getWords("success"), null), newUser);
							if (json.optInt("is_reg", -1) == 1) {
								XinydTracking.registerTracking(newUser);
							} else {
								XinydTracking.loginTracking(newUser);
							}

						} else {
							SDKLog.writeLogTOFile("googleLoginByCache tp_user_login from cache failed, result: "+ result, 0);
							listener.onFailed(json.optInt("error_code", -1), json.optString("error_msg", XinydUtils.getWords("exception")), null);
						}
					}catch(IOException e) {
						SDKLog.writeLogTOFile("googleLoginByCache tp_user_login from cache failed, io exception", 0);
						listener.onFailed(-401, XinydUtils.getWords("exception"),e);
						e.printStackTrace();
					}catch(JSONException e) {
						SDKLog.writeLogTOFile("googleLoginByCache tp_user_login from cache failed, json exception", 0);
						listener.onFailed(-401, XinydUtils.getWords("exception"),e);
						e.printStackTrace();
					}
				}
			};

			checkThread.start();			
		} catch (JSONException e) {
			// An error while building the request is reported before any thread starts.
			listener.onFailed(-401, "", e);
			e.printStackTrace();
		}

    }
    
    /**
     * Binds the signed-in Google Play Games player to the current user with tp_code "gpg". With no
     * user it reports -3001 and stops. Player id, account name and display name are read from
     * Constant.googleApiClient, and then tp_user_bind is sent on a new thread.
     */
    public static void bindGooglePlayGamesUser(final com.bravalio.platform.android.Xinyd.TpBindListener listener) {
    	String uid = "";
		if (Constant.CURRENT_USER != null) {
			uid = Constant.CURRENT_USER.getUserId();
		}
		if(TextUtils.isEmpty(uid)) {
			if (listener != null) {
				listener.onException(-3001, new NullPointerException("there is no user to bind"));
			}
			return;
		}

		final Dialog waitingDialog = XinydUtils.createLoadingDialog(Constant.activity, 
				XinydUtils.getWords("loading"));
		// The dialog is shown through the UI thread because it is created here but the request
		// runs on another thread.
		if(waitingDialog != null && !waitingDialog.isShowing()) {
			Constant.activity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
				    try {
				    	waitingDialog.show();
				    } catch (Exception e) {
				    }
			    }
		    });

		}
		
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("tp_code", "gpg");
		// If reading from the Games API throws, the exception is swallowed. The request is still
		// sent, without tp_user_id or tp_data.
		try {
			params.put("tp_user_id", Games.Players.getCurrentPlayerId(Constant.googleApiClient));
			JSONObject json = new JSONObject();
			json.put("email", Games.getCurrentAccountName(Constant.googleApiClient));
			json.put("name", Games.Players.getCurrentPlayer(Constant.googleApiClient).getDisplayName());
			params.put("tp_data", json.toString());
		} catch (Exception e) {
		}
		
		new Thread() {
			public void run() {
				try {
					String res = XinydUtils.makeRequest(Constant.platformURL,params,XinydMid.mid("tp_user_bind"));
					
					// The dialog is closed as soon as the response arrives, before it is parsed.
					if(waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
					JSONObject json = new JSONObject(res);
					int errorCode = json.optInt("error_code", -1);
					String msg = json.optString("error_msg", XinydUtils.getWords("exception"));
					if (errorCode == 0) {
						if (listener != null) {
							// A successful bind reports empty bind info.
							listener.onComplete("");
						}
					} else {
						if (listener != null) {
							listener.onFailed(errorCode, msg, "");
						}
					}
				} catch (IOException e1) {
					if(waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
					if (listener != null) {
						// Network failures and parse failures are both reported as
						// onException(-401).
						listener.onException(-401, e1);
					}
				} catch (JSONException e2) {
					if (listener != null) {
						listener.onException(-401, e2);
					}
				}
			}
		}.start();
    }
    
    /**
     * Starts Google login through GoogleLoginHelper in "login" mode on the UI thread. The bind
     * flag is cleared first so the shared flow is treated as a login. When isChangeLoginListener
     * is true, the given listener also becomes the global login listener.
     */
    public static void googleLogin(final boolean isChangeLoginListener, final Xinyd.XydLoginListener xydLoginListener) {
    	googleBindFlag = false;
    	if(isChangeLoginListener) {
    		Constant.mXydLoginListener = xydLoginListener;
    	}

    	Constant.activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			
    			NewFBFunction.getInstance(Constant.activity).logout();
    			XinydUtils.logE("start get new instance and google login");
    			GoogleLoginHelper helper = GoogleLoginHelper.getNewInstance(Constant.activity, "login", new GoogleLoginHelper.GoogleLoginListener() {
    				
    				@Override
    				public void onFailed(int errorCode, String errorMsg, Exception e) {
    					if (e != null) {
    						// Failures with an exception are wrapped in XinydLoginException, using
    						// "" when the message is null. Failures without one go to onFail with
    						// code and message.
    						xydLoginListener.onException(new XinydLoginException(e.getMessage() == null ? "" : e.getMessage()));
    					} else {
    						xydLoginListener.onFail(errorCode, errorMsg);
    					}
    				}
    				
    				@Override
    				public void onComplete(XinydResponse response, XinydUser user) {
    					xydLoginListener.onComplete(response, user);
    				}
    			});
    			
    			if (helper != null) {
    				XinydUtils.logE("helper is not null");
    				// Same API 11 split as the other helper launches.
    				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    					helper.execute();
    				} else {
    					helper.executeOnExecutor(Executors.newCachedThreadPool());
    				}
    			}
    		}
    	});
    	
    }
}
