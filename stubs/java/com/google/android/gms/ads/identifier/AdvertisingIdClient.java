package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' AdvertisingIdClient (not rebuilt). The device's advertising
 * id is a random UUID made on the first request and kept for the process. As with the real
 * client, it fails without Play services (IOException) and on the main thread
 * (IllegalStateException).
 */
public class AdvertisingIdClient {

    private static String advertisingId;

    /**
     * Holds only the id; Play services' Info also reports isLimitAdTrackingEnabled, which this
     * stub lacks.
     */
    public static final class Info {

        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("Google Play services not available");
        }
        synchronized (AdvertisingIdClient.class) {
            if (advertisingId == null) {
                advertisingId = UUID.randomUUID().toString();
            }
            return new Info(advertisingId);
        }
    }
}
