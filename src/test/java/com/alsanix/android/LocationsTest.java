/*
 * Tests the two locations screens: the Google Maps one (MYTToursFragmentActivity) and the osmdroid
 * one (LocationsActivity). Each test calls AppHost.prepare and then AppHost.start before it builds
 * a screen. Some tests also fetch the catalogue from the server in stubs/tour-server. Others
 * rewrite the operational updates JSON file, which both screens build their pins from. The tests
 * then check the pins, what a pin or its info window starts, the offline dialog, and whether the
 * screen finishes. The shared app field supplies intents, system services and strings.
 */
package com.alsanix.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.activity.LocationsActivity;
import com.alsanix.android.activity.MYTToursFragmentActivity;
import com.alsanix.android.activity.ToursListActivity;
import com.alsanix.android.activity.TourSummaryActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.Tour;
import com.alsanix.android.io.OperationalUpdates;
import com.alsanix.android.map.overlay.BalloonOverlayItem;
import com.alsanix.stubs.TourServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The locations tab (Google Maps) and its osmdroid twin. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

	/**
	 * JUnit makes a new instance for each test, so this field holds the application Robolectric
	 * set up for the test being run.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void mapHasAPinPerTourLocationWhoseInfoWindowOpensTheTour() throws Exception {
		// The order matters: prepare first, then the server, then start. The finally block stops
		// the server even when an assertion fails, so it is not left running into the next test.
		AppHost.prepare();
		TourServer server = AppHost.startServer(new File("stubs/tour-server"));
		try {
			AppHost.start();
			// The tours tab, the current one, loads the catalogue from the server.
			final ToursListActivity tours = Robolectric.buildActivity(ToursListActivity.class,
					new Intent().setClass(app, ToursListActivity.class)).setup().get();
			// The locations screen is built only after the update check has run and the list shows
			// "Castle Tour". Its pins therefore come from the catalogue downloaded from the
			// server, not from the seeded one.
			AppHost.runUntil("the catalogue", () -> MyToursApplication.hasCheckedForAnUpdate()
					&& AppHost.texts(tours.getWindow().getDecorView()).contains("Castle Tour"));
			MYTToursFragmentActivity locations = Robolectric.buildActivity(MYTToursFragmentActivity.class,
					new Intent().setClass(app, MYTToursFragmentActivity.class)).setup().get();
			// The condition holds at once; the map is read only after this call.
			AppHost.runUntil("the map", () -> true);
			// With a network, no MAP_DIALOG fragment is added. Compare the offline test below,
			// where it is.
			assertNull(locations.getSupportFragmentManager().findFragmentByTag("MAP_DIALOG"));

			GoogleMap map = ((MapView) locations.findViewById(R.id.map)).getMap();
			// The TreeMap sorts the markers by title, so the check below does not depend on the
			// order in which the map added them.
			Map<String, Marker> pins = new TreeMap<String, Marker>();
			for (Marker marker : map.getMarkers()) {
				pins.put(marker.getTitle(), marker);
			}
			// Four pins, one for each distinct title in the served catalogue.
			assertEquals("[Castle Tour, Old Town Walk, River Audio Walk, Vineyard Hike]", pins.keySet().toString());

			// The group "Day Trips" shares its location with its tour: the pin opens the tour.
			map.clickInfoWindow(pins.get("Vineyard Hike"));
			// getNextStartedActivity removes the intent it returns, so a later call sees only the
			// intents started after this one.
			Intent summary = shadowOf(locations).getNextStartedActivity();
			assertEquals(TourSummaryActivity.class.getName(), summary.getComponent().getClassName());
			// The extra is read back as a Tour, and its id 201 identifies the tour rather than the
			// group.
			assertEquals(201, ((Tour) summary.getParcelableExtra("tour")).getId());
		} finally {
			server.stop();
		}
	}

	@Test
	public void offlineMapTellsTheUserItNeedsAConnection() throws Exception {
		AppHost.prepare();
		AppHost.start();
		// The network is removed after start and before the screen is built, so it is the map
		// screen that finds no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MYTToursFragmentActivity locations = Robolectric.buildActivity(MYTToursFragmentActivity.class,
				new Intent().setClass(app, MYTToursFragmentActivity.class)).setup().get();
		AppHost.runUntil("the map", () -> true);
		DialogFragment dialog = (DialogFragment) locations.getSupportFragmentManager().findFragmentByTag("MAP_DIALOG");
		assertTrue(dialog.getDialog().isShowing());
		assertTrue(AppHost.texts(dialog.getDialog().getWindow().getDecorView())
				.contains(app.getString(R.string.you_need_an_internet_connection_to_use_online_maps)));
		// The dialog only informs the user; the screen stays open behind it.
		assertFalse(locations.isFinishing());
	}

	@Test
	public void locationsKeepTheirPinsWhenTheDeviceTurnsOrTheScreenIsMadeAgain() throws Exception {
		AppHost.prepare();
		AppHost.start();
		// Without the server, the catalogue is the one seeded at start, which gives three pins
		// here.
		ActivityController<MYTToursFragmentActivity> controller = startLocations();
		// Turning is handled by the activity; night mode makes it again, with the retained map fragment.
		for (String change : new String[] {"+land", "+night"}) {
			// A leading "+" adds to the current qualifiers, so the second pass runs in landscape
			// and in night mode together.
			RuntimeEnvironment.setQualifiers(change);
			controller.configurationChange();
			// The activity is read through controller.get() on each pass because a configuration
			// change can replace the instance.
			GoogleMap map = ((MapView) controller.get().findViewById(R.id.map)).getMap();
			assertEquals(1, map.getTileOverlays().size());
			assertEquals(3, map.getMarkers().size());
			// Clicking the first pin's info window must still start the summary screen after the
			// change. This shows that the rebuilt map keeps its click handling as well as its
			// pins.
			map.clickInfoWindow(map.getMarkers().get(0));
			assertEquals(TourSummaryActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void locationsShowAnEmptyMapWithoutToursAndCloseWithoutACatalogue() throws Exception {
		AppHost.prepare();
		AppHost.start();
		// The file is written after start so that it replaces the seeded catalogue.
		File updates = OperationalUpdates.getJsonFile(app);
		// "[]" is a catalogue with no tours: both screens must open with no pins rather than
		// close.
		FileUtils.writeStringToFile(updates, "[]", "UTF-8");
		LocationsActivity osmdroid = Robolectric.buildActivity(LocationsActivity.class).setup().get();
		// The osmdroid map is the first child of map_container.
		org.osmdroid.views.MapView osmdroidMap = (org.osmdroid.views.MapView) ((ViewGroup) osmdroid.findViewById(R.id.map_container)).getChildAt(0);
		// Overlay 0 is the pin overlay; it exists but has no items.
		assertEquals(0, ((ItemizedIconOverlay<?>) osmdroidMap.getOverlayManager().get(0)).size());
		MYTToursFragmentActivity locations = startLocations().get();
		AppHost.runUntil("the map", () -> true);
		assertEquals(0, ((MapView) locations.findViewById(R.id.map)).getMap().getMarkers().size());
		assertFalse(osmdroid.isFinishing() || locations.isFinishing());

		// The assertTrue confirms the file existed. Once it is gone there is no catalogue, and
		// each screen finishes during its own setup.
		assertTrue(updates.delete());
		assertTrue(Robolectric.buildActivity(LocationsActivity.class).setup().get().isFinishing());
		assertTrue(startLocations().get().isFinishing());
	}

	/** The locations tab's activity, as the tab starts it. */
	private ActivityController<MYTToursFragmentActivity> startLocations() {
		// setup() runs the whole start-up, through to visible, and returns the controller so that
		// callers can later change its configuration.
		return Robolectric.buildActivity(MYTToursFragmentActivity.class,
				new Intent().setClass(app, MYTToursFragmentActivity.class)).setup();
	}

	@Test
	public void toursAllWithoutAPlaceGiveOnePinAndTheMapStaysAtItsCentre() throws Exception {
		AppHost.prepare();
		AppHost.start();
		File updates = OperationalUpdates.getJsonFile(app);
		// Every coordinate becomes 0, e.g. "\"latitude\": 48.216" turns into "\"latitude\": 0".
		// The pattern needs exactly one space after the colon, followed by digits, minus signs or
		// dots.
		FileUtils.writeStringToFile(updates, FileUtils.readFileToString(updates, "UTF-8")
				.replaceAll("\"(latitude|longitude)\": [-0-9.]+", "\"$1\": 0"), "UTF-8");
		MYTToursFragmentActivity locations = Robolectric.buildActivity(MYTToursFragmentActivity.class,
				new Intent().setClass(app, MYTToursFragmentActivity.class)).setup().get();
		AppHost.runUntil("the map", () -> true);
		GoogleMap map = ((MapView) locations.findViewById(R.id.map)).getMap();
		// Tours that all have no place produce a single pin.
		assertEquals(1, map.getMarkers().size());
		// The camera keeps zoom 18 exactly (delta 0) rather than fitting the view to the pins.
		assertEquals(18, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void osmdroidLocationsOffersAChooserWhereToursShareAPlace() throws Exception {
		AppHost.prepare();
		AppHost.start();
		// A catalogue where the river walk starts where the old town walk does.
		File updates = OperationalUpdates.getJsonFile(app);
		// The replace calls change every occurrence of the text "48.216," and "16.385,". Those
		// values become "48.2085," and "16.3731,", which puts the river walk on the old town
		// walk's spot.
		FileUtils.writeStringToFile(updates, FileUtils.readFileToString(updates, "UTF-8")
				.replace("48.216,", "48.2085,").replace("16.385,", "16.3731,"), "UTF-8");
		LocationsActivity locations = Robolectric.buildActivity(LocationsActivity.class).setup().get();
		org.osmdroid.views.MapView map = (org.osmdroid.views.MapView) ((ViewGroup) locations.findViewById(R.id.map_container)).getChildAt(0);
		// The cast is unchecked; overlay 0 is taken to be the pin overlay of BalloonOverlayItem.
		ItemizedIconOverlay<BalloonOverlayItem> pins = (ItemizedIconOverlay<BalloonOverlayItem>) map.getOverlayManager().get(0);
		Map<String, BalloonOverlayItem> byTitle = new TreeMap<String, BalloonOverlayItem>();
		for (int i = 0; i < pins.size(); i++) {
			// mTitle is read straight from the field; the sorted map orders the titles for the
			// check below.
			byTitle.put(pins.getItem(i).mTitle, pins.getItem(i));
		}
		// The two tours at one place merge into a single pin titled with their count, "2 " plus
		// the teaser. The TreeMap sorts that title before "Vineyard Hike" because a digit sorts
		// before a letter.
		assertEquals("[2 " + app.getString(R.string.multiple_tours_teaser) + ", Vineyard Hike]", byTitle.keySet().toString());

		// A pin holding one tour starts that tour's screen directly.
		tap(pins, byTitle.get("Vineyard Hike"), map);
		assertEquals("Vineyard Hike", ((Tour) shadowOf(locations).getNextStartedActivity().getParcelableExtra("tour")).getName());
		tap(pins, byTitle.get("2 " + app.getString(R.string.multiple_tours_teaser)), map);
		// A pin holding several tours opens a chooser instead.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tour_select_dialog_title), shadowOf(chooser).getTitle().toString());
		// Item 1, the second entry, is "River Audio Walk". Its summary is the screen that gets
		// started.
		shadowOf(chooser).clickOnItem(1);
		Intent summary = shadowOf(locations).getNextStartedActivity();
		assertEquals(TourSummaryActivity.class.getName(), summary.getComponent().getClassName());
		assertEquals("River Audio Walk", ((Tour) summary.getParcelableExtra("tour")).getName());

		int zoom = map.getZoomLevel();
		locations.findViewById(R.id.zoom_in).performClick();
		// The zoom level is read only after the animation ends; before that it would still show
		// the old level.
		TourMapTest.zoomAnimationEnds(map);
		assertEquals(zoom + 1, map.getZoomLevel());
		// Panned to a pin: a fix outside the area leaves the map as it is.
		map.getController().setCenter(byTitle.get("Vineyard Hike").mGeoPoint);
		Location far = new Location(LocationManager.GPS_PROVIDER);
		far.setLatitude(51.5);
		far.setLongitude(-0.12);
		// A last known GPS fix at 51.5, -0.12 lies outside the map's area.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, far);
		locations.findViewById(R.id.toggle_current_location).performClick();
		// The current-location toggle reports outside_map_area and keeps the zoom, and so the
		// view, from the earlier zoom-in.
		assertEquals(app.getString(R.string.outside_map_area), ShadowToast.getTextOfLatestToast());
		assertEquals(zoom + 1, map.getZoomLevel());
	}

	/** A tap on the pin shows its balloon; a tap on the balloon acts on the pin. */
	private static void tap(ItemizedIconOverlay<BalloonOverlayItem> pins, BalloonOverlayItem pin,
			org.osmdroid.views.MapView map) {
		// The overlay's gesture listener is read by reflection so that the single tap can be sent
		// straight to it, with index 0, instead of through a screen position.
		ItemizedIconOverlay.OnItemGestureListener<BalloonOverlayItem> listener =
				ReflectionHelpers.getField(pins, "mOnItemGestureListener");
		listener.onItemSingleTapUp(0, pin);
		// The balloon only exists after the tap above, so it has to be looked up afterwards.
		View balloon = map.findViewById(R.id.balloon_inner_layout);
		// A DOWN then an UP at (1, 1), both at time 0, make a click on the balloon. The click acts
		// on the pin, either starting a tour or opening the chooser.
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
