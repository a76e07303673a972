// Stand-in for the Crashlytics 1.x crash-reporting SDK: start and logException only log locally. The
// package-private members are the ones the app's classes of this package call; they give neutral values.
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "start");
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    boolean m() {
        return false;
    }

    static boolean access$3300(Crashlytics crashlytics, Activity activity, Object value) {
        return true;
    }

    static int access$2000(Crashlytics crashlytics, float density, int dp) {
        return (int) (density * dp);
    }
}
