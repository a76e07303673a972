package com.alsanix.android.util;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.alsanix.android.app537.R;
import com.alsanix.android.content.Point;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 *  Utility methods used by the application that deal with Google Maps
 *  
 *
 */
public class MYTMapUtils {
	
    /**
     * Finds the center of a bounding box formed from the input points
     */
	public static GeoPoint findCenter(List<GeoPoint> points) {
		
		// Seeds are E6 microdegrees at opposite extremes, so the first point replaces each one. An
		// empty list returns (0,0) because the seeds cancel out.
		int minLatitude = 90000000;
		int maxLatitude = -90000000;
		int minLongitude = 180000000;
		int maxLongitude = -180000000;
		
		for (GeoPoint point : points) {
			
			maxLatitude = Math.max(maxLatitude, point.getLatitudeE6());
			maxLongitude = Math.max(maxLongitude, point.getLongitudeE6());
			minLatitude = Math.min(minLatitude, point.getLatitudeE6());
			minLongitude = Math.min(minLongitude, point.getLongitudeE6());
		}
		
		// Integer midpoint of the E6 box, e.g. latitudes 10000000 and 20000000 give 15000000. The
		// box does not wrap the antimeridian: longitudes 179 and -179 average to 0.
		return new GeoPoint(((maxLatitude + minLatitude) / 2), ((maxLongitude + minLongitude) / 2));
		
	}
	
	/**
	 * Returns whether the given location is within the bounds of the supplied points
	 * that are shown on the map. Returns false if none of them is on the map.
	 */
    public static boolean isLocationInTourBounds(Location location, List<Point> points) {
        
        // Tracks whether any point was included, because LatLngBounds.Builder.build() throws
        // IllegalStateException when nothing was included.
        boolean included = false;
        
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        
        for (Point point : points) {
            if (point.isPointOnMap()) {
                boundsBuilder.include(new LatLng(point.getLatitude(), point.getLongitude()));
                included = true;
            }
        }
        
        if (included) {            
            return boundsBuilder.build().contains(new LatLng(location.getLatitude(), location.getLongitude()));
        } else {
            return false;
        }
        
    }
	

    /**
     * Get LatLngBounds that contain all of the points passed into it. 
     * Points with both lat/lon of 0 will be ignored 
     * 
     * Will return null if there is an empty list of points passed in, or one with only (0,0) points
     * 
     * @param mapPoints
     */
    public static LatLngBounds getMapBoundsForPoints(List<GeoPoint> mapPoints) {
        
        LatLngBounds boundingBox = null;
        
        if (mapPoints != null && mapPoints.size() != 0) {
            
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boolean included = false;
            
            for (GeoPoint mapPosition : mapPoints) {
                
                // A (0,0) position is treated as unset and left out of the bounds.
                if (mapPosition.getLatitudeE6() == 0 && mapPosition.getLongitudeE6() == 0) {
                    continue;
                }
                
                // E6 to degrees, e.g. 48856600 becomes 48.8566.
                double lat = mapPosition.getLatitudeE6() / 1E6;
                double lon = mapPosition.getLongitudeE6() / 1E6;
                
                boundsBuilder.include(new LatLng(lat, lon));
                included = true;
                
            }
            
            if (included) {
                boundingBox = boundsBuilder.build();
            }
        }
        

      return boundingBox; 
    }	
    

    
    
    /**
     * Create the {@link GoogleMap.InfoWindowAdapter} with the selected {@link LayoutInflater}
     *
     */
    public static class MYTInfoWindowAdapter implements  GoogleMap.InfoWindowAdapter {
        private LayoutInflater   mLayoutInflater;
        private View mPopup;

        public MYTInfoWindowAdapter(LayoutInflater layoutInflater) {
            mLayoutInflater = layoutInflater;
            // One popup is inflated here and reused for every marker. getInfoWindow rewrites its
            // title on each call.
            mPopup = mLayoutInflater.inflate(R.layout.map_popup, null);

        }

        @Override
        public View getInfoContents(Marker marker) {
           // Never consulted, because getInfoWindow always returns a view and so supplies the
           // whole window.
           return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            TextView tv = (TextView) mPopup.findViewById(R.id.title);

            tv.setText(marker.getTitle());

            return mPopup;
        }
    }	

	public static int getPixelsForDips(float dips, Context c) {
        final float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel, e.g. 3 dips at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dips * scale + 0.5f);
	}

}
