package com.qihoo.gamecenter.sdk.protocols;

import android.content.Context;

/** Stand-in for the Qihoo 360 SDK's CPCallBackMgr (not rebuilt): holds the SDK-to-game callback. */
public final class CPCallBackMgr {

    private CPCallBackMgr() {
    }

    /** Called by the SDK with a function code (see ProtocolConfigs) and its parameters. */
    public interface MatrixCallBack {
        void execute(Context context, int functionCode, String functionParams);
    }
}
