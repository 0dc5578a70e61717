package com.nearme.game.sdk.common.util;

/** Stand-in for the Oppo SDK's AppUtil (not rebuilt): only looked up by name. */
public final class AppUtil {

    private AppUtil() {
    }
}
