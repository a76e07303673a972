/*
 * Stand-in for the in-app billing interface of the Play Store app (version 3 of its protocol),
 * which an app reaches by binding to "com.android.vending.billing.InAppBillingService.BIND".
 * Only the calls IabHelper makes; no AIDL and no cross-process proxy: asInterface only finds a
 * service living in the same process, such as BillingServiceStandIn.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	/** Returns a response code, 0 when the api version and item type are supported. */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** skusBundle holds "ITEM_ID_LIST"; the answer holds "RESPONSE_CODE" and "DETAILS_LIST" (JSON). */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;

	/** The answer holds "RESPONSE_CODE" and, when it is 0, the PendingIntent "BUY_INTENT". */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	/**
	 * The answer holds "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
	 * "INAPP_DATA_SIGNATURE_LIST" and, when more remain, "INAPP_CONTINUATION_TOKEN".
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	/**
	 * Unlike the AIDL-generated Stub, which is an abstract Binder that a service extends, this
	 * class only offers asInterface; a service here extends Binder and implements the interface
	 * itself.
	 */
	final class Stub {
		private Stub() {
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
		}
	}
}
