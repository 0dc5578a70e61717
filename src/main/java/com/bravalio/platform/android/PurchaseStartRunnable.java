/*
 * On the UI thread, dismisses the waiting dialog if it is shown, then launches PurchaseActivity
 * from the stored context. The intent carries the token flag, the token array and the package ID
 * array as extras. channel_id, server_id and is_on are not put in the intent; they appear only in
 * the error-level log line, together with the array sizes.
 */
package com.bravalio.platform.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.bravalio.platform.android.utility.XinydUtils;

class PurchaseStartRunnable implements Runnable {
    private final Dialog waitingDialog;
    private final Context context;
    private final boolean isNeedToken;
    /**
     * Both arrays are placed in the intent as int[] extras, with no copy or length check here.
     */
    private final int[] token;
    private final int[] packageID;
    final PurchaseWaitThread parent;
    private final String channel_id;
    private final String server_id;
    private final boolean is_on;

    PurchaseStartRunnable(PurchaseWaitThread purchaseWaitThread, Dialog waitingDialog, Context context, boolean isNeedToken, int[] token, int[] packageID, String channel_id, String server_id, boolean is_on) {
        this.parent = purchaseWaitThread;
        this.waitingDialog = waitingDialog;
        this.context = context;
        this.isNeedToken = isNeedToken;
        this.token = token;
        this.packageID = packageID;
        this.channel_id = channel_id;
        this.server_id = server_id;
        this.is_on = is_on;
    }

    @Override
    public void run() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }

        Intent intent = new Intent(this.context, PurchaseActivity.class);
        intent.putExtra("isNeedToken", isNeedToken);
        intent.putExtra("token", token);
        // Key strings must match the reads in PurchaseActivity; note that this key is
        // "package_id", not the field name.
        intent.putExtra("package_id", packageID);

        // Null strings print as "null" and null arrays as size 0, so building this message never
        // throws before startActivity.
        XinydUtils.logE("channel_id:" + (channel_id == null ? "null" : channel_id) +
                ",server_id:" + (server_id == null ? "null" : server_id) +
                ",is_on:" + is_on +
                ",isNeedToken:" + isNeedToken +
                ",token size:" + (token == null ? 0 : token.length) +
                ",packages size:" + (packageID == null ? 0 : packageID.length));
        // Runs on the UI thread, after the dialog has been closed.
        context.startActivity(intent);
    }
}
