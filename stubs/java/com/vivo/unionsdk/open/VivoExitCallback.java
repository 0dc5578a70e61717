package com.vivo.unionsdk.open;

/** Stand-in for the vivo SDK's exit dialog callback (not rebuilt). */
public interface VivoExitCallback {
    void onExitConfirm();

    void onExitCancel();
}
