/*
 * Parses one listing's JSON once, in the constructor, and keeps its SKU and price. Absent fields
 * become empty strings through optString, and malformed JSON throws JSONException to the caller.
 */
package com.alsanix.android.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's listing as the billing service describes it (a JSON object from getSkuDetails).
 */
public class SkuDetails {

	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	/** The formatted price with its currency, e.g. "$1.99". */
	public String getPrice() {
		return mPrice;
	}
}
