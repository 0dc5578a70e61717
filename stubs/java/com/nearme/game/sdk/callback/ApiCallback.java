package com.nearme.game.sdk.callback;

/** Stand-in for the Oppo SDK's result callback (not rebuilt): a message, or a message and code. */
public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
