/*
 * Wraps an IabResult as a checked exception; every constructor ends in the one that takes a result
 * and a cause.
 */
package com.alsanix.android.util.billing;

/**
 * Thrown by the synchronous IabHelper calls; carries the failed IabResult.
 */
public class IabException extends Exception {

	private static final long serialVersionUID = 1L;

	private final IabResult mResult;

	public IabException(IabResult result) {
		this(result, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message), null);
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	public IabException(IabResult result, Exception cause) {
		// The exception message is the result's message; the code stays in the result that
		// getResult returns.
		super(result.getMessage(), cause);
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
