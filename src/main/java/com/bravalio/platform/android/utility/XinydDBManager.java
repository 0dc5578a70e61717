/*
 * Wraps one shared SQLiteDatabase, opened through XinydDBHelper, behind a lazily created
 * singleton, and offers insert, update, replace, delete and query in two styles. The synchronous
 * methods run on the caller's thread inside syncLock, wrap each statement in its own transaction
 * and rethrow failures as XinydDBException. The asynchronous insert, update and delete hand a
 * prepared SQL object to the ExecuteSQL AsyncTask and return at once, so their errors reach only
 * the log. selectAsync joins the two styles by starting the task and polling the SQL object's
 * result until it is marked done.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import com.bravalio.platform.android.exception.XinydDBException;
import com.bravalio.platform.android.model.SQL;

import java.util.concurrent.Executors;

public class XinydDBManager {
    /**
     * Created by the first getInstance call and reused afterwards, so the Context passed to later
     * calls has no effect.
     */
    protected static XinydDBManager instance = null;

    private static final String TAG = "XinydDBManager";

    private XinydDBHelper helper = null;
    /**
     * Shared by every operation and by the background task, and replaced with a fresh writable
     * handle whenever a caller finds it closed; outside the constructor and getDb it is read and
     * reassigned only while syncLock is held.
     */
    private SQLiteDatabase db = null;

    /**
     * Serializes the synchronous methods on the caller's thread with ExecuteSQL on its worker
     * thread, so transactions started by this class do not overlap on the shared handle.
     */
    private final Object syncLock = new Object();

    /**
     * AsynTask 执行SQL类
     */
    private class ExecuteSQL extends AsyncTask<SQL, Void, Void> {

        /**
         * Runs the single SQL in sqls[0] on a worker thread and records completion in its
         * SqlResult; for a select, the open Cursor is stored there for selectAsync to pick up. A
         * statement error is only logged and the transaction rolls back, which leaves the done
         * flag false, and that flag is the only sign of failure a caller gets.
         */
        @Override
        protected Void doInBackground(SQL... sqls) {
            synchronized (syncLock) {
                if (!db.isOpen()) {
                    db = helper.getWritableDatabase();
                }

                SQL sql = sqls[0];
                // An unprepared SQL is only logged, and execution still goes ahead with whatever
                // fields it holds.
                if (!sql.isPrepared()) {
                    XinydUtils.logE("SQL is not prepared");
                }
                try {
                    db.beginTransaction();

                    // The type string picks the operation; an unknown type is logged, the empty
                    // transaction is still committed, and done stays false.
                    switch (sql.getType()) {
                        case "insert":
                            // SQLiteDatabase.insert reports a failed row as -1 instead of
                            // throwing, so done is set here even when nothing was written; done
                            // marks that the call ran, not that it succeeded.
                            db.insert(sql.getTableName(), null, sql.getContentValues());
                            sql.getSqlResult().setDone(true);
                            break;

                        case "delete":
                            db.delete(sql.getTableName(), sql.getWhereClause(), sql.getWhereArgs());
                            sql.getSqlResult().setDone(true);
                            break;

                        case "update":
                            db.update(sql.getTableName(), sql.getContentValues(), sql.getWhereClause(), sql.getWhereArgs());
                            sql.getSqlResult().setDone(true);
                            break;

                        case "select":
                            // The Cursor is stored before done is set, so once selectAsync sees
                            // done it can read the result.
                            sql.getSqlResult().setSelectResult(db.query(sql.getTableName(), sql.getColumns(), sql.getSelection(),
                                                                            sql.getSelectionArgs(), null, null, null));
                            sql.getSqlResult().setDone(true);
                            break;

                        default:
                            XinydUtils.logE("executeSQL type mismatch");
                            break;
                    }
                    // Reached only if the statement did not throw; endTransaction then commits,
                    // while after an exception it rolls back.
                    db.setTransactionSuccessful();

                } catch (Exception e) {
                    XinydUtils.logE("executeSQL error");
                } finally {
                    // A failure from endTransaction is swallowed so the task finishes without
                    // throwing.
                    try {
                        db.endTransaction();
                    } catch (Exception e) {
                        // do nothing
                    }
                }

                return null;
            }
        }
    }

    /**
     * 同步方式插入记录
     *
     * @param tableName
     * @param values
     * @throws XinydDBException
     */
    public void synchronousInsert(final String tableName, final ContentValues values) throws XinydDBException {

        synchronized (syncLock) {

            // The handle may have been closed elsewhere, so it is reopened through the helper
            // before use; the same check opens every operation in this class.
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }

            SQL sql = new SQL();
            sql.prepareForInsert(tableName, values);

            // When preparation fails, nothing is executed and the call returns normally without
            // throwing.
            if (!sql.isPrepared()) {
                XinydUtils.logE("SQL is not prepared");
            } else {
                db.beginTransaction();
                try {
                    // insertOrThrow is used so that a constraint violation or other SQLite error
                    // reaches the catch and surfaces as XinydDBException instead of a silent -1.
                    db.insertOrThrow(sql.getTableName(), null, sql.getContentValues());
                    sql.getSqlResult().setDone(true);

                    db.setTransactionSuccessful();

                } catch (Exception e) {

                    // Failures are logged and thrown as XinydDBException, like the other
                    // synchronous methods.
                    XinydUtils.logE("executeSQL error");
                    XinydDBException dbException = new XinydDBException("executeSQL error");
                    dbException.setException(e);
                    throw dbException;

                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * 插入记录
     *
     * @param tableName
     * @param values
     * @throws XinydDBException
     */
    public void insert(final String tableName, final ContentValues values) throws XinydDBException {

        // Returns before the row is written and gives the caller no result; errors from the insert
        // surface only in ExecuteSQL's log.
        SQL sql = new SQL();
        sql.prepareForInsert(tableName, values);

        // executeOnExecutor exists only from API 11 (HONEYCOMB), so older devices fall back to
        // execute; newer ones get a new cached thread pool for each call, so the task does not
        // queue behind other AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new ExecuteSQL().execute(sql);
        } else {
            new ExecuteSQL().executeOnExecutor(Executors.newCachedThreadPool(), sql);
        }
    }

    /**
     * 更新记录
     *
     * @param tableName
     * @param values
     * @param whereClause
     * @param whereArgs
     * @throws XinydDBException
     */
    public void update(final String tableName, final ContentValues values,
                       final String whereClause, final String[] whereArgs) throws XinydDBException {

        // Takes the same fire-and-forget path as insert, with the where clause and its arguments
        // carried on the SQL object.
        SQL sql = new SQL();
        sql.prepareForUpdate(tableName, values, whereClause, whereArgs);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new ExecuteSQL().execute(sql);
        } else {
            new ExecuteSQL().executeOnExecutor(Executors.newCachedThreadPool(), sql);
        }
    }

    public void synchronousUpdate(final String tableName, final ContentValues values,
                                  final String whereClause, final String[] whereArgs) throws XinydDBException {
        // Unlike synchronousInsert, this skips the SQL object and passes the arguments straight to
        // SQLiteDatabase; the count of affected rows is discarded, so matching zero rows is not an
        // error.
        synchronized (syncLock) {

            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
            db.beginTransaction();
            try {
                db.update(tableName, values, whereClause, whereArgs);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                XinydDBException dbException = new XinydDBException("executeSQL error");
                dbException.setException(e);
                throw dbException;
            } finally {
                db.endTransaction();
            }

        }
    }

    /**
     * 同步方式插入或更新记录
     *
     * @param tableName
     * @param values
     * @throws XinydDBException
     */
    public void synchronousReplace(final String tableName, final ContentValues values) throws XinydDBException {
        synchronized (syncLock) {

            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
            db.beginTransaction();
            try {
                // replace inserts the row or, when it conflicts on a unique or primary key,
                // deletes the old row and inserts this one; like insert, it returns -1 on failure
                // instead of throwing, so such failures do not reach the catch.
                db.replace(tableName, null, values);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                XinydDBException dbException = new XinydDBException("executeSQL error");
                dbException.setException(e);
                throw dbException;
            } finally {
                db.endTransaction();
            }

        }
    }

    public void synchronousDelete(final String tableName, final String whereClause, final String[] whereArgs) throws XinydDBException {
        synchronized (syncLock) {

            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
            db.beginTransaction();
            try {
                // A null whereClause deletes every row in the table.
                db.delete(tableName, whereClause, whereArgs);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                XinydDBException dbException = new XinydDBException("executeSQL error");
                dbException.setException(e);
                throw dbException;
            } finally {
                db.endTransaction();
            }

        }
    }

    /**
     * 删除记录
     *
     * @param tableName
     * @param whereClause
     * @param whereArgs
     * @throws XinydDBException
     */
    public void delete(final String tableName, final String whereClause, final String[] whereArgs) throws XinydDBException {

        SQL sql = new SQL();
        sql.prepareForDelete(tableName, whereClause, whereArgs);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new ExecuteSQL().execute(sql);
        } else {
            new ExecuteSQL().executeOnExecutor(Executors.newCachedThreadPool(), sql);
        }
    }

    /**
     * 查询
     *
     * @param tableName
     * @param columns
     * @param selection
     * @param selectionArgs
     * @return
     * @throws XinydDBException
     */
    public Cursor select(final String tableName, final String[] columns, final String selection, final String[] selectionArgs) throws XinydDBException {

        // Runs the query synchronously under syncLock and hands the open Cursor to the caller, who
        // is responsible for closing it; a query error is rethrown as XinydDBException.
        Cursor cursor = null;
        SQL sql = new SQL();
        sql.prepareForSelect(tableName, columns, selection, selectionArgs);

        synchronized (syncLock) {

            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }

            if (!sql.isPrepared()) {
                XinydUtils.logE("SQL is not prepared");
            }

            // The transaction brackets only the query call; the caller reads the returned Cursor
            // after endTransaction and outside syncLock.
            db.beginTransaction();
            try {
                cursor = db.query(sql.getTableName(), sql.getColumns(), sql.getSelection(),
                        sql.getSelectionArgs(), null, null, null);

                sql.getSqlResult().setSelectResult(cursor);
                sql.getSqlResult().setDone(true);

                db.setTransactionSuccessful();

            } catch (Exception e) {
                XinydDBException dbException = new XinydDBException("executeSQL error");
                dbException.setException(e);
                throw dbException;
            } finally {
                db.endTransaction();
            }
        }

        return cursor;
    }

    /**
     * 查询
     *
     * @param tableName
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param orderBy
     * @return
     * @throws XinydDBException
     */
    public Cursor select(final String tableName, final String[] columns, final String selection, final String[] selectionArgs, final String orderBy)
            throws XinydDBException {

        // Same as the four-argument select, except that orderBy becomes the ORDER BY clause, for
        // example "name DESC"; null leaves the row order to SQLite.
        Cursor cursor = null;
        SQL sql = new SQL();
        sql.prepareForSelect(tableName, columns, selection, selectionArgs);

        synchronized (syncLock) {

            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }

            if (!sql.isPrepared()) {
                XinydUtils.logE("SQL is not prepared");
            }

            db.beginTransaction();
            try {
                cursor = db.query(sql.getTableName(), sql.getColumns(), sql.getSelection(),
                        sql.getSelectionArgs(), null, null, orderBy);

                sql.getSqlResult().setSelectResult(cursor);
                sql.getSqlResult().setDone(true);

                db.setTransactionSuccessful();

            } catch (Exception e) {
                XinydDBException dbException = new XinydDBException("executeSQL error");
                dbException.setException(e);
                throw dbException;
            } finally {
                db.endTransaction();
            }

        }

        return cursor;
    }

    /**
     * Starts the query on ExecuteSQL, then blocks the calling thread, polling for up to about 3.1
     * seconds until the task marks the result done.
     */
    public Cursor selectAsync(final String tableName, final String[] columns, final String selection,
                              final String[] selectionArgs) throws XinydDBException {
        SQL sql = new SQL();
        sql.prepareForSelect(tableName, columns, selection, selectionArgs);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new ExecuteSQL().execute(sql);
        } else {
            new ExecuteSQL().executeOnExecutor(Executors.newCachedThreadPool(), sql);
        }

        // Polls every 100 ms: i runs from 0 to 30 before each sleep, which gives 31 sleeps, about
        // 3.1 s, before the loop gives up. An interrupt only cuts one sleep short and is logged.
        int i = 0;
        while (!sql.getSqlResult().isDone() && i <= 30) {
            i++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                XinydUtils.logE(e.getMessage());
            }
        }

        // A task that failed and a task still queued both leave done false, so both are reported
        // here as a timeout.
        if (!sql.getSqlResult().isDone()) {
            throw new XinydDBException("select time out");
        }

        return sql.getSqlResult().getSelectResult();
    }

    /**
     * Returns the shared handle without taking syncLock; the handle may be closed or later
     * replaced by a reopen.
     */
    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * 构造方法,内部调用，这里初始化了数据库
     *
     * @param context
     */
    protected XinydDBManager(Context context) {

        if (helper == null) {
            this.helper = new XinydDBHelper(context);
        }
        // getWritableDatabase is called here, so the first getInstance call opens the database on
        // the calling thread.
        this.db = helper.getWritableDatabase();
    }

    /**
     * 获取单例，注意需要有Context作为参数，否则获取失败
     *
     * @param context
     * @return
     */
    public static XinydDBManager getInstance(Context context) {
        // Only the Context from the first call is used to build the helper.
        if (XinydDBManager.instance == null) {
            XinydDBManager.instance = new XinydDBManager(context);
        }
        return XinydDBManager.instance;
    }

    public void showAllTable() {
        XinydDebug.log(TAG, "准备打印数据库中所有表", XinydDebug.DebugFilter.COMMON_FILTER);
        try {
            // Reads table names from SQLite's sqlite_master catalog, with type = 'table' passed as
            // a bound argument so that index, view and trigger rows are left out.
            Cursor cursor = select("sqlite_master", new String[]{"name"}, "type=?", new String[]{"table"});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        XinydDebug.log(TAG, cursor.getString(cursor.getColumnIndex("name")), XinydDebug.DebugFilter.COMMON_FILTER);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } else {
                XinydDebug.log(TAG, "show All table 执行失败", XinydDebug.DebugFilter.COMMON_FILTER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
