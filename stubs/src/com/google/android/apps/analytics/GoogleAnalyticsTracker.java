// Stand-in for the Google Analytics v1 GoogleAnalyticsTracker: logs the custom variable it is given
// and sends nothing.
package com.google.android.apps.analytics;

import android.util.Log;

public final class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public boolean setCustomVar(int index, String name, String value) {
        Log.d("GoogleAnalytics", "setCustomVar " + index + " " + name + "=" + value);
        return true;
    }
}
