/*
 * Handles Amazon Device Messaging events: MessageAlertReceiver sends them to this handler, which
 * passes each incoming message's extras, as a map, to XinydExtra.pushNotification. When a new
 * registration id arrives, it is handed to AmazonServerHandler for upload; unregistration and
 * registration errors do nothing.
 */
package com.bravalio.platform.android.amazon.notification;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.bravalio.platform.android.extra.XinydExtra;
import com.bravalio.platform.android.utility.XinydUtils;

public class AmazonADMHandler extends ADMMessageHandlerBase {

    public static class MessageAlertReceiver extends ADMMessageReceiver {
        public MessageAlertReceiver() {
            // Ties the receiver to this handler class, so received intents are delivered to it.
            super(AmazonADMHandler.class);
        }

    }


    public AmazonADMHandler() {
        // The no-argument form uses the class's own name as the handler name.
        super(AmazonADMHandler.class.getName());
    }

    public AmazonADMHandler(final String className) {
        super(className);
    }


    @Override
    protected void onMessage( final Intent message) {
        // Pass the intent extras on to the notification handler
        XinydExtra.pushNotification(this, XinydUtils.bundleToHashMap(message.getExtras()));
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        XinydUtils.logE("onRegistered : "+newRegistrationId);
        AmazonServerHandler serverHandler = new AmazonServerHandler();
        // registerAppInstance returns at once; the upload runs on its own thread.
        serverHandler.registerAppInstance(newRegistrationId);
    }

    @Override
    protected void onUnregistered(final String registrationId) {
    }

    @Override
    protected void onRegistrationError(final String error) {
    }
}
