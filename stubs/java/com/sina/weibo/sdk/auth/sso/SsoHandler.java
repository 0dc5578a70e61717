package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.StandInAuthActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

/**
 * Stand-in for the Weibo SDK's SsoHandler: authorize opens StandInAuthActivity for a result; the
 * app hands the result to authorizeCallBack, which answers the WbAuthListener for its own request
 * code only: onSuccess with the signed-in account's token, or cancel.
 */
public class SsoHandler {
    private static final int REQUEST_CODE = 7403;

    private final Activity activity;
    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(WbAuthListener authListener) {
        listener = authListener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent(activity, StandInAuthActivity.class), REQUEST_CODE);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        WbAuthListener pending = listener;
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        listener = null;
        String token = data == null ? null : data.getStringExtra(StandInAuthActivity.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            pending.onSuccess(new Oauth2AccessToken(token, data.getStringExtra(StandInAuthActivity.EXTRA_UID)));
        } else {
            // Every answer other than RESULT_OK with a token goes to cancel, so onFailure is never
            // called here; the Weibo SDK calls onFailure for a failed sign-in.
            pending.cancel();
        }
    }
}
