package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's DefaultLogger: only keeps the log level it was given. */
public class DefaultLogger {
    private final int logLevel;

    /**
     * Logs nothing; Twitter Kit's DefaultLogger writes to android.util.Log.
     */
    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
