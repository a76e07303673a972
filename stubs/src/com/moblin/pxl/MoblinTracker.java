// Stand-in for the Moblin ad tracker: logs the app start and sends nothing.
package com.moblin.pxl;

import android.content.Context;
import android.util.Log;

public class MoblinTracker {
    public static void trackAppStart(Context context, boolean value) {
        Log.d("MoblinTracker", "trackAppStart " + value);
    }
}
