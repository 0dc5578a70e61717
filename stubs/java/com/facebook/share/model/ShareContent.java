package com.facebook.share.model;

/** Stand-in for the Facebook SDK's ShareContent: the base type of what a ShareDialog shows. */
public abstract class ShareContent {

    /**
     * Holds no fields; in the SDK this base type carries the content URL and the hashtag.
     */
    ShareContent() {
    }
}
