package com.alsanix.android.action;

/**
 * The shown implementations return before their work finishes, because each one starts its own
 * thread.
 */
public interface TourAction {
	/**
	 * Each action must implement the run() method
	 * regardless of implementing the Runnable class
	 * so that callers can execute the behavior
	 * for a specific action.
	 */
	public void run();
}
