package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Stand-in for the WeChat open SDK's IWXAPIEventHandler: what IWXAPI.handleIntent hands WeChat's answers to. */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
