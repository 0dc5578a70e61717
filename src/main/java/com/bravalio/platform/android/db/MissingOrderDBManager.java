/*
 * Keeps Google purchases that still need server completion in a local database table and replays
 * them to the platform server. insertPurchasedInfo stores one row per purchase, and
 * checkPurchasedOrder reads every row and sends it with retries. Each row is deleted once the
 * final reply carries an error_code, and when that code is 0 the order's status is also set to 3.
 * A row stays in the table when a request or JSON parse throws, so it is sent again on the next
 * check. getInstance_2 creates one shared instance lazily.
 */
package com.bravalio.platform.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.SDKLog;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.exception.XinydDBException;
import com.bravalio.platform.android.utility.OrderDBManager;
import com.bravalio.platform.android.utility.XinydDBManager;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MissingOrderDBManager extends XinydDBManager {
	public static MissingOrderDBManager instance = null;
	public static final String tableName = "missingorder";
	public static final String columnOrderSN = "ordersn";
	public static final String columnTradeSeq = "tradeseq";
	public static final String columnOriginalJson = "originaljson";
	public static XinydDBManager getInstance(Context context){
		return getInstance_2(context);
	}
	
	
	public MissingOrderDBManager(Context context){
		super(context);
	}
	
	/**
	 * Only the first call's context is used to build the instance; contexts passed on later calls
	 * are ignored. getInstance returns this same object, typed as the base class.
	 */
	public static MissingOrderDBManager getInstance_2(Context context){
		if(instance == null){
			instance = new MissingOrderDBManager(context);
		}
		return instance;
	}
	
	
	/**
	 * Rows are later found and deleted by tradeSeq. An insert failure is only logged, so the
	 * caller cannot tell that nothing was stored.
	 */
	public void insertPurchasedInfo(String orderSN,String tradeSeq,String purchaseOriginalJson){
		ContentValues values = new ContentValues();
		values.put(columnOrderSN, orderSN);
		values.put(columnTradeSeq, tradeSeq);
		values.put(columnOriginalJson, purchaseOriginalJson);
		try {
			synchronousInsert(tableName, values);
		} catch (XinydDBException e) {
			SDKLog.writeLogToFile("insert purchased info failed:"+values.toString(), 2, e);
			e.printStackTrace();
		}
	}

	public void checkPurchasedOrder(){
		try {
			// Selects all rows. The column indexes are looked up once and reused for every row.
			Cursor cursor = select(tableName, null, null, null);
			int indexTradeSeq = cursor.getColumnIndex(columnTradeSeq);
			int indexOrderSN = cursor.getColumnIndex(columnOrderSN);
			int indexOriginalJson = cursor.getColumnIndex(columnOriginalJson);
			if(cursor.moveToFirst()){
				XinydUtils.logE("check purchased order, total:"+cursor.getCount());
				do {
					 String tradeSeq = cursor.getString(indexTradeSeq);
					 String orderSN = cursor.getString(indexOrderSN);
					 String originalJson = cursor.getString(indexOriginalJson);
					 
					 //服务器验证购买信息(二次验证)
					 Map<String, String> parameterMap = new HashMap<String, String>();
					 parameterMap.put("os_type", "android");
					 parameterMap.put("purchase", originalJson);
					 parameterMap.put("order_sn", orderSN);
					 parameterMap.put("tradeseq", tradeSeq);
					 try {
						 String res = "";
						 // Only games 115 and 113 send the first request with a literal action
						 // name. Every other game, and every retry, uses the value from
						 // XinydMid.mid.
						 if (Constant.gameID == 115 || Constant.gameID == 113) {
							 res = XinydUtils.makeRequest(Constant.platformURL, parameterMap,"complete_google_order_new");
						} else {
							res = XinydUtils.makeRequest(Constant.platformURL, parameterMap, XinydMid.mid("complete_google_order"));
						}
						JSONObject rJsonObject = new JSONObject(res);
						// A reply without error_code counts as -1, which forces the retry loop
						// below.
						int error_code = rJsonObject.optInt("error_code", -1);
						
						// loop runs 1, 2, 3, so there are at most three retries and four requests
						// in all. Retries read the code with getInt, so a reply missing error_code
						// throws JSONException and the row is kept.
						int loop=1;
						while(error_code!=0&&loop<=3){
							res = XinydUtils.makeRequest(Constant.platformURL, parameterMap,XinydMid.mid("complete_google_order"));
							JSONObject rJsonObject1 = new JSONObject(res);
							error_code = rJsonObject1.getInt("error_code");
							loop++;
						}
						
						if(res!=null){
							SDKLog.writeLogTOFile("IabHelper.OnConsumeFinishedListener COMPLETE_GOOGLE_ORDER:{res:"+res.toString()+"}",0);
						}
						
						if (!TextUtils.isEmpty(res)) {
							JSONObject json = new JSONObject(res);
							error_code = json.getInt("error_code");
							// Both branches delete the row: a non-zero final code is logged and
							// dropped. Only code 0 also marks the order with status 3.
							if (error_code != 0) {
								deletePurchasedInfo(tradeSeq);
								SDKLog.writeLogTOFile("GooglePlayPurchaseHelper:OnConsumeFinishedListener: COMPLETE_GOOGLE_ORDER{res:"+res.toString()+"}",1);
							}else{
								deletePurchasedInfo(tradeSeq);
								OrderDBManager.updateOrderStatus(Constant.activity, orderSN, 3);
								SDKLog.writeLogTOFile("GooglePlayPurchaseHelper:OnConsumeFinishedListener: updateOrderStatus{orderId1:"+orderSN+",status:3}",0);
							}
						}
					} catch (IOException e) {
						SDKLog.writeLogToFile("IOException - GooglePlayPurchaseHelper:OnConsumeFinishedListener COMPLETE_GOOGLE_ORDER", 2, e);
					} catch (JSONException e) {
						SDKLog.writeLogToFile("JSONException - GooglePlayPurchaseHelper:OnConsumeFinishedListener COMPLETE_GOOGLE_ORDER", 2, e);
					}
					
				} while (cursor.moveToNext());
			}else{
				XinydUtils.logE("no purchased order");
			}
		} catch (XinydDBException e) {
			SDKLog.writeLogToFile("get purchased info failed", 2, e);
			e.printStackTrace();
		}
	}
	/**
	 * Removes every row whose tradeseq equals the argument. A database error is only printed.
	 */
	public void deletePurchasedInfo(String tradeSeq){
		try {
			delete(tableName, columnTradeSeq+"=?", new String[]{tradeSeq});
		} catch (XinydDBException e) {
			e.printStackTrace();
		}
	}
	
}
