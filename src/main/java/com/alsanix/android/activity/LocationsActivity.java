/*
 * Shows every non-group tour of the app as a marker on an osmdroid map, with a current-location
 * toggle and zoom buttons. onCreate must run mapBeginConfig, initView and mapEndConfig in that
 * order. The first creates the MapView, the second places it and wires the buttons, and the third
 * adds the markers, creates the location mixin that the toggle uses and centres the map. Tours at
 * exactly the same coordinates share one marker whose balloon opens a chooser dialog; a lone
 * tour's balloon opens its summary directly.
 */
package com.alsanix.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.content.Point;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.UpdateJson;
import com.alsanix.android.easytracker.MyToursTracker;
import com.alsanix.android.map.overlay.BalloonGestureListener;
import com.alsanix.android.map.overlay.BalloonOverlayItem;
import com.alsanix.android.map.overlay.MyLocationMixin;
import com.alsanix.android.state.AppState;
import com.alsanix.android.state.UpdatesState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocationsActivity extends TrackedActivity {
    private MapView mOsmv;
    private MyLocationMixin mMyLocation;
    private List<Tour> mTours;
    private long appId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations);

        try {
            appId = AppState.get(this).getId();
            // If app state or tours fail to load, the activity ends before any map is built.
            mTours = UpdatesState.getAllNonGroupTours(getApplicationContext());
        } catch (IOException e) {
            Crashlytics.logException(e);
            finish();
            return;
        }

        mapBeginConfig();
        initView();
        mapEndConfig();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyToursTracker.trackLocations(appId);
    }

    private void mapBeginConfig() {
        // 256 is the tile size in pixels given to the MapView, which draws MAPNIK tiles from the
        // basic tile provider.
        mOsmv = new MapView(this, 256, new DefaultResourceProxyImpl(this.getApplicationContext()), new MapTileProviderBasic(this.getApplicationContext(), TileSourceFactory.MAPNIK));
    }

    private BalloonOverlayItem createSinglePoiOverlayItem(final UpdateJson poi, GeoPoint gp) {
        final Drawable marker = getResources().getDrawable(R.drawable.ic_default_map_marker);
        BalloonOverlayItem item = new BalloonOverlayItem(0, poi.getName(), poi.getTourDescription(), gp);
        item.setMarker(marker);
        item.setOnBalloonClickListener(new BalloonOverlayItem.OnBalloonClickListener() {
            @Override
            public void onBalloonClick(BalloonOverlayItem item, int onItemIndex) {
                Intent intent = new Intent(LocationsActivity.this, TourSummaryActivity.class);
                // The tour itself is passed as a Parcelable under "tour".
                intent.putExtra("tour", (Parcelable) poi);
                startActivity(intent);
            }
        });
        return item;
    }

    private BalloonOverlayItem createMultiplePoiOverlayItem(final List<Tour> cluster, GeoPoint gp) {
        final Drawable marker = getResources().getDrawable(R.drawable.ic_default_map_marker);
        // The title reads count then teaser; a three-tour cluster gives "3" followed by the
        // multiple_tours_teaser string.
        String title = String.format("%1$s %2$s", cluster.size(), getString(R.string.multiple_tours_teaser));
        BalloonOverlayItem item = new BalloonOverlayItem(0, title, "", gp);
        item.setMarker(marker);
        // Names are built once in cluster order, so the dialog's item index picks the same tour
        // from cluster.
        final CharSequence[] places = getPoiNamesArray(cluster);
        item.setOnBalloonClickListener(new BalloonOverlayItem.OnBalloonClickListener() {
            @Override
            public void onBalloonClick(BalloonOverlayItem item, int onItemIndex) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LocationsActivity.this);
                builder.setTitle(R.string.tour_select_dialog_title);
                builder.setItems(places, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Intent intent = new Intent(LocationsActivity.this, TourSummaryActivity.class);
                        intent.putExtra("tour", (Parcelable) cluster.get(item));
                        startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        return item;
    }

    /**
     * Groups tours by exact coordinates, using GeoPoint as a HashMap key; tours with identical
     * latitude and longitude share one list, and any difference in stored coordinates gives
     * separate markers.
     */
    private Map<GeoPoint, List<Tour>> groupPoisByLocation(List<Tour> tours) {
        Map<GeoPoint, List<Tour>> pois = new HashMap<GeoPoint, List<Tour>>();
        for (Tour poi: tours) {
            GeoPoint gp = new GeoPoint(poi.getLatitude(), poi.getLongitude());
            if (pois.containsKey(gp)) {
                List<Tour> groupedPois = pois.get(gp);
                groupedPois.add(poi);
            } else {
                List<Tour> groupedPois = new ArrayList<Tour>();
                groupedPois.add(poi);
                pois.put(gp, groupedPois);
            }
        }
        return pois;
    }

    private void mapEndConfig() {
        mOsmv.setTileSource(TileSourceFactory.MAPNIK);
        mOsmv.setMultiTouchControls(true);

        // Markers and points are appended in the same iteration over the grouping, so index i of
        // each list refers to the same location.
        List<BalloonOverlayItem> tourMarkers = new ArrayList<BalloonOverlayItem>(mTours.size());
        List<GeoPoint> points = new ArrayList<GeoPoint>(mTours.size());

        Map<GeoPoint, List<Tour>> pois = groupPoisByLocation(mTours);

        for (Map.Entry<GeoPoint, List<Tour>> pair: pois.entrySet()) {
            GeoPoint gp = pair.getKey();
            List<Tour> cluster = pair.getValue();
            BalloonOverlayItem item;
            if (cluster.size() == 1) {
                item = createSinglePoiOverlayItem(cluster.get(0), gp);
            } else {
                item = createMultiplePoiOverlayItem(cluster, gp);
            }
            tourMarkers.add(item);
            points.add(gp);
        }

        // Balloon gestures are handled against this MapView.
        BalloonGestureListener onItemGestureListener = new BalloonGestureListener(mOsmv);

        ItemizedIconOverlay<BalloonOverlayItem> markerOverlay =
                new ItemizedIconOverlay<BalloonOverlayItem>(
                        this.getApplicationContext(), tourMarkers, onItemGestureListener);

        mOsmv.getOverlayManager().add(markerOverlay);

        List<Integer> lats = new ArrayList<Integer>();
        List<Integer> lons = new ArrayList<Integer>();
        List<Point> anchorPoints = new ArrayList<Point>();
        // Each distinct location adds its microdegree coordinates to the bounding-box lists, and
        // the same coordinates converted to degrees become an anchor point; e.g. 51500000 becomes
        // 51.5.
        for (GeoPoint gp : points) {
            lats.add(gp.getLatitudeE6());
            lons.add(gp.getLongitudeE6());
            Point p = new Point();
            p.setLatitude(gp.getLatitudeE6() / 1E6);
            p.setLongitude(gp.getLongitudeE6() / 1E6);
            anchorPoints.add(p);
        }

        // Box from extreme latitudes and longitudes in microdegrees; without tours it is the
        // centre (0, 0) that findCenter gives.
        BoundingBoxE6 mapBoundary = points.isEmpty() ? new BoundingBoxE6(0, 0, 0, 0) : new BoundingBoxE6(
                Collections.max(lats), Collections.max(lons), 
                Collections.min(lats), Collections.min(lons));
        // The mixin receives the marker bounds and anchor points; the toggle button wired in
        // initView relies on it existing.
        mMyLocation = new MyLocationMixin(this, mOsmv, mapBoundary, anchorPoints, 11);
        mOsmv.getController().setZoom(12);
        // Zoom is fixed at 12, and the centre is the midpoint of the marker extremes rather than a
        // zoom that fits every marker.
        mOsmv.getController().setCenter(findCenter(points));
    }

    private CharSequence[] getPoiNamesArray(List<Tour> locs) {
        CharSequence[] items = new CharSequence[locs.size()];
        int i = 0;
        // Tours are read here through their UpdateJson type, only for their names.
        for (UpdateJson loc : locs) {
            items[i] = loc.getName();
            i++;
        }
        return items;
    }

    private void initView() {
        FrameLayout map_container = (FrameLayout) findViewById(R.id.map_container);
        mOsmv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // Index 0 puts the map first in the container's drawing order, beneath the buttons
        // declared in the layout.
        map_container.addView(mOsmv, 0);

        ImageButton toggleCurrentLocation = (ImageButton) findViewById(R.id.toggle_current_location);
        toggleCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMyLocation is set in mapEndConfig, which onCreate runs right after initView,
                // before any click can arrive.
                mMyLocation.toggleEvent();
            }
        });

        ImageButton zoomIn = (ImageButton) findViewById(R.id.zoom_in);
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
            }
        });

        ImageButton zoomOut = (ImageButton) findViewById(R.id.zoom_out);
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });
    }

    private void zoomIn() {
        // At the map's zoom limit the request is skipped.
        if (mOsmv.canZoomIn()) {
            mOsmv.getController().zoomIn();
        }
    }

    private void zoomOut() {
        if (mOsmv.canZoomOut()) {
            mOsmv.getController().zoomOut();
        }
    }

    /**
     * A gesture listener that handles nothing: both callbacks return false.
     */
    public class MyItemGestureListener<T extends OverlayItem> implements ItemizedIconOverlay.OnItemGestureListener<T> {

        @Override
        public boolean onItemLongPress(int index, T item) {
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(int index, T item) {
            return false;
        }
    }

    /**
     * Midpoint of the extreme latitudes and longitudes in microdegrees. The extremes start at the
     * opposite limits, so the first point replaces them; latitudes 10000000 and 20000000 give
     * 15000000. With no points the starting limits cancel out and the centre is (0, 0). Sums stay
     * within int range, at most 360000000 in magnitude, and integer division truncates toward
     * zero.
     */
    private GeoPoint findCenter(List<GeoPoint> pois){
        int northLat = -90000000;
        int westLng = 180000000;
        int southLat = 90000000;
        int eastLng = -180000000;

        for (GeoPoint gp : pois) {
            northLat = Math.max(northLat, gp.getLatitudeE6());
            westLng = Math.min(westLng, gp.getLongitudeE6());
            southLat = Math.min(southLat, gp.getLatitudeE6());
            eastLng = Math.max(eastLng, gp.getLongitudeE6());
        }
        return new GeoPoint((northLat + southLat)/2, (westLng + eastLng)/2);
    }
}
