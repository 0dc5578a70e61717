package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Stand-in for the WeChat open SDK's PayResp: WeChat Pay's answer, naming the request's prepay id. */
public class PayResp extends BaseResp {
    public String prepayId;
}
