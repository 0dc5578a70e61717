/*
 * Forwards user properties and events to a single FirebaseAnalytics instance kept in a static
 * field.
 */
package com.bravalio.platform.android.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytic {
    /**
     * initialize must run first, since the forwarding methods use this field directly.
     */
    private static FirebaseAnalytics analytics = null;

    public static void initialize(Context context){
        analytics = FirebaseAnalytics.getInstance(context);
    }


    public static void setUserProperty(String tagName, String value) {
        analytics.setUserProperty(tagName, value);
    }

    public static void logEvent(String tagName, Bundle params) {
        analytics.logEvent(tagName, params);
    }
}
