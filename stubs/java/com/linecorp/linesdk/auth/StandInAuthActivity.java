package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the LINE login screen that LineLoginApi.getLoginIntent leads to: returns the account
 * set with LineLoginApi.standInAccount and a new access token, RESULT_CANCELED when none is set, or
 * an internal error when the intent names no channel id.
 */
public class StandInAuthActivity extends Activity {
    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_RESPONSE_CODE = "response_code";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_DISPLAY_NAME = "display_name";
    static final String EXTRA_ACCESS_TOKEN = "access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_CHANNEL_ID))) {
            data.putExtra(EXTRA_RESPONSE_CODE, "INTERNAL_ERROR");
            setResult(RESULT_CANCELED, data);
        } else if (LineLoginApi.accountUserId == null) {
            data.putExtra(EXTRA_RESPONSE_CODE, "CANCEL");
            setResult(RESULT_CANCELED, data);
        } else {
            data.putExtra(EXTRA_RESPONSE_CODE, "SUCCESS");
            data.putExtra(EXTRA_USER_ID, LineLoginApi.accountUserId);
            data.putExtra(EXTRA_DISPLAY_NAME, LineLoginApi.accountDisplayName);
            data.putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
