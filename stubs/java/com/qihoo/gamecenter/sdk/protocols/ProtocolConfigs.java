package com.qihoo.gamecenter.sdk.protocols;

/** Stand-in for the Qihoo 360 SDK's ProtocolConfigs (not rebuilt): the function codes in use. */
public final class ProtocolConfigs {
    public static final int FUNC_CODE_LOGIN = 257;
    public static final int FUNC_CODE_SWITCH_ACCOUNT = 258;
    public static final int FUNC_CODE_PAY = 1025;
    public static final int FUNC_CODE_QUIT = 2050;
    public static final int FUNC_CODE_INIT_DONE = 2091;
    /** "which" answer of the quit dialog when the player chose to quit (0 is dismissed). */
    public static final int QUIT_WHICH_EXIT = 2;

    private ProtocolConfigs() {
    }
}
