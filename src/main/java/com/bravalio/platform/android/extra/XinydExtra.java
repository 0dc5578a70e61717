/*
 * Turns an incoming push data map into a system notification and reports its receipt to the
 * platform. The JSON payload is taken from the "html" entry, or else from "default". From it the
 * code resolves the target activity, sound, channel and icons, then posts the notification. When
 * the payload has a notice_id, a background thread reports receipt with up to three attempts. The
 * report is stored as a Feedback record instead when required settings are empty or every attempt
 * fails. State shared across calls is the shouldPushNotification switch and the static
 * notificationCount.
 */
package com.bravalio.platform.android.extra;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.Feedback;
import com.bravalio.platform.android.utility.FeedbackDBManager;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class XinydExtra {
	/**
	 * Read at the start of every pushNotification call; ExtraParamsProvider.shouldPushNotification
	 * sets it.
	 */
	public static boolean shouldPushNotification = true;
	public static String senderID = "";// 推送用appkey

	/**
	 * Does nothing when the map has neither an "html" nor a "default" entry that parses as JSON.
	 * Most other exceptions are caught and logged below.
	 */
	@SuppressWarnings("rawtypes")
	public static void pushNotification(Context applicationContext,Map map) {
		if(!shouldPushNotification){
			return;
		}
		String resPackage = applicationContext.getPackageName();

		String defaultMessageBody = (String) map.get("default");
		String htmlMessageBody = (String) map.get("html");
		try {
			
			JSONObject pushDataJson = null;boolean isHtmlMode = false;
			// The html entry wins when it parses, and it switches on HTML rendering of the title
			// and text. A missing or non-JSON value falls through to the default entry.
			try{
				pushDataJson = new JSONObject(htmlMessageBody);
			}catch(Exception ex){}
			if(pushDataJson == null){
				try{
					pushDataJson = new JSONObject(defaultMessageBody);
				}catch(Exception ex){}
			}else{
				isHtmlMode = true;
			}
			if (pushDataJson != null) {
				String typeString = pushDataJson.optString("text", "");
				String title = pushDataJson.optString("title", "");
				String subtitleString = pushDataJson.optString("subtitle", "");
				// notify_id, together with the tag chosen below, decides which earlier
				// notification a new one replaces.
				int notification_id = pushDataJson.optInt("notify_id", 2234);
				boolean overwrite = pushDataJson.optBoolean("overwrite", false);
				String noticeId = pushDataJson.optString("notice_id", "");
				String frontendParams = pushDataJson.optString("frontend_params", "");
				String soundName = pushDataJson.optString("soundName", "");
				// An empty soundName becomes "2", so the check below always passes. soundName also
				// names the notification channel.
				if(TextUtils.isEmpty(soundName)){
					soundName = "2";
				}
				String iconImgName = pushDataJson.optString("icon_img", "");

				int soundvalue = 0;
				Uri notificationsound = null;
				if (!TextUtils.isEmpty(soundName)) {
					soundvalue = applicationContext.getResources().getIdentifier(soundName, "raw", resPackage);
					if (soundvalue > 0) {
						notificationsound = Uri.parse("android.resource://" + resPackage + "/" + soundvalue);
					}
				}

				NotificationManager mNotificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification;
				Intent notificationIntent = new Intent(Intent.ACTION_MAIN);

				// The target activity is the cocos AppActivity when that class loads, else the
				// class of Constant.activity, else <package>.MainActivity.
				String activityFullName="";
				try{
					Class.forName("org.cocos2dx.lua.AppActivity");
					activityFullName="org.cocos2dx.lua.AppActivity";
				}catch(Exception e1){
					if(Constant.activity!=null){
						activityFullName = Constant.activity.getClass().getName();
					}
				}

				if(TextUtils.isEmpty(activityFullName)){
					activityFullName = applicationContext.getPackageName()+".MainActivity";
				}

				Log.e("xydSDKExtra","push activity:"+activityFullName);
				notificationIntent.setComponent(new ComponentName(resPackage, activityFullName));
				notificationIntent.setFlags(404750336);
				notificationIntent.putExtra("notice_id", noticeId);
				notificationIntent.putExtra("frontend_params", frontendParams);
				// The counter makes each intent's extras differ between notifications, and as the
				// request code it gives each notification its own PendingIntent.
				notificationIntent.putExtra("xinyd_notification_count",notificationCount);
				notificationCount++;
				PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, notificationCount, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

				Notification.Builder notificationBuilder;
				// API 26+ requires a channel. Its id is soundName and its name is
				// "channel_"+soundName, for example "2" and "channel_2", so each distinct sound
				// gets its own channel.
				if (Build.VERSION.SDK_INT >= 26) {
					NotificationChannel notificationChannel = new NotificationChannel(soundName,"channel_"+soundName,NotificationManager.IMPORTANCE_MAX);
					notificationChannel.enableLights(true);
					notificationChannel.setLightColor(Color.GREEN);
					notificationChannel.setShowBadge(true);
					notificationChannel.setBypassDnd(true);
					notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					if (notificationsound != null) {
						notificationChannel.setSound(notificationsound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
					}
					mNotificationManager.createNotificationChannel(notificationChannel);
					notificationBuilder = new Notification.Builder(applicationContext, soundName);
				}else{
					notificationBuilder = new Notification.Builder(applicationContext);
				}

				// Small icon fallback order: ic_stat_name as drawable, then as mipmap, then
				// platform as drawable, then as mipmap. getIdentifier returns 0 for each one not
				// found.
				try {
					int ic_statID = applicationContext.getResources().getIdentifier("ic_stat_name", "drawable", resPackage);
					if(ic_statID == 0){
						ic_statID = applicationContext.getResources().getIdentifier("ic_stat_name", "mipmap", resPackage);
					}
					if(ic_statID == 0){
						ic_statID = applicationContext.getResources().getIdentifier("platform", "drawable", resPackage);
					}
					if(ic_statID == 0){
						ic_statID = applicationContext.getResources().getIdentifier("platform", "mipmap", resPackage);
					}
					notificationBuilder.setSmallIcon(ic_statID);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Each lookup runs only while the bitmap is still null: icon_img as drawable, then
				// as mipmap, then ic_launcher as drawable, then as mipmap.
				Bitmap iconBmp = null;
				try {
					if(!TextUtils.isEmpty(iconImgName)){
						iconBmp = BitmapFactory.decodeResource(applicationContext.getResources(),applicationContext.getResources().getIdentifier(iconImgName, "drawable", resPackage));
						if(iconBmp == null){
							iconBmp = BitmapFactory.decodeResource(applicationContext.getResources(),applicationContext.getResources().getIdentifier(iconImgName, "mipmap", resPackage));
						}
					}
					if(iconBmp == null){
						iconBmp = BitmapFactory.decodeResource(applicationContext.getResources(),
							applicationContext.getResources().getIdentifier("ic_launcher", "drawable", resPackage));
					}
					if(iconBmp == null){
						iconBmp = BitmapFactory.decodeResource(applicationContext.getResources(),
							applicationContext.getResources().getIdentifier("ic_launcher", "mipmap", resPackage));
					}
					notificationBuilder.setLargeIcon(iconBmp);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// In HTML mode the text and title are rendered from HTML. In plain mode they are
				// shown raw, though the ticker is always rendered, and the expanded view puts the
				// subtitle in bold above the text.
				if(isHtmlMode){
					notificationBuilder.setContentText(Html.fromHtml(typeString))
							.setContentTitle(Html.fromHtml(title))
							.setTicker(Html.fromHtml(typeString));
					if (!TextUtils.isEmpty(subtitleString)) {
						CharSequence cs = Html.fromHtml(subtitleString + "<br>" + typeString);
						notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(cs));
					}
				}else{
					notificationBuilder.setContentText(typeString)
							.setContentTitle(title)
							.setTicker(Html.fromHtml(typeString));
					if (!TextUtils.isEmpty(subtitleString)) {
						CharSequence cs = Html.fromHtml("<b>" + subtitleString + "</b><br>" + typeString);
						notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(cs));
					}
				}

				// A resolved custom sound replaces the default sound, leaving only default
				// vibration. Without one, both the default sound and vibration are used.
				int flag;
				if (notificationsound == null) {
					flag = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
				} else {
					notificationBuilder.setSound(notificationsound);
					flag = Notification.DEFAULT_VIBRATE;
				}
				if (Build.VERSION.SDK_INT >= 26) {
					notification = notificationBuilder.setPriority(Notification.PRIORITY_HIGH)
							.setContentIntent(contentIntent)
							.setAutoCancel(true)
							.setDefaults(flag)
							.setChannelId(soundName)
							.build();
				}else{
					notification = notificationBuilder.setPriority(Notification.PRIORITY_HIGH)
							.setContentIntent(contentIntent)
							.setAutoCancel(true)
							.setDefaults(flag).build();
				}
				// With overwrite, the fixed tag plus notify_id replaces any earlier SDK
				// notification with that id. Otherwise the text is the tag, so two pushes with id
				// 2234 and texts A and B are both shown.
				if (overwrite) {
					mNotificationManager.notify("SDK notification", notification_id, notification);
				} else {
					mNotificationManager.notify(typeString, notification_id, notification);
				}
				Log.e("xydSDKextra","noticeId:"+noticeId);
				// A receipt is reported only for pushes that carry a notice_id.
				if (!TextUtils.isEmpty(noticeId)) {
					Log.e("xydSDKextra","has noticeId:"+noticeId);
					//记录到平台信息已经收到
					final Map<String, String> parameterMap = new HashMap<String, String>();
					parameterMap.put("type", "receive");
					parameterMap.put("notice_id", noticeId);
					parameterMap.put("game_id", String.valueOf(Constant.gameID));
					parameterMap.put("device_id", Constant.deviceID);

					// When a required setting is empty, nothing is sent; the request body is
					// stored as a Feedback with code "-1".
					if(TextUtils.isEmpty("" + Constant.gameID)
							|| TextUtils.isEmpty(Constant.deviceID)
							|| TextUtils.isEmpty(Constant.platformURL)){
						try {
							Log.e("xydSDKExtra","missing params,log to feed back");
							String feedbackinfo = XinydUtils.getFeedbackBody(parameterMap, 65325);
							Feedback feedback = new Feedback("-1", feedbackinfo, String.valueOf(System.currentTimeMillis()));
							FeedbackDBManager.insertFeedback(applicationContext, feedback);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						// Network work runs off the calling thread. Up to three attempts are made,
						// stopping at error_code 0. A thrown attempt leaves the previous code in
						// place, starting from -1, and after three failures the last code is
						// stored as a Feedback record.
						Thread recordPushThread = new Thread(){
							@Override
							public void run() {
								int error_code = -1;
								for(int i=0 ; i<3;i++){//重试三次
									try {
										String res = XinydUtils.makeRequest(Constant.platformURL,parameterMap, 65325);
										Log.e("xydSDKextra","record receive res:"+res);
										JSONObject resJSON = new JSONObject(res);
										error_code = resJSON.optInt("error_code", -1);
									} catch (Exception e) {
										e.printStackTrace();
									}
									if(error_code == 0){
										break;
									}
								}
								if(error_code != 0){
									try {
										Log.e("xydSDKExtra","error code:"+error_code+" ,log to feed back");
										String feedbackinfo = XinydUtils.getFeedbackBody(parameterMap, 65325);
										Feedback feedback = new Feedback(String.valueOf(error_code), feedbackinfo, String.valueOf(System.currentTimeMillis()));
										FeedbackDBManager.insertFeedback(Constant.activity, feedback);
									} catch (Exception e) { }
								}
							}
						};
						recordPushThread.start();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("xydSDKextra", "notification_error"+e.getMessage());
		}
	}

	/**
	 * Static, so it keeps counting across calls for the life of the process and starts again at 0
	 * after a restart.
	 */
	private static int notificationCount = 0;
}
