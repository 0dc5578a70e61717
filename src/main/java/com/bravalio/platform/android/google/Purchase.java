/*
 * Parsed once from the JSON, with all fields final, so a Purchase never changes after it is built.
 * The item type is supplied by the caller rather than read from the JSON, and the original string
 * is kept unchanged.
 */
package com.bravalio.platform.android.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase, read from the INAPP_PURCHASE_DATA JSON that billing returns, of item
 * type "inapp" or "subs".
 */
public class Purchase {
	private final String mItemType;
	private final String mSku;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mOrderId;
	private final String mToken;
	private final String mOriginalJson;

	/**
	 * Malformed JSON throws JSONException, which IabHelper reports as a bad response. Missing keys
	 * do not throw: the opt calls return defaults, with purchaseState defaulting to 0.
	 */
	Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mOrderId = o.optString("orderId");
		mToken = o.optString("purchaseToken");
	}

	String getItemType() {
		return mItemType;
	}

	/** Google Play's token of this purchase, which consuming names. */
	String getToken() {
		return mToken;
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
