/*
 * Shows the device's location on an osmdroid map, limited to a padded boundary box that is also
 * drawn as an outline. The constructor pads the given box, draws it and adds both overlays to the
 * map. toggleEvent then starts GPS updates and shows the last known fix, and tearDown stops the
 * updates. Each fix goes through LocationUpdater: streamed fixes are first filtered by
 * isBetterLocation. A fix inside the box places a single marker in MyLocationOverlay and pans to
 * it; otherwise the marker is cleared, and the user may be warned and the map recentred by
 * returnHome.
 */
package com.alsanix.android.map.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.alsanix.android.app537.R;
import com.alsanix.android.content.Point;
import com.alsanix.android.util.NotificationsUtil;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Delegate for implementing my-location behaviors on a mapview.
 */
public class MyLocationMixin {
	/**
	 * Padded copy of the constructor's boundary; it decides whether a fix is shown, is the outline
	 * that is drawn, and gives the centre returnHome pans to.
	 */
	private final BoundingBoxE6 mMapBoundary;
	/**
	 * Checked by returnHome; an empty list means it always recentres.
	 */
	private List<Point> mAnchorPoints;
	/**
	 * returnHome zooms to one level above this, e.g. 12 gives 13.
	 */
	private int mZoomMin;

	private Activity mMapActivity;
	private MapView mMapView;

	private MyLocationOverlay mMyLocationOverlay;
	private PathOverlay mMyBoundaryOverlay;
	private LocationUpdater mLocationUpdater;
	private LocationManager mLocationManager;

	/**
	 * E6 units, so 12000 is 0.012 degrees added on every side of the boundary.
	 */
	private static final int PADDING = 12000;
	/**
	 * Latitude and longitude limits in E6 units, 90 and 180 degrees, used to clamp the padded box.
	 */
	private static final int MAX_LAT = 90000000;
	private static final int MAX_LON = 180000000;


	public MyLocationMixin(final Activity mapActivity,
						   final MapView mapView,
						   final BoundingBoxE6 mapBoundary,
						   final List<Point> anchorPoints,
						   final int zoomMin) {
		final Context context = mapActivity.getApplicationContext();

		mMapActivity = mapActivity;
		mMapView = mapView;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMyLocationOverlay = new MyLocationOverlay(context);
		mMyBoundaryOverlay = new PathOverlay(Color.parseColor("#99686868"), context);
		mMapBoundary = withPadding(mapBoundary);
		mLocationUpdater = new LocationUpdater();
		mAnchorPoints = anchorPoints;
		mZoomMin = zoomMin;

		// The outline is drawn from the padded box, the same one used for the bounds check.
		addBox(mMyBoundaryOverlay, mMapBoundary);

        mapView.getOverlayManager().add(mMyLocationOverlay);
        mapView.getOverlayManager().add(mMyBoundaryOverlay);
	}


	/**
	 * Outline the Bounding Box - adds the bounding box to the given overlay.
	 */
	private static void addBox(final PathOverlay boundaryOverlay, final BoundingBoxE6 boundary) {
		// Top
		boundaryOverlay.addPoint(boundary.getLatNorthE6(), boundary.getLonEastE6());
		// The second corner is south-east, so the first segment runs down the east edge.
		boundaryOverlay.addPoint(boundary.getLatSouthE6(), boundary.getLonEastE6());

		// Bottom
		boundaryOverlay.addPoint(boundary.getLatSouthE6(), boundary.getLonWestE6());
		// North-west corner; the segment from south-west runs up the west edge, and the final
		// point back at north-east closes the outline along the north edge.
		boundaryOverlay.addPoint(boundary.getLatNorthE6(), boundary.getLonWestE6());

		// Connector
		boundaryOverlay.addPoint(boundary.getLatNorthE6(), boundary.getLonEastE6());
	}

