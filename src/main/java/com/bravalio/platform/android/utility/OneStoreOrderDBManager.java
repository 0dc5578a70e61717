/*
 * Keeps a local record of store purchase orders in the onestore_order table and reads it back as
 * OneStoreOrder objects, all through the shared XinydDBManager instance. updateOneStoreOrder works
 * as an upsert keyed by order_sn: it first looks the order up with getOrderBySn, then inserts or
 * updates. The two list readers return only rows whose order_status is above -1, while
 * getOrderBySn and deleteOrderBySn match on order_sn alone. Each method does nothing in debug mode
 * 3, and writes on devices older than Honeycomb are posted to the UI thread of the Activity passed
 * as context.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.bravalio.platform.android.model.OneStoreOrder;

import java.util.ArrayList;

public class OneStoreOrderDBManager {
    private static final String TAG = "OneStoreOrderDBManager";
    /**
     * Column names of the onestore_order table; the readers look each column up by these exact
     * strings, so they must match the stored table's column names.
     */
    public class OrderModel {
        public static final String USER_ID = "user_id";
        public static final String ORDER_SN = "order_sn";
        public static final String PURCHASE_ID = "purchase_id";
        public static final String PRODUCT_ID = "product_id";
        public static final String ORDER_STATUS = "order_status";
        public static final String IS_SANDBOX = "is_sandbox";
    }
    /**
     * Table that every query and write in this class targets, except showTable, which takes any
     * table name.
     */
    public final static String TABLE_ORDER = "onestore_order";

    /**
     * Builds one OneStoreOrder per row, in cursor order, for every stored order whose order_status
     * is above -1. The result is null in debug mode 3, for a null context, when select gives no
     * cursor, or when any step throws; an empty list means only that no rows matched.
     */
    public static ArrayList<OneStoreOrder> getAllOrder(Context context) {
        ArrayList<OneStoreOrder> orderList = null;
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
        } else {
            if (context == null) {
                XinydDebug.log(TAG, "params invalid", 6);
            } else {
                try {
                    XinydDBManager manager = XinydDBManager.getInstance(context);
                    // The list is created before the query so that a query returning zero rows
                    // still yields an empty list instead of null.
                    orderList = new ArrayList();
                    // Rows with order_status -1 or lower are left out: a row at -1 is skipped,
                    // while rows at 0, 1 or 2 are returned.
                    Cursor cursor = manager.select(TABLE_ORDER, null, "order_status >-1", null);
                    if (cursor != null) {
                        // moveToFirst returns false on an empty result, which skips the do-while;
                        // reading without it would hit a cursor positioned before the first row.
                        if (cursor.moveToFirst()) {
                            do {
                                String uid = cursor.getString(cursor.getColumnIndex(OrderModel.USER_ID));

                                String order_sn = cursor.getString(cursor.getColumnIndex(OrderModel.ORDER_SN));
                                String purchase_id = cursor.getString(cursor.getColumnIndex(OrderModel.PURCHASE_ID));
                                String product_id = cursor.getString(cursor.getColumnIndex(OrderModel.PRODUCT_ID));
                                int order_status = cursor.getInt(cursor.getColumnIndex(OrderModel.ORDER_STATUS));
                                int is_sandbox = cursor.getInt(cursor.getColumnIndex(OrderModel.IS_SANDBOX));

                                OneStoreOrder onestoreOrder = new OneStoreOrder(uid, order_sn, purchase_id, product_id,
                                        order_status, is_sandbox);
                                orderList.add(onestoreOrder);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    } else {
                        XinydDebug.log(TAG, "cursor is null", 6);
                        // A null cursor is reported as null, the same as a failure, not as an
                        // empty list.
                        orderList = null;
                    }
                } catch (Exception e) {
                    XinydDebug.log(TAG, "getOrderBySn exception", 6);
                    e.printStackTrace();
                    orderList = null;
                }
            }
        }
        return orderList;
    }

    /**
     * Same as getAllOrder but limited to rows whose user_id equals uid; the uid argument itself is
     * put into each OneStoreOrder instead of being read from the row.
     */
    public static ArrayList<OneStoreOrder> getOrderByUid(Context context, String uid) {
        ArrayList<OneStoreOrder> orderList = null;
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
        } else {
            if (context == null) {
                XinydDebug.log(TAG, "params invalid", 6);
            } else {
                try {
                    XinydDBManager manager = XinydDBManager.getInstance(context);
                    orderList = new ArrayList();
                    // uid is bound as a selection argument rather than concatenated, so its
                    // characters cannot alter the SQL.
                    Cursor cursor = manager.select(TABLE_ORDER, null, "user_id=? and order_status >-1", new String[]{uid});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                String order_sn = cursor.getString(cursor.getColumnIndex(OrderModel.ORDER_SN));
                                String purchase_id = cursor.getString(cursor.getColumnIndex(OrderModel.PURCHASE_ID));
                                String product_id = cursor.getString(cursor.getColumnIndex(OrderModel.PRODUCT_ID));
                                int order_status = cursor.getInt(cursor.getColumnIndex(OrderModel.ORDER_STATUS));
                                int is_sandbox = cursor.getInt(cursor.getColumnIndex(OrderModel.IS_SANDBOX));

                                OneStoreOrder onestoreOrder = new OneStoreOrder(uid, order_sn, purchase_id, product_id,
                                        order_status, is_sandbox);
                                orderList.add(onestoreOrder);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    } else {
                        XinydDebug.log(TAG, "cursor is null", 6);
                        orderList = null;
                    }
                } catch (Exception e) {
                    XinydDebug.log(TAG, "getOrderBySn exception", 6);
                    e.printStackTrace();
                    orderList = null;
                }
            }
        }
        return orderList;
    }

    /**
     * Stores order as a single row keyed by its order_sn: a missing row is inserted with every
     * column, and an existing row has all other columns overwritten. A null context, a null order
     * or an empty order_sn only logs. Exceptions are logged and not rethrown, so callers get no
     * signal that the write failed.
     */
    public static void updateOneStoreOrder(final Context context, final OneStoreOrder order) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
        } else {
            if (context == null || order == null || "".equals(order.getOrderSn())) {
                XinydDebug.log(TAG, "params invalid", 6);
            } else {
                try {
                    // getOrderBySn returns null both for a missing row and for a lookup that
                    // threw, so either case leads to the insert branch.
                    OneStoreOrder tmpOrder = getOrderBySn(context, order.getOrderSn());
                    final XinydDBManager manager = XinydDBManager.getInstance(context);
                    if (tmpOrder == null) {//交易记录表中没有这个订单记录
                        final ContentValues cv = new ContentValues();
                        cv.put(OrderModel.USER_ID, order.getUserId());
                        cv.put(OrderModel.ORDER_SN, order.getOrderSn());
                        cv.put(OrderModel.PURCHASE_ID, order.getPurchaseId());
                        cv.put(OrderModel.PRODUCT_ID, order.getProductId());
                        cv.put(OrderModel.ORDER_STATUS, order.getOrderStatus());
                        cv.put(OrderModel.IS_SANDBOX, order.getIsSandbox());

                        // Below Honeycomb the write is posted to the UI thread, which needs
                        // context to be an Activity; a different Context type throws
                        // ClassCastException into the outer catch. When posted from another
                        // thread, the insert runs later and its exceptions are dropped.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try { // 旧版本系统在UI线程操作数据库
                                        manager.insert(TABLE_ORDER, cv);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } else {
                            manager.insert(TABLE_ORDER, cv);
                        }
                    } else {//更新这个订单记录
                        // order_sn is left out of the values because it is the key the update
                        // matches on.
                        final ContentValues cv = new ContentValues();
                        cv.put(OrderModel.USER_ID, order.getUserId());
                        cv.put(OrderModel.PURCHASE_ID, order.getPurchaseId());
                        cv.put(OrderModel.PRODUCT_ID, order.getProductId());
                        cv.put(OrderModel.ORDER_STATUS, order.getOrderStatus());
                        cv.put(OrderModel.IS_SANDBOX, order.getIsSandbox());

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try { // 旧版本系统在UI线程操作数据库
                                        manager.update(TABLE_ORDER, cv, OrderModel.ORDER_SN + "=?", new String[]{order.getOrderSn()});
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } else {
                            manager.update(TABLE_ORDER, cv, OrderModel.ORDER_SN + "=?", new String[]{order.getOrderSn()});
                        }
                    }
                } catch (Exception e) {
                    XinydDebug.log(TAG, "update order exception", 6);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * delete order record by order sn
     */
    public static void deleteOrderBySn(final Context context, final String order_sn) {
        // The delete matches order_sn whatever the order_status, so it also removes rows that the
        // list readers hide.
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
        } else {
            if (context == null || order_sn == null || "".equals(order_sn)) {
                XinydDebug.log(TAG, "params invalid", 6);
            } else {
                try {
                    final XinydDBManager manager = XinydDBManager.getInstance(context);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { // 旧版本系统在UI线程操作数据库
                                    manager.delete(TABLE_ORDER, OrderModel.ORDER_SN + "=? ", new String[]{order_sn});
                                } catch (Exception e) {
                                }
                            }
                        });
                    } else {
                        manager.delete(TABLE_ORDER, OrderModel.ORDER_SN + "=? ", new String[]{order_sn});
                    }
                    // This log is written once the delete has run or, below Honeycomb, possibly
                    // once it has only been posted, so it does not confirm removal.
                    XinydDebug.log(TAG, "delete order:" + order_sn, 6);
                } catch (Exception e) {
                    XinydDebug.log(TAG, "realDeleteOrderBySn with exception", 6);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从数据库查询一个订单
     */
    private static OneStoreOrder getOrderBySn(Context context, String order_sn) {
        // Returns the first row matching order_sn, with order_status ignored. It returns null when
        // nothing matches, the input is null or empty, the mode is 3, or the query throws.
        // updateOneStoreOrder relies on that null to choose an insert.
        OneStoreOrder order = null;
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
        } else {
            if (context == null || order_sn == null || "".equals(order_sn)) {
                XinydDebug.log(TAG, "params invalid", 6);
            } else {
                try {
                    XinydDBManager manager = XinydDBManager.getInstance(context);
                    Cursor cursor = manager.select(TABLE_ORDER, null, OrderModel.ORDER_SN + "=? ", new String[]{order_sn});
                    if (cursor != null) {
                        // Only the first matching row is read; any further rows with the same
                        // order_sn are ignored.
                        if (cursor.moveToFirst()) {
                            String uid = cursor.getString(cursor.getColumnIndex(OrderModel.USER_ID));

                            String purchase_id = cursor.getString(cursor.getColumnIndex(OrderModel.PURCHASE_ID));
                            String product_id = cursor.getString(cursor.getColumnIndex(OrderModel.PRODUCT_ID));
                            int order_status = cursor.getInt(cursor.getColumnIndex(OrderModel.ORDER_STATUS));
                            int is_sandbox = cursor.getInt(cursor.getColumnIndex(OrderModel.IS_SANDBOX));

                            order = new OneStoreOrder(uid, order_sn, purchase_id, product_id,
                                    order_status, is_sandbox);
                        }
                        cursor.close();
                    } else {
                        XinydDebug.log(TAG, "cursor is null", 6);
                    }
                } catch (Exception e) {
                    XinydDebug.log(TAG, "realGetOrderBySn exception", 6);
                    e.printStackTrace();
                    order = null;
                }
            }
        }
        return order;
    }

    /**
     * 打印个表出来看看
     */
    public static void showTable(Context context, String tablename) {
        // Logs every row of the named table for inspection, one log line per row.
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
        } else {
            try {
                XinydDebug.log(TAG, "______准备打印表：" + tablename + "内容______", 6);

                XinydDBManager manager = XinydDBManager.getInstance(context);
                Cursor cursor = manager.select(tablename, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The column count is taken once, because every row of one cursor has the
                        // same columns.
                        int count = cursor.getColumnCount();
                        do {
                            String column_data = "";
                            for (int i = 0; i < count; i++) {
                                // getString on a null column gives null, which string
                                // concatenation turns into the text null; a row holding abc, null
                                // and 2 logs as abc|null|2| with a trailing separator.
                                String data = cursor.getString(i);
                                column_data += data + "|";
                            }
                            XinydDebug.log(TAG, "data：" + column_data, 6);
                        } while (cursor.moveToNext());
                    }
                    XinydDebug.log(TAG, "______打印结束______", 6);
                    cursor.close();
                } else {
                    XinydDebug.log(TAG, "______表项为空______", 6);
                }
            } catch (Exception e) {
                XinydDebug.log(TAG, "来自showTable的exception", 6);
                e.printStackTrace();
            }
        }
    }
}
