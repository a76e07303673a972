/*
 * Wraps Parcel's string calls; strings must be read back in the order they were written.
 */
package com.alsanix.android.util;

import android.os.Parcel;

/**
 * String helpers for the Parcelable content classes. A null value reads back as null and an
 * empty string as an empty string.
 */
public class ParcelUtils {

	public static void writeStringToParcel(Parcel out, String value) {
		out.writeString(value);
	}

	public static String readStringFromParcel(Parcel in) {
		return in.readString();
	}
}
