package com.tencent.ysdk.module.user;

import com.tencent.ysdk.framework.common.BaseRet;

/** Stand-in for YSDK's sign-in record (not rebuilt): open id, pf, pf key and the two tokens. */
public class UserLoginRet extends BaseRet {
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    private String accessToken = "";
    private String payToken = "";

    public String getAccessToken() {
        return accessToken;
    }

    public String getPayToken() {
        return payToken;
    }

    /** Used by the stand-in YSDKApi to fill in a record. */
    public void setTokens(String accessToken, String payToken) {
        this.accessToken = accessToken;
        this.payToken = payToken;
    }
}
