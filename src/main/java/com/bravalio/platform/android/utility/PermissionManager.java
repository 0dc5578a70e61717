/*
 * Records in the permission_status table whether a permission has been requested, reads that flag
 * back and clears it, all through the shared XinydDBManager. Each method does nothing in debug
 * mode 3 and returns early for a null context. Writes on devices older than Honeycomb are posted
 * to the UI thread of the Activity passed as context.
 */
package com.bravalio.platform.android.utility;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

public class PermissionManager {
    private static final String TAG = "PermissionManager";

    /**
     * Column names of the permission_status table, used both in the written values and in the
     * selection strings.
     */
    public class PermissionModel {
        public static final String PERMISSION_NAME = "permission_name";
        public static final String IS_REQUESTED = "is_requested";
    }

    public final static String TABLE_PERMISSION = "permission_status";

    /**
     * Adds a row on every call without checking for an existing one, so two calls for one
     * permission leave two rows. A null context or an empty name is ignored, and exceptions are
     * only printed.
     */
    public static void insertPermissionStatus(final Context context, String permissionName, int isRequested) {
        if (3 == XinydDebug.getDebugMode()){//该调试模式下不操作数据库
        } else {
            if (context == null || TextUtils.isEmpty(permissionName)) {
                return;
            }

            try {
                final XinydDBManager manager = XinydDBManager.getInstance(context);
                final ContentValues cv = new ContentValues();
                cv.put(PermissionModel.PERMISSION_NAME, permissionName);
                cv.put(PermissionModel.IS_REQUESTED, isRequested);

                // Below Honeycomb, context must be an Activity for this cast; the insert then runs
                // on the UI thread with its exceptions dropped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try { // 旧版本系统在UI线程操作数据库
                                manager.insert(TABLE_PERMISSION, cv);
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    manager.insert(TABLE_PERMISSION, cv);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the is_requested value from the first row for permissionName. The result is -1 when
     * no row exists, the input is empty, the mode is 3, or the query throws, so -1 also stands for
     * a flag that was never stored.
     */
    public static int selectPermissionStatus(Context context, String permissionName) {
        int isRequested = -1;
        if (3 == XinydDebug.getDebugMode()){//该调试模式下不操作数据库
        } else {
            if (context == null || TextUtils.isEmpty(permissionName)) {
                return isRequested;
            }

            try {
                XinydDBManager manager = XinydDBManager.getInstance(context);
                // Only the is_requested column is fetched, and the name is bound as an argument.
                Cursor cursor = manager.select(TABLE_PERMISSION, new String[]{PermissionModel.IS_REQUESTED}, PermissionModel.PERMISSION_NAME + "=?", new String[]{permissionName});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        isRequested = cursor.getInt(cursor.getColumnIndex(PermissionModel.IS_REQUESTED));
                        cursor.close();
                    } else {
                        cursor.close();
                    }
                } else {
                    XinydDebug.log(TAG, "cursor is null", 6);
                }
            } catch (Exception e) {
                XinydDebug.log(TAG, "cursor is null", 6);
                e.printStackTrace();
            }
        }
        return isRequested;
    }

    /**
     * Deletes only the camera permission's rows, whatever else is stored; rows for other
     * permissions are kept.
     */
    public static void deletePermissionStatus(final Context context) {
        if (3 == XinydDebug.getDebugMode()){//该调试模式下不操作数据库
        } else {
            if (context == null) {
                return;
            }
            try {
                final XinydDBManager manager = XinydDBManager.getInstance(context);

                // Below Honeycomb the delete is posted to the UI thread, so it may run after this
                // method returns.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try { // 旧版本系统在UI线程操作数据库
                                manager.delete(TABLE_PERMISSION, PermissionModel.PERMISSION_NAME + "=?", new String[]{Manifest.permission.CAMERA});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    manager.delete(TABLE_PERMISSION, PermissionModel.PERMISSION_NAME + "=?", new String[]{Manifest.permission.CAMERA});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
