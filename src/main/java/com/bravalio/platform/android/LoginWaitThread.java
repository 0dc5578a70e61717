/*
 * Polls shared Constant flags every 500 ms and posts a LoginRunnable to Constant.activity's UI
 * thread once the readiness condition for the current Constant.mode holds.
 */
package com.bravalio.platform.android;

import android.app.Dialog;
import android.util.Log;

class LoginWaitThread extends Thread {
    private final Dialog waitingDialog;
    private final Xinyd.XydLoginListener xydLoginListener;
    private final boolean isLandscape;

    LoginWaitThread(Dialog waitingDialog, Xinyd.XydLoginListener xydLoginListener, boolean isLandscape) {
        this.waitingDialog = waitingDialog;
        this.xydLoginListener = xydLoginListener;
        this.isLandscape = isLandscape;
    }

    public void run() {
        while (true) {
            try {
                sleep(500);
                // Logged after every sleep, including the final pass in which the condition is
                // already met.
                Log.d("Xinyd", "初始化未完成，等待");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Outside "anonymous_only" mode, login waits for full startup; in that mode it waits
            // only for the game package info. Example: in "anonymous_only" mode with
            // isGetGamePackageInfoFinished true, the loop breaks even while isStartUpFinished is
            // false.
            if(Constant.isStartUpFinished && !Constant.mode.equals("anonymous_only")){
                break;
            }
            if(Constant.isGetGamePackageInfoFinished && Constant.mode.equals("anonymous_only")){
                break;
            }
        }
        Constant.activity.runOnUiThread(new LoginRunnable(this,waitingDialog,xydLoginListener,isLandscape));
    }
}
