/*
 * On the UI thread, closes the waiting dialog if it is still showing, then opens the login view
 * through Xinyd.showLoginView with the stored listener and orientation flag.
 */
package com.bravalio.platform.android;

import android.app.Dialog;

import com.bravalio.platform.android.exception.XinydLoginException;

class LoginRunnable implements Runnable {
    private final Dialog waitingDialog;
    private final Xinyd.XydLoginListener xydLoginListener;
    private final boolean isLandscape;

    final LoginWaitThread parent;

    LoginRunnable(LoginWaitThread loginWaitThread, Dialog waitingDialog, Xinyd.XydLoginListener xydLoginListener, boolean isLandscape) {
        this.parent = loginWaitThread;
        this.waitingDialog = waitingDialog;
        this.xydLoginListener = xydLoginListener;
        this.isLandscape = isLandscape;
    }

    @Override
    public void run() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }

        // A XinydLoginException is printed and swallowed, so this runnable reports nothing further
        // when the view cannot be shown.
        try {
            Xinyd.showLoginView(xydLoginListener, isLandscape);
        } catch (XinydLoginException e) {
            e.printStackTrace();
        }
    }
}
