/*
 * Stores the goods list in a cache table and restores it, together with a version string kept in
 * the versions table under the row name token_list. insertGoods flattens each Goods into columns,
 * writing its tips as JSON array text and goods_event_name into double_info. getGoods rebuilds a
 * JSON object from each row under the Goods key names and passes it through the Goods constructor,
 * so both sides must keep matching keys. insertGoods only appends, so storing a new list over an
 * old one needs resetGoods first. Exceptions are caught and logged, and reads then return what
 * they had collected.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bravalio.platform.android.model.Goods;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache of the goods list (table token_list) and of the payment_info version it belongs to
 * (table versions, row "token_list"). Every method does nothing when XinydDebug's debug mode is 3.
 */
public class GoodsDBManager {
    private static final String TAG = "GoodsDBManager";
    public final static String TABLE_GOODS = "token_list";
    public final static String TABLE_VERSIONS = "versions";
    /**
     * Name of the goods list's row in the versions table.
     */
    public final static String VERSION_NAME_GOODS = "token_list";

    /**
     * Column names of the token_list table. All but double_info carry the Goods JSON key of the
     * same name; double_info holds goods_event_name.
     */
    public class GoodsModel {
        public static final String PRODUCT_CLASS = "product_class";
        public static final String PRODUCT_NAME = "product_name";
        public static final String PAY_AMOUNT = "pay_amount";
        public static final String DISPLAY_PRICE = "display_price";
        public static final String PAYMENT_ID = "payment_id";
        public static final String CURRENCY_NAME = "currency_name";
        public static final String PRODUCT_ID = "product_id";
        public static final String EXTRA = "extra";
        public static final String TOTAL_PAY = "total_pay";
        public static final String CHARGE_ID = "charge_id";
        public static final String DOUBLE_INFO = "double_info";
        public static final String PRODUCT_TIPS = "product_tips";
    }

    /**
     * Column names of the versions table.
     */
    public class VersionModel {
        public static final String NAME = "name";
        public static final String VERSION = "version";
    }

