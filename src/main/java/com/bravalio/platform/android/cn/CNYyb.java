/*
 * Connects the game's login and payment flow to the YSDK library. init registers user and crash
 * listeners once permissions are granted. A successful login notification reaches letUserLogin,
 * which copies the session credentials into fields, sends them to the game server through
 * makeLoginRequest and starts a balance query. channelPay parses the server's order, makes sure a
 * balance has been fetched, opens the YSDK recharge screen and, after a successful recharge, polls
 * the account until its saved amount changes before asking the server to complete the order from
 * the balance. The credentials, balance, saved amounts and login_flag are plain fields that
 * background threads write and that the polling loops and callbacks read. Account queries send
 * nothing until a login has filled every credential field.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one YSDK session's credentials and account figures in instance fields, so letUserLogin
 * must run before makeCheckAccountRequest, balancePayRequest or channelPay can send a complete
 * request.
 */
public class CNYyb extends CNChannel {

	// 本地平台参数
	private String pf = null;
	/**
	 * pf (above), pfKey, openId and openKey are copied from the YSDK login record in letUserLogin
	 * and sent unchanged by makeCheckAccountRequest and balancePayRequest; they stay null until
	 * the first successful login.
	 */
	private String pfKey = null;
	/**
	 * Set to "qq" when the login record's platform is 1 and "weixin" when it is 2; any other
	 * platform value leaves this field and openKey as they were.
	 */
	private String account_type = null;
	private String openId = null;
	private String openKey = null;
	
	/**
	 * -1 means no account query has succeeded yet; channelPay polls until getBalanceAndSaveAmt
	 * replaces it.
	 */
	private int balance = -1;
	/**
	 * The saved amount from the last query made with isRecharge false, or the amount
	 * isRechargeSucc accepted last; isRechargeSucc compares it with save_amt_after_recharge to
	 * detect that a recharge arrived.
	 */
	private int save_amt_before_recharge = 0;
	private int save_amt_after_recharge = 0;
	
	/**
	 * Taken from the order data in channelPay and sent later by balancePayRequest, so each payment
	 * overwrites the previous order's number.
	 */
	private String order_sn = "";
	
	/**
	 * True from the moment the game calls channelLogin until letUserLogin gets a user id from the
	 * server; while true, letUserLogout reopens the login chooser.
	 */
	private boolean login_flag = false;
	
	public CNYyb(Activity activity, JSONObject paramsJSON) {
		super(activity, paramsJSON);
	}

