/*
 * Opens the app's SQLite database at schema version 16 and defines its tables. A fresh install
 * runs onCreate, which builds every table in one pass. An existing database below version 16 runs
 * onUpgrade, whose blocks test oldVersion with open-ended ranges, so an upgrade from any older
 * version applies every later step in order. Each upgrade statement runs in its own try, so one
 * failing step does not stop the others, and failures are at most printed.
 */
package com.bravalio.platform.android.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class XinydDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "XinydDBHelper";
	
	private static final String DATABASE_NAME = "Xinyd.db";
	/**
	 * Raising this value is what triggers onUpgrade; a new table has to be added both to onCreate
	 * and as a new block in onUpgrade keyed on the old version.
	 */
	private static final int DATABASE_VERSION = 16;

	public XinydDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * SQLiteOpenHelper records the version after onCreate returns even when the debug check skips
	 * every statement, so a database created in debug mode 3 stays empty, onCreate is not called
	 * for it again, and only later upgrade blocks can add tables to it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are not created in debug mode 3
		if (3 != XinydDebug.getDebugMode()) {
			XinydDebug.log(TAG, "创建用户表", Log.ERROR);
			// user_id is UNIQUE, so a second insert for the same id conflicts instead of adding a
			// row.
			db.execSQL("CREATE TABLE IF NOT EXISTS user(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT UNIQUE,session TEXT,unique_flag TEXT,current_user_type INTEGER,is_visiable INTEGER,last_login INTEGER)");

			db.execSQL("CREATE TABLE IF NOT EXISTS login_key(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT UNIQUE,login_key INTEGER)");

			// tp_user allows one row per user_id, while user_type below has no UNIQUE constraint
			// and can hold several rows for the same user.
			db.execSQL("CREATE TABLE IF NOT EXISTS tp_user(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT UNIQUE,user_type INTEGER,tp_user_id TEXT,tp_user_data TEXT,reserve TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS user_type(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT,user_type INTEGER,tp_user_id TEXT,tp_user_data TEXT,reserve TEXT)");
			// order_sn is UNIQUE here and in onestore_order, so each order number appears at most
			// once per table.
			db.execSQL("CREATE TABLE IF NOT EXISTS pay_order(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT ,order_sn TEXT UNIQUE,order_status INTEGER,product_id INTEGER,purchase_data TEXT,trade_seq TEXT,extras TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS extra_order(_id INTEGER PRIMARY KEY AUTOINCREMENT,order_sn TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS versions(name TEXT PRIMARY KEY,version TEXT)");
	        db.execSQL("CREATE TABLE IF NOT EXISTS token_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,product_class TEXT,product_name TEXT,pay_amount DOUBLE,display_price TEXT,payment_id INTEGER,currency_name TEXT,product_id INTEGER,extra TEXT,total_pay DOUBLE,charge_id INTEGER,double_info TEXT,product_tips TEXT)");
	        db.execSQL("CREATE TABLE IF NOT EXISTS amazon_order(receipt_id TEXT PRIMARY KEY NOT NULL,user_id TEXT NOT NULL,market_place TEXT,order_sn TEXT,status INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS time_record(name TEXT PRIMARY KEY NOT NULL,time TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS missingorder(tradeseq TEXT PRIMARY KEY NOT NULL,originaljson TEXT NOT NULL,ordersn TEXT NOT NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS feedback(feed_back_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT NOT NULL,body TEXT NOT NULL,time TEXT NOT NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS permission_status(permission_name TEXT NOT NULL PRIMARY KEY,is_requested INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS onestore_order(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT ,order_sn TEXT UNIQUE,purchase_id TEXT,product_id TEXT,order_status INTEGER,is_sandbox INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS customer_service_history(message_id INTEGER PRIMARY KEY,time TEXT,uid TEXT,user_type INTEGER,message_type INTEGER,message_source TEXT,question_status INTEGER)");
		}
	}
	
	/**
	 * Steps are cumulative: upgrading from 6 to 16 runs the blocks for 6, 7, 8, 9, 10, 13, 14 and
	 * 15 in that order. The tables user, tp_user, pay_order and extra_order have no block here, so
	 * only onCreate ever makes them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 takes this step; in an upgrade from 1, token_list is created here and
		// then dropped and recreated by the next block.
		if (oldVersion == 1 && newVersion > 1) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS versions(name TEXT PRIMARY KEY,version TEXT)");
		        db.execSQL("CREATE TABLE IF NOT EXISTS token_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,product_class TEXT,product_name TEXT,pay_amount DOUBLE,display_price TEXT,payment_id INTEGER,currency_name TEXT,product_id INTEGER,extra TEXT,total_pay DOUBLE,charge_id INTEGER,double_info TEXT,product_tips TEXT)");
			} catch (Exception e) {
			}
		}
		if (oldVersion<=2 && newVersion > 2) {
			try {
				// The drop discards every token_list row; because the drop and the create share
				// one try, the create runs only if the drop succeeds.
				db.execSQL("DROP TABLE token_list;");
		        db.execSQL("CREATE TABLE IF NOT EXISTS token_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,product_class TEXT,product_name TEXT,pay_amount DOUBLE,display_price TEXT,payment_id INTEGER,currency_name TEXT,product_id INTEGER,extra TEXT,total_pay DOUBLE,charge_id INTEGER,double_info TEXT,product_tips TEXT)");
			} catch (Exception e) {
			}
		}
		// Versions 3, 4 and 5 all start at this block, since no step tests for 3 or 4.
		if (oldVersion<=5 && newVersion > 5) {
	        try {
				db.execSQL("CREATE TABLE IF NOT EXISTS amazon_order(receipt_id TEXT PRIMARY KEY NOT NULL,user_id TEXT NOT NULL,market_place TEXT,order_sn TEXT,status INTEGER)");
			} catch (Exception e) {
			}
		}
		if (oldVersion<=6 && newVersion > 6) {
	        try {
				db.execSQL("CREATE TABLE IF NOT EXISTS time_record(name TEXT PRIMARY KEY NOT NULL,time TEXT NOT NULL)");
			} catch (Exception e) {
			}
		}
		if (oldVersion<=7 && newVersion > 7) {
	        try {
				db.execSQL("CREATE TABLE IF NOT EXISTS missingorder(tradeseq TEXT PRIMARY KEY NOT NULL,originaljson TEXT NOT NULL,ordersn TEXT NOT NULL)");
			} catch (Exception e) {
			}
		}
		if (oldVersion<=8 && newVersion > 8) {
	        try {
				db.execSQL("CREATE TABLE IF NOT EXISTS feedback(feed_back_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT NOT NULL,body TEXT NOT NULL,time TEXT NOT NULL)");
			} catch (Exception e) {
			}
		}
		if (oldVersion<=9 && newVersion > 9) {
	        try {
				db.execSQL("CREATE TABLE IF NOT EXISTS permission_status(permission_name TEXT NOT NULL PRIMARY KEY,is_requested INTEGER NOT NULL)");
			} catch (Exception e) {
			}
		}
		if (oldVersion<=10 && newVersion > 10) {
	        try {
				// This matches the user_type statement in onCreate, so new and upgraded installs
				// end with the same columns.
				db.execSQL("CREATE TABLE IF NOT EXISTS user_type(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT,user_type INTEGER,tp_user_id TEXT,tp_user_data TEXT,reserve TEXT)");
			} catch (Exception e) {
	        	e.printStackTrace();
			}
		}

		//支持Onestore
		if (oldVersion<=13 && newVersion > 13) {
	        try {
				// Versions 11, 12 and 13 all start at this block, since no step tests for 11 or
				// 12.
				db.execSQL("CREATE TABLE IF NOT EXISTS onestore_order(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT ,order_sn TEXT UNIQUE,purchase_id TEXT,product_id TEXT,order_status INTEGER,is_sandbox INTEGER)");
			} catch (Exception e) {
	        	e.printStackTrace();
			}
		}

		// login_key came in version 15, so every install below version 15 gets it here.
		if (oldVersion<=14 && newVersion > 14) {
	        try {
				db.execSQL("CREATE TABLE IF NOT EXISTS login_key(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT UNIQUE,login_key INTEGER)");
			} catch (Exception e) {
	        	e.printStackTrace();
			}
		}

		// The customer service chat history (CustomerServiceDBManager), one row per server message id.
		if (oldVersion<=15 && newVersion > 15) {
	        try {
				db.execSQL("CREATE TABLE IF NOT EXISTS customer_service_history(message_id INTEGER PRIMARY KEY,time TEXT,uid TEXT,user_type INTEGER,message_type INTEGER,message_source TEXT,question_status INTEGER)");
			} catch (Exception e) {
	        	e.printStackTrace();
			}
		}
	}

}
