/*
 * Background thread that sleeps 500 ms per pass until Constant.isStartUpFinished is true. It then
 * posts a PurchaseStartRunnable to Constant.activity's UI thread, with all of its constructor
 * arguments and itself as parent. The arrays are passed by reference, so the runnable sees any
 * change a caller makes to them before it runs.
 */
package com.bravalio.platform.android;

import android.app.Dialog;
import android.content.Context;

class PurchaseWaitThread extends Thread{
    private final Dialog waitingDialog;
    private final Context context;
    private final boolean isNeedToken;
    private final int[] token;
    private final int[] packageID;
    private final String channel_id;
    private final String server_id;
    private final boolean is_on;

    PurchaseWaitThread(Dialog waitingDialog, Context context, boolean isNeedToken, int[] token, int[] packageID, String channel_id, String server_id, boolean is_on) {
        this.waitingDialog = waitingDialog;
        this.context = context;
        this.isNeedToken = isNeedToken;
        this.token = token;
        this.packageID = packageID;
        this.channel_id = channel_id;
        this.server_id = server_id;
        this.is_on = is_on;
    }

    public void run() {
        while (true) {
            try {
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(Constant.isStartUpFinished) {
                break;
            }
        }

        Constant.activity.runOnUiThread(new PurchaseStartRunnable(this,waitingDialog,context,isNeedToken,token,packageID,channel_id,server_id,is_on));
    }
}
