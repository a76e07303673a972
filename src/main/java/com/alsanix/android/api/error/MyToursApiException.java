/*
 * Unchecked exception for API failures. Each constructor passes its message, its cause or both
 * straight to RuntimeException, so callers need not declare it.
 */
package com.alsanix.android.api.error;

public class MyToursApiException extends RuntimeException {

	private static final long serialVersionUID = -7964448276064104336L;


	public MyToursApiException() {
		super();
	}


	public MyToursApiException(String s) {
		super(s);
	}


	public MyToursApiException(Throwable cause) {
		super(cause);
	}


	public MyToursApiException(String s, Throwable cause) {
		super(s, cause);
	}
}
