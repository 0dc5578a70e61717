package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's TwitterCore: holds the session manager. */
public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    /**
     * Works before Twitter.initialize; Twitter Kit throws then.
     */
    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
