package com.linecorp.linesdk;

/** Stand-in for the LINE SDK's LineApiResponseCode: how a LINE login ended. */
public enum LineApiResponseCode {
    /**
     * LINE's enum also has network, server and agent errors.
     */
    SUCCESS, CANCEL, INTERNAL_ERROR
}
