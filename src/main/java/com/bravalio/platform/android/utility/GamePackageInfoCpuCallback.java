/*
 * Sends the device and app profile to the platform server once the CPU type is known, then applies
 * the server's answer to the shared settings in Constant. onReceive starts a worker thread that
 * builds the request parameters and adds optional SDK identifiers when those libraries are
 * present. It then calls XinydUtils.makeRequest. A zero error_code leads to device-id syncing,
 * flags, keys, channel SDK setup and an ad image download. Any other code, an IOException or a
 * JSONException reports onFailed, and an IOException also sends a network diagnosis to the backup
 * server. After each handled outcome the run logs the settings, uploads the SDK log, fetches
 * Facebook deferred link data and clears isGetGamePackageInfoIng.
 */
package com.bravalio.platform.android.utility;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.cn.CNAmigo;
import com.bravalio.platform.android.cn.CNHuawei;
import com.bravalio.platform.android.cn.CNMiui;
import com.bravalio.platform.android.cn.CNOppo;
import com.bravalio.platform.android.cn.CNQihoo;
import com.bravalio.platform.android.cn.CNUc;
import com.bravalio.platform.android.cn.CNVivo;
import com.bravalio.platform.android.cn.CNYyb;
import com.bravalio.platform.android.model.PingResult;
import com.bravalio.platform.android.twitter.TwitterFunction;
import com.bravalio.platform.android.utility.emulatorchecker.EmulatorChecker;
import com.bravalio.platform.android.weibo.WeiboFunction;
import com.bravalio.platform.android.weixin.WeixinFunction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这里是获取完CPU的回调，主要的网络连接在这里
 *
 */
class GamePackageInfoCpuCallback implements EmulatorChecker.CheckResult{

	/**
	 * Receives onFailed or onSuccess on the worker thread, not the main thread; when null, results
	 * are only kept in Constant.
	 */
	private final XinydUtils.OnGetGamePackageInfoListener listener;

