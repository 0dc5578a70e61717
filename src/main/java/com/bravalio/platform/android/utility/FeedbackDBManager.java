/*
 * Saves, reads and clears feedback rows in the feedback table through the XinydDBManager instance
 * obtained from a Context. Every method first returns early when the debug mode is 3 or the
 * context is null, and catches its own exceptions. Below Android 3.0, insert and delete are posted
 * to the UI thread of the Activity given as context, so they run after the method has returned.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.bravalio.platform.android.model.Feedback;

import java.util.ArrayList;

public class FeedbackDBManager {
	
	public static final String TAG = "FeedbackDBManager";
	public static final String TABLE_FEEDBACK = "feedback";
	
	/**
	 * feedback表字段定义
	 *
	 */
	public class FeedbackModel {
		public static final String TYPE = "type";
		public static final String BODY = "body";
		public static final String TIME = "time";
	}
	
	/**
	 * 插入feedback
	 * @param context
	 * @param feedback
	 */
	public static void insertFeedback(Context context, final Feedback feedback) {
		if(3 == XinydDebug.getDebugMode()) {
			return;
		}
		if(context == null || feedback == null) {
			return;
		}
		try {
			final XinydDBManager manager = XinydDBManager.getInstance(context);
			final ContentValues cv = new ContentValues();
			cv.put(FeedbackModel.TYPE, feedback.getType());
			cv.put(FeedbackModel.BODY, feedback.getBody());
			cv.put(FeedbackModel.TIME, feedback.getTime());
			
			// This cast needs an Activity context; any other context throws here, the outer catch
			// logs it, and no row is written.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // Android 3.0 以下在UI线程中执行
				((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Failures of the posted insert are dropped silently, because by the
							// time it runs the outer catch has already been left.
							manager.insert(TABLE_FEEDBACK, cv);
						} catch (Exception e) {
						}
					}
				});
			} else {
				manager.insert(TABLE_FEEDBACK, cv);
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询所有的feedback
	 * 
	 * @param context
	 * @return Feedback列表
	 */
	public static ArrayList<Feedback> selectAllFeedback(Context context) {
		if(3 == XinydDebug.getDebugMode()) {
			return null;
		}
		if(context == null) {
			return null;
		}
		try {
			final XinydDBManager manager = XinydDBManager.getInstance(context);
			// Returns null for a skipped call, a null cursor or any exception, but returns an
			// empty list when the table has no rows.
			ArrayList<Feedback> feedbackList = new ArrayList<Feedback>();
			Cursor c = manager.select(TABLE_FEEDBACK, null, null, null);
			if(c != null) {
				if (c.moveToFirst()) {
					// 如果存在日志记录则读取记录。
					do {
						// 读取记录，确保Cursor不为空时再调用moveToNext方法。
						String type = c.getString(c.getColumnIndex(FeedbackModel.TYPE));
						String body = c.getString(c.getColumnIndex(FeedbackModel.BODY));
						String time = c.getString(c.getColumnIndex(FeedbackModel.TIME));
						XinydUtils.logE("type:" + type + "body:" + body);
						Feedback feedback = new Feedback(type, body, time);
						feedbackList.add(feedback);
					} while (c.moveToNext());
				}
				c.close();
			} else {
				XinydDebug.log(TAG, "cursor is null", 6);
				return null;
			}
			
			return feedbackList;
		} catch (Exception e) {
			XinydDebug.log(TAG, "cursor is null", 6);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Deletes every row whose time is below the current time in milliseconds, read when the delete
	 * runs, so rows stamped after that survive.
	 */
	public static void deleteFeedback(Context context) {
		if(3 == XinydDebug.getDebugMode()) {
			return;
		}
		if(context == null) {
			return;
		}
		try {
			final XinydDBManager manager = XinydDBManager.getInstance(context);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // Android 3.0 以下在UI线程中执行
				((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							manager.delete(TABLE_FEEDBACK, FeedbackModel.TIME + "<?", 
									new String[] {String.valueOf(System.currentTimeMillis())}); // 删除在此之前的整个表
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				manager.delete(TABLE_FEEDBACK, FeedbackModel.TIME + "<?", 
						new String[] {String.valueOf(System.currentTimeMillis())}); // 删除在此之前的整个表
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
