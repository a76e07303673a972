// Stand-in for the Google Maps Android API v2 CameraUpdate: the parts of a camera position a move
// sets; a null part keeps the camera's current value.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final Float mZoom;
    private final Float mBearing;

    CameraUpdate(LatLng target, Float zoom, Float bearing) {
        mTarget = target;
        mZoom = zoom;
        mBearing = bearing;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(mTarget != null ? mTarget : current.target,
                mZoom != null ? mZoom : current.zoom,
                mBearing != null ? mBearing : current.bearing);
    }
}
