/*
 * Shows one tour on an offline map built from tile images stored on the device, with a numbered or
 * custom marker for each tour point and the tour's polylines drawn as paths. The tour, its points
 * and the point to focus come in as intent extras, and the polylines are read from the content
 * provider. Setup has a fixed order: mapBeginConfig builds the MapView, initView puts it in the
 * layout and wires the buttons, and mapEndConfig adds overlays and sets zoom and centre. Tapping a
 * balloon returns that point's position to the caller and closes the screen. MyTileSource maps
 * each tile to a file name inside the tour's tile folder.
 */
package com.alsanix.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.CustomMarker;
import com.alsanix.android.content.Point;
import com.alsanix.android.content.Polyline;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.easytracker.MyToursTracker;
import com.alsanix.android.map.overlay.BalloonGestureListener;
import com.alsanix.android.map.overlay.BalloonOverlayItem;
import com.alsanix.android.map.overlay.DrawableUtils;
import com.alsanix.android.map.overlay.MyLocationMixin;
import com.alsanix.android.map.tileprovider.MapTileFilesystemProvider;
import com.alsanix.android.state.AppState;
import com.alsanix.android.util.AdTrackingUtil;
import com.alsanix.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public class TourMapActivity extends TrackedActivity {

	private MapView mOsmv;
	private Tour mTour;
	private List<Point> mPoints;
	/**
	 * Point to select and centre on when the map opens; read by getSelectedBalloon and
	 * initCentering.
	 */
	private Point mCurrentPoint;
	private List<Polyline> mPolylines;
	private MapTileProviderArray mProvider;
	private ResourceProxy mResourceProxy;
	private long appId;
	/**
	 * Created in initBoundingBox during mapEndConfig. It is used by the location toggle button and
	 * torn down in onDestroy.
	 */
	private MyLocationMixin mMyLocation;
	
	private MyToursProviderUtils providerUtils;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_map);

		providerUtils = MyToursProviderUtils.Factory.get(this);

		//get tour from intent
        Bundle data = getIntent().getExtras();
        mTour = data.getParcelable("tour");
        mPoints = data.getParcelableArrayList("points");
        mCurrentPoint = data.getParcelable("current_point");
        
        try {
        	appId = AppState.get(this).getId();
        } catch (IOException e) {
        	Crashlytics.logException(e);
        	finish();
        }

        mPolylines = providerUtils.getPolylines(mTour.getId());

		//do the init
		//some things have to be split into pre- and post-
		//init
		mapBeginConfig();
		// mapBeginConfig must run first because it creates mOsmv. initView adds the map to the
		// layout, and mapEndConfig adds overlays to it. Without the tour storage there is no map,
		// and mapBeginConfig has closed the screen.
		if (mOsmv == null) {
			return;
		}
		initView();
		mapEndConfig();
		
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Reports the map view for this app id and tour id each time the screen becomes visible.
		MyToursTracker.trackTourMap(appId, mTour.getId());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Conversion tracking runs only when the provider has a first app stored.
		if (MyToursApplication.getProviderUtils().getFirstApp() != null){ 
			AdTrackingUtil.trackFacebookConversion(MyToursApplication.getBuildAttributes());
		}
	}
	
	private void mapBeginConfig() {
		mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
		SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(getApplicationContext());
		try {
			// Tiles are read from "<tour storage>/<tour id>/tiles", limited to the tour's own zoom
			// range, as 256-pixel PNGs.
			MyTileSource myTilesSource = new MyTileSource(FileUtils.getTourStorageFolder() + File.separator + mTour.getId() + File.separator + "tiles",
					ResourceProxy.string.offline_mode, 
					mTour.getZoomMin(), 
					mTour.getZoomMax(), 
					256, ".png");
			MapTileModuleProviderBase moduleProvider = new MapTileFilesystemProvider(simpleReceiver,  myTilesSource);
			// The provider array holds only the filesystem module, so tiles come from local files
			// alone and none are downloaded.
			mProvider = new MapTileProviderArray(myTilesSource, null, new MapTileModuleProviderBase[] { moduleProvider });
			//create
			mOsmv = new MapView(this, 256, mResourceProxy, mProvider);
		} catch (IOException e) {
			Crashlytics.logException(e);
			finish();
		}
	}

	//FIXME move this to utility
	private static Drawable addTextToMarker(DisplayMetrics displayMetrics, Drawable marker, String text) {
		// Text size is 14 scaled pixels, so a scaledDensity of 2.0 gives 28 px text. The
		// LayerDrawable draws the text layer on top of the marker.
		float textSize = displayMetrics.scaledDensity * 14;
		DrawableUtils.TextDrawable textDrawable = new DrawableUtils.TextDrawable(text, textSize, Color.WHITE);
		return new LayerDrawable(new Drawable[]{marker,textDrawable});
	}


	
	//init existing points into balloons and add them to the map

    private List<BalloonOverlayItem> initBalloons(List<Point> points, BalloonGestureListener onItemGestureListener, Drawable defaultMarker) {

		List<BalloonOverlayItem> balloons = new ArrayList(points.size());
		for (Point p: points) {
			// The item keeps the point's position value, and the click listener below sends that
			// value back as "point_pos".
			BalloonOverlayItem item = new BalloonOverlayItem(p.getPosition(), p.getName(), p.getPointDescription(), new GeoPoint(p.getLatitude(), p.getLongitude()));
			String customMarkerName = p.getCustomMarkerName();

			// A point with a custom marker name loads that image from the tour's files. If loading
			// throws IOException, or the name is NONE, the point gets the default marker with its
			// stop number drawn on it.
			if (customMarkerName != CustomMarker.NONE) {
				try {
					Drawable customMarkerDrawable = CustomMarker.getDrawable(mTour.getId(), customMarkerName, getResources());
					item.setMarker(customMarkerDrawable);
				} catch (IOException e) {
					item.setMarker(addTextToMarker(getResources().getDisplayMetrics(), defaultMarker, p.getStopNumber() + ""));
				}
			} else {
				item.setMarker(addTextToMarker(getResources().getDisplayMetrics(), defaultMarker, p.getStopNumber() + ""));	
			}

			item.setOnBalloonClickListener(new BalloonOverlayItem.OnBalloonClickListener() {
				@Override
				public void onBalloonClick(BalloonOverlayItem item, int position) {
					Intent data = new Intent();
					data.putExtra("point_pos", position);
					// The caller receives RESULT_OK with the tapped point's position, and the map
					// screen closes.
					setResult(RESULT_OK, data);
					finish();
				}
			});
			balloons.add(item);
		}

		// create overlays for custom points (mPoints) and add click listeners
		ItemizedIconOverlay<BalloonOverlayItem> markerOverlay = new ItemizedIconOverlay<BalloonOverlayItem>(
				getApplicationContext(), balloons, onItemGestureListener);
		// All balloons share a single icon overlay, and taps on it go to the given
		// BalloonGestureListener.
		mOsmv.getOverlayManager().add(markerOverlay);
		return balloons;
	}

	private BalloonOverlayItem getSelectedBalloon(List<BalloonOverlayItem> balloons, List<Point> points) {

		// Balloons were built in the same order as points, so the point's list index picks its
		// balloon. If no point has the current point's id, the result is null; if several do, the
		// last one wins.
		BalloonOverlayItem selectedItem = null;
		for (Point p : points) {
			if (p.getId() == mCurrentPoint.getId()) {
				selectedItem = balloons.get(points.indexOf(p));
			}
		}
		return selectedItem;
	}

	private List<GeoPoint> initGeoPoints(List<Point> points) {

		List<GeoPoint> geoPoints = new ArrayList(points.size());
		for (Point p : points) {
			// Points with a latitude or a longitude of exactly 0 count as having no location and
			// are left out. This keeps them from stretching the bounding box.
			if (p.getLatitude() != 0 && p.getLongitude() != 0) {
				GeoPoint gp = new GeoPoint(p.getLatitude(), p.getLongitude());
				geoPoints.add(gp);
			}
		}
		return geoPoints;
	}

	private void initPolylines(List<Polyline> polylines) {

		for (Polyline polyline : polylines) {
			try {
				// Each polyline holds its coordinates as JSON text. A polyline whose JSON cannot
				// be parsed is skipped, and the others are still drawn.
				drawLine(new JSONArray(polyline.getCoordJSON()));
			} catch (JSONException e) {

			}
		}
	}

	private BoundingBoxE6 initBoundingBox(List<GeoPoint> geoPoints) {

		//Find bounding box of points
		List<Integer> lats = new ArrayList();
		List<Integer> lons  = new ArrayList();
		for (GeoPoint gp : geoPoints) {
			lats.add(gp.getLatitudeE6());
			lons.add(gp.getLongitudeE6());
		}
		// The box is built from the extreme E6 values, in north, east, south, west order. If no
		// point has usable coordinates the lists are empty, and Collections.max throws
		// NoSuchElementException.
		BoundingBoxE6 mapBoundary = new BoundingBoxE6(Collections.max(lats), Collections.max(lons), Collections.min(lats), Collections.min(lons));

		//init bounding box; location listener uses it to subscribe to points around the map
		mMyLocation = new MyLocationMixin(this,mOsmv, mapBoundary, mPoints, mTour.getZoomMin());

		return mapBoundary;
	}

	/**
	 * If a centering point is selected, we are zooming to maximum level and centering on this point,
	 * then calling the event handler for this point
	 * This results in the balloon being shown for this point
	 * Otherwise we set the zoom level to one above the minimum and center the map on the bounding box center
	 * @param selectedItem
	 * @param balloons
	 * @param onItemGestureListener
	 * @param mapBoundary
	 */
	private void initCentering(BalloonOverlayItem selectedItem,
							   List<BalloonOverlayItem> balloons,
							   BalloonGestureListener onItemGestureListener,
							   BoundingBoxE6 mapBoundary) {

		double lon = mCurrentPoint.getLongitude();
		double lat = mCurrentPoint.getLatitude();
		if (lon != 0 && lat !=0) {
			// Opening on a located point uses the tour's maximum zoom. The simulated tap then
			// opens that point's balloon.
			mOsmv.getController().setZoom(mTour.getZoomMax());
			IGeoPoint point = new GeoPoint(lat, lon);
			mOsmv.getController().setCenter(point);
			onItemGestureListener.onItemSingleTapUp(balloons.indexOf(selectedItem), selectedItem);
		} else {
			// Without a located current point, the map opens one level above the minimum zoom: a
			// tour with zoomMin 12 opens at 13.
			mOsmv.getController().setZoom(mTour.getZoomMin() + 1);
			mOsmv.getController().setCenter(mapBoundary.getCenter());
		}
		
	}

	private void mapEndConfig(){

		Drawable defaultMarker = DrawableUtils.getBitmapDrawable(getResources(), R.drawable.ic_default_map_marker);
		// The same listener handles marker taps and the simulated tap in initCentering, so the
		// focused balloon opens in the same way as a tapped one.
		BalloonGestureListener onItemGestureListener = new BalloonGestureListener(mOsmv);
	    
    	mOsmv.setMultiTouchControls(true);
		List<BalloonOverlayItem> balloons = initBalloons(mPoints, onItemGestureListener, defaultMarker);
		// Only points with coordinates feed the bounding box, while balloons are made for every
		// point.
		List<GeoPoint> geoPoints = initGeoPoints(mPoints);
		initPolylines(mPolylines);
		// Must run before initCentering, because the centering fallback uses this boundary.
		BoundingBoxE6 mapBoundary = initBoundingBox(geoPoints);
		BalloonOverlayItem selectedItem = getSelectedBalloon(balloons,mPoints);
		initCentering(selectedItem,
					  balloons,
					  onItemGestureListener,
					  mapBoundary);

    }

	private void initView() {
	
		//add mapview
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.map_container);
		mOsmv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rl.addView(mOsmv, 0);

		ImageButton toggleCurrentLocation = (ImageButton)findViewById(R.id.toggle_current_location);
		toggleCurrentLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mMyLocation is still null when this listener is attached. It is set by
				// mapEndConfig, which onCreate runs right after initView.
				mMyLocation.toggleEvent();
			}
		});

		//wire up zoom events
		ImageButton zoomIn = (ImageButton)findViewById(R.id.zoom_in);
		zoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});

		ImageButton zoomOut = (ImageButton)findViewById(R.id.zoom_out);
		zoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut();
			}
		});

		TextView copyrightTextView = (TextView) findViewById(R.id.copyright_textview);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append("©");
		// start and stop cover only the OpenStreetMap text, so only that span turns white: "©" and
		// " contributors" keep the view's own colour.
		int start = builder.length();
		builder.append(getString(R.string.openstreetmap));
		int stop  = builder.length();
		builder.append(" ");
		builder.append((getString(R.string.contributors)));
		builder.setSpan(new ForegroundColorSpan(Color.WHITE), start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		copyrightTextView.setText(builder);
		copyrightTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.openstreetmap.org/copyright";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});

	}
	
	private void zoomIn() {
		// canZoomIn is false at the map's top zoom level, so extra taps do nothing.
		if (mOsmv.canZoomIn()) {
    		mOsmv.getController().zoomIn();
    	}
	}
	
	private void zoomOut() {
		if (mOsmv.canZoomOut()) {
    		mOsmv.getController().zoomOut();
    	}
	}
    
	//draws the existing polylines
	
	public void drawLine(JSONArray polylines) throws JSONException {
		// The overlay's paint is copied, then set to a 5-pixel anti-aliased stroke so the path
		// draws as a line, not a filled shape.
		PathOverlay pathOverlay = new PathOverlay(Polyline.PAINT_COLOR, getApplicationContext());
		Paint paint = new Paint(pathOverlay.getPaint());
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		pathOverlay.setPaint(paint);
		
		for (int i = 0; i < polylines.length(); i++) {
			 // Each element is a two-number array read as [latitude, longitude]. A missing or
			 // non-numeric entry throws JSONException, which ends the whole line.
			 JSONArray point = polylines.getJSONArray(i);
			 GeoPoint geoPoint = new GeoPoint(point.getDouble(0), point.getDouble(1));
			 pathOverlay.addPoint(geoPoint);
		}
		
		// Adding at index 0 puts the path before the marker overlay added earlier, so markers are
		// drawn over the lines.
		mOsmv.getOverlays().add(0, pathOverlay);
	}
    
	@Override
    protected void onDestroy() {
		
		// mOsmv is null when the tile storage could not be opened, and then the location mixin was
		// never created either.
		if (mOsmv != null) {
			mMyLocation.tearDown();
			unbindDrawables(mOsmv);
		}
        System.gc();
        super.onDestroy();
    }

	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    
	    // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
	    // Other groups are cleared depth-first after their children are unbound.
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}

	/* Overlay item default */
	
	public class MyItemGestureListener<T extends OverlayItem> implements ItemizedIconOverlay.OnItemGestureListener<T> {
		
		/**
		 * Returning false leaves both tap and long press unconsumed, so other handlers still
		 * receive them.
		 */
		@Override
		public boolean onItemSingleTapUp(int index, T item) {
			return false;
		}
		
		@Override
		public boolean onItemLongPress(int index, T item) {
			return false;
		}
	
	}


	//using custom map tile source so we can customise its file naming scheme
	//tiles are named map_image_z{zoom}x{x}y{y} below the path base

	public static class MyTileSource extends BitmapTileSourceBase {

		public MyTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels,
							String aImageFilenameEnding) {
			super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding);
		}

		@Override
		public String getTileRelativeFilenameString(final MapTile tile) {
			// The MapTile's zoom and x/y indices go to the int overload, so both entry points give
			// the same path.
			return getTileRelativeFilenameString(tile.getZoomLevel(), tile.getX(), tile.getY());
		}

		public String getTileRelativeFilenameString(int zoomLevel, int x, int y) {

			final StringBuilder sb = new StringBuilder();
			sb.append(this.pathBase());
			sb.append(File.separator);
			// For zoom 14, x 8800, y 5370 this yields "<pathBase>/map_image_z14x8800y5370.png".
			// Here pathBase is the tiles folder passed as the source name.
			sb.append(String.format("map_image_z%1$dx%2$dy%3$d", zoomLevel, x, y));
			sb.append(this.imageFilenameEnding());

			// In debug builds each resolved tile path is logged, which shows which files the map
			// asks for.
			if (MyToursApplication.isDebugging()) {
				Log.i(TourMapActivity.class.getSimpleName(), sb.toString());
			}

			return sb.toString();
		}
	}
}
