package com.qihoo.gamecenter.sdk.protocols;

/** Stand-in for the Qihoo 360 SDK's ProtocolKeys (not rebuilt): the request intent keys in use. */
public final class ProtocolKeys {
    public static final String FUNCTION_CODE = "function_code";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String AMOUNT = "amount";
    public static final String APP_ORDER_ID = "app_order_id";

    private ProtocolKeys() {
    }
}
