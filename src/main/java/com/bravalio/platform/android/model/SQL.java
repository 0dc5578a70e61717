/*
 * Describes one database call as plain data so XinydDBManager can run it: a prepareFor* method
 * sets the kind and its arguments, isPrepared checks them, and the runner reads them back through
 * the getters. The embedded SqlResult carries the outcome back, with the running thread storing
 * any select cursor and setting done while the caller waits for done. Each prepareFor* call sets
 * only the fields its kind uses and leaves the others as they were.
 */
package com.bravalio.platform.android.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One database call prepared for XinydDBManager: its type ("insert", "delete", "update" or
 * "select"), table, values and where clause with arguments, plus the result the call fills in.
 */
public class SQL {
    private String type = null;
    private String tableName = null;
    private ContentValues contentValues = null;
    private String whereClause = null;
    private String[] whereArgs = null;
    private String[] columns = null;
    /**
     * Final and created with the object, so the thread running the call and the thread waiting on
     * it always share this one result holder.
     */
    private final SqlResult sqlResult = new SqlResult();

    /**
     * Result of a call. done is set by the thread that ran it and read by the one waiting for it.
     */
    public static class SqlResult {
        /**
         * Both fields are volatile, so values written by the running thread become visible to the
         * waiting one without a lock; for a select the cursor has to be stored before done is set
         * to true, or a waiter could see done with no cursor yet.
         */
        private volatile boolean done = false;
        private volatile Cursor selectResult = null;

        public boolean isDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }

        public Cursor getSelectResult() {
            return selectResult;
        }

        public void setSelectResult(Cursor selectResult) {
            this.selectResult = selectResult;
        }
    }

    public void prepareForInsert(String tableName, ContentValues values) {
        this.type = "insert";
        this.tableName = tableName;
        this.contentValues = values;
    }

    public void prepareForUpdate(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        this.type = "update";
        this.tableName = tableName;
        this.contentValues = values;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    public void prepareForDelete(String tableName, String whereClause, String[] whereArgs) {
        this.type = "delete";
        this.tableName = tableName;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    /**
     * The selection is stored in whereClause and whereArgs, so getSelection and getWhereClause
     * return the same value.
     */
    public void prepareForSelect(String tableName, String[] columns, String selection, String[] selectionArgs) {
        this.type = "select";
        this.tableName = tableName;
        this.columns = columns;
        this.whereClause = selection;
        this.whereArgs = selectionArgs;
    }

    /**
     * True once a prepareFor* call has set a type and a table; insert and update also need values.
     */
    public boolean isPrepared() {
        // A fresh object, whose type is still null, and an empty table name both count as not
        // prepared.
        if (type == null || tableName == null || tableName.length() == 0) {
            return false;
        }
        if ("insert".equals(type) || "update".equals(type)) {
            // Delete and select may keep null where clauses, which in SQLite match every row, but
            // insert and update cannot run without values.
            return contentValues != null;
        }
        return true;
    }

    public String getType() {
        return type;
    }

    public String getTableName() {
        return tableName;
    }

    public ContentValues getContentValues() {
        return contentValues;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }

    public String[] getColumns() {
        return columns;
    }

    /**
     * Alias of getWhereClause, read for select calls.
     */
    public String getSelection() {
        return whereClause;
    }

    public String[] getSelectionArgs() {
        return whereArgs;
    }

    public SqlResult getSqlResult() {
        return sqlResult;
    }
}
