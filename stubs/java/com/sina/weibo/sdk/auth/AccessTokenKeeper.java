package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for the Weibo SDK's AccessTokenKeeper: keeps one access token in the app's preferences. */
public class AccessTokenKeeper {
    private static final String PREFERENCES = "com.sina.weibo.sdk.auth";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("token", token.getToken())
                .putString("uid", token.getUid())
                .apply();
    }

    /** The kept token; its token and uid are empty when none was kept. */
    public static Oauth2AccessToken readAccessToken(Context context) {
        // A null context throws here; the Weibo SDK's readAccessToken returns null for a null
        // context instead.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return new Oauth2AccessToken(prefs.getString("token", ""), prefs.getString("uid", ""));
    }
}
