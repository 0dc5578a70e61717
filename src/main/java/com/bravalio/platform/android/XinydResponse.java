/*
 * Immutable result that packs a request id and an error code into one int, with the message and
 * extras alongside.
 */
package com.bravalio.platform.android;

/**
 * Result handed to login/bind listeners. code is (mid << 16) | error code; 0x1000 in the low bits
 * marks a failure found on the client side. A short error code of 0 means success.
 */
public class XinydResponse {
    private final int code;
    private final String msg;
    private final String extras;

    public XinydResponse(int code, String msg, String extras) {
        this.code = code;
        this.msg = msg;
        this.extras = extras;
    }

    /**
     * Low 16 bits of the code, read as a signed value: the error code without the mid, so a
     * negative server code such as -1 comes back as -1.
     */
    public int getShortErrorCode() {
        // Worked example: code 0x2FFFF gives (short) 0xFFFF = -1, and 0x30000 gives 0, a success.
        return (short) code;
    }

    public String getMsg() {
        return msg;
    }

    public String getErrorCodeHex() {
        return "0x" + Integer.toHexString(code);
    }

    public String getExtras() {
        return extras;
    }

    public boolean isSuccess() {
        return getShortErrorCode() == 0;
    }
}