	private static BoundingBoxE6 withPadding(final BoundingBoxE6 boundary) {
		// Example: a north edge of 51,500,000 becomes 51,512,000; one of 89,995,000 would reach
		// 90,007,000 and be clamped to 90,000,000. Every edge is clamped to both limits the same
		// way.
		int north = boundary.getLatNorthE6() + PADDING;
		if (north > MAX_LAT) {
			north = MAX_LAT;
		}
		if (north < -MAX_LAT) {
			north = -MAX_LAT;
		}

		// South and west move outward by subtracting, north and east by adding, so each edge is
		// pushed away from the box.
		int south = boundary.getLatSouthE6() - PADDING;
		if (south > MAX_LAT) {
			south = MAX_LAT;
		}
		if (south < -MAX_LAT) {
			south = -MAX_LAT;
		}

		int east = boundary.getLonEastE6() + PADDING;
		if (east > MAX_LON) {
			east = MAX_LON;
		}
		if (east < -MAX_LON) {
			east = -MAX_LON;
		}

		int west = boundary.getLonWestE6() - PADDING;
		if (west > MAX_LON) {
			west = MAX_LON;
		}
		if (west < -MAX_LON) {
			west = -MAX_LON;
		}

		// BoundingBoxE6 takes its edges in the order north, east, south, west.
		return new BoundingBoxE6(
				north,
				east,
				south,
				west
		);
	}

	private void updateWithLastKnownLocation(LocationManager locationManager, boolean warnOnBoundsMiss) {
		// The GPS fix is preferred; the network provider is asked only when GPS has no last known
		// fix, and with neither nothing changes.
		Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastLocation == null) {
			lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (lastLocation != null) {
			// Goes straight to onEffectiveLocationChanged, so this fix bypasses isBetterLocation
			// and is not stored as currentBestLocation.
			mLocationUpdater.onEffectiveLocationChanged(lastLocation, warnOnBoundsMiss);
		}
	}

	public void toggleEvent() {
		// Asks for GPS fixes at most every 1000 ms and 20 m apart; they arrive in mLocationUpdater
		// until tearDown removes it.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,
				20, mLocationUpdater);

