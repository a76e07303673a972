/*
 * Shows one tour on a map inside a retained support Fragment: a tile overlay as the only imagery,
 * path lines read from JSON coordinate arrays, and a numbered or custom marker for each tour point
 * that is on the map. onActivityCreated reads the tour, its points and the starting point from the
 * host activity's intent extras, loads the polylines through the provider, and then adds the
 * overlays once per map view, guarded by flags. Three buttons switch online and offline maps,
 * centre the map on the tour, and cycle the location mode NONE, FOLLOWING, ROTATING. The camera
 * listener keeps zoom inside the tile range set by initialiseTiles. The rotation-vector sensor is
 * registered only in ROTATING mode, where it turns the camera to the device's heading.
 */
package com.alsanix.android.activity.tour;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.CustomMarker;
import com.alsanix.android.content.Point;
import com.alsanix.android.content.Polyline;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.freagment.MYTSimpleQuestionDialogFragment;
import com.alsanix.android.freagment.MYTSimpleTextDialogFragment;
import com.alsanix.android.map.tileprovider.MYTTileProvider;
import com.alsanix.android.util.IntentBuilder;
import com.alsanix.android.util.MYTMapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.util.GeoPoint;

/**
 * The fragment registers itself as each of these listeners: the map callbacks in
 * onActivityCreated, the sensor in initialiseSensor, and the layout listener on its root view.
 */
