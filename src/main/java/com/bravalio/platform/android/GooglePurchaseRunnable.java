/*
 * Runs on the UI thread once GooglePurchaseWaitThread sees startup finished: it closes the waiting
 * dialog if it is still shown, then passes the stored purchase strings unchanged to
 * XinydUtils.doGooglePurchase.
 */
package com.bravalio.platform.android;

import android.app.Activity;
import android.app.Dialog;

import com.bravalio.platform.android.utility.XinydUtils;

class GooglePurchaseRunnable implements Runnable {
    private final Dialog waitingDialog;
    private final Activity activity;
    private final String channelID;
    private final String serverID;
    private final String payAmount;
    private final String packageID;
    private final String extra;
    private final String payMethodData;
    final GooglePurchaseWaitThread parent;

    GooglePurchaseRunnable(GooglePurchaseWaitThread googlePurchaseWaitThread,Dialog waitingDialog , Activity activity , String channelID , String serverID ,
                                    String payAmount , String packageID , String extra , String payMethodData){
        this.parent = googlePurchaseWaitThread;
        this.waitingDialog = waitingDialog;
        this.activity = activity;
        this.channelID = channelID;
        this.serverID = serverID;
        this.payAmount = payAmount;
        this.packageID = packageID;
        this.extra = extra;
        this.payMethodData = payMethodData;
    }

    @Override
    public void run() {
        // The null and isShowing checks leave alone a dialog that was never supplied or is already
        // closed.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }

        // The purchase call runs only after the dismissal, with the same arguments the wait thread
        // was built with.
        XinydUtils.doGooglePurchase(activity, channelID, serverID, payAmount, packageID, extra, payMethodData);
    }
}
