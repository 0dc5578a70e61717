package com.sina.weibo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Weibo sign-in screen that SsoHandler.authorize opens for a result: returns the
 * account set with WbSdk.standInAccount and a new access token, or RESULT_CANCELED when none is set.
 */
public class StandInAuthActivity extends Activity {
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_UID = "uid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (WbSdk.accountUid != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
            data.putExtra(EXTRA_UID, WbSdk.accountUid);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
