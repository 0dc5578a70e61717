/*
 * Keeps one pay_order row per order_sn through XinydDBManager and turns rows into Order objects
 * with readOrder. updateOrder chooses between insert and update by first calling getOrderBySn,
 * while updateOrderStatus and deleteOrderBySn act only on an existing row. Every public method
 * checks its arguments first, logs at level 6 and returns an empty result on bad input or any
 * exception instead of throwing, so a caller must read null or an empty list as either not found
 * or failed. Cursors are closed in finally blocks on every path.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bravalio.platform.android.model.Order;

import java.util.ArrayList;

/**
 * Local store of Google Play orders (table pay_order) keyed by order_sn. Writes are synchronous,
 * because the purchase flow reads an order right after storing it. Every method does nothing
 * when XinydDebug's debug mode is 3.
 */
public class OrderDBManager {
    private static final String TAG = "OrderDBManager";
    public final static String TABLE_ORDER = "pay_order";

    /**
     * Column names of the pay_order table, as read by Order(Cursor).
     */
    public class OrderModel {
        public static final String USER_ID = "user_id";
        public static final String ORDER_SN = "order_sn";
        public static final String ORDER_STATUS = "order_status";
        public static final String PRODUCT_ID = "product_id";
        public static final String PURCHASE_DATA = "purchase_data";
        public static final String TRADE_SEQ = "trade_seq";
        public static final String EXTRAS = "extras";
    }

    /**
     * Returns every order whose order_status is above -1; an empty list when there is none or the
     * read fails.
     */
    public static ArrayList<Order> getAllOrders(Context context) {
        ArrayList<Order> orderList = new ArrayList<Order>();
        // The debug-mode check comes before the argument check, so nothing is logged in that mode.
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return orderList;
        }
        if (context == null) {
            XinydDebug.log(TAG, "params invalid", 6);
            return orderList;
        }
        Cursor cursor = null;
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            // Rows with order_status -1 or lower are left out; the bound value is passed as a
            // selection argument, not built into the SQL.
            cursor = manager.select(TABLE_ORDER, null, OrderModel.ORDER_STATUS + ">?", new String[]{"-1"});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // An exception part way through is caught after the rows read so far were
                    // added, so the list returned can be partial.
                    orderList.add(readOrder(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            XinydDebug.log(TAG, "getAllOrders exception", 6);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orderList;
    }

    /**
     * Returns the order with this order_sn, or null when there is none or the read fails.
     */
    public static Order getOrderBySn(Context context, String order_sn) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return null;
        }
        if (context == null || order_sn == null || "".equals(order_sn)) {
            XinydDebug.log(TAG, "params invalid", 6);
            return null;
        }
        Order order = null;
        Cursor cursor = null;
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            cursor = manager.select(TABLE_ORDER, null, OrderModel.ORDER_SN + "=?", new String[]{order_sn});
            // When several rows share an order_sn, only the first one the cursor returns is used.
            if (cursor != null && cursor.moveToFirst()) {
                order = readOrder(cursor);
            }
        } catch (Exception e) {
            XinydDebug.log(TAG, "getOrderBySn exception", 6);
            e.printStackTrace();
            // Any failure after the select, including one inside readOrder, yields null rather
            // than a half-built order.
            order = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return order;
    }

    /**
     * Inserts the order, or overwrites every column of the row that has its order_sn.
     */
    public static void updateOrder(Context context, Order order) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return;
        }
        if (context == null || order == null || order.getOrderSn() == null || "".equals(order.getOrderSn())) {
            XinydDebug.log(TAG, "params invalid", 6);
            return;
        }
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            // order_sn is not in cv on an update because it is the match key; it is added only for
            // an insert.
            ContentValues cv = new ContentValues();
            cv.put(OrderModel.USER_ID, order.getUserId());
            cv.put(OrderModel.ORDER_STATUS, order.getOrderStatus());
            cv.put(OrderModel.PRODUCT_ID, order.getProductId());
            cv.put(OrderModel.PURCHASE_DATA, order.getPurchaseData());
            cv.put(OrderModel.TRADE_SEQ, order.getTradeseq());
            cv.put(OrderModel.EXTRAS, order.getExtra());
            // getOrderBySn also returns null when its read fails, and in that case an insert is
            // attempted.
            if (getOrderBySn(context, order.getOrderSn()) == null) {//交易记录表中没有这个订单记录
                cv.put(OrderModel.ORDER_SN, order.getOrderSn());
                manager.synchronousInsert(TABLE_ORDER, cv);
            } else {//更新这个订单记录
                manager.synchronousUpdate(TABLE_ORDER, cv, OrderModel.ORDER_SN + "=?", new String[]{order.getOrderSn()});
            }
        } catch (Exception e) {
            XinydDebug.log(TAG, "updateOrder exception", 6);
            e.printStackTrace();
        }
    }

    /**
     * Sets order_status of the order with this order_sn; no row is created when there is none.
     */
    public static void updateOrderStatus(Context context, String order_sn, int status) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return;
        }
        if (context == null || order_sn == null || "".equals(order_sn)) {
            XinydDebug.log(TAG, "params invalid", 6);
            return;
        }
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            ContentValues cv = new ContentValues();
            cv.put(OrderModel.ORDER_STATUS, status);
            // An order_sn with no row updates nothing, and that is not logged.
            manager.synchronousUpdate(TABLE_ORDER, cv, OrderModel.ORDER_SN + "=?", new String[]{order_sn});
        } catch (Exception e) {
            XinydDebug.log(TAG, "updateOrderStatus exception", 6);
            e.printStackTrace();
        }
    }

    /**
     * Removes the row with this order_sn; the result of synchronousDelete is not checked, so the
     * delete message is logged even when no row matched.
     */
    public static void deleteOrderBySn(Context context, String order_sn) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return;
        }
        if (context == null || order_sn == null || "".equals(order_sn)) {
            XinydDebug.log(TAG, "params invalid", 6);
            return;
        }
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            manager.synchronousDelete(TABLE_ORDER, OrderModel.ORDER_SN + "=?", new String[]{order_sn});
            XinydDebug.log(TAG, "delete order:" + order_sn, 6);
        } catch (Exception e) {
            XinydDebug.log(TAG, "deleteOrderBySn exception", 6);
            e.printStackTrace();
        }
    }

    /**
     * Reads the cursor's current row by column name; the caller positions the cursor and closes
     * it. The arguments follow Order's constructor order, with order_status and product_id read as
     * ints.
     */
    private static Order readOrder(Cursor cursor) {
        return new Order(cursor.getString(cursor.getColumnIndex(OrderModel.USER_ID)),
                cursor.getString(cursor.getColumnIndex(OrderModel.ORDER_SN)),
                cursor.getInt(cursor.getColumnIndex(OrderModel.ORDER_STATUS)),
                cursor.getInt(cursor.getColumnIndex(OrderModel.PRODUCT_ID)),
                cursor.getString(cursor.getColumnIndex(OrderModel.PURCHASE_DATA)),
                cursor.getString(cursor.getColumnIndex(OrderModel.TRADE_SEQ)),
                cursor.getString(cursor.getColumnIndex(OrderModel.EXTRAS)));
    }
}
