package com.xiaomi.gamecenter.sdk;

/** Stand-in for the Xiaomi SDK's GameInfoField (not rebuilt): only looked up by name. */
public final class GameInfoField {

    private GameInfoField() {
    }
}
