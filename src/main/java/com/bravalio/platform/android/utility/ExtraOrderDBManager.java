/*
 * Keeps a one-column list of pending order numbers: insertExtraOrder adds one,
 * getAllExtraOrderList reads them all back, and deleteExtraOrderWithOrderSN removes one by value.
 * All three take their context from Constant.activity, so until that is set they return early with
 * only a log line. Database exceptions are caught and logged and never reach the caller.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;

import java.util.ArrayList;

/**
 * Order numbers of purchases made outside Google Play (web, bank, card, WeChat, Amazon), kept in
 * table extra_order until check_order_status reports them paid or expired. Uses Constant.activity
 * as its context. Every method does nothing when XinydDebug's debug mode is 3.
 */
public class ExtraOrderDBManager {
    private static final String TAG = "ExtraOrderDBManager";
    public final static String TABLE_EXTRA_ORDER = "extra_order";
    public final static String ORDER_SN = "order_sn";

    public static void insertExtraOrder(String order_sn) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return;
        }
        // Null or empty order numbers are refused, so no blank rows are stored through this
        // method.
        if (Constant.activity == null || TextUtils.isEmpty(order_sn)) {
            XinydDebug.log(TAG, "params invalid", 6);
            return;
        }
        try {
            XinydDBManager manager = XinydDBManager.getInstance(Constant.activity);
            ContentValues cv = new ContentValues();
            cv.put(ORDER_SN, order_sn);
            manager.synchronousInsert(TABLE_EXTRA_ORDER, cv);
        } catch (Exception e) {
            XinydDebug.log(TAG, "insertExtraOrder exception", 6);
            e.printStackTrace();
        }
    }

    /**
     * Returns every stored order_sn; an empty list when there is none or the read fails.
     */
    public static ArrayList<String> getAllExtraOrderList() {
        // Created before the early returns so every path, including debug mode 3 and a missing
        // activity, returns a non-null list.
        ArrayList<String> orderList = new ArrayList<String>();
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return orderList;
        }
        if (Constant.activity == null) {
            XinydDebug.log(TAG, "params invalid", 6);
            return orderList;
        }
        Cursor cursor = null;
        try {
            XinydDBManager manager = XinydDBManager.getInstance(Constant.activity);
            // Only the order_sn column is read, and the null selection returns every row.
            cursor = manager.select(TABLE_EXTRA_ORDER, new String[]{ORDER_SN}, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    orderList.add(cursor.getString(cursor.getColumnIndex(ORDER_SN)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            XinydDebug.log(TAG, "getAllExtraOrderList exception", 6);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orderList;
    }

    public static void deleteExtraOrderWithOrderSN(String order_sn) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return;
        }
        if (Constant.activity == null || TextUtils.isEmpty(order_sn)) {
            XinydDebug.log(TAG, "params invalid", 6);
            return;
        }
        try {
            XinydDBManager manager = XinydDBManager.getInstance(Constant.activity);
            // Removes every row holding this order_sn, so repeated inserts of one number are
            // deleted together.
            manager.synchronousDelete(TABLE_EXTRA_ORDER, ORDER_SN + "=?", new String[]{order_sn});
        } catch (Exception e) {
            XinydDebug.log(TAG, "deleteExtraOrderWithOrderSN exception", 6);
            e.printStackTrace();
        }
    }
}
