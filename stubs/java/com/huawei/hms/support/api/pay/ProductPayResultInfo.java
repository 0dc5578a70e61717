package com.huawei.hms.support.api.pay;

import com.huawei.android.hms.agent.pay.PaySignUtil;

/**
 * Stand-in for the HMS product pay result (not rebuilt): the paid order, signed by the stand-in
 * pay service with a digest of its fields (see PaySignUtil).
 */
public class ProductPayResultInfo {

    private final int returnCode;
    private final String merchantId;
    private final String requestId;
    private final String productNo;
    private final String orderID;
    private final String time;
    private final String sign;

    public ProductPayResultInfo(int returnCode, String merchantId, String requestId, String productNo,
            String orderID, String time) {
        this.returnCode = returnCode;
        this.merchantId = merchantId;
        this.requestId = requestId;
        this.productNo = productNo;
        this.orderID = orderID;
        this.time = time;
        // The sign is computed here from the fields; in the HMS SDK it comes signed by the pay
        // service.
        this.sign = PaySignUtil.digest(getSignContent());
    }

    /** The signed text: the result's fields joined in a fixed order. */
    public String getSignContent() {
        return "merchantId=" + merchantId + "&orderID=" + orderID + "&productNo=" + productNo
                + "&requestId=" + requestId + "&returnCode=" + returnCode + "&time=" + time;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getSign() {
        return sign;
    }
}
