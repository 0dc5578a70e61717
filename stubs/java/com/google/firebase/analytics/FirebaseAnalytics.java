package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Analytics' FirebaseAnalytics (not rebuilt). Nothing is sent anywhere:
 * logged events and user properties are kept in the public static fields below so a test can read
 * them back. A null property value removes the property.
 */
public final class FirebaseAnalytics {

    /** A logged event; params is a copy of the Bundle given (null if none was). */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params == null ? null : new Bundle(params);
        }
    }

    public static final List<LoggedEvent> loggedEvents = new CopyOnWriteArrayList<LoggedEvent>();
    public static final Map<String, String> userProperties = new ConcurrentHashMap<String, String>();

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public void logEvent(String name, Bundle params) {
        // Every name is kept as given, whereas Firebase Analytics drops events whose names are too
        // long, reserved or badly formed.
        loggedEvents.add(new LoggedEvent(name, params));
    }
}
