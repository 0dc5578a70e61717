package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat open SDK's BaseReq: a request the app sends to WeChat with IWXAPI.sendReq. */
public abstract class BaseReq {
}
