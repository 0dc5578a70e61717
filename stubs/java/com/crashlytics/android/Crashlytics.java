package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Fabric Crashlytics' Crashlytics (crash reporting, not rebuilt). Nothing is sent
 * anywhere: log messages, custom keys, the user identifier and logged exceptions are kept in the
 * public static fields below so a test can read them back. The prioritised log also goes to
 * logcat, as the real one does.
 */
public class Crashlytics extends Kit {

    /** Logged messages, oldest first; the prioritised form is kept as "tag: message". */
    public static final List<String> logs = new CopyOnWriteArrayList<String>();
    /** Custom keys with their last value (String, Boolean, Double, Float or Integer). */
    public static final Map<String, Object> keys = new ConcurrentHashMap<String, Object>();
    public static final List<Throwable> loggedExceptions = new CopyOnWriteArrayList<Throwable>();
    public static volatile String userIdentifier;

    public static void log(String msg) {
        logs.add(String.valueOf(msg));
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
        // The list grows without limit here, whereas Crashlytics keeps only a bounded tail of the
        // log for a report.
        logs.add(tag + ": " + msg);
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setBool(String key, boolean value) {
        setKey(key, value);
    }

    public static void setDouble(String key, double value) {
        setKey(key, value);
    }

    public static void setFloat(String key, float value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void logException(Throwable throwable) {
        if (throwable != null) {
            loggedExceptions.add(throwable);
        }
    }

    private static void setKey(String key, Object value) {
        if (value == null) {
            keys.remove(key);
        } else {
            // Any number of keys is kept here, whereas Crashlytics caps how many custom keys a
            // report carries.
            keys.put(key, value);
        }
    }
}
