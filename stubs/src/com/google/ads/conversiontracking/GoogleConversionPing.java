// Stand-in for the AdWords conversion tracking GoogleConversionPing: logs the conversion and sends
// nothing.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class GoogleConversionPing {
    public static void recordConversionPing(Context context, String conversionId, String label, String value,
            boolean isRepeatable) {
        Log.d("GoogleConversionPing", "conversion " + conversionId + " " + label + " " + value + " " + isRepeatable);
    }
}
