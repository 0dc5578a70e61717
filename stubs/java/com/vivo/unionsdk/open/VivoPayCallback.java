package com.vivo.unionsdk.open;

/** Stand-in for the vivo SDK's pay callback (not rebuilt): order, outcome and error code. */
public interface VivoPayCallback {
    void onVivoPayResult(String transNo, boolean isSuccess, String errorCode);
}