public class MYTTourFragment extends Fragment implements GoogleMap.OnMyLocationButtonClickListener,
                                        GoogleMap.OnMyLocationChangeListener, SensorEventListener,
                                        ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener {
    /**
     * Every dialog shown by this fragment uses this tag.
     */
    protected static final String MAP_DIALOG = "MAP_DIALOG";
    
    /**
     * Request codes handed to the out-of-bounds question dialog and taken again by updateMapState:
     * MY_LOCATION re-centres on the user, and LOCATION_CONFIG advances the location mode.
     */
    private static final int MY_LOCATION = 21 , LOCATION_CONFIG = 22;
    /**
     * The tile overlay sits at z 0 and the polylines at z 1, so paths are drawn above the tile
     * imagery.
     */
    private static final float TILE_Z_INDEX = 0, PATH_Z_INDEX = 1;
    
    /**
     * The buttons cycle NONE to FOLLOWING to ROTATING and back to NONE. FOLLOWING and ROTATING
     * both re-centre on each location fix, and only ROTATING also turns the camera from sensor
     * readings.
     */
    enum MyLocationConfig { NONE, FOLLOWING, ROTATING }
    
    /**
     * The camera starts on this point; if it is not on the map, the last point in mPoints that is
     * takes its place.
     */
    private Point mCurrentPoint;
    private ImageButton mNetworkImageButton;
    private ImageButton mCentreTourImageButton;
    private ImageButton mMyLocationConfigImageButton;
    private GoogleMap mMap;
    private MapView mMapView;
    private Sensor mRotate;
    private SensorManager mSensorManager;
    
    private List<Point> mPoints;
    private List<Polyline> mPolylines;
    /**
     * Links each added marker back to its tour point for info window clicks; it is cleared
     * together with the map in onDestroyView.
     */
    private HashMap<Marker, Point> mMarkerHashMap = new HashMap<Marker, Point>();
    
    private MyLocationConfig mMyLocationConfig = MyLocationConfig.NONE;
    
    private MyToursProviderUtils mProviderUtils;
    private Tour mTour;
    private boolean mAreTilesInitialised, mArePinsInitialised, mArePolyLinesInitialised;

    /**
     * Set once, at the end of onActivityCreated; until then updateView does nothing.
     */
    private boolean mViewsInitialised;

    /**
     * Latest rotation-vector reading; a non-matching sensor event still reuses the last one.
     */
    private float[] rotatValues;

    /**
     * Stays null when the host activity does not implement FragmentListener.
     */
    private FragmentListener mFragmentListener;
        
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.new_tour_fragment_layout, container, false);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps mTour, mPoints and the location mode across activity
        // recreation, so the intent extras are read only once.
        super.setRetainInstance(true);

        if(getActivity() instanceof FragmentListener) {
            mFragmentListener = ((FragmentListener) getActivity());
        }

        // Loads the Map
        mMapView = (MapView) getView().findViewById(R.id.map);
        // A MapView needs its host's lifecycle calls forwarded to it: onCreate here, then
        // onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState below.
        mMapView.onCreate(savedInstanceState);
        
        // Returning false lets every touch reach the map's own gesture handling.
        mMapView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        
        // Gets to GoogleMap from the MapView
        
        if(mMap == null) {
            // mMap is nulled in onDestroyView, so each new view fetches its own map here.
            mMap = mMapView.getMap();
        }
        
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        // No base map is drawn; all imagery comes from the tour's tile overlay.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        mMap.setOnMyLocationButtonClickListener(this);
        mMap.setOnMyLocationChangeListener(this);
        mMap.setOnCameraChangeListener(this);
        
        // Prepares the map factories, such as CameraUpdateFactory used just below and
        // BitmapDescriptorFactory used for the marker icons.
        MapsInitializer.initialize(getActivity());
                
        // On a retained fragment's later views mTour is already set, so the extras and the
        // provider query are skipped.
        if (mTour == null && getActivity().getIntent().getExtras() != null) {
            final Bundle data = getActivity().getIntent().getExtras();
            
            mTour = data.getParcelable("tour");
            mPoints = data.getParcelableArrayList("points");
            mCurrentPoint = data.getParcelable("current_point");
            
            mProviderUtils = MyToursProviderUtils.Factory.get(getActivity());
            mPolylines = mProviderUtils.getPolylines(mTour.getId());
        }
        
        // Picks the last on-map point in list order. For example, with A off the map and B and C
        // on it, the camera starts on C. If no point is on the map, the original point is kept.
        if(!mCurrentPoint.isPointOnMap()) {
            for(Point point : mPoints) {
                if(point.isPointOnMap()) {
                    mCurrentPoint = point;
                }
            }
        }
        
        // This positions the camera before the overlays are added; initialiseTiles then changes
        // only the zoom.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mCurrentPoint.getLatitude(), mCurrentPoint.getLongitude())));
        
        // The flags keep overlays from being added twice to one view's map; onDestroyView clears
        // them, as a retained fragment's next view has a new map. An initialiser that returns
        // early on empty data leaves its flag false, so it is tried again next time.
        if(!mAreTilesInitialised) {
            // This must run before any zoom clamping, because it sets the mZoomLevels range and
            // the mLastZoomLevel value that onCameraChange reads.
            this.initialiseTiles();
        }
        
        if(!mArePolyLinesInitialised) {
            this.initializePolylines();
        }
        
        if(!mArePinsInitialised) {
            this.initializePins();
        }
        
        this.initalizeCopyright();
        
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mRotate = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        mViewsInitialised = true;
        
        // Fitting the camera to bounds needs a laid-out map, so centring is left to
        // onGlobalLayout, which waits for a non-zero width.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);

        updateView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        // Registers the sensor again after a pause, but only if the mode is ROTATING.
        this.initialiseSensor();
    }
    
    @Override
    public void onPause() {

        // Stops sensor events before the map pauses, so they no longer move the camera.
        this.uninitialiseSensor();
        mMapView.onPause();
        
        super.onPause();
    }
    
    @Override
    public void onDestroy() {

        mMapView.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // The retained fragment outlives its view: the map, its markers and the buttons go with it,
        // and the next view's are set up anew.
        mMap = null;
        mNetworkImageButton = mCentreTourImageButton = mMyLocationConfigImageButton = null;
        mAreTilesInitialised = mArePinsInitialised = mArePolyLinesInitialised = false;
        mMarkerHashMap.clear();
        super.onDestroyView();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);;
    }
        
    /**
     * Refreshes the buttons from current state and is called again after each toggle. Buttons are
     * looked up lazily because onDestroyView nulls them, and each one gets its listener when it is
     * found again. The method returns early when the fragment is detached or before
     * onActivityCreated has finished.
     */
    public void updateView() {

        if(!this.isAdded() || !mViewsInitialised) {
            return;
        }
        
        if(mNetworkImageButton == null) {
            mNetworkImageButton = (ImageButton) getView().findViewById(R.id.network_imagebutton);
        }
        
        // Network Imagebutton 
        if (MyToursApplication.getProviderUtils().getFirstApp().isHideLocation()) {
            mNetworkImageButton.setVisibility(View.GONE);
        } else {
            mNetworkImageButton.setOnClickListener(mNetworkImageOnClickListener);
        
            // The default is true, so maps count as offline until the preference says otherwise.
            // The icon then shows the disconnected state.
            final boolean offlineMaps = PreferenceManager.getDefaultSharedPreferences(MyToursApplication.getContext()).getBoolean("pref_map_offline", true);
            mNetworkImageButton.setImageResource(offlineMaps ? R.drawable.disconnected_button : R.drawable.connected_button);
        }
        
        if(mCentreTourImageButton == null) {
            mCentreTourImageButton = (ImageButton) getView().findViewById(R.id.centre_tour_imagebutton);

            mCentreTourImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    centreMapOnTour();
                }
            });
        }
        
        if(mMyLocationConfigImageButton == null) {
            mMyLocationConfigImageButton = (ImageButton) getView().findViewById(R.id.mylocation_config_imagebutton);
            
            mMyLocationConfigImageButton.setOnClickListener(mMyLocationConfigImageButtonOnClickListener);    
        }
        
        // A custom map type hides all three buttons and turns off the map's location layer. The
        // location-mode icon is then left as it was.
        if(mTour.getMapType() != null && mTour.getMapType().equals("custom")) {
            mNetworkImageButton.setVisibility(View.INVISIBLE);
            mMyLocationConfigImageButton.setVisibility(View.INVISIBLE);
            mCentreTourImageButton.setVisibility(View.INVISIBLE);
            mMap.setMyLocationEnabled(false);
            
        } else {
            switch(mMyLocationConfig) {
                case FOLLOWING:
                    mMyLocationConfigImageButton.setImageResource(R.drawable.ic_map_blue_dot_button);
                    break;
                case ROTATING:
                    mMyLocationConfigImageButton.setImageResource(R.drawable.ic_map_compass_button);
                    break;
                case NONE:
                    mMyLocationConfigImageButton.setImageResource(R.drawable.ic_map_static_button);
                    break;
            }
        }
    }

    private void initalizeCopyright() {

        final TextView copyrightTextView = (TextView) getView().findViewById(R.id.copyright_textview);

        IntentBuilder.buildCopyrightIntentForTextView(copyrightTextView);
    }

    /**
     * Each polyline's JSON is an array of [latitude, longitude] pairs. For example,
     * [[51.5,-0.1],[51.6,-0.2]] becomes a two-vertex line. A polyline whose JSON fails to parse is
     * logged in debug builds and skipped, and the rest are still drawn. The flag is set even when
     * some fail, so failed ones are not retried on this map.
     */
    private void initializePolylines() {

        if(mPolylines == null || mPolylines.size() == 0) {
            return;
        }
        
        for(final Polyline polyline : mPolylines) {
            try {
                // The width is in screen pixels, and every path shares the Polyline class colour.
                final PolylineOptions pathOptions = new PolylineOptions()
                                                        .width(5)
                                                        .color(Polyline.PAINT_COLOR);
                
                final JSONArray coordinates = new JSONArray(polyline.getCoordJSON());
                
                for(int i = 0; i < coordinates.length(); i++) {
                    JSONArray polylinePoint = coordinates.getJSONArray(i);
                    final double latitude = polylinePoint.getDouble(0);
                    final double longitude = polylinePoint.getDouble(1);
                    pathOptions.add(new LatLng(latitude, longitude));
                }
                
                pathOptions.zIndex(PATH_Z_INDEX);
                
                mMap.addPolyline(pathOptions);
            } catch (JSONException jsone) {
                if(MyToursApplication.isDebugging()) {
                    Log.e(MYTTourFragment.class.getSimpleName(), jsone.getMessage());
                }
            } catch (NumberFormatException nfe) {
                if(MyToursApplication.isDebugging()) {
                    Log.e(MYTTourFragment.class.getSimpleName(), nfe.getMessage());
                }
            }
        }
        
        mArePolyLinesInitialised = true;
    }

    /**
     * One TextView is styled as the marker, drawn to a bitmap for each point, and reset between
     * points. Only points that are on the map get a marker, each registered in mMarkerHashMap. The
     * flag is set even if no point was on the map.
     */
    @SuppressLint("NewApi")
    private void initializePins() {
        
        if(mPoints == null || mPoints.size() == 0) {
            return;
        }
                
        final TextView markerIconTextView = new TextView(getActivity());
        markerIconTextView.setTextColor(Color.WHITE);
        markerIconTextView.setGravity(Gravity.CENTER_HORIZONTAL);
              
        final float scale = getActivity().getResources().getDisplayMetrics().density;
        // Converts 6 dp to pixels with rounding. For example, at density 2.0 this gives 6 × 2 +
        // 0.5 = 12.5, which truncates to 12 px.
        final int topPaddingInPixels  = (int) (6 * scale + 0.5f);
        
        // This size is in scaled pixels, the unit setTextSize uses by default.
        markerIconTextView.setTextSize(12);
        markerIconTextView.setPadding(0, topPaddingInPixels, 0, 0);
                
        // Add a marker to every point of the tour that is on the map
        for(Point point : mPoints) {
            
            if(!point.isPointOnMap()) {
                continue;
            }
            
            final String customMarkerName = point.getCustomMarkerName();
            
            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(point.getLatitude(), point.getLongitude()));
            markerOptions.title(point.getName());
            
            // The else branch draws the default pin with the stop number. This branch uses the
            // custom drawable as the background and leaves the text empty.
            if (customMarkerName != CustomMarker.NONE) {
                try {
                    final Drawable customMarkerDrawable = CustomMarker.getDrawable(mTour.getId(), customMarkerName, getActivity().getResources());
                    
                    // setBackground exists only from API 16, so older devices use
                    // setBackgroundDrawable; this guarded call is why the method suppresses the
                    // NewApi lint check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        markerIconTextView.setBackground(customMarkerDrawable);
                    } else {
                        markerIconTextView.setBackgroundDrawable(customMarkerDrawable);
                    }
                } catch (IOException e) {
                    if(MyToursApplication.isDebugging()) {
                        Log.e(MYTTourFragment.class.getSimpleName(), e.getMessage());
                    }
                    // If the custom drawable cannot be loaded, the default pin is used, and it has
                    // no number.
                    markerIconTextView.setBackgroundResource(R.drawable.ic_default_map_marker);
                }
                
            } else {
                markerIconTextView.setBackgroundResource(R.drawable.ic_default_map_marker);
                markerIconTextView.setText(String.valueOf(point.getStopNumber()));
            }
            
            // The icon is drawn now, so the reset below does not change this marker.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(loadBitmapFromView(markerIconTextView)));
            
            final Marker marker = mMap.addMarker(markerOptions);
            
            mMarkerHashMap.put(marker ,point);
            
            // Clear icon
            markerIconTextView.setText(null);
            markerIconTextView.setBackgroundResource(R.drawable.ic_default_map_marker);
        }
        
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {

                final Point point = mMarkerHashMap.get(marker);
                
                // Passes the clicked marker's point position to the host activity.
                mFragmentListener.showPosition(point.getPosition());
            }
        });
        
        mMap.setInfoWindowAdapter(new MYTMapUtils.MYTInfoWindowAdapter(getLayoutInflater(getArguments())));
        
        mArePinsInitialised = true;
    }
    
    /**
     * Builds a Bitmap from the given view
     * 
     * @param view
     * @return
     */
    public static Bitmap loadBitmapFromView(final View view) {
        
        final Bitmap bitmap;
        
        if((view.getParent() != null) && (view.getLayoutParams() != null)) {
            
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            
            final Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            
        } else {
            
            bitmap = MYTTourFragment.loadUnparentedBitmapFromView(view);
        }
        
        return bitmap;
        
    }
    
    /**
     * The marker TextView has no parent, so it always comes here, even after earlier calls have
     * given it layout params.
     */
    public static Bitmap loadUnparentedBitmapFromView(final View view) {
        
        final Bitmap bitmap;
        
        if((view.getParent() != null) && (view.getLayoutParams() != null)) {
            
            bitmap = MYTTourFragment.loadBitmapFromView(view);
            
        } else {
            
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 0 is an UNSPECIFIED measure spec, so the view takes its natural size: text and
            // padding, or the background drawable if that is larger.
            view.measure(0, 0);
                    
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            
            // ARGB_8888 keeps the transparent area around the pin shape.
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            
            final Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        }
        
        return bitmap;
        
    }
    
    /**
     * Holds [min, max] zoom. It comes from the stored tiles, or from the tour's own range when the
     * tile lookup gives nothing.
     */
    private Integer[] mZoomLevels;
    
    private void initialiseTiles() {
        
        final MYTTileProvider mTileProvider = new MYTTileProvider(mTour);
        
        mZoomLevels = MYTTileProvider.getMinMaxZoomLevelsForTiles(mTour);
        // A tour without stored tiles keeps to its own zoom range.
        if (mZoomLevels == null || mZoomLevels[0] == null) {
            mZoomLevels = new Integer[] { mTour.getZoomMin(), mTour.getZoomMax() };
        }
        
        TileOverlayOptions too = new TileOverlayOptions().tileProvider(mTileProvider);
        too.zIndex(TILE_Z_INDEX);
        
        mMap.addTileOverlay(too);
                
        // Starts at the minimum zoom, and records that as the last zoom so the first camera change
        // has a baseline.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(mZoomLevels[0]));
        mLastZoomLevel = mZoomLevels[0].floatValue();
        mAreTilesInitialised = true;
    }
    
    // Button Listeners
   
    View.OnClickListener mNetworkImageOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // When maps are online and about to go offline, the map is first centred on the tour.
            // With no connection, a dialog is shown and the preference is left unchanged in either
            // direction. Otherwise the preference is flipped and the icon refreshed.
            final boolean offlineMaps = PreferenceManager.getDefaultSharedPreferences(MyToursApplication.getContext()).getBoolean("pref_map_offline", true);
            
            if(!offlineMaps) {
                centreMapOnTour();            
            }
            
            if(!MyToursApplication.getNetwork().isConnected()) {
                final MYTSimpleTextDialogFragment std = MYTSimpleTextDialogFragment.newInstance(getString(R.string.you_need_an_internet_connection_to_use_online_maps), getString(R.string.no_connection));

                std.show(getActivity().getSupportFragmentManager(), MAP_DIALOG);
            
            } else {
                PreferenceManager.getDefaultSharedPreferences(MyToursApplication.getContext()).edit()
                                                                            .putBoolean("pref_map_offline", !offlineMaps)
                                                                            .commit();
                updateView(); 
            }  
        }
    }; 
        
            
    View.OnClickListener mMyLocationConfigImageButtonOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            // A fix at exactly 0,0 counts as unknown, the same as no fix.
            if(mMap.getMyLocation() != null && (mMap.getMyLocation().getLatitude() != 0 || mMap.getMyLocation().getLongitude() != 0)){
                
                // The bounds check applies only when the next mode follows the user (from NONE or
                // FOLLOWING). Going from ROTATING to NONE needs no check. Outside the bounds with
                // offline maps, the mode is left unchanged and the question dialog carries
                // LOCATION_CONFIG to updateMapState instead.
                if(mMyLocationConfig != MyLocationConfig.ROTATING) {
                    final boolean offlineMaps = PreferenceManager.getDefaultSharedPreferences(MyToursApplication.getContext()).getBoolean("pref_map_offline", true);
                    
                    // With no tour points, the click does nothing and the mode stays as it is.
                    if(mPoints == null || mPoints.size() == 0) {
                        return;
                    }
                    if(!MYTMapUtils.isLocationInTourBounds(mMap.getMyLocation(), mPoints)) {
                        if(offlineMaps) {
                            showOutOfBoundsDialog(LOCATION_CONFIG);
                            return;
                        }
                    }
                }
                switch(mMyLocationConfig) {
                    case FOLLOWING:
                        mMyLocationConfig = MyLocationConfig.ROTATING;
                        break;
                        
                    case ROTATING:
                        mMyLocationConfig = MyLocationConfig.NONE;
                        break;
                        
                    case NONE:
                        mMyLocationConfig = MyLocationConfig.FOLLOWING;
                        break;
                }
                
                // Registers or unregisters the sensor for the new mode, then swaps the button
                // icon.
                updateSensorStatus();  
                updateView();
                
            } else {
                showUnknownLocationDialog();
            }
        }
    };
    
    @Override
    public boolean onMyLocationButtonClick() {
        
        if(mMap.getMyLocation() != null && (mMap.getMyLocation().getLatitude() != 0 || mMap.getMyLocation().getLongitude() != 0)){
            
            final boolean offlineMaps = PreferenceManager.getDefaultSharedPreferences(MyToursApplication.getContext()).getBoolean("pref_map_offline", true);
            
            if(!MYTMapUtils.isLocationInTourBounds(mMap.getMyLocation(), mPoints)) {
                if(offlineMaps) {
                    showOutOfBoundsDialog(MY_LOCATION);
                    return true;
                }
            }
        } else {
            showUnknownLocationDialog();
            return true;
        }
        return false;
    }
    
    @Override
    public void onMyLocationChange(Location location) {
        if(mMyLocationConfig == MyLocationConfig.FOLLOWING || mMyLocationConfig == MyLocationConfig.ROTATING) {
            LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            
            // newLatLng changes only the target, so the user's zoom and the sensor's bearing are
            // kept.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(userLatLng));
        }
    }
    
    // SensorManager methods
    
    private void updateSensorStatus() {
        
        this.initialiseSensor();
    }
    
    /**
     * Registers the sensor only in ROTATING mode and unregisters it in every other mode, so
     * leaving ROTATING stops the camera from turning.
     */
    private void initialiseSensor() {

        if(mMyLocationConfig == MyLocationConfig.ROTATING) {
            mSensorManager.registerListener(this, mRotate, SensorManager.SENSOR_DELAY_UI);
            if(MyToursApplication.isDebugging()) {
                Log.d(MYTTourFragment.class.getSimpleName(), "Enabling Sensor…");
            }  
        }  else {
            this.uninitialiseSensor();
        }
    }
    
    private void uninitialiseSensor() {
        if(MyToursApplication.isDebugging()) {
            Log.d(MYTTourFragment.class.getSimpleName(), "Disabling Sensor…");
        }
        // Unregistering this listener removes it from every sensor it was registered for.
        mSensorManager.unregisterListener(this);
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            rotatValues = event.values;
        }   
        if (rotatValues != null) {
            // A 16-element array takes the 4×4 form of the rotation matrix, which getOrientation
            // accepts.
            float[] mRotationMatrix = new float[16];
            

            SensorManager.getRotationMatrixFromVector(mRotationMatrix, rotatValues);
            
            float[] orientationValuesV = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientationValuesV);
            
            // The azimuth comes in radians, with the device's heading relative to north. For
            // example, π/2 gives a bearing of 90°, which puts east at the top of the map.
            double bearing = Math.toDegrees(orientationValuesV[0]);
            if(mMap.getMyLocation() != null) {
                // Re-centres on the user at the current zoom, so in ROTATING mode the camera both
                // follows the user and turns with the device.
                CameraPosition currentPlace = new CameraPosition.Builder().target(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()))
                                                                        .bearing((float)bearing)
                                                                        .zoom(mMap.getCameraPosition().zoom)
                                                                        .build();
                
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
            }                   
        }
    }
    
    /**
     * When location is hidden, only an information dialog is shown. Otherwise the question dialog
     * offers a switch button and receives the request code, the same code that updateMapState acts
     * on.
     */
    protected void showOutOfBoundsDialog(final int requestCode) {
        if (MyToursApplication.getProviderUtils().getFirstApp().isHideLocation()) {
            final MYTSimpleTextDialogFragment std = MYTSimpleTextDialogFragment.newInstance(getString(R.string.you_are_currently_outside_of_the_area), getString(R.string.outside_tour_bounds));

            std.show(getActivity().getSupportFragmentManager(), MAP_DIALOG);
        } else {
            final MYTSimpleQuestionDialogFragment std = MYTSimpleQuestionDialogFragment.newInstance(getString(R.string.you_are_currently_outside_of_the_area_no_switch), getString(R.string.outside_tour_bounds), getString(R.string.switch_), requestCode);

            std.show(getActivity().getSupportFragmentManager(), MAP_DIALOG);
        }
    }
    
    // Centres the map on the tour's points on the map, or on its tiles if there are none.
    protected void centreMapOnTour() {
        
        if(mPoints == null || mPoints.size() == 0) {
            centreMapUsingTiles();
            return;
        }
        
        // Only points that are on the map count toward the centre and the bounds.
        final List<GeoPoint> mapPoints = new ArrayList<GeoPoint>(mPoints.size());
        
        for(Point point : mPoints) {
            if(point.isPointOnMap()) {
                mapPoints.add(new GeoPoint( point.getLatitude(), point.getLongitude()));
            }
        }
        
        if (mapPoints.isEmpty()) {
            centreMapUsingTiles();
        } else {
            final GeoPoint centrePoint = MYTMapUtils.findCenter(mapPoints); 
            // GeoPoint stores microdegrees, so dividing by 1E6 gives degrees; 51500000 becomes
            // 51.5.
            final LatLng centre = new LatLng( centrePoint.getLatitudeE6() / 1E6, centrePoint.getLongitudeE6() / 1E6 );
            // First jumps to the centre at zoom 18, then fits the bounds with 16 dp of padding. If
            // no bounds come back, the camera stays at that centre and zoom.
            mMap.moveCamera( CameraUpdateFactory.newLatLngZoom( centre , 18.0f ) );
            final LatLngBounds mapBoundsForPoints = MYTMapUtils.getMapBoundsForPoints(mapPoints);
            if (mapBoundsForPoints != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds( mapBoundsForPoints, MYTMapUtils.getPixelsForDips(16.0f, MyToursApplication.getContext())));
            }
        }
    }
    
    /**
     * Follows the same centre-then-fit steps as centreMapOnTour, using the points of the tour's
     * map tiles.
     */
    private void centreMapUsingTiles() {
        final List<GeoPoint> tourMapTilePoints = MYTTileProvider.getTourMapTilePoints(mTour);
        final GeoPoint centrePoint = MYTMapUtils.findCenter(tourMapTilePoints); 
        final LatLng centre = new LatLng( centrePoint.getLatitudeE6() / 1E6, centrePoint.getLongitudeE6() / 1E6 );
        mMap.moveCamera( CameraUpdateFactory.newLatLngZoom( centre , 18.0f ) );
        final LatLngBounds mapBoundsForPoints = MYTMapUtils.getMapBoundsForPoints(tourMapTilePoints);
        if (mapBoundsForPoints != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds( mapBoundsForPoints, MYTMapUtils.getPixelsForDips(16.0f, MyToursApplication.getContext())));
        }
    }
    
    protected void showUnknownLocationDialog() {
        final MYTSimpleTextDialogFragment std = MYTSimpleTextDialogFragment.newInstance(getString(R.string.your_location_is_unknown), getString(R.string.location_unknown));
        std.show(getActivity().getSupportFragmentManager(), MAP_DIALOG);

    }
    
    /**
     * Performs the map action identified by the given request code.
     * 
     * @param requestCode
     */
    public void updateMapState(int requestCode) {
        switch (requestCode) {
            case MY_LOCATION: {
                mMap.moveCamera(CameraUpdateFactory.newLatLng((new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()))));
                break;
            } case LOCATION_CONFIG: {
                switch(mMyLocationConfig) {
                    case FOLLOWING:
                        mMyLocationConfig = MyLocationConfig.ROTATING;
                        updateSensorStatus();  
                        updateView();
                        return;
                        
                    case ROTATING:
                        mMyLocationConfig = MyLocationConfig.NONE;
                        updateSensorStatus();  
                        updateView();
                        return;
                        
                    case NONE:
                        mMyLocationConfig = MyLocationConfig.FOLLOWING;
                        updateSensorStatus();  
                        updateView();
                        return;
                }
            }
        }
        updateSensorStatus();  
        updateView();

    }
    
    @Override
    public void onGlobalLayout() {
        // Waits until the MapView has a size, then centres once and removes itself, so later
        // layouts leave the camera where it is.
        if(mMapView.getWidth() > 0) {
            centreMapOnTour();
            
            this.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        
    }

    /**
     * Boxed value; initialiseTiles sets it before the zoom comparisons below use it.
     */
    private Float mLastZoomLevel;
    
    /**
     * Snaps zoom back into [min, max] when it changes to a value outside it. Zoom is rounded
     * outward, so a fractional zoom just past max counts as out. For example, with range 14–17, a
     * move from 16.5 to 17.3 has a ceiling of 18, which is above 17, so while zooming in the
     * camera is moved to 17. That moveCamera triggers another callback whose zoom of 17 is in
     * range, so it is left alone.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        
        if(MyToursApplication.isDebugging()) {
            Log.i("MYT", "Zoom         : " + position.zoom);
        }
        
        if(mLastZoomLevel.floatValue() != position.zoom) {
            if(MyToursApplication.isDebugging()) {
                Log.i("MYT", "Allowed Range: " + mZoomLevels[0] + " - " + mZoomLevels[1]);
            }
            
            boolean zoomingIn = mLastZoomLevel < position.zoom;
            boolean inRange = Math.ceil(position.zoom) <= mZoomLevels[1] && Math.floor(position.zoom) >= mZoomLevels[0];
            
            if(!inRange) {
                
                if(zoomingIn){
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, mZoomLevels[1]));
                } else{
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, mZoomLevels[0]));
                }          
            }
        }
        // Recorded on every call, including ones where the zoom did not change or was snapped.
        mLastZoomLevel = position.zoom;
    }

    /**
     * The host activity implements this to show the tour point whose marker info window was
     * clicked.
     */
    public interface FragmentListener {
        void showPosition(int position);
    }
}