	@Override
	protected void init(final Activity activity) {
		// Everything below runs only after checkPermission reports success; a refusal ends the
		// activity instead.
		checkPermission(new Xinyd.OnRequestPermissionListener() {
			@Override
			public void onSuccess() {
					final CNChannelParams initParams = getParams();
					// With no activity or channel params, no listener is registered and
					// isInitFinished stays false.
					if (activity != null && initParams != null) {
			        	activity.runOnUiThread(new Runnable() {
			        		@Override
			        		public void run() {
			        			YSDKApi.onCreate(activity);
			        			
				    			// 设置用户插件监听
				    			YSDKApi.setUserListener(new UserListener() {
									// 拉起提示
		                            public void OnWakeupNotify(final WakeupRet ret) {
		                                // 3302: 拉起成功，其余情况需要处理
		                                if ( ret.flag != 3302 ) {
		                                    // 3303: 异账号
		                                    if (ret.flag == 3303) {
		                                        // Flag 3303 lets the user pick between the local
		                                        // account and the one that woke the app; 3302 needs
		                                        // no action.
		                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		                                        builder.setTitle("异账号提示");
		                                        builder.setMessage("你当前拉起的账号与你本地的账号不一致，请选择使用哪个账号登陆：");
		                                        builder.setPositiveButton("本地账号", new DialogInterface.OnClickListener() {
		                                            public void onClick(DialogInterface dialog, int whichButton) {
		                                                XinydToastUtil.showMessage(activity, "选择使用本地账号");
		                                                // This button calls switchUser(false). If it
		                                                // returns false, the user is logged out, and the
		                                                // chooser reopens when login_flag is set.
		                                                boolean s = YSDKApi.switchUser(false);
		                                                if(!s){
		                                                	letUserLogout(activity);		                                                	
		                                                }
		                                            }
		                                        });
		                                        // Passing true switches to the account that woke the
		                                        // app; a false result logs the user out as with the
		                                        // local choice.
		                                        builder.setNeutralButton("拉起账号", new DialogInterface.OnClickListener() {
		                                            public void onClick(DialogInterface dialog, int whichButton) {
		                                            	XinydToastUtil.showMessage(activity, "选择使用拉起账号");
		                                            	boolean s = YSDKApi.switchUser(true);
		                                                if(!s){
		                                                	letUserLogout(activity);	
		                                                }
		                                            }
		                                        });
		                                        builder.show();
		                                    } else if (ret.flag == 3301) {
		                                    	// Flag 3301 and every flag other than 3302 and 3303
		                                    	// log the user out, which reopens the chooser only
		                                    	// while login_flag is set.
		                                    	letUserLogout(activity);	
		                                    } else {
		                                    	letUserLogout(activity);
		                                    }
		                                }
		                            }
		                            
		                            // 关系链提示
		                            public void OnRelationNotify(final UserRelationRet relationRet) {
		                                // The relation result is only logged; nothing in it is
		                                // stored or passed on.
		                                String msg = "";
		                                msg += ("flag:" + relationRet.flag + "\n");
		                                msg += ("msg:" + relationRet.msg + "\n");
		                                msg += ("platform:" + relationRet.platform + "\n");
		                                // Only the first person in the list is printed; a null or
		                                // empty list gives a fixed note instead.
		                                if (relationRet.persons != null && relationRet.persons.size() > 0) {
		                                    PersonInfo personInfo = relationRet.persons.firstElement();

		                                    msg += ("UserInfoResponse json: \n" +
		                                            "nick_name: " + personInfo.nickName + "\n" +
		                                            "open_id: " + personInfo.openId + "\n" +
		                                            "userId: " + personInfo.userId + "\n" +
		                                            "gender: " + personInfo.gender + "\n" +
		                                            "picture_small: " + personInfo.pictureSmall + "\n" +
		                                            "picture_middle: " + personInfo.pictureMiddle + "\n" +
		                                            "picture_large: " + personInfo.pictureLarge + "\n" +
		                                            "provice: " + personInfo.province + "\n" +
		                                            "city: " + personInfo.city + "\n" +
		                                            "country: " + personInfo.country + "\n"
		                                    );
		                                } else {
		                                    msg += ("relationRet.persons is bad");
		                                }
		                                XinydUtils.logE("OnRelationNotify --->" + msg);
		                            }
	
		                            // 登陆提示
		                            public void OnLoginNotify(UserLoginRet ret) {
		                                XinydUtils.logE("-----------登录进入回调-------------");
		                                // Flag 0 is the only success path; each listed failure
		                                // logs and shows its own message, then logs out, so while
		                                // login_flag is set the user goes straight back to the
		                                // login chooser.
		                                switch (ret.flag) {
		                                    case 0:
		                                        letUserLogin(activity, initParams);
		                                        break;
		                                    case 1001:
		                                    	XinydUtils.logE("用户取消授权，请重试");
			                                	XinydToastUtil.showMessage(activity, "用户取消授权，请重试");
			                                	letUserLogout(activity);
		                                        break;
		                                    case 1002:
		                                    	XinydUtils.logE("QQ登录失败，请重试");
			                                	XinydToastUtil.showMessage(activity, "QQ登录失败，请重试");
				                                letUserLogout(activity);
		                                        break;
		                                    case 1003:
		                                    	XinydUtils.logE("QQ登录异常，请重试");
			                                	XinydToastUtil.showMessage(activity, "QQ登录异常，请重试");
				                                letUserLogout(activity);
		                                        break;
		                                    case 1004:
		                                    	XinydUtils.logE("手机未安装手Q，请安装后重试");
			                                	XinydToastUtil.showMessage(activity, "手机未安装手Q，请安装后重试");
				                                letUserLogout(activity);
		                                        break;
		                                    case 1005:
		                                    	XinydUtils.logE("手机手Q版本太低，请升级后重试");
			                                	XinydToastUtil.showMessage(activity, "手机手Q版本太低，请升级后重试");
				                                letUserLogout(activity);
		                                        break;
		                                    case 2000:
		                                    	XinydUtils.logE("手机未安装微信，请安装后重试");
			                                	XinydToastUtil.showMessage(activity, "手机未安装微信，请安装后重试");
				                                letUserLogout(activity);
		                                        break;
		                                    case 2001:
		                                    	XinydUtils.logE("手机微信版本太低，请升级后重试");
			                                	XinydToastUtil.showMessage(activity, "手机微信版本太低，请升级后重试");
				                                letUserLogout(activity);
		                                        break;
		                                    case 2002:
		                                    	XinydUtils.logE("用户取消授权，请重试");
			                                	XinydToastUtil.showMessage(activity, "用户取消授权，请重试");
				                                letUserLogout(activity);
		                                        break;
		                                    case 2003:
		                                    	XinydUtils.logE("用户拒绝了授权，请重试");
			                                	XinydToastUtil.showMessage(activity, "用户拒绝了授权，请重试");
				                                letUserLogout(activity);
		                                        break;
		                                    case 2004:
		                                    	XinydUtils.logE("微信登录失败，请重试");
			                                	XinydToastUtil.showMessage(activity, "微信登录失败，请重试");
				                                letUserLogout(activity);
		                                        break;
		                                    case 3100:
		                                    	XinydUtils.logE("您尚未登录或者之前的登录已过期，请重试");
			                                	XinydToastUtil.showMessage(activity, "您尚未登录或者之前的登录已过期，请重试");
				                                letUserLogout(activity);
		                                        break;
		                                    case 3101:
		                                    	XinydUtils.logE("您的账号没有进行实名认证，请实名认证后重试");
			                                	XinydToastUtil.showMessage(activity, "您的账号没有进行实名认证，请实名认证后重试");
				                                letUserLogout(activity);
		                                        break;
		                                    default:
		                                        // Flags not listed above log out without a message.
		                                        letUserLogout(activity);
		                                        break;
		                                }
		                            }
				    			});
				    			
				    			// 设置Bugly监听
				    			YSDKApi.setBuglyListener(new BuglyListener() {
				    				// The text attached to a crash report carries the time of the
				    				// crash, formatted with SimpleDateFormat.
				    				public String OnCrashExtMessageNotify () {
				    					Date nowTime = new Date(); 
				    					SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss"); 
				    					String formatNowTime = time.format(nowTime);
				    					XinydUtils.logE("new Upload extra crashing message for bugly on " + formatNowTime);
				    			        return "new Upload extra crashing message for bugly on " + formatNowTime;
				    			    }

				    			    public byte[] OnCrashExtDataNotify () {
				    			        // Null attaches no binary data to the crash report.
				    			        return null;
				    			    }
				    			});
				    			
				    			// onCreate
				    			YSDKApi.onCreate(Constant.activity);
			    			
				    			// 处理意图
				    			YSDKApi.handleIntent(activity.getIntent());
				    			
				            	Log.d("CNYyb", "******************yyb onCreate********************");
				            	// Set only here, after both listeners are registered and the
				            	// launching intent has been passed to YSDK.
				            	isInitFinished = true;
			        		}
			        	});
					} else {
						XinydUtils.logE("Tencent init failed");
					}
			}

			@Override
			public void onFailed(int requestCode) {
				XinydUtils.logE("用户拒绝给权限");
				// Finishes Constant.activity, not the activity passed to init.
				Constant.activity.finish();
				return;
			}
		});
	}

