package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's TwitterAuthToken: the user's access token. */
public class TwitterAuthToken {
    public final String token;

    /**
     * Twitter Kit's token also needs a secret.
     */
    public TwitterAuthToken(String token) {
        this.token = token;
    }
}
