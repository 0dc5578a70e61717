package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the VK sign-in screen that VKSdk.login opens for a result: returns the account set
 * with VKSdk.standInAccount and a new access token, or RESULT_CANCELED when none is set.
 */
public class StandInAuthActivity extends Activity {
    static final String EXTRA_TOKEN = "access_token";
    static final String EXTRA_USER = "user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VKSdk.account != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
            data.putExtra(EXTRA_USER, VKSdk.account.toString());
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
