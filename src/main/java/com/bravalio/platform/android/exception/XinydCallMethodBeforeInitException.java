/*
 * A checked exception that carries only a message, so every caller of a checked API must declare
 * or catch it.
 */
package com.bravalio.platform.android.exception;

/**
 * Thrown by XinydUtils.checkInit when an API is called before Xinyd.init has finished.
 */
public class XinydCallMethodBeforeInitException extends Exception {

    public XinydCallMethodBeforeInitException(String message) {
        super(message);
    }
}
