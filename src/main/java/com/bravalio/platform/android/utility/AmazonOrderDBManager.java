/*
 * Static helpers that turn AmazonOrder objects into amazon_order rows and back through
 * XinydDBManager, matching rows by receipt_id. Each method checks its arguments first, then
 * catches every exception and only logs it, so the only sign of a failure a caller gets is a null
 * from getOrder. Writes use the manager's synchronous calls, while getOrder reads through select
 * and closes its cursor itself.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bravalio.platform.android.model.AmazonOrder;

/**
 * Local store of Amazon IAP orders (table amazon_order) keyed by the receipt id. Every method
 * does nothing when XinydDebug's debug mode is 3.
 */
public class AmazonOrderDBManager {
    private static final String TAG = "AmazonOrderDBManager";
    public final static String TABLE_AMAZON_ORDER = "amazon_order";

    /**
     * Column names of the amazon_order table.
     */
    public class AmazonOrderModel {
        public static final String RECEIPT_ID = "receipt_id";
        public static final String USER_ID = "user_id";
        public static final String MARKET_PLACE = "market_place";
        public static final String ORDER_SN = "order_sn";
        public static final String STATUS = "status";
    }

    /**
     * Adds the order; a row that already has this receipt id is left as it is.
     */
    public static void insertOrder(Context context, AmazonOrder order) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return;
        }
        // user_id is required here but not in updateOrder, which matches only on the receipt id.
        if (context == null || order == null || order.getReceipt_id() == null || order.getUser_id() == null) {
            XinydDebug.log(TAG, "params invalid", 6);
            return;
        }
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            ContentValues cv = new ContentValues();
            cv.put(AmazonOrderModel.RECEIPT_ID, order.getReceipt_id());
            cv.put(AmazonOrderModel.USER_ID, order.getUser_id());
            cv.put(AmazonOrderModel.MARKET_PLACE, order.getMarket_place());
            cv.put(AmazonOrderModel.ORDER_SN, order.getOrder_sn());
            cv.put(AmazonOrderModel.STATUS, order.getStatus());
            manager.synchronousInsert(TABLE_AMAZON_ORDER, cv);
        } catch (Exception e) {
            XinydDebug.log(TAG, "insertOrder exception", 6);
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the row with the order's receipt id; no row is created when there is none.
     */
    public static void updateOrder(Context context, AmazonOrder order) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return;
        }
        if (context == null || order == null || order.getReceipt_id() == null) {
            XinydDebug.log(TAG, "params invalid", 6);
            return;
        }
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            // receipt_id is left out of the values, so the key column itself is never rewritten by
            // an update.
            ContentValues cv = new ContentValues();
            cv.put(AmazonOrderModel.USER_ID, order.getUser_id());
            cv.put(AmazonOrderModel.MARKET_PLACE, order.getMarket_place());
            cv.put(AmazonOrderModel.ORDER_SN, order.getOrder_sn());
            cv.put(AmazonOrderModel.STATUS, order.getStatus());
            // The receipt id is bound to the =? placeholder as an argument rather than joined into
            // the SQL text.
            manager.synchronousUpdate(TABLE_AMAZON_ORDER, cv, AmazonOrderModel.RECEIPT_ID + "=?", new String[]{order.getReceipt_id()});
        } catch (Exception e) {
            XinydDebug.log(TAG, "updateOrder exception", 6);
            e.printStackTrace();
        }
    }

    /**
     * Returns the order with this receipt id, or null when there is none or the read fails.
     */
    public static AmazonOrder getOrder(Context context, String receiptId) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return null;
        }
        if (context == null || receiptId == null || "".equals(receiptId)) {
            XinydDebug.log(TAG, "params invalid", 6);
            return null;
        }
        AmazonOrder order = null;
        Cursor cursor = null;
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            // Null columns select every column, which the getColumnIndex lookups below need to
            // find all four values.
            cursor = manager.select(TABLE_AMAZON_ORDER, null, AmazonOrderModel.RECEIPT_ID + "=?", new String[]{receiptId});
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is used, and the receipt id passed in is reused
                // because the where clause already matched it.
                order = new AmazonOrder(receiptId,
                        cursor.getString(cursor.getColumnIndex(AmazonOrderModel.USER_ID)),
                        cursor.getString(cursor.getColumnIndex(AmazonOrderModel.MARKET_PLACE)),
                        cursor.getInt(cursor.getColumnIndex(AmazonOrderModel.STATUS)),
                        cursor.getString(cursor.getColumnIndex(AmazonOrderModel.ORDER_SN)));
            }
        } catch (Exception e) {
            XinydDebug.log(TAG, "getOrder exception", 6);
            e.printStackTrace();
            // Clears the result so the catch path always returns null.
            order = null;
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor on every path, including after an
                // exception.
                cursor.close();
            }
        }
        return order;
    }
}
