package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's SessionManager: the active (last signed-in) session, or null. */
public class SessionManager<T> {
    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        activeSession = session;
    }
}
