/*
 * Starts a Google Play purchase for one SKU and server order id on its own thread, created by
 * UniqueOrderListener after the order is made.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.Constant;

class GooglePayThread extends Thread{
	final UniqueOrderListener owner;

	private final String sku;
	private final String orderId;

	GooglePayThread(UniqueOrderListener owner, String sku, String orderId) {
		this.owner = owner;
		this.sku = sku;
		this.orderId = orderId;
	}

	@Override
	public void run() {
		// Constant.CURRENT_USER must be set, since a null user throws on this thread.
		XinydGoogleUtils.initGooglePlay(Constant.activity, sku, orderId, null, Constant.CURRENT_USER.getUserId(),true,false,true);
	}
}
