/*
 * A checked exception that carries only a message describing why the login failed.
 */
package com.bravalio.platform.android.exception;

/**
 * Passed to XydLoginListener.onException when a login fails with an exception, and thrown by
 * showLoginView.
 */
public class XinydLoginException extends Exception {

    public XinydLoginException(String message) {
        super(message);
    }
}
