package com.xiaomi.gamecenter.sdk;

/** Stand-in for the Xiaomi SDK's pay callback (not rebuilt): a MiErrorCode. */
public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
