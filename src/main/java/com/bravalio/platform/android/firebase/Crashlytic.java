/*
 * Static pass-through to the Crashlytics API: initialize registers a Crashlytics kit with Fabric,
 * then messages, custom keys, the user id and caught exceptions are forwarded unchanged. The logV
 * to logE helpers only pick an android.util.Log priority and delegate to the three-argument log.
 */
package com.bravalio.platform.android.firebase;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class Crashlytic {
    public static void initialize(Context context){
        // Registers the Crashlytics kit with Fabric; the static Crashlytics calls below go through
        // that kit.
        Fabric.with(context, new Crashlytics());
    }

    public static void log(String message){
        Crashlytics.log(message);
    }

    /**
     * Priority takes android.util.Log constants such as Log.WARN; the level-named helpers below
     * all route here.
     */
    public static void log(int priority, String tag, String msg){
        Crashlytics.log(priority, tag, msg);
    }

    public static void logV(String tag, String message){
        log(Log.VERBOSE, tag, message);
    }

    public static void logI(String tag, String message){
        log(Log.INFO, tag, message);
    }

    public static void logD(String tag, String message){
        log(Log.DEBUG, tag, message);
    }

    public static void logW(String tag, String message){
        log(Log.WARN, tag, message);
    }

    public static void logE(String tag, String message){
        log(Log.ERROR, tag, message);
    }

    public static void setString(String key, String val){
        Crashlytics.setString(key, val);
    }

    public static void setBool(String key, boolean val){
        Crashlytics.setBool(key, val);
    }

    public static void setDouble(String key, double val){
        Crashlytics.setDouble(key, val);
    }

    public static void setFloat(String key, float val){
        Crashlytics.setFloat(key, val);
    }

    public static void setInt(String key, int val){
        Crashlytics.setInt(key, val);
    }

    public static void setUserId(String id){
        Crashlytics.setUserIdentifier(id);
    }

    /**
     * Records a caught exception without rethrowing it.
     */
    public static void logException(Exception exception){
            Crashlytics.logException(exception);
    }
}
