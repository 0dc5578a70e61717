package com.tencent.ysdk.module.pay;

/** Stand-in for YSDK's recharge callback (not rebuilt). */
public interface PayListener {
    void OnPayNotify(PayRet ret);
}
