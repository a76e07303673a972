/*
 * Keeps only the SKU from the purchase JSON: a missing productId gives an empty string, and text
 * that is not JSON throws JSONException.
 */
package com.alsanix.android.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the billing service's purchase data (a JSON object) once its
 * signature has been verified.
 */
public class Purchase {

	private final String mSku;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
	}

	public String getSku() {
		return mSku;
	}
}
