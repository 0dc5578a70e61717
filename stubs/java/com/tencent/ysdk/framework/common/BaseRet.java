package com.tencent.ysdk.framework.common;

/** Stand-in for YSDK's BaseRet (not rebuilt): ret 0 is success, flag says why (see eFlag). */
public class BaseRet {
    public int ret = 1;
    public int flag = -1;
    public String msg = "";
    public int platform = 0;
}
