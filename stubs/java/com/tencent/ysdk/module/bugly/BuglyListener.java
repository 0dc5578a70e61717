package com.tencent.ysdk.module.bugly;

/** Stand-in for YSDK's crash-report listener (not rebuilt): extra text and data for a report. */
public interface BuglyListener {
    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();
}
