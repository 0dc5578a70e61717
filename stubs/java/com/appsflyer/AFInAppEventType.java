package com.appsflyer;

/** Stand-in for AppsFlyer's AFInAppEventType: names of the standard in-app events. */
public final class AFInAppEventType {

    /**
     * Only these events are defined; AppsFlyer's class has many more.
     */
    public static final String LOGIN = "af_login";
    public static final String COMPLETE_REGISTRATION = "af_complete_registration";
    public static final String LEVEL_ACHIEVED = "af_level_achieved";
    public static final String TUTORIAL_COMPLETION = "af_tutorial_completion";
    public static final String PURCHASE = "af_purchase";
    public static final String INVITE = "af_invite";

    private AFInAppEventType() {
    }
}
