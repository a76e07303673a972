/*
 * Holds two SKU-keyed maps that the billing code fills through the package-private adders and that
 * callers only read. A second entry for the same SKU replaces the first, and an unknown SKU gives
 * false or null.
 */
package com.alsanix.android.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What queryInventory found: the listed items' details and the owned items, by SKU.
 */
public class Inventory {

	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
