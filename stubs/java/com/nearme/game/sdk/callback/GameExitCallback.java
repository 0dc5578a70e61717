package com.nearme.game.sdk.callback;

/** Stand-in for the Oppo SDK's exit dialog callback (not rebuilt): called when exit is confirmed. */
public interface GameExitCallback {
    void exitGame();
}
