/*
 * Runs the tour maps under Robolectric with native graphics, so views really draw into bitmaps and
 * pixel checks mean something. Every test starts from the state AppHost.prepare() leaves and
 * builds its tour through TourActivityTest's helpers. It then starts a map screen with the extras
 * the tour screen would send. The offline test reads tiles from MYTTileProvider directly and then
 * through the Google map's tile overlay. The osmdroid test walks the MapView's overlays, zooms,
 * draws and taps a balloon, and the last test changes configuration twice and checks the map
 * again.
 */
package com.alsanix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.alsanix.android.activity.MYTTourFragmentActivity;
import com.alsanix.android.activity.TourActivity;
import com.alsanix.android.activity.TourMapActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.content.Polyline;
import com.alsanix.android.content.Tour;
import com.alsanix.android.map.tileprovider.MYTTileProvider;
import com.alsanix.android.util.FileUtils;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tour's maps: the offline tile lookup, and the osmdroid TourMapActivity nothing starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourMapTest {

	/**
	 * Runs before each test; none of the tests below prepares the app on its own.
	 */
	@Before
	public void setUp() {
		AppHost.prepare();
	}

	/**
	 * Robolectric runs a view's animation to its end but does not call the view's onAnimationEnd(), as a
	 * device's framework does; osmdroid's MapView sets the new zoom level there.
	 */
	static void zoomAnimationEnds(MapView map) {
		// Gives the zoom animation time to run out before the callback is forced; without the
		// reflective call, getZoomLevel(false) would still report the old level.
		TourActivityTest.idle(1000);
		ReflectionHelpers.callInstanceMethod(map, "onAnimationEnd");
	}

	/** Draws the view and looks for a white pixel (a stop number) with the default marker's red either side. */
	static boolean numberOnPin(View view) {
		// Draws the whole view into a bitmap of its own size, so the view must already be laid
		// out; a zero width or height makes createBitmap throw.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		for (int y = 0; y < drawn.getHeight(); y++) {
			// x starts at 6 and stops 6 short of the right edge so both probes stay inside the
			// bitmap; on a 100-pixel-wide bitmap x runs from 6 to 93 and probes 0 to 99.
			for (int x = 6; x < drawn.getWidth() - 6; x++) {
				// The middle pixel must be exactly white, while the two sides only have to fall in
				// red()'s tolerant range.
				if (drawn.getPixel(x, y) == Color.WHITE && red(drawn.getPixel(x - 6, y)) && red(drawn.getPixel(x + 6, y))) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean red(int pixel) {
		// A pixel counts when red is above 150 and both green and blue are below 80; (200, 50, 40)
		// passes, while white (255, 255, 255) fails on green.
		return Color.red(pixel) > 150 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
	}

	@Test
	public void offlineTilesComeFromTheTourStorage() throws Exception {
		Tour tour = TourActivityTest.installedTour(101);
		MYTTileProvider tiles = new MYTTileProvider(tour);
		// The stored file name orders zoom, x, y, while getTile takes x, y, zoom; the assertion
		// below ties the two orders together.
		File stored = new File(FileUtils.getTourStorageFolder(), "101/tiles/map_image_z16x35748y22724.png");
		assertArrayEquals(Files.readAllBytes(stored.toPath()), tiles.getTile(35748, 22724, 16).data);
		// The next column has no stored file, so the provider returns null rather than an empty
		// tile.
		assertNull(tiles.getTile(35749, 22724, 16));
		// The range comes back as an Integer array of minimum then maximum zoom.
		assertArrayEquals(new Integer[] {15, 16}, MYTTileProvider.getMinMaxZoomLevelsForTiles(tour));

		// A tour without stored tiles (102) has no tile zoom range; its map keeps to the tour's.
		TourActivity audioTour = TourActivityTest.startTour(TourActivityTest.installedTour(102));
		// A null range, not an empty array, marks a tour with no stored tiles.
		assertNull(MYTTileProvider.getMinMaxZoomLevelsForTiles(audioTour.getIntent().<Tour>getParcelableExtra("tour")));
		MYTTourFragmentActivity map = Robolectric.buildActivity(MYTTourFragmentActivity.class,
				TourActivityTest.delivered(TourActivityTest.mapStarted(audioTour))).setup().get();
		// Lets queued main-looper work run before the Google map is read.
		TourActivityTest.idle(100);
		GoogleMap googleMap = ((com.google.android.gms.maps.MapView) map.findViewById(R.id.map)).getMap();
		// The overlay's provider is asked for the same missing tile and must also give null.
		assertNull(googleMap.getTileOverlays().get(0).getTileProvider().getTile(35749, 22724, 16));
		// With no tile range to keep to, the camera ends at zoom 16; the 0 delta demands an exact
		// match.
		assertEquals(16, googleMap.getCameraPosition().zoom, 0);

		// With the SD card taken out there is no stored tile, and offline none is fetched.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The same provider that returned bytes above now returns null, so storage is checked at
		// each call, not when the provider was built.
		assertNull(tiles.getTile(35748, 22724, 16));
	}

	@Test
	public void tourMapActivityShowsStoredTilesBalloonsAndRoute() throws Exception {
		TourActivity tour = TourActivityTest.startTour(TourActivityTest.installedTour(101));
		// Moving on two stops before the map opens decides which stop is current; the result at
		// the end carries point_pos 3.
		tour.findViewById(R.id.toolbar_next).performClick();
		tour.findViewById(R.id.toolbar_next).performClick();
		// Started as the tour screen starts its map, with the same extras.
		Intent intent = new Intent(tour, TourMapActivity.class).putExtras(TourActivityTest.mapStarted(tour).getExtras());
		TourMapActivity activity = Robolectric.buildActivity(TourMapActivity.class, TourActivityTest.delivered(intent)).setup().get();
		// The cast takes child 0 of map_container to be the osmdroid MapView.
		final MapView map = (MapView) ((android.view.ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);

		StringBuilder balloons = new StringBuilder();
		int route = 0;
		// Balloon titles are joined with '|' in overlay order. Only a PathOverlay painted in
		// Polyline.PAINT_COLOR counts as the route, and if several match, the last one's point
		// count wins.
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				ItemizedIconOverlay<?> items = (ItemizedIconOverlay<?>) overlay;
				for (int i = 0; i < items.size(); i++) {
					balloons.append(items.getItem(i).mTitle).append('|');
				}
			} else if (overlay instanceof PathOverlay && ((PathOverlay) overlay).getPaint().getColor() == Polyline.PAINT_COLOR) {
				route = ((PathOverlay) overlay).getNumberOfPoints();
			}
		}
		assertEquals("Cathedral Square|Market Lane|Old Fountain|", balloons.toString());
		// Three route points, one for each of the three balloons above.
		assertEquals(3, route);
		// The current stop at the most detailed zoom, its stored tile read from the tour's folder.
		assertEquals(16, map.getZoomLevel());
		final MapTile tile = new MapTile(16, 35748, 22724);
		// getMapTile stays null until the tile has been loaded, so the test waits for it before
		// drawing.
		AppHost.runUntil("the stored tile", () -> map.getTileProvider().getMapTile(tile) != null);
		// The decor view is drawn so markers anywhere in the window are scanned.
		assertTrue("a default marker shows its stop number", numberOnPin(activity.getWindow().getDecorView()));
		activity.findViewById(R.id.zoom_out).performClick();
		zoomAnimationEnds(map);
		// One zoom-out step from 16 gives 15, read with getZoomLevel(false) once the animation has
		// been ended.
		assertEquals(15, map.getZoomLevel(false));
		activity.findViewById(R.id.zoom_in).performClick();
		zoomAnimationEnds(map);
		assertEquals(16, map.getZoomLevel(false));

		// The current stop's balloon is open; a tap on it returns that stop.
		View balloon = map.findViewById(R.id.balloon_inner_layout);
		assertEquals(View.VISIBLE, ((View) balloon.getParent()).getVisibility());
		long now = SystemClock.uptimeMillis();
		// A down then an up at (1, 1) inside the balloon, both stamped with the same time and with
		// metaState 0, make one tap.
		balloon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		balloon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The default is 0 if the extra is missing, so a 3 can only come from the activity.
		assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("point_pos", 0));

		// With the SD card taken out the stored tiles cannot be found: the map closes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The same intent is reused for a new activity, now with storage unmounted.
		ActivityController<TourMapActivity> unmounted = Robolectric.buildActivity(TourMapActivity.class,
				TourActivityTest.delivered(intent)).setup();
		assertTrue(unmounted.get().isFinishing());
		// The finishing activity is taken through the rest of its lifecycle so it does not linger
		// into later tests.
		unmounted.pause().stop().destroy();
	}

	@Test
	public void theTourMapKeepsWorkingWhenTheDeviceTurnsOrItsActivityIsRecreated() throws Exception {
		TourActivity tour = TourActivityTest.startTour(TourActivityTest.installedTour(101));
		ActivityController<MYTTourFragmentActivity> controller = Robolectric.buildActivity(MYTTourFragmentActivity.class,
				TourActivityTest.delivered(TourActivityTest.mapStarted(tour))).setup();
		// The land qualifier is handled by the activity itself, so controller.get() still returns
		// the same instance, read here as turned.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		MYTTourFragmentActivity turned = controller.get();
		GoogleMap map = ((com.google.android.gms.maps.MapView) turned.findViewById(R.id.map)).getMap();
		// Three markers for the three stops, one route polyline and one tile overlay.
		assertEquals(3, map.getMarkers().size());
		assertEquals(1, map.getPolylines().size());
		assertEquals(1, map.getTileOverlays().size());
		turned.findViewById(R.id.network_imagebutton).performClick();
		// The default true makes a false result prove a value was written; after recreation the
		// default is false and the result true, so each click toggles the stored preference.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(turned).getBoolean("pref_map_offline", true));
		assertTrue(turned.findViewById(R.id.centre_tour_imagebutton).hasOnClickListeners());
		assertTrue(turned.findViewById(R.id.mylocation_config_imagebutton).hasOnClickListeners());

		// Night mode is not handled by the activity: it is recreated around its retained fragment.
		RuntimeEnvironment.setQualifiers("+night");
		controller.configurationChange();
		MYTTourFragmentActivity recreated = controller.get();
		// Reference inequality proves the activity was rebuilt rather than updated.
		assertTrue(recreated != turned);
		// Lets queued work rebuild the map on the new activity before it is read.
		TourActivityTest.idle(100);
		map = ((com.google.android.gms.maps.MapView) recreated.findViewById(R.id.map)).getMap();
		assertEquals(3, map.getMarkers().size());
		assertEquals(1, map.getPolylines().size());
		assertEquals(1, map.getTileOverlays().size());
		// Zoom 15 with a delta of 1, so anything from 14 to 16 passes.
		assertEquals(15, map.getCameraPosition().zoom, 1);
		recreated.findViewById(R.id.network_imagebutton).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(recreated).getBoolean("pref_map_offline", false));
		assertTrue(recreated.findViewById(R.id.centre_tour_imagebutton).hasOnClickListeners());
		assertTrue(recreated.findViewById(R.id.mylocation_config_imagebutton).hasOnClickListeners());
	}
}
