package com.huawei.android.hms.agent.common.handler;

/** Stand-in for the HMS agent's connect callback (not rebuilt): rst is 0 when connected. */
public interface ConnectHandler {
    void onConnect(int rst);
}