    /**
     * Returns the stored goods list version, or "" when none is stored or the read fails.
     */
    public static String getGoodsListVersion(Context context) {
        // The empty default also stands for "nothing stored", so a caller cannot tell it apart
        // from a stored empty version.
        String version = "";
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return version;
        }
        if (context == null) {
            XinydDebug.log(TAG, "params invalid", 6);
            return version;
        }
        Cursor cursor = null;
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            // Reads only the version column of the row named token_list.
            cursor = manager.select(TABLE_VERSIONS, new String[]{VersionModel.VERSION}, VersionModel.NAME + "=?",
                    new String[]{VERSION_NAME_GOODS});
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex(VersionModel.VERSION));
                // A stored NULL makes getString return null, and the check then keeps the empty
                // default.
                if (value != null) {
                    version = value;
                }
            }
        } catch (Exception e) {
            XinydDebug.log(TAG, "getGoodsListVersion exception", 6);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return version;
    }

    public static void setGoodsListVersion(Context context, String version) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return;
        }
        // A null version is refused, so this method never writes null into the version column.
        if (context == null || version == null) {
            XinydDebug.log(TAG, "params invalid", 6);
            return;
        }
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            ContentValues cv = new ContentValues();
            cv.put(VersionModel.NAME, VERSION_NAME_GOODS);
            cv.put(VersionModel.VERSION, version);
            // Replace lets one call both create the token_list row and overwrite it later,
            // provided name is a unique key of the versions table.
            manager.synchronousReplace(TABLE_VERSIONS, cv);
        } catch (Exception e) {
            XinydDebug.log(TAG, "setGoodsListVersion exception", 6);
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored goods in insertion order; an empty list when there is none or the read
     * fails.
     */
    public static ArrayList<Goods> getGoods(Context context) {
        ArrayList<Goods> goodsList = new ArrayList<Goods>();
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return goodsList;
        }
        if (context == null) {
            XinydDebug.log(TAG, "params invalid", 6);
            return goodsList;
        }
        Cursor cursor = null;
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            // Sorting on _id is what gives insertion order; without an ORDER BY SQLite guarantees
            // no row order.
            cursor = manager.select(TABLE_GOODS, null, null, null, "_id");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    JSONObject json = new JSONObject();
                    // Each column is copied under its Goods JSON key so the constructor below
                    // parses the row just as it parses server data.
                    json.put(GoodsModel.PRODUCT_CLASS, cursor.getString(cursor.getColumnIndex(GoodsModel.PRODUCT_CLASS)));
                    json.put(GoodsModel.PRODUCT_NAME, cursor.getString(cursor.getColumnIndex(GoodsModel.PRODUCT_NAME)));
                    json.put(GoodsModel.PAY_AMOUNT, cursor.getDouble(cursor.getColumnIndex(GoodsModel.PAY_AMOUNT)));
                    json.put(GoodsModel.DISPLAY_PRICE, cursor.getString(cursor.getColumnIndex(GoodsModel.DISPLAY_PRICE)));
                    // The ints are always put, so the two keys Goods requires are present in every
                    // rebuilt object.
                    json.put(GoodsModel.PAYMENT_ID, cursor.getInt(cursor.getColumnIndex(GoodsModel.PAYMENT_ID)));
                    json.put(GoodsModel.CURRENCY_NAME, cursor.getString(cursor.getColumnIndex(GoodsModel.CURRENCY_NAME)));
                    json.put(GoodsModel.PRODUCT_ID, cursor.getInt(cursor.getColumnIndex(GoodsModel.PRODUCT_ID)));
                    json.put(GoodsModel.EXTRA, cursor.getString(cursor.getColumnIndex(GoodsModel.EXTRA)));
                    json.put(GoodsModel.TOTAL_PAY, cursor.getDouble(cursor.getColumnIndex(GoodsModel.TOTAL_PAY)));
                    json.put(GoodsModel.CHARGE_ID, cursor.getInt(cursor.getColumnIndex(GoodsModel.CHARGE_ID)));
                    // The double_info column goes back under goods_event_name, the key Goods
                    // reads.
                    json.put("goods_event_name", cursor.getString(cursor.getColumnIndex(GoodsModel.DOUBLE_INFO)));
                    // Tips come back as JSON array text for Goods to parse again; a NULL column
                    // makes put drop the key, which leaves the tips empty.
                    json.put(GoodsModel.PRODUCT_TIPS, cursor.getString(cursor.getColumnIndex(GoodsModel.PRODUCT_TIPS)));
                    Goods goods = new Goods(json.toString());
                    // A row that fails to parse, e.g. tips text that is not a JSON array, is
                    // skipped without stopping the loop.
                    if (goods.isInitSuccess()) {
                        goodsList.add(goods);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Goods collected before the exception stay in the list, so the result can be partial.
            XinydDebug.log(TAG, "getGoods exception", 6);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return goodsList;
    }

    /**
     * Deletes every stored goods row.
     */
    public static void resetGoods(Context context) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return;
        }
        if (context == null) {
            XinydDebug.log(TAG, "params invalid", 6);
            return;
        }
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            // Null where clause and args delete every row of token_list; the stored version in the
            // versions table is left as it is.
            manager.synchronousDelete(TABLE_GOODS, null, null);
        } catch (Exception e) {
            XinydDebug.log(TAG, "resetGoods exception", 6);
            e.printStackTrace();
        }
    }

    /**
     * Adds every goods of the list, in list order.
     */
    public static void insertGoods(Context context, ArrayList<Goods> goodsList) {
        if (3 == XinydDebug.getDebugMode()) {//该调试模式下不操作数据库
            return;
        }
        // An empty list passes this check and simply inserts nothing.
        if (context == null || goodsList == null) {
            XinydDebug.log(TAG, "params invalid", 6);
            return;
        }
        try {
            XinydDBManager manager = XinydDBManager.getInstance(context);
            for (Goods goods : goodsList) {
                // Tips become JSON array text, e.g. ["a","b"], because one column holds one
                // string; getGoods and the Goods constructor rely on this form.
                JSONArray tips = new JSONArray();
                for (String tip : goods.getProductTipsArray()) {
                    tips.put(tip);
                }
                ContentValues cv = new ContentValues();
                cv.put(GoodsModel.PRODUCT_CLASS, goods.getProduct_class());
                cv.put(GoodsModel.PRODUCT_NAME, goods.getProduct_name());
                cv.put(GoodsModel.PAY_AMOUNT, goods.getPay_amount());
                cv.put(GoodsModel.DISPLAY_PRICE, goods.getDisplay_price());
                cv.put(GoodsModel.PAYMENT_ID, goods.getPayment_id());
                cv.put(GoodsModel.CURRENCY_NAME, goods.getCurrency_name());
                cv.put(GoodsModel.PRODUCT_ID, goods.getProduct_id());
                cv.put(GoodsModel.EXTRA, goods.getExtra());
                // A -1.0 total_pay is stored as is and read back unchanged by getGoods.
                cv.put(GoodsModel.TOTAL_PAY, goods.getTotalPay());
                cv.put(GoodsModel.CHARGE_ID, goods.getChargeID());
                // goods_event_name is written to double_info, the mapping that getGoods reverses.
                cv.put(GoodsModel.DOUBLE_INFO, goods.getGoods_event_name());
                cv.put(GoodsModel.PRODUCT_TIPS, tips.toString());
                // Each goods is a separate insert with no surrounding transaction, so an exception
                // partway leaves the earlier rows stored.
                manager.synchronousInsert(TABLE_GOODS, cv);
            }
        } catch (Exception e) {
            XinydDebug.log(TAG, "insertGoods exception", 6);
            e.printStackTrace();
        }
    }
}
