/*
 * Robolectric tests of the tours list. Each test launches the app, takes the intent that the
 * "tours" tab holds, builds a fresh ToursListActivity from it and checks the rows' texts and badge
 * visibilities. Tests steer what the list shows through whether and when a TourServer runs, its
 * data folder (a temporary copy whose catalogue or credentials a test may edit), the external
 * storage state and tours written straight into the provider. openList builds a new activity on
 * every call, so one tab intent can be opened several times to observe a later refresh. The server
 * field is the only state shared with tearDown, which stops whatever server a test started.
 */
package com.alsanix.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alsanix.android.activity.ToursListActivity;
import com.alsanix.android.activity.TourSummaryActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.Tour;
import com.alsanix.android.state.UpdatesState;
import com.alsanix.android.util.TourUtils;
import com.alsanix.android.widget.TourJsonAdapter;
import com.alsanix.stubs.TourServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tours tab: the catalogue refreshed from the tour server, its rows, groups and fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class ToursListTest {

	/**
	 * Gives each test a fresh folder, removed afterwards, so edited server data never touches
	 * stubs/tour-server, which other tests serve directly.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Set only by tests that start a server; it stays null in the others.
	 */
	private TourServer server;

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void tabListsTheServerCatalogue() throws Exception {
		// Started before the app launches, on the unedited data, so the first list already gets
		// the server's catalogue.
		server = AppHost.startServer(new File("stubs/tour-server"));
		ToursListActivity tab = openList(startApp());
		ListView list = tab.getListView();
		// names puts '|' after every row, the last one included; "Day Trips" is a group row,
		// opened further down.
		assertEquals("Old Town Walk|River Audio Walk|Castle Tour|Day Trips|", names(list));
		// Child indexes equal adapter positions here only because openList waits until every row
		// is laid out.
		View oldTown = list.getChildAt(0), river = list.getChildAt(1), castle = list.getChildAt(2);
		assertEquals("1:30", text(oldTown, R.id.tour_list_item_duration));
		assertEquals("3", text(oldTown, R.id.tour_list_item_points));
		assertEquals("Free", text(oldTown, R.id.tour_list_item_price));
		assertEquals(View.INVISIBLE, oldTown.findViewById(R.id.tour_list_item_headphones).getVisibility());
		assertEquals(View.VISIBLE, river.findViewById(R.id.tour_list_item_headphones).getVisibility());
		// The billing stand-in gives no SKU details: the paid tour keeps the price placeholder.
		assertEquals("!", text(castle, R.id.tour_list_item_price));
		// The placeholder is read by reflection and compared by identity, because WebImageCache
		// hands out its placeholder object itself while a fetch runs; the cover counts as loaded
		// once the view holds any other drawable.
		final Object placeholder = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mPlaceholder");
		final ImageView cover = castle.findViewById(R.id.tour_list_item_icon);
		// The cover is fetched on a background thread and set through a bus message posted to the
		// main thread, so the test must keep running until the drawable changes.
		AppHost.runUntil("the cover image", () -> cover.getDrawable() != placeholder);

		// Robolectric records started activities instead of launching them; getNextStartedActivity
		// removes the intent it returns, so the later call finds only the group's intent.
		list.performItemClick(castle, 2, list.getItemIdAtPosition(2));
		Intent summary = shadowOf(tab).getNextStartedActivity();
		assertEquals(TourSummaryActivity.class.getName(), summary.getComponent().getClassName());
		assertEquals("Castle Tour", ((Tour) summary.getParcelableExtra("tour")).getName());

		// Clicking the group row starts the list again with PARENT_ID_EXTRA instead of opening a
		// summary; with getLongExtra's default of 0, a missing extra fails the comparison with
		// 200.
		list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
		Intent group = shadowOf(tab).getNextStartedActivity();
		assertEquals(200L, group.getLongExtra(ToursListActivity.PARENT_ID_EXTRA, 0));
		assertEquals("Vineyard Hike|", names(openList(group).getListView()));
	}

	@Test
	public void failedRefreshShowsTheFileOnDiskAndIsRetried() throws Exception {
		// No server runs yet, so the list can only come from what is already on disk.
		Intent tabIntent = startApp();
		// No server: the seed catalogue, without the server's new Castle Tour.
		assertEquals("Old Town Walk|River Audio Walk|Day Trips|", names(openList(tabIntent).getListView()));
		// Server up, but the app's token refused (401): still the file on disk.
		File data = copyOfServerData();
		// TourServer compares the request's Basic header with the Base64 of this file's "<app
		// id>:<token>". Keeping 537 but changing the token makes the server expect something the
		// app does not send, so it answers 401.
		File credentials = new File(data, "credentials.txt");
		// Kept so the valid token can be put back before the last open.
		String token = FileUtils.readFileToString(credentials, StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(credentials, "537:another-token", StandardCharsets.UTF_8);
		// Started only after launch, so it is the next list open that meets the refusing server.
		server = AppHost.startServer(data);
		// The refused response leaves the rows exactly as they were with no server.
		assertEquals("Old Town Walk|River Audio Walk|Day Trips|", names(openList(tabIntent).getListView()));
		assertFalse(MyToursApplication.hasCheckedForAnUpdate());
		// Failed checks leave the once-per-process refresh to a later list.
		FileUtils.writeStringToFile(credentials, token, StandardCharsets.UTF_8);
		// This is a third activity from the same tab intent; with the original credentials back,
		// its refresh adds Castle Tour, which only the server's catalogue has.
		assertEquals("Old Town Walk|River Audio Walk|Castle Tour|Day Trips|", names(openList(tabIntent).getListView()));
	}

	@Test
	public void aFailedLoadListsTheStoredCatalogue() throws Exception {
		// The card is removed only after launch, so the launch runs with storage present and only
		// the list's own load runs without it.
		Intent tabIntent = startApp();
		// The SD card is gone: the tours' packages can't be looked up, the stored catalogue still lists.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("Old Town Walk|River Audio Walk|Day Trips|", names(openList(tabIntent).getListView()));
	}

	@Test
	public void storedToursAndPackagesMergeIntoTheRows() throws Exception {
		File data = copyOfServerData();
		// Both edits are plain text replaces, so they change every match and silently change
		// nothing if spacing or field order differ. The test relies on only Castle Tour having
		// "position": 3 and that exact pair of 0 days and 2 hours; a miss shows up later as a
		// wrong order or duration.
		File catalogue = new File(data, "catalogue.json");
		// Castle Tour moved to the top and made two days long.
		FileUtils.writeStringToFile(catalogue, FileUtils.readFileToString(catalogue, StandardCharsets.UTF_8)
				.replace("\"position\": 3,", "\"position\": 0,")
				.replace("\"length_days\": 0,\n  \"length_hours\": 2,", "\"length_days\": 2,\n  \"length_hours\": 1,"),
				StandardCharsets.UTF_8);
		// Here the server runs before launch, so the list gets the edited catalogue.
		server = AppHost.startServer(data);
		Intent tabIntent = startApp();
		// Tours 101 (version 2, as listed) and 102 (version 1, the catalogue has 2) stored with their packages.
		for (int i = 0; i < 2; i++) {
			Tour tour = new Tour();
			tour.setId(101 + i);
			tour.setType("tour");
			tour.setVersion(2 - i);
			// The tours are stored under 537, the app id also written in credentials.txt, before
			// openList so that the list's load finds them.
			MyToursApplication.getProviderUtils().insertTour(tour, 537);
			// The package file is left empty because only its existence is set up. createNewFile
			// returns false if the file already exists, which fails the test here rather than
			// later.
			assertTrue(TourUtils.latestNormativeTourFile(tour).createNewFile());
		}
		ListView list = openList(tabIntent).getListView();
		assertEquals("Castle Tour|Old Town Walk|River Audio Walk|Day Trips|", names(list));
		View castle = list.getChildAt(0), oldTown = list.getChildAt(1), river = list.getChildAt(2);
		// Stored tours hide their price, while Castle Tour, which is not stored, keeps its price.
		// Only 102 shows the update badge, because it is stored at version 1 while the catalogue
		// lists version 2.
		assertEquals(View.INVISIBLE, oldTown.findViewById(R.id.tour_list_item_price).getVisibility());
		assertEquals(View.INVISIBLE, oldTown.findViewById(R.id.tour_list_item_update_available).getVisibility());
		assertEquals(View.INVISIBLE, river.findViewById(R.id.tour_list_item_price).getVisibility());
		assertEquals(View.VISIBLE, river.findViewById(R.id.tour_list_item_update_available).getVisibility());
		assertEquals(View.VISIBLE, castle.findViewById(R.id.tour_list_item_price).getVisibility());
		// 2 days and 1 hour read "2 days, 1 hour", unlike the "1:30" shown for Old Town Walk in
		// the first test.
		assertEquals("2 days, 1 hour", text(castle, R.id.tour_list_item_duration));
	}

	@Test
	public void aRowReusedForACachedCoverKeepsItWhenTheEarlierCoverArrives() throws Exception {
		server = AppHost.startServer(new File("stubs/tour-server"));
		ToursListActivity tab = openList(startApp());
		final Object placeholder = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mPlaceholder");
		final ImageView castleCover = tab.getListView().getChildAt(2).findViewById(R.id.tour_list_item_icon);
		// Castle Tour's cover is loaded first so that the cache holds it for the adapter below.
		AppHost.runUntil("the cover image", () -> castleCover.getDrawable() != placeholder);
		// A row shows Vineyard Hike, whose cover is not loaded yet, and is then reused for Castle Tour.
		Tour vineyard = UpdatesState.getToursForParent(tab, 200L).get(0);
		TourJsonAdapter adapter = new TourJsonAdapter(tab, 0, Arrays.asList(vineyard, (Tour) tab.getListView().getItemAtPosition(2)),
				MyToursApplication.get(tab).getCache());
		// Vineyard Hike's cover is missing, so this new row shows the placeholder while a fetch
		// begins.
		View row = adapter.getView(0, null, tab.getListView());
		// The same row is passed back as convertView for Castle Tour, whose cover the cache
		// returns at once.
		adapter.getView(1, row, tab.getListView());
		// This fresh view only signals when Vineyard Hike's cover arrives, now that the first row
		// belongs to Castle Tour.
		final ImageView vineyardCover = adapter.getView(0, null, tab.getListView()).findViewById(R.id.tour_list_item_icon);
		AppHost.runUntil("Vineyard Hike's cover", () -> vineyardCover.getDrawable() != placeholder);
		// When the Vineyard Hike fetch ends, its message reaches every listener for that URL; the
		// reused row must still hold the very Castle Tour drawable.
		assertSame(castleCover.getDrawable(), ((ImageView) row.findViewById(R.id.tour_list_item_icon)).getDrawable());
	}

	/** Runs the launcher until its tabs show; returns the intent the tours tab starts its list with. */
	private static Intent startApp() throws Exception {
		TabHost tabs = AppHost.start().getTabHost();
		// Shadow.extract gives Robolectric's ShadowTabSpec, whose content intent is the one set
		// for the "tours" tab; the tab's own activity is never used.
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(tabs).getSpecByTag("tours"))).getContentAsIntent();
	}

	/** Starts the list as the tab (or a group row) does and runs until its rows show and loading is over. */
	private static ToursListActivity openList(Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible; each call builds a
		// new instance, so reopening an intent repeats the load.
		final ToursListActivity activity = Robolectric.buildActivity(ToursListActivity.class, intent).setup().get();
		// The wait needs some rows, every adapter row laid out so that names sees them all, and
		// the progress dialog no longer showing. A list meant to be empty never meets the first
		// condition, and mProgressDialog must be set by the time setup returns.
		AppHost.runUntil("the tours", () -> activity.getListView().getChildCount() > 0
				&& activity.getListView().getChildCount() == activity.getListView().getCount()
				&& !((Dialog) ReflectionHelpers.getField(activity, "mProgressDialog")).isShowing());
		return activity;
	}

	private File copyOfServerData() throws Exception {
		// newFolder throws if the folder already exists, so each test can call this at most once.
		File data = temp.newFolder("tour-server");
		FileUtils.copyDirectory(new File("stubs/tour-server"), data);
		return data;
	}

	/**
	 * Only laid-out children are read; for example, rows "A" and "B" give "A|B|", and no rows give
	 * "".
	 */
	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.append(text(list.getChildAt(i), R.id.tour_list_item_name)).append('|');
		}
		return names.toString();
	}

	private static String text(View row, int id) {
		// The row must hold a TextView under that id; a missing view fails with a
		// NullPointerException.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
