package com.huawei.android.hms.agent.common.handler;

/** Stand-in for the HMS agent's update-check callback (not rebuilt): rst is 0 when done. */
public interface CheckUpdateHandler {
    void onResult(int rst);
}
