package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

/**
 * Stand-in for the Weibo SDK's WbSdk (sign-in service, not rebuilt): keeps the app's AuthInfo and
 * holds the account that StandInAuthActivity signs in (set with standInAccount; none: cancel).
 */
public class WbSdk {
    private static AuthInfo authInfo;
    static String accountUid;

    /** Test or start hook: the Weibo account (uid) to sign in; null clears it. */
    public static void standInAccount(String uid) {
        accountUid = uid;
    }

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }
}