	@Override
	protected void channelLogin(final Activity activity) {
		// 确认是游戏主动调用sdk登录接口的
		login_flag = true;
		
		// 弹出平台登录界面
		ChooseLoginTypeWindow mWindow = new ChooseLoginTypeWindow(activity);
		// Marks this login as requested by the game, so failed or cancelled YSDK logins keep
		// bringing the chooser back until one succeeds.
		mWindow.showWindow(true);
	}
	
	
	@Override
	protected void channelPay(Activity activity, String goodsInfo) {
		// A parse failure leaves json or data null, which falls through to the error toast below.
		JSONObject json = null;
		JSONObject data = null;
    	try {
    		XinydUtils.logE("cn goods info:" + goodsInfo);
            json = new JSONObject(goodsInfo);
			data = json.optJSONObject("data");
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    	
    	// Needs error_code 0 (a missing code counts as -1) and a data object; anything else shows
    	// the server's error_msg or the fallback text.
    	if (json != null && json.optInt("error_code", -1) == 0 && data != null) {
			order_sn = data.optString("order_sn");
			// The amount is parsed as a float and truncated, so "6.5" becomes 6 and is kept as the
			// string "6".
			final String payAmount = String.valueOf((int) Float.parseFloat(data.optString("pay_amount")));
			final String giftbagIdFinal = TextUtils.isEmpty(data.optString("giftbag_id")) ? "" : data.optString("giftbag_id");
			final String payMethodData = TextUtils.isEmpty(data.optString("pay_method_data")) ? "" : data.optString("pay_method_data");
			XinydUtils.logE("serverID : " + 1 + " payAmount : " + payAmount + " giftbagID : " + giftbagIdFinal + " payMethodData : " + payMethodData);			
			
    		// Runs on a new thread because the balance wait below sleeps and would block the
    		// caller.
    		new Thread(new Runnable(){
				@Override
				public void run() {
					// balance is still -1 when the query started at login has not finished or has
					// failed; a new query is started and awaited.
					if(balance == -1)
					{	
						XinydUtils.logE("充值前没有查询到余额，再查一次...");	
						
						// 查询余额
						getBalanceAndSaveAmt(false);
			    		
			    		// 设置超时参数
			    		int durationTime = 0;
			    		int intervalTime = 500;
			    		// Checks every 500 ms for at most 10000 ms, so up to 20 sleeps; an
			    		// interrupt stops the wait early.
			    		int timeout = 10000;
			    		
			    		// 在查询超时前检查balance是否有获取成功
			    		while(durationTime < timeout && balance == -1){
			    			try {	
			    				Thread.sleep(intervalTime);
			    				durationTime += intervalTime;
			    			} catch (InterruptedException  e) {
			    				e.printStackTrace();
			    				break;
			    			}
			    		}
			    		// No balance after the wait aborts the payment before any recharge screen
			    		// opens.
			    		if(balance == -1)
			    		{
			    			XinydToastUtil.showMessage(activity, "余额查询异常，请重新登录");
			    			return;
			    		}
					}
					// The app's ic_launcher drawable is looked up by name and compressed to PNG at
					// quality 100; the bytes go to YSDK as the image shown on the recharge screen.
					Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier("ic_launcher", "drawable", activity.getPackageName()));
					ByteArrayOutputStream baos=new  ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.PNG, 100, baos); 
					byte[] appResData = baos.toByteArray(); 
					XinydUtils.logE("账户余额不足，唤起充值界面进行充值");
					// The recharge amount is ten times the truncated pay amount, so "6" requests
					// "60".
					YSDKApi.recharge("1", String.valueOf(Integer.parseInt(payAmount) * 10), false, appResData, payMethodData, new PayListener(){
						@Override
						public void OnPayNotify(PayRet ret)
						{
							XinydUtils.logE("----进入支付回调----");
							// ret 0 means the call itself went through and payState gives the
							// outcome; any other ret is described by flag instead.
							if(ret.ret == 0)
							{
								switch(ret.payState)
								{
									case -1:
										XinydUtils.logE("用户支付结果未知，建议查询余额：" + ret.toString());
										XinydToastUtil.showMessage(activity, "用户支付结果未知，建议查询余额");
										break;
									case 0:	
										// Blocks this callback thread while it polls the account,
										// and returns once the saved amount changes or the wait
										// runs out.
										isRechargeSucc();
										XinydUtils.logE("onPayNotify balance -------> " + balance);
										// For a pay amount of 6 the balance must be at least 60
										// before the server is asked to charge it.
										if(balance >=  Integer.parseInt(payAmount) * 10)
										{
											// The server id "1" matches the zone id given to
											// recharge above.
											payByBalance("1", payAmount, giftbagIdFinal, payMethodData);
										} else {
						    				XinydToastUtil.showMessage(activity, "充值延迟，请一段时间后重新登录并进行购买");
										}
										break;
									case 1:	
										XinydUtils.logE("用户取消支付：" + ret.toString());
										XinydToastUtil.showMessage(activity, "用户取消支付");
										break;
									case 2:	
										XinydUtils.logE("支付异常：" + ret.toString());
										XinydToastUtil.showMessage(activity, "支付异常");
										break;
								}
							} else 
							{
								// 3100, 4001 and 4002 get their own messages; every other flag
								// shows the generic payment error.
								switch(ret.flag)
								{
									case 3100:
										XinydUtils.logE("登录态过期，请重新登录：" + ret.toString());
										XinydToastUtil.showMessage(activity, "登录态过期，请重新登录");
										break;
									case 4001:
										XinydUtils.logE("用户取消支付：" + ret.toString());
										XinydToastUtil.showMessage(activity, "用户取消支付");
										break;
									case 4002:
										XinydUtils.logE("支付失败，参数错误" + ret.toString());
										XinydToastUtil.showMessage(activity, "支付失败，参数错误");
										break;
									default:
										XinydUtils.logE("支付异常" + ret.toString());
										XinydToastUtil.showMessage(activity, "支付异常");
										break;
								}
							}
						}
					});	
				}
    		}).start();
    	} else {
    		String msg = "";
    		if (json != null){
    			// error_msg is used only when the goods info parsed; otherwise the translated
    			// fallback text is shown.
    			msg = json.optString("error_msg");

    		}
    		final String finalMsg = msg;
    		activity.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
    				XinydToastUtil.showMessage(activity, TextUtils.isEmpty(finalMsg) ? XinydUtils.getWords("Stored value failure") : finalMsg);
        		}
        	});
    	}
	}
	@Override
	protected boolean checklibs() {
		// Loads each YSDK class by name; the first one missing throws, is caught and leaves the
		// result false.
		boolean result = false;
		try {
			Class.forName("com.tencent.ysdk.api.YSDKApi");
			Class.forName("com.tencent.ysdk.framework.common.BaseRet");
			Class.forName("com.tencent.ysdk.framework.common.eFlag");
			Class.forName("com.tencent.ysdk.framework.common.ePlatform");
			Class.forName("com.tencent.ysdk.module.bugly.BuglyListener");	
			Class.forName("com.tencent.ysdk.module.pay.PayListener");	
			Class.forName("com.tencent.ysdk.module.pay.PayRet");
			Class.forName("com.tencent.ysdk.module.user.PersonInfo");
			Class.forName("com.tencent.ysdk.module.user.UserListener");
			Class.forName("com.tencent.ysdk.module.user.UserLoginRet");
			Class.forName("com.tencent.ysdk.module.user.UserRelationRet");
			Class.forName("com.tencent.ysdk.module.user.WakeupRet");

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
    }

	@Override
	public void onStart() {
    }

	@Override
    public void onResume() {
		// Each lifecycle call is forwarded to YSDK with the shared Constant.activity, and skipped
		// when that is null.
		if (Constant.activity != null) {
	    	YSDKApi.onResume(Constant.activity);
	    	Log.d("CNYyb", "******************yyb onResume********************");
		}
    }

	@Override
    public void onPause() {
		if (Constant.activity != null) {
	    	YSDKApi.onPause(Constant.activity);
	    	Log.d("CNYyb", "******************yyb onPause********************");
		}
    }

	@Override
    public void onStop() {
		if (Constant.activity != null) {
	    	YSDKApi.onStop(Constant.activity);
	    	Log.d("CNYyb", "******************yyb onStop********************");
		}
    }

	@Override
    public void onRestart() {
		if (Constant.activity != null) {
	    	YSDKApi.onRestart(Constant.activity);
			Log.d("CNYyb", "******************yyb onRestart********************");
		}
    }

	@Override
    public void onDestroy() {
    }

	@Override
    public void onBackPressed() {
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 将登录授权结果交给SDK处理
    	YSDKApi.onActivityResult(requestCode, resultCode, data);
    	Log.d("CNYyb", "******************yyb onActivityResult********************");
    }
	
	@Override
    public void onNewIntent(Intent intent) {
    	// 将新的意图交给SDK处理
    	YSDKApi.handleIntent(intent);
    	Log.d("CNYyb", "******************yyb onNewIntent********************");
    }
	
	public static void login(int loginType){
        // 登出当前账号
        YSDKApi.logout();
		// getPlatform runs after the logout above and reads the login record YSDK reports at that
		// point.
		ePlatform mePlatform = getPlatform();
        // loginType 0 starts a login with ePlatform.QQ and 1 with ePlatform.WX, but only when the
        // record shows no platform; the same platform does nothing, a different one shows a retry
        // message, and other loginType values are ignored.
        switch (loginType){
            case 0:
            	switch(mePlatform){
            		case None:
        				XinydUtils.logE("-------QQ登录-------");
        				YSDKApi.login(ePlatform.QQ);
        				break;
            		case QQ:
        				break;
            		default:
            			XinydToastUtil.showMessage(Constant.activity, "请重新点击QQ登录");
            			break;
            	}
                break;
            case 1:
            	switch(mePlatform){
	            	case None:
	    				XinydUtils.logE("-------微信登录-------");
	    				YSDKApi.login(ePlatform.WX);
	    				break;
	        		case WX:
	    				break;
	        		default:
	        			XinydToastUtil.showMessage(Constant.activity, "请重新点击微信登录");
	        			break;	
            	}
                break;
			default:
				break;
        }
    }
	
	/**
	 * Maps the stored login record to a platform when its flag is 0 and returns ePlatform.None for
	 * any other flag.
	 */
	public static ePlatform getPlatform(){
		UserLoginRet ulr = new UserLoginRet();
		YSDKApi.getLoginRecord(ulr);
		if (ulr.flag == 0) {
			int platform = ulr.platform;
			return ePlatform.getEnum(platform);
		} else {
			return ePlatform.None;
		}
	}

	/**
	 * Always ends the YSDK session; the chooser reopens only while login_flag is set, so logouts
	 * during a wake-up or a game-driven logout do not show it.
	 */
	public void letUserLogout(final Activity activity){
    	YSDKApi.logout();
    	if(login_flag){
    		channelLogin(activity);
    	}
	}
	
	/**
	 * Reads the login record again rather than trusting the notification, and fails through the
	 * login listener when its ret is nonzero.
	 */
	public void letUserLogin(final Activity activity, final CNChannelParams initParams){
		// 获取登录信息
		UserLoginRet ulRet = new UserLoginRet();
		YSDKApi.getLoginRecord(ulRet);
		
		// 判断登录是否成功
		if(ulRet.ret != 0){
			XinydToastUtil.showMessage(activity, "登录失败");
			initParams.getLoginListener().onFail(-1, "login failed");
		} else {
			// 保存平台用户信息
			openId = ulRet.open_id;
			// QQ sessions keep the pay token as openKey, and platform 2 keeps the access token.
			if(ulRet.platform == 1){
				account_type = "qq";
				openKey = ulRet.getPayToken();
			} else if (ulRet.platform == 2) {
				account_type = "weixin";
				openKey = ulRet.getAccessToken();
			}
			pf = ulRet.pf;
			pfKey = ulRet.pf_key;
			
			
			// 组装平台用户信息
			final JSONObject json = new JSONObject();
			// A put failure is only printed, so the request can go out with fewer fields.
			try {
				json.put("platform", account_type);
				json.put("openid", ulRet.open_id);
				json.put("access_token", ulRet.getAccessToken());
				json.put("pay_token", ulRet.getPayToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// makeLoginRequest talks to the server, so it runs off the calling thread.
			new Thread() {
				@Override
				public void run() {
					XinydUser user = makeLoginRequest(json.toString());
					// A non-empty user id counts as success: a balance query starts (without
					// waiting for it), the listener is told, and login_flag is cleared so later
					// logouts stop reopening the chooser.
					if (!TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
						getBalanceAndSaveAmt(false);
						initParams.getLoginListener().onComplete(new XinydResponse(0, "", ""), user);
						login_flag = false;
					} 
					// An empty user id reports failure; with no listener set, neither branch does
					// anything.
					if (TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
						initParams.getLoginListener().onFail(-1, "login failed");
					}
				}
			}.start();
		}
	}

	/**
	 * Returns the server's raw response, or an empty string when any credential is missing or the
	 * request throws.
	 */
	protected String makeCheckAccountRequest(){
		String result = "";
		HashMap<String, String> params = new HashMap<String, String>();
		
		if(TextUtils.isEmpty(openId) || TextUtils.isEmpty(openKey) || TextUtils.isEmpty(pf) || TextUtils.isEmpty(pfKey) || TextUtils.isEmpty(account_type)){
			result = "";
		} else {
			params.put("openid", openId);
			params.put("openkey", openKey);
			params.put("pf", pf);
			params.put("pfkey", pfKey);
			params.put("account_type", account_type);
			// Seconds since the epoch, from milliseconds divided by 1000, so 1234567 ms becomes
			// 1234.
			params.put("ts", String.valueOf(Calendar.getInstance().getTimeInMillis()/1000));
			XinydUtils.logE("openid : " + openId + " pf : " + pf + " account_type : " + account_type);
			try {
				result = XinydUtils.makeRequest(Constant.platformURL, params, "query_tencent_money");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
		
	}
	
	/**
	 * Returns at once; the query runs on its own thread, so callers must poll the fields it sets.
	 */
	protected void getBalanceAndSaveAmt(final boolean isRecharge){
		new Thread() {
			@Override
			public void run() {
				String userAccount = makeCheckAccountRequest();
				
				XinydUtils.logE("用户账户信息：----->" + userAccount);
				JSONObject json = null;
				JSONObject accountRes = null;
				try {
					// An empty or invalid response throws here and leaves every field unchanged,
					// so balance can stay -1.
					json = new JSONObject(userAccount);
					accountRes = json.optJSONObject("data");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Needs error_code 0 and a data object; optInt gives 0 for a missing balance or
				// save_amt.
				if(json != null && accountRes != null && json.optInt("error_code", -1) == 0){
					balance = accountRes.optInt("balance");
					XinydUtils.logE("balance ---------->" + balance);
				
					// isRecharge picks which saved-amount field the new value goes into; balance
					// is updated either way.
					if(isRecharge){
						save_amt_after_recharge = accountRes.optInt("save_amt");
						XinydUtils.logE("save_amt_after_recharge ---------->" + save_amt_after_recharge);
					}else{
						save_amt_before_recharge = accountRes.optInt("save_amt");
						XinydUtils.logE("save_amt_before_recharge ---------->" + save_amt_before_recharge);
					}
				} 
			}
		}.start();
	}
	
	/**
	 * Polls the saved amount after a recharge; called from the payment callback, it sleeps on that
	 * thread.
	 */
	protected void isRechargeSucc(){
		
		// 查询余额
		getBalanceAndSaveAmt(true);
		
		XinydUtils.logE("--------isRecharge---------");
		try {
			// 以秒计的已等待时间
			float durationTime = 0;
			float intervalTime = 0.5f;
			float timeout = 120;
			
			// Waits 0.5 × 6000 = 3000 ms before the first check and counts it as 3 seconds.
			Thread.sleep((long)(intervalTime*6000));
			durationTime += (intervalTime*6);
			while(durationTime < timeout){
				// Success needs a nonzero after value that differs from the before value.
				if(save_amt_after_recharge != save_amt_before_recharge && save_amt_after_recharge != 0) {	
					// Moving the new amount into the before field and zeroing the after field
					// makes the next recharge compare against this one.
					save_amt_before_recharge = save_amt_after_recharge;
					save_amt_after_recharge = 0;	
					XinydUtils.logE("累计金额改变，充值成功！");
					XinydUtils.logE("isRechargeSucc balance-----> " + balance);
					XinydUtils.logE("isRechargeSucc save_amt-----> " + save_amt_before_recharge);
					
					break;
				} else {
					// 查询余额
					getBalanceAndSaveAmt(true);
					durationTime += (intervalTime*30) / 1000;
					Thread.sleep((long)(intervalTime*30));
				}
			}
			// Running out of time only shows a delay message; the caller then checks balance on
			// its own.
			if(durationTime >= 120f) {
				XinydUtils.logE("2分钟查询余额结束");
				XinydToastUtil.showMessage(Constant.activity, "充值延迟到账，请用户重新登录之后查看");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// 发送购买信息
	protected String balancePayRequest(final String serverID, String paymentID, String currencyName, final String payAmount, String giftbagID, String payMethodData) 
	{
		// Sends the order to the server to be charged from the account balance and returns the raw
		// response, or an empty string when the request throws IOException.
		String result = "";
		HashMap<String, String> params = new HashMap<String, String>();

		// The user id comes from the shared Constant.CURRENT_USER, not from this class's fields.
		params.put("uid", Constant.CURRENT_USER.getUserId());
		params.put("server_id", serverID);
		params.put("payment_id", paymentID);
		params.put("currency_name", currencyName);
		params.put("amount", payAmount);
		params.put("account_type", account_type);
		params.put("package_name", Constant.packageName);
		params.put("openid", openId);
		params.put("openkey", openKey);
		params.put("ts", String.valueOf(Calendar.getInstance().getTimeInMillis()/1000));
		params.put("pf", pf);
	    params.put("pfkey", pfKey);
		params.put("order_sn", order_sn);
		// giftbag_id is sent only when non-empty.
		if(!TextUtils.isEmpty(giftbagID)) {
			params.put("giftbag_id", giftbagID);
		}
		
		// game_data carries the channel id and, when set, Constant.purchaseExtra, as a JSON
		// string.
		JSONObject game_data = new JSONObject();
		try {
			game_data.put("sdk_id", String.valueOf(Constant.channelID));
			if (!TextUtils.isEmpty(Constant.purchaseExtra)) {
				game_data.put("extra", Constant.purchaseExtra);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("game_data", game_data.toString());
		
		JSONObject payMethodDataJSON = new JSONObject ();
		
		
		try {
			result = XinydUtils.makeRequest(Constant.platformURL, params, "complete_tencent_order");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * True only when all four values are non-empty.
	 */
	private boolean checkPayParams(String serverID, String paymentID, String currencyName, String payAmount){
		return !TextUtils.isEmpty(serverID) &&
				!TextUtils.isEmpty(paymentID) &&
				!TextUtils.isEmpty(currencyName) &&
				!TextUtils.isEmpty(payAmount);
	}
	
	/**
	 * Returns at once; the request and its error handling run on a new thread.
	 */
	protected void payByBalance(final String serverID, final String payAmount, final String giftbagID, final String payMethodData) 
	{
		new Thread() {
			@Override
			public void run() {
				final CNChannelParams payParams = getParams();
				// paymentID and currencyName come from the channel params, while the amount is the
				// truncated pay amount, not the tenfold recharge amount.
				String res = balancePayRequest(serverID, payParams.getString("paymentID"), payParams.getString("currencyName"), payAmount, giftbagID, payMethodData);
				JSONObject json = null;
				JSONObject initialRes = null;
				try {
        			XinydUtils.logE("cn goods info:" + res);
					json = new JSONObject(res);
					initialRes = json.optJSONObject("initial_res");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A failure needs no initial_res, or a nonzero or missing error_code, or an
				// unparsable response; it shows the server's error_msg or the fallback text on the
				// UI thread.
				if (json == null || json.optInt("error_code", -1) != 0 || initialRes == null){
					String msg = "";
					if (json != null){
		    			msg = json.optString("error_msg");
					}
					final String finalMsg = msg;
					Constant.activity.runOnUiThread(new Runnable() {
		        		@Override
		        		public void run() {
		    				XinydToastUtil.showMessage(Constant.activity, TextUtils.isEmpty(finalMsg) ? XinydUtils.getWords("Stored value failure") : finalMsg);
		        		}
		        	});
				}
			}
		}.start();
	}
	
	/**
	 * Ends only the YSDK session; the stored credentials, balance and login_flag keep their
	 * values.
	 */
	@Override
	protected void channelLogout(Activity activity, LogoutListener listener) {
		// 登出当前账号
		YSDKApi.logout();
	}
}
