/*
 * Tests taking a tour: stop pages and their HTML, the image strip and gallery, audio, the stop
 * list, the tour map and its result, information-only stops, tours without stops, and staying on
 * or resetting the page. installedTour starts the app and writes the zipped sample tour where it
 * is installed from. It then runs InstallTourAction until that reports COMPLETE and reads the tour
 * back from the provider. tourStarted gives the media player the audio's length, turns the offline
 * map on, and builds TourActivity from a parcelled intent. It then waits for the stop label. The
 * other helpers read labels, pages and texts, or run the main looper for a given time.
 */
package com.alsanix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.action.AbstractTourAction;
import com.alsanix.android.action.InstallTourAction;
import com.alsanix.android.activity.ImageGalleryActivity;
import com.alsanix.android.activity.MYTTourFragmentActivity;
import com.alsanix.android.activity.TourActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.content.Point;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.state.UpdatesState;
import com.alsanix.android.util.FileUtils;
import com.alsanix.android.util.TourUtils;
import com.alsanix.android.widget.TouchImageView;
import com.alsanix.stubs.TourServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taking a tour: stop pages, images, gallery, audio, stop list and the tour map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourActivityTest {

	/**
	 * The folders hold edited copies of the sample tours; JUnit deletes them after each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void setUp() {
		// Every test starts from a prepared host; installedTour then calls start.
		AppHost.prepare();
	}

	/** The app started from its launcher, then the sample tour installed as the summary installs it. */
	static Tour installedTour(long id) throws Exception {
		// The default package is made from stubs/tour-server/tours/<id>.
		return installedTour(id, new File("stubs/tour-server/tours/" + id));
	}

	/** The same, with the tour's package made from the given folder. */
	static Tour installedTour(long id, File folder) throws Exception {
		AppHost.start();
		Context context = RuntimeEnvironment.getApplication();
		Tour tour = null;
		for (Tour t : UpdatesState.get(context)) {
			// The loop keeps the last catalogue tour with this id. If none matches, tour stays
			// null.
			tour = t.getId() == id ? t : tour;
		}
		// The zipped folder is written to the file TourUtils names for this tour, which the
		// install action then installs.
		org.apache.commons.io.FileUtils.writeByteArrayToFile(TourUtils.latestNormativeTourFile(tour), TourServer.zip(folder));
		final List<Integer> states = new ArrayList<>();
		// The handler runs on the main looper and records each message's arg1, the action's state.
		new InstallTourAction(context, tour, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				states.add(msg.arg1);
			}
		}).run();
		// The install is done once COMPLETE has been reported.
		AppHost.runUntil("the install", () -> states.contains(AbstractTourAction.COMPLETE));
		// The tour is read back from the provider so that it carries the data the install stored.
		return MyToursProviderUtils.Factory.get(context).getTour(id);
	}

	/** TourActivity as the summary's Start opens it, with its stops loaded. */
	static TourActivity startTour(Tour tour) throws Exception {
		return tourStarted(tour).get();
	}

	static ActivityController<TourActivity> tourStarted(Tour tour) throws Exception {
		// The host's part: Robolectric's media player plays no file; it is told a length (1:30) for the
		// sample audio's path.
		String audio = FileUtils.getTourStorageFolder() + "/102/attachments/6001/stop1.wav";
		// The length is given in milliseconds: 90000 ms is 1:30, the "01:30" the audio test
		// expects.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(90000, 0));
		// Start turns the offline map on before it opens the tour.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_map_offline", true).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourActivity.class)
				.putExtra("tour", (Parcelable) tour);
		// Robolectric gets the parcelled copy, so the Tour extra is rebuilt from the parcel as it
		// is on a device.
		ActivityController<TourActivity> controller = Robolectric.buildActivity(TourActivity.class, delivered(intent)).setup();
		// The stop label is empty until the stops have loaded.
		AppHost.runUntil("the stops", () -> label(controller.get()).length() > 0);
		return controller;
	}

	/** The intent as the system hands it to the started activity: written to a parcel and read back. */
	static Intent delivered(Intent intent) {
		// The intent is written to a parcel and read back; the read position must be reset to 0
		// first. The copy holds extras made by their CREATORs, not the objects that were put in.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** The map button's intent, as the tour screen starts it. */
	static Intent mapStarted(Activity tour) {
		// The map is started for a result; the returned intent is the request that receiveResult
		// needs.
		tour.findViewById(R.id.toggle_tour_map).performClick();
		return shadowOf(tour).getNextStartedActivityForResult().intent;
	}

	static String label(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tour_stop_count)).getText().toString();
	}

	/** A stop's page: the pager gives each page its index as id. */
	static View page(Activity activity, int index) {
		// Because each page's id is its index, page 0 is the view with id 0 inside tour_points.
		return activity.findViewById(R.id.tour_points).findViewById(index);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void idle(long millis) {
		// The main looper's clock moves forward by millis, and the tasks that fall due in that
		// time run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void takesTheTourStopByStopAndOnTheMap() throws Exception {
		TourActivity tour = startTour(installedTour(101));
		// The tour has three stops, and it opens at the first.
		assertEquals("Stop 1 of 3", label(tour));
		View first = page(tour, 0);
		// The page's description is the last HTML loaded into its WebView.
		String html = shadowOf((WebView) first.findViewById(R.id.point_description)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains(tour.getString(R.string.default_css)) && html.contains("custom_stop.css")
				&& html.contains("<span class=\"stop_title\">Cathedral Square</span>")
				&& html.contains("The square around the cathedral"));

		// The image strip, then the full-screen gallery on its images.
		assertEquals("1 of 2", text(first, R.id.point_images_total));
		// The strip counts "n of total"; next moves from image 1 to image 2.
		first.findViewById(R.id.point_images_next).performClick();
		assertEquals("2 of 2", text(first, R.id.point_images_total));
		first.findViewById(R.id.point_images_full).performClick();
		Intent galleryIntent = shadowOf(tour).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
		// The gallery is built from the parcelled intent. Its own counter starts at 1 even though
		// the strip showed image 2.
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, delivered(galleryIntent)).setup().get();
		assertEquals("1 of 2", text(gallery.getWindow().getDecorView(), R.id.image_position));
		assertEquals("Cathedral front - Drawing: sample data", text(gallery.getWindow().getDecorView(), R.id.selected_image_caption));
		TouchImageView image = gallery.findViewById(R.id.image);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		((ViewPager) gallery.findViewById(R.id.image_pager)).setCurrentItem(1);
		assertEquals("2 of 2", text(gallery.getWindow().getDecorView(), R.id.image_position));
		assertEquals("The square - Drawing: sample data", text(gallery.getWindow().getDecorView(), R.id.selected_image_caption));

		// Next / previous, then the stop list.
		tour.findViewById(R.id.toolbar_next).performClick();
		assertEquals("Stop 2 of 3", label(tour));
		tour.findViewById(R.id.toolbar_previous).performClick();
		assertEquals("Stop 1 of 3", label(tour));
		tour.findViewById(R.id.toolbar_list_points).performClick();
		// The looper runs for a second so the list's switch can finish before the list is read.
		idle(1000);
		ListView list = tour.findViewById(R.id.tour_points_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The rows' texts are joined, with newlines shown as "|". Each numbered stop is "n - "
		// followed by its name.
		assertEquals("1 - |Cathedral Square|2 - |Market Lane|3 - |Old Fountain|", AppHost.texts(list).replace('\n', '|'));
		// Row 2 is the third stop, so the pager moves to "Stop 3 of 3" and is shown again.
		shadowOf(list).performItemClick(2);
		idle(1000);
		assertEquals("Stop 3 of 3", label(tour));
		assertEquals(View.VISIBLE, tour.findViewById(R.id.tour_points).getVisibility());

		// The map: started for a result with the tour, its stops and the current stop.
		tour.findViewById(R.id.toggle_tour_map).performClick();
		ShadowActivity.IntentForResult forMap = shadowOf(tour).getNextStartedActivityForResult();
		assertEquals(TourActivity.SHOW_POINT_ON_MAP_REQUEST_CODE, forMap.requestCode);
		// The current stop sent to the map is the one just selected, Old Fountain.
		assertEquals("Old Fountain", forMap.intent.<Point>getParcelableExtra("current_point").getName());
		MYTTourFragmentActivity mapActivity = Robolectric.buildActivity(MYTTourFragmentActivity.class, delivered(forMap.intent)).setup().get();
		idle(100);
		GoogleMap map = ((MapView) mapActivity.findViewById(R.id.map)).getMap();
		StringBuilder markers = new StringBuilder();
		for (Marker marker : map.getMarkers()) {
			markers.append(marker.getTitle()).append('|');
		}
		assertEquals("Cathedral Square|Market Lane|Old Fountain|", markers.toString());
		// One polyline joins the three stops.
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
		// A tile is found at zoom 15 because tourStarted turned the offline map on.
		assertNotNull(map.getTileOverlays().get(0).getTileProvider().getTile(17873, 11362, 15));
		float zoom = map.getCameraPosition().zoom;
		assertTrue("zoom " + zoom, zoom >= 15 && zoom <= 16);

		// Online / offline, and with no connection a dialog says so.
		View network = mapActivity.findViewById(R.id.network_imagebutton);
		// From offline, a click on the network button sets pref_map_offline to false.
		network.performClick();
		assertEquals(false, PreferenceManager.getDefaultSharedPreferences(mapActivity).getBoolean("pref_map_offline", true));
		shadowOf((ConnectivityManager) mapActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, a further click shows the MAP_DIALOG fragment with the
		// connection message.
		network.performClick();
		idle(100);
		DialogFragment dialog = (DialogFragment) mapActivity.getSupportFragmentManager().findFragmentByTag("MAP_DIALOG");
		assertEquals(tour.getString(R.string.you_need_an_internet_connection_to_use_online_maps),
				text(dialog.getDialog().getWindow().getDecorView(), R.id.message_textview));

		// Picking a stop's info window returns it, and the tour shows that stop.
		map.clickInfoWindow(map.getMarkers().get(1));
		assertTrue(mapActivity.isFinishing());
		shadowOf(tour).receiveResult(forMap.intent, Activity.RESULT_OK, shadowOf(mapActivity).getResultIntent());
		assertEquals("Stop 2 of 3", label(tour));
	}

	@Test
	public void audioPlaysPausesAndSeeks() throws Exception {
		TourActivity tour = startTour(installedTour(102));
		View player = page(tour, 0).findViewById(R.id.audio_player);
		// The length comes from the 90000 ms given in tourStarted.
		assertEquals("01:30", text(player, R.id.audio_length));
		player.findViewById(R.id.audio_play_pause).performClick();
		// After 2200 ms of play the position shows 00:02, since the seconds are cut, not rounded.
		idle(2200);
		assertEquals("00:02", text(player, R.id.audio_current_position));
		player.findViewById(R.id.audio_play_pause).performClick();
		idle(2000);
		// While paused, 2000 ms more leave the position at 00:02.
		assertEquals("00:02", text(player, R.id.audio_current_position));
		// A drag on the seek bar to 0:30 plays from there.
		SeekBar bar = player.findViewById(R.id.audio_seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// Progress is in milliseconds: 30000 is 0:30, and 1200 ms of play after the release show
		// 00:31.
		bar.setProgress(30000);
		drag.onStopTrackingTouch(bar);
		idle(1200);
		assertEquals("00:31", text(player, R.id.audio_current_position));
		// Held still at 1:00 for a second before the release: it still plays from there.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(60000);
		// The bar is held at 60000 for a second before the release, and 1200 ms after it the
		// position is 01:01. The time held does not count towards the play.
		idle(1000);
		drag.onStopTrackingTouch(bar);
		idle(1200);
		assertEquals("01:01", text(player, R.id.audio_current_position));
	}

	@Test
	public void aStopNotOnTheMapIsInformationWithoutNumberOrMarker() throws Exception {
		File folder = temp.newFolder("101");
		org.apache.commons.io.FileUtils.copyDirectory(new File("stubs/tour-server/tours/101"), folder);
		File point = new File(folder, "point_2.xml");
		// Stop 2 gets coordinates 0, 0 and stop number 0. That makes it an information page: no
		// number in the label or list, and no map marker.
		org.apache.commons.io.FileUtils.writeStringToFile(point, org.apache.commons.io.FileUtils.readFileToString(point, "UTF-8")
				.replaceAll("<lat>.*</lat>", "<lat>0</lat>").replaceAll("<lng>.*</lng>", "<lng>0</lng>")
				.replace("<stop-number>2", "<stop-number>0"), "UTF-8");
		// The edited copy is installed in place of the sample folder.
		TourActivity tour = startTour(installedTour(101, folder));
		tour.findViewById(R.id.toolbar_next).performClick();
		assertEquals(tour.getString(R.string.information), label(tour));
		((ViewPager) tour.findViewById(R.id.tour_points)).setCurrentItem(2);
		// Pages can be reached directly through the pager, and the label follows each page.
		assertEquals("Stop 3 of 3", label(tour));
		((ViewPager) tour.findViewById(R.id.tour_points)).setCurrentItem(1);
		assertEquals(tour.getString(R.string.information), label(tour));
		tour.findViewById(R.id.toolbar_list_points).performClick();
		idle(1000);
		// The information stop's row has no "n - " line.
		assertEquals("1 - |Cathedral Square|Market Lane|3 - |Old Fountain|",
				AppHost.texts(tour.findViewById(R.id.tour_points_list)).replace('\n', '|'));
		// On the map it has no marker.
		tour.findViewById(R.id.toggle_tour_map).performClick();
		MYTTourFragmentActivity mapActivity = Robolectric.buildActivity(MYTTourFragmentActivity.class,
				delivered(shadowOf(tour).getNextStartedActivity())).setup().get();
		GoogleMap map = ((MapView) mapActivity.findViewById(R.id.map)).getMap();
		// Only the two stops with a place get markers.
		assertEquals(2, map.getMarkers().size());
	}

	@Test
	public void aStopWithImagesOpensWhenTheStorageIsGone() throws Exception {
		TourActivity tour = startTour(installedTour(101));
		tour.findViewById(R.id.toolbar_next).performClick();
		// Two nexts reach stop 3, so going back makes the first stop's page again.
		tour.findViewById(R.id.toolbar_next).performClick();
		// The first stop's page is made again, with its two images, after the SD card is taken out.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tour.findViewById(R.id.toolbar_previous).performClick();
		tour.findViewById(R.id.toolbar_previous).performClick();
		// The page still opens with storage removed, and the label reads as usual.
		assertEquals("Stop 1 of 3", label(tour));
	}

	@Test
	public void aTourWithoutStopsOpensWithNone() throws Exception {
		File folder = temp.newFolder("102");
		// Only tour.xml is copied, so the installed tour has no stops.
		org.apache.commons.io.FileUtils.copyFile(new File("stubs/tour-server/tours/102/tour.xml"), new File(folder, "tour.xml"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourActivity.class)
				.putExtra("tour", (Parcelable) installedTour(102, folder));
		TourActivity tour = Robolectric.buildActivity(TourActivity.class, delivered(intent)).setup().get();
		// The wait goes on until the most recently shown dialog has closed.
		AppHost.runUntil("the tour", () -> !ShadowDialog.getLatestDialog().isShowing());
		// The pager has no pages at all.
		assertEquals(0, ((ViewPager) tour.findViewById(R.id.tour_points)).getChildCount());
	}

	@Test
	public void theMapsStopIsShownAtItsPage() throws Exception {
		TourActivity tour = startTour(installedTour(101));
		// The last stop (position 3 is page 2), then a cancelled map leaves the page.
		shadowOf(tour).receiveResult(mapStarted(tour), Activity.RESULT_OK, new Intent().putExtra("point_pos", 3));
		assertEquals("Stop 3 of 3", label(tour));
		assertEquals(2, ((ViewPager) tour.findViewById(R.id.tour_points)).getCurrentItem());
		// A cancelled result carries no data, and the page stays at stop 3.
		shadowOf(tour).receiveResult(mapStarted(tour), Activity.RESULT_CANCELED, null);
		assertEquals("Stop 3 of 3", label(tour));
	}

	@Test
	public void aTourStartedAfterAnotherOpensAtItsFirstStopAndKeepsItsPageWhenTurned() throws Exception {
		// Both tours are installed before either is opened.
		Tour longer = installedTour(101);
		Tour shorter = installedTour(102);
		TourActivity first = startTour(longer);
		first.findViewById(R.id.toolbar_next).performClick();
		first.findViewById(R.id.toolbar_next).performClick();
		assertEquals("Stop 3 of 3", label(first));
		// The first tour is left at stop 3 by going back.
		first.onBackPressed();
		// The other tour opens at its own first stop, not at page 3.
		assertEquals("Stop 1 of 2", label(startTour(shorter)));
		ActivityController<TourActivity> again = tourStarted(longer);
		// Opening the longer tour again starts at stop 1, not at the stop it was left on.
		assertEquals("Stop 1 of 3", label(again.get()));
		again.get().findViewById(R.id.toolbar_next).performClick();
		// After the activity is recreated, the stops are waited for again, and the page moved to
		// before it, stop 2, is kept.
		again.recreate();
		AppHost.runUntil("the stops", () -> label(again.get()).length() > 0);
		assertEquals("Stop 2 of 3", label(again.get()));
	}
}
