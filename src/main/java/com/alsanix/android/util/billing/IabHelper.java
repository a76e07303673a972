/*
 * Runs in-app billing for one screen. startSetup binds to the service; on connection it stores the
 * service and sets mSetupDone. queryInventory reads owned items page by page, keeping only
 * verified ones, and can also read item details in batches. launchPurchaseFlow starts the purchase
 * screen, and handleActivityResult turns the screen's answer into a Purchase. The connection
 * callbacks and the inventory thread share mService, mSetupDone and mServiceConn; comparing
 * mServiceConn with a saved connection is how late callbacks are recognised. Call startSetup, wait
 * for a successful result, then query or purchase, and dispose at the end.
 */
package com.alsanix.android.util.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store app's in-app billing service (protocol version 3) for one screen.
 * startSetup binds to the service and checks that in-app items are supported; dispose unbinds,
 * after which startSetup may run again on the same helper. A failed or missing setup is reported
 * through the listeners and as IabException, never thrown as a runtime exception. An owned item
 * counts only when its purchase data carries a valid signature made with the key whose public
 * half the app was given (base64, X.509); with no key, nothing is owned.
 */
public class IabHelper {

	// Response codes of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * This helper also uses 3 when the service cannot be bound or returns no binder.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// This helper's own codes
	public static final int IABHELPER_NOT_SET_UP = -1001;
	/**
	 * The helper's codes count down from -1001 in the same order as HELPER_DESCS.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1002;
	public static final int IABHELPER_BAD_RESPONSE = -1003;
	public static final int IABHELPER_VERIFICATION_FAILED = -1004;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1005;
	public static final int IABHELPER_USER_CANCELLED = -1006;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1007;

	/**
	 * Indexed by the service code itself, so 0 is OK and 7 is item already owned.
	 */
	private static final String[] SERVICE_DESCS = { "OK", "User canceled", "Service unavailable",
			"Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
			"Item not owned" };
	/**
	 * Indexed by -1001 minus the code, so -1001 is index 0 and -1007 is index 6. New helper codes
	 * must keep this order.
	 */
	private static final String[] HELPER_DESCS = { "Setup not done", "Remote exception",
			"Bad response", "Verification failed", "Send intent failed", "User cancelled",
			"Unknown purchase response" };

	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";
	/**
	 * Billing protocol version passed to every service call.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every call uses this item type; no other type is ever requested.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	// The service describes at most this many items per getSkuDetails call.
	private static final int SKU_DETAILS_BATCH = 20;

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Gates only logDebug; signature warnings always go to the log under mDebugTag.
	 */
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";

	/**
	 * Set true only by a successful onServiceConnected; cleared by dispose and by a disconnect of
	 * the current binding.
	 */
	private volatile boolean mSetupDone = false;
	/**
	 * True from the start of queryInventoryAsync until its result is posted back to the main
	 * thread; it does not block other calls.
	 */
	private volatile boolean mAsyncInProgress = false;
	/**
	 * Written on the main thread by the connection callbacks and dispose, and read from the
	 * inventory thread, hence volatile.
	 */
	private volatile IInAppBillingService mService;
	// The current binding; callbacks of an older one (before dispose) are ignored.
	private volatile ServiceConnection mServiceConn;

