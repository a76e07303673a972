/*
 * Declares an empty public class with no fields or methods.
 */
package com.alsanix.android.intent;

public class IntentActions {

}
