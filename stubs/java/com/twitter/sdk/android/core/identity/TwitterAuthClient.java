package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's TwitterAuthClient (sign-in service, not rebuilt). authorize opens
 * StandInAuthActivity for a result with getRequestCode(); the app hands the result to
 * onActivityResult, which answers the Callback: the account set with standInAccount (made the
 * active session), or a failure when none was set (Twitter reports a cancel as a failure).
 */
public class TwitterAuthClient {
    private static final int REQUEST_CODE = 7401;

    static Long accountUserId;
    static String accountUserName;

    private Callback<TwitterSession> callback;

    /** Test or start hook: the Twitter account to sign in; a null userName clears it. */
    public static void standInAccount(long userId, String userName) {
        accountUserId = userName == null ? null : userId;
        accountUserName = userName;
    }

    /**
     * Neither argument is checked here, and a null callback leaves the result ignored; Twitter Kit
     * throws IllegalArgumentException for a null activity or callback.
     */
    public void authorize(final Activity activity, Callback<TwitterSession> sessionCallback) {
        callback = sessionCallback;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent(activity, StandInAuthActivity.class), REQUEST_CODE);
            }
        });
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> pending = callback;
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        callback = null;
        String token = data == null ? null : data.getStringExtra(StandInAuthActivity.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(token),
                    data.getLongExtra(StandInAuthActivity.EXTRA_USER_ID, 0),
                    data.getStringExtra(StandInAuthActivity.EXTRA_USER_NAME));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            pending.success(new Result<TwitterSession>(session));
        } else {
            pending.failure(new TwitterException("The user cancelled the authorization"));
        }
    }
}
