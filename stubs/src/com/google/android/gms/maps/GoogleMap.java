// Stand-in for the Google Maps Android API v2 GoogleMap: keeps what it is handed (markers, polylines,
// tile overlays, camera, listeners, settings) and draws nothing. The read-back methods at the end
// (getMarkers, getPolylines, getTileOverlays, getInfoWindowAdapter, clickInfoWindow, setMyLocation)
// are the stand-in's own, for checking and driving it.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
    private final List<TileOverlayOptions> mTileOverlays = new ArrayList<TileOverlayOptions>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0);
    private int mMapType = 1; // a normal map until told otherwise
    private boolean mMyLocationEnabled;
    private Location mMyLocation;
    private OnMyLocationButtonClickListener mMyLocationButtonClickListener;
    private OnMyLocationChangeListener mMyLocationChangeListener;
    private OnCameraChangeListener mCameraChangeListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /** Null until {@link #setMyLocation} gives a location, as while the real map has no fix. */
    public Location getMyLocation() {
        // Returns the fix even while the my-location layer is off, while the library's
        // getMyLocation throws IllegalStateException in that case.
        return mMyLocation;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        // The adapter is only stored and nothing here ever calls it, while the library asks it for
        // a marker's info-window view when that window opens.
        mInfoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** Applies the update at once; the camera-change listener hears of it on the main thread afterwards. */
    public void moveCamera(CameraUpdate update) {
        mCamera = update.applyTo(mCamera);
        final OnCameraChangeListener listener = mCameraChangeListener;
        final CameraPosition position = mCamera;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(position);
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Returns nothing, unlike the library, whose addPolyline returns the Polyline it draws.
     */
    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    /**
     * Returns nothing, unlike the library, whose addTileOverlay returns a TileOverlay.
     */
    public void addTileOverlay(TileOverlayOptions options) {
        mTileOverlays.add(options);
    }

    // Read-back and driving methods of the stand-in.

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<PolylineOptions> getPolylines() {
        return mPolylines;
    }

    public List<TileOverlayOptions> getTileOverlays() {
        return mTileOverlays;
    }

    /** Acts as a tap on the marker's info window: hands the marker to the info-window click listener. */
    public void clickInfoWindow(Marker marker) {
        if (mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Gives the map a location fix and tells the my-location change listener. */
    public void setMyLocation(Location location) {
        mMyLocation = location;
        if (mMyLocationChangeListener != null && location != null) {
            mMyLocationChangeListener.onMyLocationChange(location);
        }
    }
}
