package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger (app event analytics, not rebuilt). Nothing is
 * sent anywhere: app activations, events and purchases are kept in the public static lists below,
 * oldest first, so a test can read them back.
 */
public class AppEventsLogger {

    /** A logged event; parameters is a copy of the Bundle given (null if none was). */
    public static final class LoggedEvent {
        public final String eventName;
        public final double valueToSum;
        public final Bundle parameters;

        LoggedEvent(String eventName, double valueToSum, Bundle parameters) {
            this.eventName = eventName;
            this.valueToSum = valueToSum;
            this.parameters = parameters == null ? null : new Bundle(parameters);
        }
    }

    /** A logged purchase. */
    public static final class LoggedPurchase {
        public final BigDecimal purchaseAmount;
        public final Currency currency;

        LoggedPurchase(BigDecimal purchaseAmount, Currency currency) {
            this.purchaseAmount = purchaseAmount;
            this.currency = currency;
        }
    }

    /** The application ids given to activateApp. */
    public static final List<String> activatedAppIds = new CopyOnWriteArrayList<String>();
    public static final List<LoggedEvent> loggedEvents = new CopyOnWriteArrayList<LoggedEvent>();
    public static final List<LoggedPurchase> loggedPurchases = new CopyOnWriteArrayList<LoggedPurchase>();

    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
        activatedAppIds.add(String.valueOf(applicationId));
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * No check is made on the name, where the SDK drops an event whose name is over 40 characters
     * or uses characters outside its allowed set.
     */
    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        loggedEvents.add(new LoggedEvent(eventName, valueToSum, parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        loggedPurchases.add(new LoggedPurchase(purchaseAmount, currency));
    }
}
