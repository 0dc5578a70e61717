package com.tencent.ysdk.module.pay;

import com.tencent.ysdk.framework.common.BaseRet;

/** Stand-in for YSDK's recharge result (not rebuilt): payState when ret is 0, the amount saved. */
public class PayRet extends BaseRet {
    public static final int PAYSTATE_UNKNOWN = -1;
    public static final int PAYSTATE_SUCCESS = 0;
    public static final int PAYSTATE_CANCEL = 1;

    public int payState = PAYSTATE_UNKNOWN;
    public int realSaveNum = 0;

    @Override
    public String toString() {
        return "PayRet{ret=" + ret + ", flag=" + flag + ", msg=" + msg + ", payState=" + payState
                + ", realSaveNum=" + realSaveNum + "}";
    }
}
