package com.huawei.android.hms.agent.pay.handler;

import com.huawei.hms.support.api.pay.ProductPayResultInfo;

/**
 * Stand-in for the HMS agent's product pay callback (not rebuilt): retCode 0 with the paid
 * order, any other code without one.
 */
public interface ProductPayHandler {
    void onResult(int retCode, ProductPayResultInfo payInfo);
}
