/*
 * A checked exception whose cause can be attached after construction, so the underlying database
 * failure travels with the message.
 */
package com.bravalio.platform.android.exception;

/**
 * Thrown by XinydDBManager when a database call fails; setException keeps the original failure
 * as the cause.
 */
public class XinydDBException extends Exception {

    public XinydDBException(String message) {
        super(message);
    }

    public void setException(Exception exception) {
        // initCause throws once a cause is set, so the getCause check turns repeated calls into
        // no-ops; a null argument is ignored.
        if (exception != null && getCause() == null) {
            initCause(exception);
        }
    }
}