    GamePackageInfoCpuCallback(XinydUtils.OnGetGamePackageInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Called with the detected CPU type; returns at once and leaves all network work to a new
     * thread.
     */
    @Override
	public void onReceive(final String cpu_type) {

		// The request and image download block, and network calls on the Android main thread
		// throw, so everything runs here instead.
		new Thread(new Runnable() {

				@Override
				public void run() {
					//服务器连接开始
					Map<String, String> params = new HashMap<String, String>();
					// These base parameters are sent every time; version_code, device_resolution
					// and appsflyer_id below are added only when their lookups succeed.
					params.put("package_name", Constant.packageName);
					params.put("sdk_version", "1.190307.1");
					// sdk_flag carries one of two fixed markers chosen by whether this is a first
					// install.
					params.put("sdk_flag", Constant.isFisrtInstall?"IFTFT":"ATMT");
					params.put("os_type", "android");
					params.put("os_version", Build.VERSION.RELEASE);
					params.put("device_type", Build.BRAND + ":" + Build.MODEL);
					params.put("device_abi", Build.CPU_ABI);
					params.put("sub_device_id", Settings.Secure.getString(Constant.activity.getContentResolver(),Settings.Secure.ANDROID_ID));
					params.put("system_lang", Locale.getDefault().toString());
					params.put("channel", Constant.channel);
					params.put("cpu_type", cpu_type);
					
					// A failed package lookup also skips device_resolution, since both share this
					// try block and its empty catch.
					try {
						PackageManager manager;  // The application's package manager.
						PackageInfo info = null;
						manager = Constant.activity.getApplicationContext().getPackageManager();
						info = manager.getPackageInfo(Constant.activity.getPackageName(), 0);
						params.put("version_code", String.valueOf(info.versionCode));
						if (Constant.activity != null) {
							int currentScreenWidth = Constant.activity.getWindowManager().getDefaultDisplay().getWidth();
							int currentScreenHeight = Constant.activity.getWindowManager().getDefaultDisplay().getHeight();
							// Sorted so the value ignores orientation: a 2340x1080 landscape
							// screen and a 1080x2340 portrait one both give 1080*2340.
							int min = Math.min(currentScreenWidth, currentScreenHeight);
							int max = Math.max(currentScreenWidth, currentScreenHeight);
							params.put("device_resolution", min + "*" + max);
						}
						
					} catch (Exception e) {
						
					}
					try{
						// Probes for the AppsFlyer library so its absence surfaces as
						// ClassNotFoundException, caught below, and appsflyer_id is left out.
						Class.forName("com.appsflyer.AppsFlyerLib");
						AppsFlyerLib af = AppsFlyerLib.getInstance();
						String afuid = af.getAppsFlyerUID(Constant.activity);
						if(!TextUtils.isEmpty(afuid))
							params.put("appsflyer_id", afuid);
					}
					catch(Exception e){
						
					}
					
					try{
						Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Constant.activity.getApplicationContext());
						// advertising_id is always sent: a null info or any exception from the
						// lookup puts the same fixed placeholder text in its place.
						String advertising_id = adInfo == null ? "googleplay_services_not_available or IllegalStateException" : adInfo.getId();
						params.put("advertising_id", advertising_id);
					} catch(Exception e){
						params.put("advertising_id", "googleplay_services_not_available or IllegalStateException");
					}
					try{
						// Blocking request to platformURL; an IOException from it jumps to the
						// diagnosis branch at the bottom.
						String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_game_package_info"));
						XinydUtils.logE("game package info:" + result);
						XinydDebug.log("XinydUtils", "初始网络加载数据", 1);
						JSONObject json;
						
						// A body that is not JSON, or lacks an integer error_code, throws
						// JSONException and ends in the failure branch below.
						json = new JSONObject(result);
						XinydDebug.log("XinydUtils", "error_code:"+String.valueOf(json.getInt("error_code")),1);
						if(json.getInt("error_code") == 0){
							//判断是否是首次安装同步玩家id
							String deviceId = json.optString("device_id");
							// On first install the stored id is dropped and the server's id
							// adopted; if the server sends none, isFisrtInstall stays true so the
							// next run tries again.
							if(Constant.isFisrtInstall){
								XinydUtils.delDeviceId();
								//保存服务器返回的玩家id
								if(!TextUtils.isEmpty(deviceId)){
									XinydUtils.setDeviceId(deviceId);
									Constant.isFisrtInstall = false;
								}
							}else{
								XinydUtils.logE("返回的deviceId: "+deviceId);
								XinydUtils.logE("本地的deviceId: "+Constant.deviceID);
								//判断返回的deviceId 是否与 本地的一样.不一样，删除本地，保存返回的
								try{
									// Which local copy is compared depends on the storage
									// permission: without it the in-memory Constant.deviceID, with
									// it the id read from the device file on external storage;
									// either way a non-empty server id that differs replaces the
									// local one.
									if(!XinydUtils.selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
										if(!TextUtils.isEmpty(deviceId) && !Constant.deviceID.equals(deviceId)){
											XinydUtils.delDeviceId();
											Constant.deviceID = deviceId;
											XinydUtils.setDeviceId(deviceId);
											XinydUtils.logE("更改后的deviceId: "+Constant.deviceID);
										}
									}else{
										File Directory = Environment.getExternalStorageDirectory();
										String parentPath = null;
										// With no external storage directory the path starts
										// directly with /downloads/.
										if(Directory != null){
											parentPath = Directory.getPath();
										}else{
											parentPath = "";
										}
										String path = parentPath
								             +"/downloads/"
								             +Constant.packageName+"/device";
										String deviceIdLogExternal = XinydUtils.checkDeviceIdFile(path);
										if(!TextUtils.isEmpty(deviceId) && !deviceIdLogExternal.equals(deviceId)){
											XinydUtils.delDeviceId();
											Constant.deviceID = deviceId;
											XinydUtils.setDeviceId(deviceId);
											XinydUtils.logE("更改后的deviceId: "+Constant.deviceID);
										}
									}
								}catch(Exception e){
									// Exceptions in the id comparison are only printed, so the
									// rest of the response is still applied.
									e.printStackTrace();
								}
							}
							
							// Stores recorded_cpu_type as text, writing 0 when the server omits
							// it.
							XinydFileUtils.writeContentToFile(XinydFileUtils.getLocalFile(null, "", "recorded_cpu_type.txt"), String.valueOf(json.optInt("recorded_cpu_type",0)));
						
							
							//属性语言返回后判断是否要替换本地的
							String attributeLang = json.optString("attribute_lang","");
							// An empty attribute_lang keeps the local value; a different one
							// replaces both the in-memory and the stored value.
							if(!TextUtils.isEmpty(attributeLang)){
								XinydUtils.logE("返回的attributeLang: "+attributeLang);
								XinydUtils.logE("本地的attributeLang: "+Constant.AttributeLang);
								if(!attributeLang.equals(Constant.AttributeLang)){
									Constant.AttributeLang = attributeLang;
									XinydUtils.setAttributeLang(attributeLang);
									XinydUtils.logE("更改后的attributeLang: "+Constant.AttributeLang);
								}
							}
							
							// getJSONObject throws when package_info is missing, which skips every
							// setting below and the finished flag and reports onFailed, while the
							// device id and language changes above remain.
							JSONObject json2 = json.getJSONObject("package_info");
							Constant.fbAppID = json2.optString("fbAppId");
							Constant.gameDomain = "https://"+json2.optString("game_domain")+"/";
							Constant.base64EncodedPublicKey = json2.optString("base64EncodedPublicKey");
							Constant.ggClientID = json2.optString("ggClientId");
							Constant.ggClientSecret = json2.optString("ggClientSecret");
							Constant.ggRedirectUrl = json2.optString("ggRedirectUrl");
							Constant.OneStoreAppId = json2.optString("onestoreAppId");
							// Only the value 1 drops the Google Play requirement; a missing key
							// reads as 0.
							Constant.noGoogle = json2.optInt("notRequireGooglePlay") == 1;
							try{
								Constant.googlePaymentId = json2.optString("payment_id");
								Constant.googlePaymentCurrency = json2.optString("currency_name");
							}
							catch(Exception e){
								XinydUtils.logE("payment_id and currency_name wrong");	
							}
							
							//测试目标服务器地址是否可用
							try{
								String game_api_url = json2.optString("game_api_url");
								String game_api_keyword = json2.optString("game_api_keyword");
								// The address check runs only when the server supplies
								// game_api_url.
								if(!TextUtils.isEmpty(game_api_url)){
									XinydUtils.testTargetAddressAvailable(game_api_url, game_api_keyword);
								}
							}
							catch(Exception e){
								XinydUtils.logE("game_api_url and game_api_keyword wrong");	
							}
							
							try{
								int temp = json2.optInt("openRechargeView", 0);
								// Only 1 turns the recharge view on; a missing key reads as 0.
								Constant.shouldOpenRechargeView = temp==1?true:false;
								XinydUtils.logE("recharge view:" + Constant.shouldOpenRechargeView);
							}
							catch(Exception e){
								XinydUtils.logE("openRechargeView wrong");	
							}
							
							
							try{
								String temp = json2.optString("isNeedFbPurchaseAmountTracking", "");
								// Compared as the string "1", unlike the integer flags above.
								Constant.isNeedFbPurchaseAmountTracking = "1".equals(temp);
							}
							catch(Exception e){
								XinydUtils.logE("isNeedFbPurchaseAmountTracking wrong");
							}

							try {
								Constant.lineChannelID = json2.optString("line_channel_id", "");
								XinydUtils.logE("line id -----> " + Constant.lineChannelID);
							} catch (Exception e) {

							}
							
							try{
								// Twitter keys are read only when the Twitter SDK is present;
								// initialization is posted to the UI thread because this runs on
								// the worker thread, and is skipped unless both key and secret are
								// non-empty.
								Class.forName("com.twitter.sdk.android.core.TwitterConfig");
								Constant.twitterAppKey = json2.optString("twitter_app_key", "");
								Constant.twitterAppSecret = json2.optString("twitter_app_secret", "");
								XinydUtils.logE("twitter key: " + Constant.twitterAppKey);
								if(!TextUtils.isEmpty(Constant.twitterAppKey) && !TextUtils.isEmpty(Constant.twitterAppSecret)){
									Constant.activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											TwitterFunction.initTwitter(Constant.activity);
										}
									});
								}
							}
							catch(Exception e){
								XinydUtils.logE("no twitter sdk");
							}

							try {
								Constant.VKChannelID = json2.optString("vk_channel_id","");
								XinydUtils.logE("vk id: " + Constant.VKChannelID);
							} catch(Exception e) {
								e.printStackTrace();
							}

							try {
								Constant.MircorEndUrl = json2.optString("micro_end_url", "");
								XinydUtils.logE("microend url : " + Constant.MircorEndUrl);
							} catch (Exception e) {

							}

							try{
                                // The OneStore purchase helper is created only when the OneStore
                                // IAP library is present; otherwise the probe's exception message
                                // is logged.
                                Class.forName("com.onestore.iap.api.PurchaseClient");
                                Constant.OneStoreBase64PublicKey = json2.optString("onestore_base64publickey","");
                                XinydUtils.logE("onestore_base64publickey: " + Constant.OneStoreBase64PublicKey);
                                Constant.oneStorePurchase = new OneStorePurchase(Constant.activity);
                            }catch(Exception e){
							    XinydUtils.logE("no onestore sdk1: " + e.getMessage());
                            }
							
							// In cn mode the Weixin and Weibo credentials come from channel_sdk
							// and stay unchanged when that object is absent.
							if(Constant.mode.equals("cn")){
								JSONObject channel_sdk = json.optJSONObject("channel_sdk");
								if(channel_sdk != null){
									WeixinFunction.APP_ID = channel_sdk.optString("weixin_app_id");
									WeixinFunction.APP_SECRET = channel_sdk.optString("weixin_app_secret");
									WeiboFunction.APP_KEY = channel_sdk.optString("weibo_app_key");
								}
							}
							if(Constant.mode.equals("cn_channel")){
								// cn channel
								try {
									JSONObject channel_sdk = json.optJSONObject("channel_sdk");
									Constant.cnChannel_sdkType = channel_sdk.optString("platform_type");
									Log.d("XinydUtils", "sdk_type:" + Constant.cnChannel_sdkType);
									// platform_type picks the channel class stored in
									// CURRENT_CNCHANNEL; an unknown type leaves it unchanged, and
									// a missing channel_sdk throws a NullPointerException that the
									// catch logs.
									switch (Constant.cnChannel_sdkType) {
									case "tencent":
										Constant.CURRENT_CNCHANNEL = new CNYyb(Constant.activity, channel_sdk);
										Log.d("XinydUtils", "new tencent");
										break;
									case "xiaomi":
										Constant.CURRENT_CNCHANNEL = new CNMiui(Constant.activity, channel_sdk);
										Log.d("XinydUtils", "new xiaomi");
										break;
									case "hw":
										Constant.CURRENT_CNCHANNEL = new CNHuawei(Constant.activity, channel_sdk);
										Log.d("XinydUtils", "new hw");
										break;
									case "uc":
										Constant.CURRENT_CNCHANNEL = new CNUc(Constant.activity, channel_sdk);
										Log.d("XinydUtils", "new uc");
										break;
									case "oppo":
										Constant.CURRENT_CNCHANNEL = new CNOppo(Constant.activity, channel_sdk);
										Log.d("XinydUtils", "new oppo");
										break;
									case "vivo":
										Constant.CURRENT_CNCHANNEL = new CNVivo(Constant.activity, channel_sdk);
										Log.d("XinydUtils", "new vivo");
										break;
									case "amigo":
										Constant.CURRENT_CNCHANNEL = new CNAmigo(Constant.activity, channel_sdk);
										Log.d("XinydUtils", "new amigo");
										break;
									case "qihoo":
										Constant.CURRENT_CNCHANNEL = new CNQihoo(Constant.activity, channel_sdk);
										Log.d("XinydUtils", "new 360");
										break;
									default:
										break;
									}
								} catch (Exception e) {
									XinydUtils.logE("get cn channel params error:" + e.getMessage());
								}
							}
							
							try {
								Constant.platformGameAdLinkUrl = json2.optString("sdkAdUrl");
								String adPicUrl = json2.optString("sdkAdImg");
								XinydUtils.logE("adpic:"+adPicUrl+",link:"+Constant.platformGameAdLinkUrl);
								// Downloads the ad image synchronously on this thread; any
								// failure, such as an empty sdkAdImg URL, is logged and leaves
								// platformGameAdPic as it was.
								HttpURLConnection conn = (HttpURLConnection) new URL(adPicUrl).openConnection();
								InputStream in = conn.getInputStream();
								Constant.platformGameAdPic = BitmapFactory.decodeStream(in);
							}
							catch(Exception e){
								XinydUtils.logE("sdkAdUrl and platformGameAdPic wrong");
							}
							
							// 表示游戏是否使用新的支付方式
							boolean is_new_pay = json2.optBoolean("is_new_pay",false);
							Constant.isNewPay = is_new_pay;
							
							// Set last, so it is true only when every step above ran without an
							// uncaught exception; the final onSuccess depends on it.
							Constant.isGetGamePackageInfoFinished = true;
						}else{
							// A non-zero error_code counts as failure: the local id is dropped on
							// first install and the in-progress flag is cleared before the
							// listener runs.
							XinydUtils.logE("getGamePackageInfo makeRequest error");
							if(Constant.isFisrtInstall){
								XinydUtils.delDeviceId();
							}
							Constant.isGetGamePackageInfoIng = false;
							if(listener != null){
								listener.onFailed();
							}
						}
					} catch (IOException e) {
						// Connection failures report onFailed first, then build a diagnosis with
						// the phone's default DNS and ping data for platformURL.
						XinydUtils.logE("web connect report start");
						if(Constant.isFisrtInstall){
							XinydUtils.delDeviceId();
						}
						Constant.isGetGamePackageInfoIng = false;
						if(listener != null){
							listener.onFailed();
						}
						
						HashMap<String,String> map = new HashMap<String, String> ();
						
						//服务器连接报错，联系短连接服务
						map.put("type", "web_connect");
						map.put("device_id", Constant.deviceID);
						map.put("game_id", String.valueOf(Constant.gameID));
						map.put("dns_ip", XinydUtils.getDNSIP());//这里获取的是手机默认dns
						
						PingResult pingResult = Ping.ping(Constant.platformURL, 20);
						if(pingResult!=null) {
							map.put("target_ip", String.valueOf(pingResult.getTargetIp()));
							map.put("loss_rate", String.valueOf(pingResult.getLossRate()));
							map.put("delay", String.valueOf(pingResult.getAverageDelay()));
							map.put("target_domain", Constant.platformURL);//这里获取联系的域名
						} else {
							// Without a ping result the report carries the resolved IP, or
							// platformURL itself when resolution fails, plus the error
							// net_work_error.
							String domainIpString = Ping.getTargetIP(Constant.platformURL);
							if(TextUtils.isEmpty(domainIpString)) {
								domainIpString = Constant.platformURL;
							}
							map.put("target_ip", domainIpString);//ping 不通
							map.put("error", "net_work_error");
							map.put("target_domain", Constant.platformURL);//这里获取联系的域名
						}
						
						//向备份地址最多上报3次
						if(!TextUtils.isEmpty(Constant.backupPlatformURL)){
							// Posts the diagnosis to the backup server up to three times with no
							// pause, stopping at the first reply whose error_code is 0; a missing
							// code reads as -1 and counts as failure.
							for(int i = 0; i < 3; i++){
								try {
									String backupResult = XinydUtils.makePostRequest(Constant.backupPlatformURL+"home_api/receive_sdk_error_info", map);
									JSONObject json = new JSONObject(backupResult);
									int error_code =  json.optInt("error_code",-1);
									if(error_code==0){//请求成功
										break;
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						}
					} catch (JSONException e) {
						// Malformed or incomplete JSON is handled like a server error:
						// first-install id dropped, flag cleared, onFailed sent.
						XinydUtils.logE("getGamePackageInfo json error");
						if(Constant.isFisrtInstall){
							XinydUtils.delDeviceId();
						}
						XinydUtils.logE(e.getMessage());
						Constant.isGetGamePackageInfoIng = false;
						if(listener != null){
							listener.onFailed();
						}
					}
					//服务器连接结束
					XinydUtils.logE("fbAppID:"+Constant.fbAppID+",isNeedFbPurchaseAmountTracking:"+Constant.isNeedFbPurchaseAmountTracking+",AppsFlyer_Key:"+Constant.AppsFlyer_Key);
					XinydUtils.logE("base64EncodedPublicKey:"+Constant.base64EncodedPublicKey);
					XinydUtils.logE("ggClientID:"+Constant.ggClientID+",ggRedirectUrl:"+Constant.ggRedirectUrl);
					XinydUtils.logE("noGoogle:"+Constant.noGoogle);
					XinydUtils.logE("WbAppId:"+Constant.WbAppId+",WbRedirectUrl:"+Constant.WbRedirectUrl+
							",WxAppId:"+Constant.WxAppId);
					XinydUtils.logE("OneStoreAppId:"+Constant.OneStoreAppId);
					try{
						// Sets SDK log level 0 and uploads the log whatever the request's outcome.
						SDKLog.setLog_level(0);
						SDKLog.uploadLog(SDKLog.log_level);
						XinydUtils.logE("open upload sdkLog");
					}catch (Exception e) {
						e.printStackTrace();
					}
					try{
						Class.forName("com.facebook.applinks.AppLinkData");
						// Uses Constant.fbAppID as the response set it or as it was before; a
						// found target URI is forwarded only when a listener is registered.
						AppLinkData.fetchDeferredAppLinkData(Constant.activity, Constant.fbAppID,
							    new AppLinkData.CompletionHandler() {
							        @Override
							        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
							        	XinydUtils.logE("on facebook deferred app link data fetched");
							            //process applink data
							        	if(appLinkData != null) {
							        		Uri targetUri = appLinkData.getTargetUri();
							        		if(targetUri == null) {
							        			XinydUtils.logE("target uri is null");
							        		} else {
							        			String uri = targetUri.toString();
							        			XinydUtils.logE("deferred link data uri is " + uri);
							        			if (Constant.facebookDeferredAppLinkDataFetchedListener != null) {
							        				Constant.facebookDeferredAppLinkDataFetchedListener.onDeferredAppLinkDataFetched(uri);
							        			}
							        		}
							        	} else {
							        		XinydUtils.logE("link data is null");
							        	}
							        }
							    });
					}catch (Exception e) {
						e.printStackTrace();
					}
					// onSuccess reads the shared finished flag, not a result local to this run.
					Constant.isGetGamePackageInfoIng = false;
					if(listener != null){

						if(Constant.isGetGamePackageInfoFinished){
							listener.onSuccess();
						}
					}
				}
			}).start();
	}


}
