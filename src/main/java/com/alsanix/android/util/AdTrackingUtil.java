/*
 * Fires app start or conversion events on the Moblin, Facebook and Google SDKs, each only when the
 * build attributes parsed from the first app's JSON enable it.
 */
package com.alsanix.android.util;

import android.text.TextUtils;

import com.facebook.AppEventsLogger;
import com.google.ads.conversiontracking.GoogleConversionPing;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.moblin.pxl.MoblinTracker;
import com.alsanix.android.application.MyToursApplication;

import java.lang.reflect.Type;

public class AdTrackingUtil {

	public static void trackMoblinConversion(BuildAttributes ba) {
		// Only an explicit true enables Moblin; null or false skip it.
		if (ba != null && Boolean.TRUE.equals(ba.moblin_sdk)) {
			MoblinTracker.trackAppStart(MyToursApplication.getContext(), true);
		}
	}

	public static void trackFacebookConversion(BuildAttributes ba) {
		if (ba != null && !TextUtils.isEmpty(ba.facebook_app_id)) {
			AppEventsLogger.activateApp(MyToursApplication.getContext(),ba.facebook_app_id);
		}
	}
	
	public static void trackGoogleConversion(BuildAttributes ba) {
		// The Google ping needs both the conversion id and the label; with either one empty,
		// nothing is sent.
		if (ba != null && !TextUtils.isEmpty(ba.google_conversion_id) && !TextUtils.isEmpty(ba.google_conversion_label)) {
			GoogleConversionPing.recordConversionPing(MyToursApplication.getContext(), ba.google_conversion_id,ba.google_conversion_label, "1", false);
		}
	}

	public static BuildAttributes getBuildAttributes() {
		Gson gson = new Gson();
		String json = MyToursApplication.getProviderUtils().getFirstApp().getBuildAttributes();
		Type buildAttributesType = new TypeToken<BuildAttributes>(){}.getType();
		// Gson maps JSON keys onto the BuildAttributes field names, so keys must match them
		// exactly, for example facebook_app_id.
		return gson.fromJson(json, buildAttributesType);
	}

	public class BuildAttributes {

		public String facebook_app_id;
		public String google_conversion_id;
		public String google_conversion_label;
		public Boolean moblin_sdk;

	}
}
