/*
 * Starts tracking once at application creation, before any activity runs, using the application
 * context.
 */
package com.quasavel.gameofmafia;

import android.app.Application;

import com.bravalio.platform.android.XinydTracking;

public class MyApplication extends Application {

    public void onCreate() {
        super.onCreate();
        XinydTracking.initTracking(getApplicationContext(), "YOUR_TRACKING_APP_ID");
    }

}
