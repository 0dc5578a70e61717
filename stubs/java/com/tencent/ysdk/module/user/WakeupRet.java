package com.tencent.ysdk.module.user;

import com.tencent.ysdk.framework.common.BaseRet;

/** Stand-in for YSDK's platform wake-up result (not rebuilt). */
public class WakeupRet extends BaseRet {
}
