package com.qihoo.gamecenter.sdk.common;

/** Stand-in for the Qihoo 360 SDK's request callback (not rebuilt): the result as JSON text. */
public interface IDispatcherCallback {
    void onFinished(String data);
}
