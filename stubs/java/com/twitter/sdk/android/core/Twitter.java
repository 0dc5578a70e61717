package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's Twitter (SDK set-up): keeps the configuration it was given. */
public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        // Only stores it; Twitter Kit starts its SDK here.
        config = twitterConfig;
    }
}