	/**
	 * Request code of the pending purchase flow; handleActivityResult only takes results with this
	 * code.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a purchase screen started by launchPurchaseFlow awaits its result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		/** inv is null when the query failed. */
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		/** info is null when the purchase failed. */
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	/**
	 * Binds to the billing service. The listener hears a failure at once when the service cannot
	 * be bound, otherwise once it connects: success only if in-app items are supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A second setup first releases the old binding, whose callbacks are then ignored.
		if (mServiceConn != null) {
			dispose();
		}
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Ignores callbacks of a connection replaced by dispose or by a later startSetup.
				if (mServiceConn != this) {
					return;
				}
				// asInterface returns null for a null binder, which is reported like a device
				// without billing.
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if (service == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device.");
				} else {
					try {
						int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(),
								ITEM_TYPE_INAPP);
						// Any non-zero answer becomes the result code, for example 3 for billing
						// unavailable.
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Setup successful." : "Error checking for billing v3 support.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
								"RemoteException while setting up in-app billing.");
					}
				}
				// Stored even when the check failed, but mSetupDone stays false, so no call uses
				// it.
				mService = service;
				mSetupDone = result.isSuccess();
				logDebug(result.toString());
				// Runs on the main thread, where connection callbacks arrive. If the service
				// restarts after a disconnect, this runs again and the listener hears a second
				// result.
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// A disconnect of a stale connection leaves the current state alone.
				if (mServiceConn == this) {
					logDebug("Billing service disconnected.");
					mService = null;
					mSetupDone = false;
				}
			}
		};
		// setPackage limits the bind to the Play Store package, so a service of another app that
		// declares the same action is not bound.
		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose has nothing to unbind and a later startSetup starts fresh.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds from the service; results of calls still running are dropped. */
	public void dispose() {
		logDebug("Disposing.");
		// mServiceConn is cleared before unbinding, so any late callback or posted inventory
		// result compares against null and is dropped.
		ServiceConnection conn = mServiceConn;
		mServiceConn = null;
		mService = null;
		mSetupDone = false;
		// A purchase still open is abandoned, and handleActivityResult will return false for it.
		mPurchaseListener = null;
		// A second dispose finds no connection and only resets the fields.
		if (conn != null) {
			mContext.unbindService(conn);
		}
	}

