/*
 * Loads the native breakpad library, then hands the given path to its native method.
 */
package com.bravalio.utils;

public class CrashUtils {
    public static void initbreakpad(String path){
        // Must run before breakpad(path), or the native call cannot link.
        System.loadLibrary("breakpad");
        breakpad(path);
    }
    public static native void breakpad(String path);

}
