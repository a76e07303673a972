/*
 * Wraps a billing response code with a readable message and counts only the OK code as success.
 * The constructor always asks IabHelper for the code's description, so every message names the
 * code even when the caller passes none.
 */
package com.alsanix.android.util.billing;

/**
 * The outcome of a billing operation: a response code (0 is success; the billing service's codes
 * are positive, IabHelper's own are negative) and a message that names the code.
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		String desc = IabHelper.getResponseDesc(response);
		// A null or blank message becomes the description alone; otherwise the caller's text comes
		// first and the description follows in brackets.
		mMessage = (message == null || message.trim().length() == 0) ? desc
				: message + " (response: " + desc + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
