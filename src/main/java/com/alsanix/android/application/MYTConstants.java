/*
 * Holds shared preference keys and API address parts, and builds the two request parameters that
 * identify the platform and device to the server.
 */
package com.alsanix.android.application;

import android.provider.Settings;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MYTConstants {

  public static final String INSTALLED_TOUR = "installed_tour";
  public static final String MAP_OFFLINE = "pref_map_offline";
  public static final String URL_API_DOMAIN = "app.alsanix.com";
  public static final String URL_API_TOURS_ENDPOINT = "/api/v2/tours";
  public static final String URL_DOWNLOAD_PACKAGE = "v1_package";

  public static NameValuePair[] getAppValuePairs() {
    // A new array is built on every call. It reads ANDROID_ID through
    // MyToursApplication.getContext(), so the application object must already exist.
    NameValuePair[] pairs = {
        new BasicNameValuePair("device_platform", "android"),
        new BasicNameValuePair("device_udid", Settings.Secure.getString(MyToursApplication.getContext()
            .getContentResolver(), Settings.Secure.ANDROID_ID)) };
    return pairs;
  }
}
