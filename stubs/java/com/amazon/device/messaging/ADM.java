package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging's ADM (push service, not rebuilt). ADM counts as supported
 * when the app declares a receiver for the ADM registration intent. startRegister makes the
 * registration id once, keeps it, and hands it to the app's receiver the way ADM does, as a
 * REGISTRATION broadcast to the app's own package.
 */
public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }

    /** The stored registration id, or null before the first registration. */
    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    /**
     * The id is a random UUID made and stored on the device, whereas real ADM gets it from
     * Amazon's servers, so no push can be sent to it.
     */
    public void startRegister() {
        String registrationId = getRegistrationId();
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            prefs().edit().putString(EXTRA_REGISTRATION_ID, registrationId).apply();
        }
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }
}
