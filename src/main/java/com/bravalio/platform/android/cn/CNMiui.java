/*
 * Connects the Xiaomi game center SDK to the CN channel flow. init only sets isInitFinished. Login
 * keeps the Xiaomi uid and session in fields and sends them to the platform server on a new
 * thread. channelPay, also on a new thread, parses the server's order JSON and uses the stored uid
 * and the order's server_id to fetch role data from the platform. It then builds a MiBuyInfo with
 * that data as extra info and shows a toast for the SDK's pay result. A successful login must
 * therefore come before pay, or the role query fails.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class CNMiui extends CNChannel {
	
	/**
	 * Set on a successful login and read by channelPay for the role query. It stays null until
	 * then.
	 */
	private String uid;
	private String session;

	public CNMiui(Activity activity, JSONObject paramsJSON) {
        super(activity, paramsJSON);
    }

    @Override
    protected void init(final Activity activity) {
        final CNChannelParams initParams = getParams();
        if (activity == null || initParams == null) {
            XinydUtils.logE("miui init failed");
            return;
        }
        // No SDK call is made here. The flag is simply set on the UI thread.
        activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				isInitFinished = true;
			}
		});
    }

    @Override
    protected void channelLogin(final Activity activity) {
    	
    	// Unlike init, this method checks neither isInitFinished nor the channel params before
    	// calling the SDK.
    	MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
			
			@Override
			public void finishLoginProcess(int code, MiAccountInfo info) {
				switch (code) {
				case 0:
					uid = info.getUid();
					session = info.getSessionId();
					// Both the session and the uid must be non-empty before anything is sent to
					// the server.
					if (TextUtils.isEmpty(session) || TextUtils.isEmpty(uid)) {
						XinydUtils.logE("miui login failed : session or uid is null");
						getParams().getLoginListener().onFail(-1, "login failed");
						return;
					}
					final JSONObject json = new JSONObject();
			        try {
			            json.put("session", session);
			            json.put("uid", uid);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			        // The server call runs on its own thread, so the listener is called from that
			        // thread.
			        new Thread() {
			            @Override
			            public void run() {
			                XinydUser user = makeLoginRequest(json.toString());
			                if (!TextUtils.isEmpty(user.getUserId())) {
			                    if (getParams().getLoginListener() != null) {
			                    	getParams().getLoginListener().onComplete(new XinydResponse(0, "", ""), user);
			                    }
			                }
			                // An empty userId means onFail. Exactly one of the two callbacks
			                // fires.
			                if (TextUtils.isEmpty(user.getUserId())) {
			                    if(getParams().getLoginListener() != null){
			                    	getParams().getLoginListener().onFail(-1, "login failed");
			                    }
			                }
			            }
			        }.start();
					break;
				// For this code the listener is not called at all.
				case -18006: 
			        
					break; 
				// Any other code reports onFail to the login listener.
				default:
					XinydUtils.logE("miui login failed");
					getParams().getLoginListener().onFail(-1, "login failed");
					break;
				}
			}
		});
    	
    }
    
    @Override
    protected void channelLogout(final Activity activity, final LogoutListener logoutListener) {
    }

    @Override
    protected boolean checklibs() {
        // Returns true only if all seven Xiaomi classes load. Any exception returns false.
        try {
            Class.forName("com.xiaomi.gamecenter.sdk.GameInfoField");
            Class.forName("com.xiaomi.gamecenter.sdk.MiCommplatform");
            Class.forName("com.xiaomi.gamecenter.sdk.MiErrorCode");
            Class.forName("com.xiaomi.gamecenter.sdk.OnLoginProcessListener");
            Class.forName("com.xiaomi.gamecenter.sdk.OnPayProcessListener");
            Class.forName("com.xiaomi.gamecenter.sdk.entry.MiAccountInfo");
            Class.forName("com.xiaomi.gamecenter.sdk.entry.MiBuyInfo");
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void channelPay(final Activity activity, final String goodsInfo) {
    	// The whole pay flow, including the role-data request to Constant.platformURL, runs on a
    	// new thread. Toasts from the early failure paths are posted back through runOnUiThread.
    	new Thread(new Runnable() {
			public void run() {
		    	JSONObject json = null;
		    	// msg is always empty, so this branch always shows the localized "Stored value
		    	// failure".
		    	final String msg = "";
		    	try {
		            XinydUtils.logE("cn goods info:" + goodsInfo);
		            json = new JSONObject(goodsInfo);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    	if (json == null || json.optInt("error_code", -1) != 0) {
		            final String msg1 = msg;
		            activity.runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                    XinydToastUtil.showMessage(activity,
		                            TextUtils.isEmpty(msg1) ? XinydUtils.getWords("Stored value failure") : msg1);
		                }
		            });
		            return;
		        }
		    	
		    	
		    	// The data object is read for server_id, pay_amount and order_sn.
		    	JSONObject json_goodsInfo = json.optJSONObject("data");
		    	final String serverID = json_goodsInfo.optString("server_id");
		    	String payAmount = json_goodsInfo.optString("pay_amount");
    			// An empty uid (no login yet) or an empty server_id makes this return "". new
    			// JSONObject("") then throws, json_info stays null, and the role-data toast below
    			// is shown.
    			String info = queryPlayerInfoRequest(uid,serverID);
    			JSONObject json_info = null; 
    			JSONObject json_info_data = null;
    			try {
    				XinydUtils.logE("info : " + info);
    				json_info = new JSONObject(info);
    				json_info_data = json_info.optJSONObject("data");
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			if (json_info == null || json_info.optInt("error_code", -1) != 0 || json_info_data == null) {
    				 activity.runOnUiThread(new Runnable() {
    	                @Override
    	                public void run() {
    	                    XinydToastUtil.showMessage(activity,
    	                            "角色数据获取失败，容易造成充值失败，请重新登录后购买");
    	                }
    	            });
    	            return;
    			}
    			XinydUtils.logE("start miui pay");
    			MiBuyInfo miBuyInfo = new MiBuyInfo();
    			miBuyInfo.setCpOrderId(json_goodsInfo.optString("order_sn"));
    			miBuyInfo.setCpUserInfo("cpUserInfo");
    			// The amount is parsed as a float and truncated to an int. For example "6.00"
    			// gives 6 and "6.99" also gives 6.
    			miBuyInfo.setAmount((int)Float.parseFloat(payAmount));
    			
    			// Empty partyName, roleName and zoneName values are replaced by fixed default
    			// text. The other fields pass through as optString returns them.
    			Bundle bundle = new Bundle();
    			bundle.putString("balance", json_info_data.optString("balance"));
    			bundle.putString("vip", json_info_data.optString("vip"));
    			bundle.putString("lv", json_info_data.optString("roleLevel"));
    			bundle.putString("partyName", TextUtils.isEmpty(json_info_data.optString("partyName")) ? "无帮派" : json_info_data.optString("partyName"));
    			bundle.putString("roleName", TextUtils.isEmpty(json_info_data.optString("roleName")) ? "学妹玩家" : json_info_data.optString("roleName"));
    			bundle.putString("roleId", json_info_data.optString("roleId"));
    			bundle.putString("serverName", TextUtils.isEmpty(json_info_data.optString("zoneName")) ? "1区" : json_info_data.optString("zoneName"));
    			XinydUtils.logE("bundle ---> "+bundle.toString());
    			miBuyInfo.setExtraInfo(bundle);
    			try {
					// A RemoteException from miUniPay is only printed, and no toast is shown for
					// it.
					MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, new OnPayProcessListener() {      
					    public void finishPayProcess(int code) {  
					        switch (code) {  
					          case 0:  
					        	  XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value success"));
					        	  break;
					          // The code's log treats -18004 as a cancel and -18003 as a failure.
					          // Each has its own fixed toast.
					          case -18004:  
					        	  XinydToastUtil.showMessage(activity, "取消支付");
					        	  XinydUtils.logE("MIUI pay cancel");
					        	  break;
					          case -18003:  
					        	  XinydToastUtil.showMessage(activity, "支付失败");
					              XinydUtils.logE("MIUI pay failure");
					              break;
					          // This code shows an in-progress toast instead of success or
					          // failure.
					          case -18006:
					        	  XinydToastUtil.showMessage(activity, "支付进行中...");
					              break;
					          default:  
					        	  XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
								break;
					        }  
					    }
					});
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}).start();
    	
    }
    
    /**
     * Returns "" when uid or serverID is empty, or when makeRequest throws. Otherwise it returns
     * the raw response of the "query_player_info" request.
     */
    private String queryPlayerInfoRequest(String uid, String serverID) {
        String playerInfo = "";
        HashMap<String, String> params = new HashMap<String, String>();
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(serverID)) {
            XinydUtils.logE("uid : " + uid + "   serverID : " + serverID);
            return "";
        }
        params.put("uid", uid);
        params.put("server_id", serverID);
        try {
            playerInfo = XinydUtils.makeRequest(Constant.platformURL, params, "query_player_info");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playerInfo;
    }

    /**
     * This channel needs no work in the activity lifecycle callbacks below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }


}
