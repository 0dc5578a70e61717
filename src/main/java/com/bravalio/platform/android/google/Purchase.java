package com.bravalio.platform.android.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase, read from the INAPP_PURCHASE_DATA JSON that billing returns.
 */
public class Purchase {
	private final String mSku;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mOrderId;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mOrderId = o.optString("orderId");
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	/** Our own order number, sent as the payload when the purchase flow started. */
	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	/** Google Play's order number. */
	public String getOrderId() {
		return mOrderId;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
