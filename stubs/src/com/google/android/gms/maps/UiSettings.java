// Stand-in for the Google Maps Android API v2 UiSettings: keeps the my-location button setting.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean mMyLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
