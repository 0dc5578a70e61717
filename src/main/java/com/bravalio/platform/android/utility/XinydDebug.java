/*
 * Routes tagged debug messages to Logcat, and in the default mode also to
 * XinydUtils.addDebugLogAndShow, gated by a process-wide mode and a fixed set of allowed
 * categories. The mode is a static int changed through setDebugMode, the category set is filled
 * once in the static initializer, and log checks both before writing anything.
 */
package com.bravalio.platform.android.utility;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class XinydDebug {
    private static final String TAG = "XinydDebug";
    /**
     * Starts at 0, which is DebugMode.DEBUG_MODE_ON, so full logging is active until setDebugMode
     * changes it.
     */
    private static int debug_mode = 0;
    private static Set<Integer> filter;

    static {
        // Only categories in this set are printed; NO_FILTER (0) is not added, so messages in
        // other categories such as LOGIN_FILTER or DATABASE are dropped.
        filter = new HashSet<Integer>();
        filter.add(DebugFilter.MAKE_REQUEST);
        filter.add(DebugFilter.EXCEPTION_FILTER);
        filter.add(DebugFilter.COMMON_FILTER);
        filter.add(DebugFilter.FACEBOOK_FILTER);
        filter.add(DebugFilter.REGIST_FILTER);
    }

    public class DebugFilter {
        public static final int NO_FILTER = 0;
        public static final int ERROR_FILTER = -1;
        public static final int COMMON_FILTER = 1;
        public static final int FACEBOOK_FILTER = 2;
        public static final int REGIST_FILTER = 3;
        public static final int LOGIN_FILTER = 4;
        public static final int NAVIGATE = 5;
        public static final int DATABASE = 6;
        public static final int DETAIL = 7;
        public static final int TRACKING = 8;
        public static final int EXCEPTION_FILTER = -2; //异常日志过滤
        public static final int MAKE_REQUEST = -3;
    }

    public class DebugMode {
        public static final int DEBUG_MODE_ON = 0;
        public static final int DEBUG_MODE_OFF = 1;
        public static final int DEBUG_MODE_NO_TAG = 2;
        public static final int DEBUG_MODE_USER_DB_CLOSE = 3;
    }


    public static void setDebugMode(int mode) {
        debug_mode = mode;
    }

    /**
     * Writes nothing when the mode is DEBUG_MODE_OFF or the category is not allowed. For example,
     * in the default mode log("Db", null, COMMON_FILTER) prints "Db:null" under the XinydDebug
     * tag, and in DEBUG_MODE_NO_TAG it prints only "null". DEBUG_MODE_USER_DB_CLOSE passes both
     * checks but matches neither branch, so nothing is printed. Any exception is caught and
     * printed, so a logging call does not throw into its caller.
     */
    public static void log(String tag, String string, int filterOnly) {
        try {
            if (DebugMode.DEBUG_MODE_OFF != debug_mode) {
                if (filter.contains(DebugFilter.NO_FILTER) || filter.contains(filterOnly)) {
                    if (debug_mode == DebugMode.DEBUG_MODE_ON) {
                        Log.d(TAG, (tag == null ? "null" : tag) + ":" + (string == null ? "null" : string));
                        XinydUtils.addDebugLogAndShow((tag == null ? "null" : tag) + ":" + (string == null ? "null" : string));
                    } else if (DebugMode.DEBUG_MODE_NO_TAG == debug_mode) {
                        Log.d(TAG, (string == null ? "null" : string));
                    }
                    if (DebugFilter.ERROR_FILTER == filterOnly) {
                        Log.d(TAG, (tag == null ? "null" : tag) + ":[该日志指明该处附近有遗留的问题没有得到解决，请在解决该部分的问题后移除[key==ERROR_FILTER]的错误日志]");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static int getDebugMode(){
        return debug_mode;
    }
}
