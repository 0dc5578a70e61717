package com.xiaomi.gamecenter.sdk;

/** Stand-in for the Xiaomi SDK's result codes (not rebuilt): the codes the caller tells apart. */
public final class MiErrorCode {
    public static final int SUCCESS = 0;
    public static final int FAILURE = -18003;
    public static final int CANCEL = -18004;

    private MiErrorCode() {
    }
}
