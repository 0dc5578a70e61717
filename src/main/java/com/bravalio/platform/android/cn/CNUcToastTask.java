/*
 * A Runnable that shows the given message as a toast on the stored activity. When the message is
 * null or empty, it falls back to the localized "Stored value failure" text.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.text.TextUtils;

import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

class CNUcToastTask implements Runnable {
    private final String msg;
    private final Activity activity;

    CNUcToastTask(Activity activity, String message) {
        this.activity = activity;
        this.msg = message;
    }

    @Override
    public void run() {
        XinydToastUtil.showMessage(activity, TextUtils.isEmpty(msg) ? XinydUtils.getWords("Stored value failure") : msg);
    }
}