	/**
	 * Reads the owned items and, if querySkuDetails, the details of moreSkus. Blocks, so it is
	 * called off the UI thread.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Read once, so a dispose during the query cannot null the service in mid-query. Calls on
		// an unbound service then fail as RemoteException and are reported as
		// IABHELPER_REMOTE_EXCEPTION.
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			throw new IabException(IABHELPER_NOT_SET_UP, "Billing setup is not done.");
		}
		// An IabException from a page query passes through unchanged, with the service's code.
		try {
			Inventory inv = new Inventory();
			queryPurchases(service, inv);
			// With moreSkus null, no details are fetched even if querySkuDetails is true, which is
			// always the case for queryInventoryAsync.
			if (querySkuDetails && moreSkus != null) {
				querySkuDetails(service, inv, moreSkus);
			}
			return inv;
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			// Thrown when Purchase or SkuDetails cannot parse an entry.
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	/** Runs queryInventory(true, null) on a new thread; the listener is called on the UI thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Bound to the main looper, so the listener runs on the UI thread whichever thread called.
		final Handler handler = new Handler(Looper.getMainLooper());
		// The binding at call time; if dispose or a new setup replaces it before the query ends,
		// the result is dropped.
		final ServiceConnection conn = mServiceConn;
		mAsyncInProgress = true;
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					// A missing setup comes back as an IabException and reaches the listener as
					// its result, with inv null.
					inv = queryInventory(true, null);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				handler.post(new Runnable() {
					public void run() {
						// Cleared even when the result is dropped.
						mAsyncInProgress = false;
						// With no binding at call time, conn is null and the listener is never
						// called.
						if (conn != null && conn == mServiceConn) {
							listener.onQueryInventoryFinished(finalResult, finalInv);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the service for the item's purchase screen and starts it for requestCode; its result
	 * must be passed to handleActivityResult. When the service offers no screen, the listener
	 * hears the failure at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing setup is not done."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			// The empty string is the developer payload, so purchases carry none.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			// BUY_INTENT is read only when the answer is OK.
			PendingIntent pendingIntent = (response == BILLING_RESPONSE_RESULT_OK)
					? (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT") : null;
			if (pendingIntent == null) {
				// An OK answer without an intent counts as a bad response. Any other answer keeps
				// the service's code, for example 7 for an item already owned.
				listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
						? IABHELPER_BAD_RESPONSE : response, "Unable to buy item"), null);
				return;
			}
			// Stored before the screen starts, so handleActivityResult can match its result. A
			// second launch before the first returns replaces both values.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so that a later result with the same code is not taken for this failed
			// launch.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			// getBuyIntent threw before the listener was stored, so there is nothing to clear.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow."), null);
		}
	}

	/** Returns whether the result belonged to the purchase flow; if so, its listener is told. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False lets the caller handle the result itself. It is also false after dispose, or once
		// this flow's result has been taken.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so the listener fires once and may itself start a new
		// flow.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
		} else {
			// Null extras make getResponseCode return IABHELPER_BAD_RESPONSE. Unless the result is
			// RESULT_CANCELED, that then leads to the last branch with that code.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
				// Verified before parsing, so data that fails verification never becomes a
				// Purchase.
				if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				} else {
					try {
						purchase = new Purchase(purchaseData);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancel wins, whatever response code came with it.
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				// RESULT_OK with response 7 gives code 7; any other result code with an OK
				// response gives -1007.
				result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
						: IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item.");
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	static String getResponseDesc(int code) {
		// Code 5 gives 5:Developer error.
		if (code >= 0 && code < SERVICE_DESCS.length) {
			return code + ":" + SERVICE_DESCS[code];
		}
		// For -1004, i = -1001 + 1004 = 3, giving -1004:Verification failed. Codes in neither
		// range, such as 9 or -2000, give Unknown.
		int i = IABHELPER_NOT_SET_UP - code;
		return code + ":" + ((i >= 0 && i < HELPER_DESCS.length) ? HELPER_DESCS[i] : "Unknown");
	}

	private void queryPurchases(IInAppBillingService service, Inventory inv)
			throws RemoteException, JSONException, IabException {
		// A null token asks for the first page; each later page is requested with the token the
		// previous one returned.
		String continuationToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
					continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// A failing page aborts the whole query, and purchases already added from earlier
				// pages are lost with inv.
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are paired by index, so lists of unequal length cannot be matched up.
			if (data == null || signatures == null || data.size() != signatures.size()) {
				throw new IabException(IABHELPER_BAD_RESPONSE, "Owned items answer lacks its lists.");
			}
			for (int i = 0; i < data.size(); i++) {
				// An unverified entry is logged and skipped rather than failing the query.
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(data.get(i)));
				} else {
					Log.w(mDebugTag, "Purchase signature verification failed, item not added: " + data.get(i));
				}
			}
			// A missing or empty token ends the loop.
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
	}

	private void querySkuDetails(IInAppBillingService service, Inventory inv, List<String> skus)
			throws RemoteException, JSONException, IabException {
		// 45 skus make three calls, for indexes 0-19, 20-39 and 40-44; an empty list makes none.
		for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
			Bundle query = new Bundle();
			// subList is copied because putStringArrayList takes an ArrayList.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
					skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
			Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = getResponseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying prices of items).");
			}
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			if (list == null) {
				throw new IabException(IABHELPER_BAD_RESPONSE, "Item details answer lacks its list.");
			}
			for (String json : list) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
	}

	/** A missing code means OK; the service may send it as an Integer or a Long. */
	private static int getResponseCode(Bundle b) {
		// A null bundle counts as a bad response.
		if (b == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		Object o = b.get("RESPONSE_CODE");
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		// A Long 7 gives 7; a value of any other type is a bad response.
		return (o instanceof Number) ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	/** SHA1withRSA over the purchase data, checked with the app's public key. */
	private boolean verifyPurchase(String data, String signature) {
		// Any empty argument fails verification; with no key, no purchase ever verifies.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers the exact purchase text, so it must be verified as received,
			// before any reformatting.
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(mDebugTag, "Purchase signature not verified: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}
}
