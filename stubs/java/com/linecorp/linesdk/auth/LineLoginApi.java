package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

/**
 * Stand-in for the LINE SDK's LineLoginApi (sign-in service, not rebuilt). getLoginIntent leads to
 * StandInAuthActivity, which the app starts for a result; getLoginResultFromIntent reads that
 * result: the account set with standInAccount, or CANCEL when none was set (or no result came).
 */
public class LineLoginApi {
    static String accountUserId;
    static String accountDisplayName;

    /** Test or start hook: the LINE account to sign in; a null userId clears it. */
    public static void standInAccount(String userId, String displayName) {
        accountUserId = userId;
        accountDisplayName = displayName;
    }

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(context, StandInAuthActivity.class).putExtra(StandInAuthActivity.EXTRA_CHANNEL_ID, channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        // A null intent gives CANCEL in this stub; the LINE SDK answers an INTERNAL_ERROR result
        // for it.
        String code = intent == null ? null : intent.getStringExtra(StandInAuthActivity.EXTRA_RESPONSE_CODE);
        if (code == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null);
        }
        LineApiResponseCode responseCode = LineApiResponseCode.valueOf(code);
        if (responseCode != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(responseCode, null, null);
        }
        return new LineLoginResult(responseCode,
                new LineProfile(intent.getStringExtra(StandInAuthActivity.EXTRA_USER_ID),
                        intent.getStringExtra(StandInAuthActivity.EXTRA_DISPLAY_NAME)),
                new LineCredential(new LineAccessToken(intent.getStringExtra(StandInAuthActivity.EXTRA_ACCESS_TOKEN))));
    }
}
