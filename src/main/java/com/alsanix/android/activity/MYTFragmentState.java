package com.alsanix.android.activity;

/**
 * Tour specific fragment  state. Indicates if the fragment content has been
 * initialised, is currently loading, loaded or experience an error.
 */
public enum MYTFragmentState {
	/**
	 * The fragment configuration is uninitialised.
	 */
	UNINITIALISED,
	
	/**
	 * The fragment configuration is currently being loaded.
	 */
	LOADING,
	
	/**
	 * The fragment configuration is loaded.
	 */
	LOADED,
	
	/**
	 * The fragment configuration could not be completed due to an error.
	 */
	ERROR
}
