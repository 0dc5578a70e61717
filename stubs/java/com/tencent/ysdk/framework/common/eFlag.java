package com.tencent.ysdk.framework.common;

/** Stand-in for YSDK's result flags (not rebuilt): the flags the caller tells apart. */
public final class eFlag {
    public static final int SUCCESS = 0;
    public static final int QQ_USER_CANCEL = 1001;
    public static final int WX_USER_CANCEL = 2002;
    public static final int LOGIN_EXPIRED = 3100;
    public static final int PAY_USER_CANCEL = 4001;
    public static final int PAY_PARAM_ERROR = 4002;

    private eFlag() {
    }
}
