/*
 * Immutable value holder: the constructor fixes all three strings and nothing changes them
 * afterwards, so an object read from the table can be passed around as it is.
 */
package com.bravalio.platform.android.model;

/**
 * One row of the feedback table: a failed report kept for a later batch_request. type is the
 * error code as a string, time the creation time in milliseconds.
 */
public class Feedback {
    private String type;
    private String body;
    private String time;

    public Feedback(String type, String body, String time) {
        this.type = type;
        this.body = body;
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public String getTime() {
        return time;
    }
}
