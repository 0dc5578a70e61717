/*
 * Filled only inside the package through the package-private constructor and addPurchase, then
 * handed to the query listener for reading.
 */
package com.bravalio.platform.android.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchases the user owns and has not consumed, by SKU, as returned by an inventory query.
 */
public class Inventory {
	/**
	 * Keyed by SKU, so the inventory holds at most one purchase per SKU.
	 */
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** The owned purchase of this SKU, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// Returns a new list, so changing it leaves the map untouched; its order follows HashMap
		// iteration, not purchase time.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
