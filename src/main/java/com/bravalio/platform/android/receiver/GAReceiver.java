/*
 * Broadcast receiver whose onReceive takes no action for any intent it is given.
 */
package com.bravalio.platform.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GAReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
