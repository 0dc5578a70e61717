package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Twitter sign-in screen that TwitterAuthClient opens for a result: returns the
 * account set with TwitterAuthClient.standInAccount and a new access token, or RESULT_CANCELED
 * when none is set.
 */
public class StandInAuthActivity extends Activity {
    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_USER_NAME = "user_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Long userId = TwitterAuthClient.accountUserId;
        if (userId != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
            data.putExtra(EXTRA_USER_ID, userId.longValue());
            data.putExtra(EXTRA_USER_NAME, TwitterAuthClient.accountUserName);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