		// Passing true means a last fix outside the map area shows the outside-map toast and
		// recentres.
		updateWithLastKnownLocation(mLocationManager, true);
	}

	public void returnHome() {
		// If any anchor point is already visible, leave the map as it is.
		for (Point p : mAnchorPoints) {
			final GeoPoint gp = new GeoPoint(p.getLatitude(), p.getLongitude());
			if (mMapView.getBoundingBox().contains(gp)) {
				return;
			}
		}

		// No anchor point is in view, so zoom to one above the minimum and pan to the padded
		// boundary's centre.
		mMapView.getController().setZoom(mZoomMin + 1);
		mMapView.getController().animateTo(mMapBoundary.getCenter());
	}

	public void tearDown() {
		mLocationManager.removeUpdates(mLocationUpdater);
	}

	/**
	 * Non-static inner class, so it reads and changes the mixin's overlays, map and boundary
	 * directly.
	 */
	public class LocationUpdater implements LocationListener {
		private static final int TIME_THRESHOLD_MILLISECONDS = 1000 * 20;
		private static final int ACCURACY_THRESHOLD_METRES = 320;

		/**
		 * Found a better location.
		 *
		 * @param newLocation
		 * @param warnOnBoundsMiss - if we should warn on us being out of the map bounds.
		 */
		public void onEffectiveLocationChanged(Location newLocation, boolean warnOnBoundsMiss) {
			GeoPoint myLocationGeoPoint = new GeoPoint(newLocation.getLatitude(), newLocation.getLongitude());

			// Uses the padded box, so fixes up to 0.012 degrees outside the supplied boundary
			// still show the marker.
			if (mMapBoundary.contains(myLocationGeoPoint)) {
				final Drawable myLocationIcon =
						DrawableUtils.getBitmapDrawable(mMapActivity.getResources(), R.drawable.gps_icon, 600);

				OverlayItem myLocationItem = new OverlayItem(mMapActivity.getString(R.string.my_location),
						mMapActivity.getString(R.string.my_location), myLocationGeoPoint);

				myLocationItem.setMarker(myLocationIcon);
				// setMyLocation clears the previous marker first, so only one location icon is
				// shown.
				mMyLocationOverlay.setMyLocation(myLocationItem);
				mMapView.getController().animateTo(myLocationGeoPoint);
			} else {
				mMyLocationOverlay.clearMyLocation();

				// Only the last-known-fix path passes true; streamed fixes from onLocationChanged
				// clear the marker without a toast.
				if (warnOnBoundsMiss) {
					NotificationsUtil.showToast(mMapActivity, mMapActivity.getString(R.string.outside_map_area));
					returnHome();
			   }
			}

			// Runs in both branches so the new or cleared marker is redrawn.
			mMapView.postInvalidate();
		}

		@Override
		public void onLocationChanged(Location location) {
			// Only update for fixes that are better than the current best one.
			if (isBetterLocation(location)) {
				// Stored before display so the next fix is compared against this one.
				currentBestLocation = location;
				onEffectiveLocationChanged(location, false);
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {

		}

		@Override
		public void onProviderEnabled(String s) {

		}

		@Override
		public void onProviderDisabled(String s) {
			// Any provider being disabled shows the toast and recentres the map.
			NotificationsUtil.showToast(mMapActivity, mMapActivity.getString(R.string.gps_disabled));
			returnHome();
		}

		/**
		 * Null until onLocationChanged accepts a first fix; fixes from updateWithLastKnownLocation
		 * never set it.
		 */
		Location currentBestLocation;

		/**
		 * Procedure for choosing an accurate location fix.
		 *
		 * @param location
		 * @return true if the location is better than the current best location
		 */
		protected boolean isBetterLocation(final Location location) {
			boolean isBetterLocation = false;

			if (currentBestLocation == null) {
				// A new location is always better than no location
				isBetterLocation = true;
			} else {

				// Check whether the new location fix is newer or older
				long timeDelta = location.getTime() - currentBestLocation.getTime();
				// With the 20 s threshold, a fix 25 s newer wins outright, one 25 s older loses
				// outright, and anything within 20 s either way falls through to the accuracy
				// tests.
				boolean isSignificantlyNewer = timeDelta > TIME_THRESHOLD_MILLISECONDS;
				boolean isSignificantlyOlder = timeDelta < -TIME_THRESHOLD_MILLISECONDS;
				boolean isNewer = timeDelta > 0;

				if (isSignificantlyNewer) {
					isBetterLocation = true;
				} else if (isSignificantlyOlder) {
					isBetterLocation = false;
				} else {

					// Check whether the new location fix is more accurate
					int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
					boolean isLessAccurate = accuracyDelta > 0;
					boolean isMoreAccurate = accuracyDelta < 0;
					// Example: current best 50 m, new fix 5 s newer from the same provider at 300
					// m gives 250 and is accepted; at 400 m it gives 350, above 320, and is
					// rejected.
					boolean isSignificantlyLessAccurate = accuracyDelta > ACCURACY_THRESHOLD_METRES;

					// Check if the old and new location are from the same
					// provider
					boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

					// A more accurate fix wins even when slightly older, as long as it is within
					// the 20 s window.
					if (isMoreAccurate) {
						isBetterLocation = true;
					} else if (isNewer && !isLessAccurate) {
						isBetterLocation = true;
					} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
						isBetterLocation = true;
					}
				}
			}

			return isBetterLocation;
		}

		/**
		 * Checks whether two providers are the same
		 */
		private boolean isSameProvider(String provider1, String provider2) {
			// Two null providers count as the same.
			return provider1 == null ? provider2 == null : provider1.equals(provider2);
		}
	}


	/*
	 *
	 * Class for displaying a single my location icon, if it needs to be within a
	 * map at some point.
	 *
	 */
	public static class MyLocationOverlay extends ItemizedIconOverlay<OverlayItem> {

		public MyLocationOverlay(final Context pContext) {
			super(pContext, new ArrayList<OverlayItem>(), null);
		}

		public void setMyLocation(final OverlayItem item) {
			// Clearing first keeps the overlay at one item when only these two methods change it.
			clearMyLocation();
			addItem(item);
		}

		public void clearMyLocation() {
			removeAllItems();
		}
	}

}
