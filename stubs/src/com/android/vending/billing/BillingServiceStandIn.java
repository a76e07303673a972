/*
 * Stand-in for the Play Store app's in-app billing service. It answers unpaid: billing is
 * supported, no SKU has details, nothing is owned, and every purchase ends at once with "item
 * unavailable" and no purchase screen. Only a test's own call to recordPurchaseForTest adds an
 * owned item to that instance; it is returned unsigned, as no signing key exists here.
 * A host (the tests, not the app) provides it to bindService, e.g. under Robolectric:
 * Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
 *     new ComponentName("com.android.vending", "BillingServiceStandIn"), new BillingServiceStandIn());
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceStandIn extends Binder implements IInAppBillingService {

	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;

	private final List<String> mRecordedSkus = new ArrayList<String>();

	public BillingServiceStandIn() {
		attachInterface(this, DESCRIPTOR);
	}

	/** For tests only: makes this service's getPurchases list sku as owned (unsigned). */
	public synchronized void recordPurchaseForTest(String sku) {
		mRecordedSkus.add(sku);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		return response(RESULT_ITEM_UNAVAILABLE);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : mRecordedSkus) {
			skus.add(sku);
			data.add("{\"packageName\":" + JSONObject.quote(packageName) + ",\"productId\":"
					+ JSONObject.quote(sku) + ",\"purchaseState\":0}");
			signatures.add("");
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
