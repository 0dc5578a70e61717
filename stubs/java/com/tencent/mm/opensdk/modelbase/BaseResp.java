package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat open SDK's BaseResp: WeChat's answer to a request, errCode ERR_OK when it succeeded. */
public abstract class BaseResp {
    /**
     * Only two codes are defined here; the WeChat SDK's ErrCode also has others, such as
     * ERR_AUTH_DENIED.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
}
