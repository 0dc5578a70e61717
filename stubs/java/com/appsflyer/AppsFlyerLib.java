package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for AppsFlyer's AppsFlyerLib (install and event tracking, not rebuilt). Nothing is sent
 * anywhere: the dev key, conversion listener and uninstall sender id given to it are kept, and
 * every tracked event is kept in trackedEvents, so a test can read them back. There is no
 * attribution service, so the conversion listener is never called. The AppsFlyer id is made on the
 * first request and kept for the process.
 */
public class AppsFlyerLib {

    /** A tracked event; values is a copy of the map given (null if none was). */
    public static final class TrackedEvent {
        public final String eventName;
        public final Map<String, Object> values;

        TrackedEvent(String eventName, Map<String, Object> values) {
            this.eventName = eventName;
            this.values = values == null ? null : new HashMap<String, Object>(values);
        }
    }

    public static final List<TrackedEvent> trackedEvents = new CopyOnWriteArrayList<TrackedEvent>();

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private volatile String devKey;
    private volatile AppsFlyerConversionListener conversionListener;
    private volatile String uninstallSenderId;
    private volatile boolean tracking;
    private String appsFlyerUID;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void enableUninstallTracking(String senderId) {
        uninstallSenderId = senderId;
    }

    /**
     * Only sets a flag: no launch is reported, whereas AppsFlyer's startTracking reports the app
     * launch to its servers.
     */
    public void startTracking(Application application) {
        tracking = true;
    }

    /** Deep links are attributed by the service, which the stand-in lacks, so nothing is reported. */
    public void sendDeepLinkData(Activity activity) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        trackedEvents.add(new TrackedEvent(eventName, eventValues));
    }

    public synchronized String getAppsFlyerUID(Context context) {
        // The id lives only in memory, so a new process gets a new one, whereas AppsFlyer stores
        // its id and keeps it across launches until the app is reinstalled.
        if (appsFlyerUID == null) {
            appsFlyerUID = System.currentTimeMillis() + "-" + UUID.randomUUID();
        }
        return appsFlyerUID;
    }

    public String getDevKey() {
        return devKey;
    }

    public AppsFlyerConversionListener getConversionListener() {
        return conversionListener;
    }

    public String getUninstallSenderId() {
        return uninstallSenderId;
    }

    public boolean isTracking() {
        return tracking;
    }
}
