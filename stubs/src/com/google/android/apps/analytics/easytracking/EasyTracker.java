// Stand-in for the Google Analytics v1 EasyTracker: logs each tracked call and sends nothing.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getTracker() {
        return INSTANCE;
    }

    /**
     * Ignores the context, while the library's EasyTracker reads its tracking settings from the
     * app's resources when it is given one.
     */
    public void setContext(Context context) {
    }

    public void trackActivityStart(Activity activity) {
        Log.d(TAG, "activity start " + activity.getClass().getSimpleName());
    }

    public void trackActivityStop(Activity activity) {
        Log.d(TAG, "activity stop " + activity.getClass().getSimpleName());
    }

    public void trackActivityRetainNonConfigurationInstance() {
    }

    public void trackPageView(String page) {
        Log.d(TAG, "page view " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "event " + category + " " + action + " " + label + " " + value);
    }
}
