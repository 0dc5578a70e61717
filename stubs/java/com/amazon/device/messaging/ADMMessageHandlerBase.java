package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase: an IntentService that turns the
 * intents passed on by ADMMessageReceiver into onRegistered (REGISTRATION with an id) or onMessage
 * (RECEIVE, the message data being the intent's extras).
 */
public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Only registration and message intents are handled, so onUnregistered is never called
        // here, unlike ADM, which calls it after an unregistration.
        if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
            if (registrationId != null) {
                onRegistered(registrationId);
            } else {
                onRegistrationError("no registration id");
            }
        } else if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        }
    }

    protected abstract void onMessage(Intent message);

    protected abstract void onRegistered(String newRegistrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String error);
}
