/*
 * Logs a Facebook app event by creating a fresh AppEventsLogger for the current activity and
 * storing it in the shared Constant field. It then hands the event to FbLogEventTask on a new
 * thread.
 */
package com.bravalio.platform.android.utility;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.bravalio.platform.android.Constant;

class FbLogEventRunnable implements Runnable{
	private final String eventName;
	private final double valueToSum;
	private final Bundle parameters;

	FbLogEventRunnable(String s, double d, Bundle bundle) {
		eventName = s;
		valueToSum = d;
		parameters = bundle;
	}

	@Override
	public void run() {
		// Must be assigned before the thread starts, since the task reads this field rather than
		// receiving the logger.
		Constant.fbAppEventsLogger  = AppEventsLogger.newLogger(Constant.activity);
		new Thread(new FbLogEventTask(this,eventName,valueToSum,parameters)).start();
	}
}
