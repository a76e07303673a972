/*
 * Shows every non-group tour as a marker on a map drawn only from a custom tile overlay. When the
 * activity is created, the fragment takes the map from its MapView, loads the tours, adds the
 * tiles and then the markers, and waits for the first layout to fit the camera to them. Markers
 * are grouped by coordinates, and each marker remembers the first tour at its location. Tapping a
 * marker's info window passes that tour to the host activity through FragmentListener. Camera
 * changes keep the zoom within mZoomLevels.
 */
package com.alsanix.android.activity.tours;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.UpdateJson;
import com.alsanix.android.map.tileprovider.MYTTileProvider;
import com.alsanix.android.state.UpdatesState;
import com.alsanix.android.util.IntentBuilder;
import com.alsanix.android.util.MYTMapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class MYTToursFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener {

    /**
     * mArePinsInitialised goes back to false whenever a different map object is obtained, so
     * markers are only skipped when they already sit on the current map.
     */
    private boolean mViewsInitialised, mAreTilesInitialised, mArePinsInitialised;
    private GoogleMap mMap;
    private MapView mMapView;

    /**
     * Built by initializePins and read by centreMap, so the layout callback must not run before
     * the pins exist.
     */
    private Map<GeoPoint, List<UpdateJson>> mPoisByLocation;

    private List<Tour> mTours;
    private Float mLastZoomLevel;
    protected static final String MAP_DIALOG = "MAP_DIALOG";
    /**
     * Maps each marker to the first tour grouped at its position, which is the tour handed to the
     * listener on an info-window click.
     */
    private HashMap<Marker, UpdateJson> mMarkerHashMap = new HashMap<Marker, UpdateJson>();
    private FragmentListener mFragmentListener;
    /**
     * Holds the allowed minimum and maximum zoom, in that order.
     */
    private Integer[] mZoomLevels = {1, 19};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.new_tours_fragment_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The instance survives configuration changes, but each one brings a new view and map, so
        // the map below is taken again and its markers are added again.
        super.setRetainInstance(true);

        if(getActivity() instanceof FragmentListener)
        {
            mFragmentListener = (FragmentListener) getActivity();
        }
        if (mMapView != null) {
            // The previous view's map, replaced after a configuration change, is done with.
            mMapView.onDestroy();
        }
        mMapView = (MapView) getView().findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        // Returning false leaves every touch to the map's own gesture handling.
        mMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        if (mMap != mMapView.getMap()) {
            mMap = mMapView.getMap();
            mArePinsInitialised = false;
        }

        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        // With no base map type, only the custom tile overlay is drawn.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        mMap.setOnCameraChangeListener(this);

        // Initialised before initializePins, because BitmapDescriptorFactory cannot build marker
        // icons until the Maps API is initialised.
        MapsInitializer.initialize(getActivity());

        try
        {
            mTours = UpdatesState.getAllNonGroupTours(getActivity());
        }
        catch(IOException e)
        {
            // Without the tour list nothing can be shown, so the error is logged, the activity is
            // closed, and setup stops here.
            Crashlytics.logException(e);
            getActivity().finish();
            return;
        }

        if(!mAreTilesInitialised) {
            initialiseTiles();
        }
        if(!mArePinsInitialised) {
            initializePins();
        }

        // The camera is fitted in onGlobalLayout rather than here, because fitting bounds needs
        // the map view to have a size.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);

        //point the Copyright text view to the Copyright activity
        initalizeCopyright();

        // the view is now ready
        mViewsInitialised = true;

        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs each fragment lifecycle call forwarded to it. On resume it is called after
        // super, and on pause before super.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }


    private void updateView() {

        if (isAdded() == false) {
            return;
        }

        if (mViewsInitialised == false) {
            return;
        }
    }
    private void initalizeCopyright() {
        TextView copyrightTextView = (TextView) getView().findViewById(R.id.copyright_textview);

        IntentBuilder.buildCopyrightIntentForTextView(copyrightTextView);
    }

    private void  centreMap()
    {
        // The list capacity is only a hint, since there is one point per distinct location, not
        // one per tour.
        List<GeoPoint> geoPointList = new ArrayList<GeoPoint>(mTours.size());

        for (Map.Entry<GeoPoint, List<UpdateJson>> pair : mPoisByLocation.entrySet())
        {
            geoPointList.add(pair.getKey());
        }

        GeoPoint centrePoint = MYTMapUtils.findCenter(geoPointList);
        // E6 values are millionths of a degree, so 51500000 becomes 51.5.
        LatLng centre = new LatLng(centrePoint.getLatitudeE6() / 1E6, centrePoint.getLongitudeE6() / 1E6);
        // This centres the camera first, so there is a sensible view even when
        // getMapBoundsForPoints returns null.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 18));

        LatLngBounds mapBounds = MYTMapUtils.getMapBoundsForPoints(geoPointList);

        if (mapBounds != null) {
            // setup padding for maps at the edge
            final float paddingInDips = 16;
            final int paddingInPixels = MYTMapUtils.getPixelsForDips(paddingInDips, MyToursApplication.getContext());

            // The bounds are widened by 16 dp so that markers at the edge are not clipped.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, paddingInPixels));
        }


    }

    private Map<GeoPoint, List<UpdateJson>> groupPoisByLocation(List<Tour> pois) {
        Map<GeoPoint, List<UpdateJson>> clusters = new HashMap<GeoPoint, List<UpdateJson>>();
        Iterator<Tour> it = pois.iterator();
        while (it.hasNext()) {
            // Each Tour is assigned to UpdateJson, so Tour must be an UpdateJson subtype. Tours
            // whose coordinates give equal GeoPoint keys end up in one list, in input order.
            UpdateJson p = it.next();
            GeoPoint gp = new GeoPoint(p.getLatitude(), p.getLongitude());

            if (clusters.containsKey(gp)) {
                clusters.get(gp).add(p);
            } else {
                List<UpdateJson> groupedPois = new ArrayList<UpdateJson>();
                groupedPois.add(p);
                clusters.put(gp, groupedPois);
            }
        }

        return clusters;
    }

    private void initializePins()
    {
        mPoisByLocation = groupPoisByLocation(mTours);

        // One unparented TextView is reused for every marker, so every icon is rendered from the
        // same default marker drawable.
        TextView markerIconTextView = new TextView(getActivity());

        for (Map.Entry<GeoPoint, List<UpdateJson>> pair : mPoisByLocation.entrySet())
        {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(pair.getKey().getLatitudeE6()/1E6, pair.getKey().getLongitudeE6()/1E6));

            // Only the first tour at a location gives the marker its title. Any others at the same
            // point are reachable only through the grouped list.
            markerOptions.title(pair.getValue().get(0).getName());

            markerIconTextView.setBackgroundResource(R.drawable.ic_default_map_marker);

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(loadBitmapFromView(markerIconTextView)));
            Marker marker = mMap.addMarker(markerOptions);
            mMarkerHashMap.put(marker, pair.getValue().get(0));
        }
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                mFragmentListener.goTour(mMarkerHashMap.get(marker));
            }
        });

        mArePinsInitialised = true;
    }

    /**
     * A view that already has a parent and layout params is drawn at its current bounds. Any other
     * view goes to loadUnparentedBitmapFromView. Each method calls the other only under the
     * opposite condition, so they cannot loop.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b;
        if (v.getParent() != null && v.getLayoutParams() != null)
        {
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

            b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
        }
        else
        {
            b = loadUnparentedBitmapFromView(v);
        }
        return b;
    }

    public static Bitmap loadUnparentedBitmapFromView(View v) {
        Bitmap b;
        if (v.getParent() != null && v.getLayoutParams() != null)
        {
            b=loadBitmapFromView(v);
        }
        else
        {
            // a view without a parent is measured at its wrapped content size
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A spec of 0 means UNSPECIFIED, so the view reports its natural size, for example the
            // intrinsic size of the marker drawable.
            v.measure(0, 0);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            v.draw(c);

        }
        return b;

    }

    private void initialiseTiles()
    {
        MYTTileProvider tileProvider = new MYTTileProvider(null);

        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(tileProvider);
        mMap.addTileOverlay(tileOverlayOptions);
        // Starting at the minimum zoom and recording it gives onCameraChange a previous zoom to
        // compare with on its first call.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(mZoomLevels[0]));
        mLastZoomLevel = (float)(mZoomLevels[0]);
    }

    @Override
    public void onGlobalLayout() {

        // Global layout can fire before the map has a width. Once it has one, the camera is fitted
        // a single time and the listener is removed.
        if (mMapView.getWidth() > 0) {
            centreMap();
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if(MyToursApplication.isDebugging())Log.i("MYT", "Zoom         : " + cameraPosition.zoom);

        // Both zooms are unboxed and compared as numbers, so a pan at an unchanged zoom skips the
        // range check.
        if(mLastZoomLevel != null && mLastZoomLevel != cameraPosition.zoom) {
            if(MyToursApplication.isDebugging())Log.i("MYT", "Allowed Range: " + mZoomLevels[0] + " - " + mZoomLevels[1]);
            final boolean isZoomingIn = mLastZoomLevel < cameraPosition.zoom;
            // Using ceil means any fractional zoom above the maximum is out of range. For example,
            // a zoom of 19.4 gives 20, which is above 19.
            final boolean zoomLevelEqualOrBelowMax = Math.ceil(cameraPosition.zoom) <= mZoomLevels[1];
            // When zooming out from 1.5 to 0.8, floor gives 0, which is below 1, so the camera is
            // reset to zoom 1 at the same target.
            final boolean zoomLevelEqualOrAboveMin = Math.floor(cameraPosition.zoom) >= mZoomLevels[0];

            final boolean allowMovement = zoomLevelEqualOrAboveMin && zoomLevelEqualOrBelowMax;
            if(!allowMovement)
            {
                // The zoom direction picks which limit to snap to: the maximum when zooming in,
                // the minimum otherwise.
                final int overRideZoom = isZoomingIn ? mZoomLevels[1] : mZoomLevels[0];
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, overRideZoom));
            }
        }
        // This records the zoom actually reported, even when a correction was just requested, so
        // the next call compares against it.
        mLastZoomLevel = cameraPosition.zoom;
    }

    public interface FragmentListener
    {
        /**
         * The host activity implements this interface to open the tour whose info window was
         * tapped.
         */
        public void goTour(UpdateJson tour);
    }
}
