/*
 * Background thread that checks the shared static flag Constant.isStartUpFinished every 500 ms.
 * Once the flag is true, it posts a GooglePurchaseRunnable to Constant.activity's UI thread,
 * carrying the dialog, activity and purchase strings it was constructed with.
 */
package com.bravalio.platform.android;

import android.app.Activity;
import android.app.Dialog;

class GooglePurchaseWaitThread extends Thread{
    private final Dialog waitingDialog;
    private final Activity activity;
    private final String channelID;
    private final String serverID;
    private final String payAmount;
    private final String packageID;
    private final String extra;
    private final String payMethodData;

    GooglePurchaseWaitThread(Dialog waitingDialog, Activity activity, String channelID, String serverID, String payAmount, String packageID, String extra, String payMethodData) {
        this.waitingDialog = waitingDialog;
        this.activity = activity;
        this.channelID = channelID;
        this.serverID = serverID;
        this.payAmount = payAmount;
        this.packageID = packageID;
        this.extra = extra;
        this.payMethodData = payMethodData;
    }

    public void run() {
        while (true) {
            try {
                // The flag is read only after a sleep, so even when startup is already done the
                // purchase starts about 500 ms later.
                sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is only printed and the loop keeps polling, so interrupting the
                // thread does not stop it before startup finishes.
                e.printStackTrace();
            }

            if (Constant.isStartUpFinished) {
                break;
            }
        }
        // The post goes through Constant.activity, not the activity field; the field is only
        // handed on for the purchase call.
        Constant.activity.runOnUiThread(new GooglePurchaseRunnable(this, waitingDialog, activity, channelID, serverID, payAmount, packageID, extra, payMethodData));
    }
}
