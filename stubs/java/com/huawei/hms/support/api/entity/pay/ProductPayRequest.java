package com.huawei.hms.support.api.entity.pay;

/** Stand-in for the HMS product pay request (not rebuilt): the fields the caller fills in. */
public class ProductPayRequest {
    public String merchantId;
    public String applicationID;
    public String productNo;
    public String requestId;
    public int sdkChannel;
    public String merchantName;
    public String serviceCatalog;
    public String extReserved;
    public String sign;
}
