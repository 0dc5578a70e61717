package com.bravalio.platform.android.fb;

/**
 * A Facebook friend as FacebookInterface.OnUnbindFriendListener hands them on; no caller reads a
 * member of it.
 */
public class FacebookUser {
}
