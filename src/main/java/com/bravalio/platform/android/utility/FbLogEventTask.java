/*
 * Sends one event name, sum value and parameter bundle through the logger held in
 * Constant.fbAppEventsLogger.
 */
package com.bravalio.platform.android.utility;

import android.os.Bundle;

import com.bravalio.platform.android.Constant;

class FbLogEventTask implements Runnable{
	final FbLogEventRunnable owner;

	private final String eventName;
	private final double valueToSum;
	private final Bundle parameters;

	FbLogEventTask(FbLogEventRunnable owner, String eventName, double valueToSum, Bundle parameters) {
		this.owner = owner;
		this.eventName = eventName;
		this.valueToSum = valueToSum;
		this.parameters = parameters;
	}

	@Override
	public void run() {
		// Uses whatever logger the field holds when this runs, and a later FbLogEventRunnable may
		// already have replaced it.
		Constant.fbAppEventsLogger.logEvent(eventName, valueToSum, parameters);
	}
}
