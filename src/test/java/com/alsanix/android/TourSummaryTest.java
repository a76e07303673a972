/*
 * Drives the tours list and a tour's summary against a stub tour server fed from a data folder. It
 * checks what the summary shows and how download, pause, resume, purchase, update and install
 * behave. Each test starts the app with startApp, which prepares it, starts the server on the
 * given data and keeps it in server so stopServer can stop it afterwards. openList and openSummary
 * start those screens the way the app would, then wait on the main looper until the catalogue or
 * the tour controls are ready. Progress is followed through the download_state text with a
 * Recorder, or through Handler messages whose arg1 carries a status.
 */
package com.alsanix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.action.AbstractTourAction;
import com.alsanix.android.action.InstallTourAction;
import com.alsanix.android.activity.MyToursActivity;
import com.alsanix.android.activity.TourActivity;
import com.alsanix.android.activity.TourSummaryActivity;
import com.alsanix.android.activity.ToursListActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.PointColumns;
import com.alsanix.android.content.Tour;
import com.alsanix.android.state.UpdatesState;
import com.alsanix.android.util.FileDownloader;
import com.alsanix.android.util.TourUtils;
import com.alsanix.stubs.TourServer;
import com.android.vending.billing.BillingServiceStandIn;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tour's summary, from the tours list, with the tour server stand-in running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourSummaryTest {

	/**
	 * A fresh folder for each test, deleted by JUnit afterwards; the update test copies the server
	 * data here so its edits never touch stubs/tour-server.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Set by startApp; it stays null in a test that started no server, hence the check in
	 * stopServer.
	 */
	private TourServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void downloadsPausesResumesInstallsAndStartsAFreeTour() throws Exception {
		ToursListActivity list = startList(new File("stubs/tour-server"));
		final TourSummaryActivity summary = openSummary(list, 101);

		String shown = AppHost.texts(summary.findViewById(R.id.tour_summary_container));
		for (String text : new String[] {"Old Town Walk", "A short walk through the old town squares.", "1:30", "3", "Free"}) {
			// Each value must end a line of the joined texts, not merely occur somewhere in them.
			assertTrue(text + " in\n" + shown, shown.contains(text + "\n"));
		}
		assertFalse(summary.findViewById(R.id.tour_headphones).isShown());
		final Bitmap cover = BitmapFactory.decodeFile("stubs/tour-server/images/cover_101.png");
		final ImageView image = summary.findViewById(R.id.tour_image_preview);
		// The cover arrives later, so the test polls until the ImageView holds a bitmap whose
		// size, config and pixels match the server's file.
		AppHost.runUntil("the cover", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(cover));
		final View map = summary.findViewById(R.id.tour_map_preview);
		summary.findViewById(R.id.toggle_preview_map).performClick();
		// The switch is animated, so animateUntil moves the clock until the map shows and the
		// summary is hidden; the second click reverses it.
		animateUntil("the map", () -> map.getVisibility() == View.VISIBLE && !summary.findViewById(R.id.tour_summary_container).isShown());
		summary.findViewById(R.id.toggle_preview_map).performClick();
		animateUntil("the summary", () -> map.getVisibility() == View.GONE && summary.findViewById(R.id.tour_summary_container).isShown());

		final List<String> states = new ArrayList<String>();
		((TextView) summary.findViewById(R.id.download_state)).addTextChangedListener(new Recorder(states));
		button(summary, R.string.download_tour).performClick();
		assertTrue(summary.findViewById(R.id.progress_bar).isShown());
		// Pause is the second child of download_in_progress; the same button later reads Resume.
		Button pause = (Button) ((ViewGroup) summary.findViewById(R.id.download_in_progress)).getChildAt(1);
		pause.performClick();
		// Waits for the Paused text and for no thread still inside FileDownloader.run, so the file
		// size checked next no longer grows.
		AppHost.runUntil("the pause", () -> states.contains("Paused") && !downloading());
		File file = TourUtils.latestNormativeTourFile(getTour(list, 101));
		// Under the catalogue's 7561 bytes, so the download stopped part way.
		assertTrue(file.length() < 7561);
		assertEquals("Resume", pause.getText().toString());
		pause.performClick();
		AppHost.runUntil("Start", () -> button(summary, R.string.start_tour).isShown());
		// Recorder drops repeats, so the list shows each change once: paused, resumed, then
		// decompressed and installed.
		assertEquals(Arrays.asList("Paused", "Downloading…", "Decompressing…", "Installing…"), states);
		// The file equals a fresh zip of the tour folder, so the resumed bytes followed the paused
		// part without a gap or overlap.
		assertArrayEquals(TourServer.zip(new File("stubs/tour-server/tours/101")), Files.readAllBytes(file.toPath()));

		button(summary, R.string.start_tour).performClick();
		Intent started = shadowOf(summary).getNextStartedActivity();
		assertEquals(TourActivity.class.getName(), started.getComponent().getClassName());
		Tour tour = started.getParcelableExtra("tour");
		assertEquals("Old Town Walk", tour.getName());
		// Stops are read from the content provider in position order, proving the package was
		// installed.
		assertEquals(Arrays.asList("Cathedral Square", "Market Lane", "Old Fountain"), stops(tour.getId()));

		summary.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(summary.isFinishing());
		// The summary's result is handed to the list, whose adapter then rebuilds the row.
		shadowOf(list).receiveResult(summary.getIntent(), Activity.RESULT_OK, shadowOf(summary).getResultIntent());
		View row = list.getListAdapter().getView(position(list, 101), null, list.getListView());
		// INVISIBLE rather than GONE: the installed row hides price and update flag but keeps
		// their space.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tour_list_item_price).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tour_list_item_update_available).getVisibility());
	}

	@Test
	public void paidTourStaysLockedDownloadNeedsAConnectionAndAPartialDownloadResumes() throws Exception {
		ToursListActivity list = startList(new File("stubs/tour-server"));
		TourSummaryActivity paid = openSummary(list, 103);
		assertTrue(button(paid, R.string.purchase_tour).isShown());
		assertFalse(button(paid, R.string.download_tour).isShown());
		assertEquals("", ((TextView) paid.findViewById(R.id.tour_price)).getText().toString()); // no Play price: none shown
		button(paid, R.string.purchase_tour).performClick();
		// The purchase answer arrives later as a toast; the buttons must still show the locked
		// tour afterwards.
		AppHost.runUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Unable to buy item"));
		assertTrue(button(paid, R.string.purchase_tour).isShown());
		assertFalse(button(paid, R.string.download_tour).isShown());

		TourSummaryActivity free = openSummary(list, 102);
		assertTrue(free.findViewById(R.id.tour_headphones).isShown());
		ConnectivityManager connectivity = (ConnectivityManager) free.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, Download opens a No connection dialog and creates no package
		// file.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		button(free, R.string.download_tour).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No connection", shadowOf(dialog).getTitle().toString());
		assertFalse(TourUtils.latestNormativeTourFile(getTour(list, 102)).exists());
		// The network is restored so the later resumes can reach the server.
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// A whole package downloaded by an earlier run but not installed: Resume alone, which installs it.
		Files.write(TourUtils.latestNormativeTourFile(getTour(list, 102)).toPath(), TourServer.zip(new File("stubs/tour-server/tours/102")));
		final TourSummaryActivity downloaded = openSummary(list, 102);
		// Start, Purchase and Download are hidden, leaving Resume alone for a package already on
		// disk.
		assertFalse(button(downloaded, R.string.start_tour).isShown());
		assertFalse(button(downloaded, R.string.purchase_tour).isShown());
		assertFalse(button(downloaded, R.string.download_tour).isShown());
		button(downloaded, R.string.resume_tour).performClick();
		AppHost.runUntil("Start", () -> button(downloaded, R.string.start_tour).isShown());

		// A download left part way by an earlier run: Resume asks for the rest (Range) and installs.
		byte[] zip = TourServer.zip(new File("stubs/tour-server/tours/101"));
		File file = TourUtils.latestNormativeTourFile(getTour(list, 101));
		// Only the first 3000 bytes are written, so the file is shorter than the package.
		Files.write(file.toPath(), Arrays.copyOf(zip, 3000));
		final TourSummaryActivity partial = openSummary(list, 101);
		assertFalse(button(partial, R.string.download_tour).isShown());
		button(partial, R.string.resume_tour).performClick();
		AppHost.runUntil("Start", () -> button(partial, R.string.start_tour).isShown());
		// The finished file equals the whole zip, so the rest was appended after byte 3000.
		assertArrayEquals(zip, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void billingsAnswerAfterTheSummaryWasLeftStillShowsTheControls() throws Exception {
		ToursListActivity list = startList(new File("stubs/tour-server"));
		// The Play service holds its answers after the first (the summary's) until let go.
		final Semaphore answers = new Semaphore(1);
		AppHost.bindBilling(new BillingServiceStandIn() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				// Blocks any call that finds no permit; the single starting permit lets only the
				// first call through.
				answers.acquireUninterruptibly();
				return super.getPurchases(apiVersion, packageName, type, continuationToken);
			}
		});
		list.getListView().performItemClick(null, position(list, 101), 101);
		ActivityController<TourSummaryActivity> summary = Robolectric.buildActivity(TourSummaryActivity.class,
				TourActivityTest.delivered(shadowOf(list).getNextStartedActivityForResult().intent)).setup();
		// Waits until a later getPurchases call is parked on the semaphore, that is, until the
		// controls' question is pending.
		AppHost.runUntil("the controls' question", answers::hasQueuedThreads);
		// The activity is paused, stopped and its state saved before the held answer comes back.
		summary.pause().stop().saveInstanceState(new Bundle());
		// Ten permits free the blocked call and any that follow it.
		answers.release(10);
		// Even with the state saved, the wait fragment must end hidden and Download show.
		AppHost.runUntil("the controls", () -> summary.get().getSupportFragmentManager().findFragmentByTag("tour_controls_wait").isHidden());
		assertEquals(View.VISIBLE, button(summary.get(), R.string.download_tour).getVisibility());
	}

	@Test
	public void updatesAnInstalledTourWhenTheServerRaisesItsVersion() throws Exception {
		// The server's next version of tour 101: a stop renamed, the version raised, the size recomputed.
		File data = temp.newFolder("tour-server");
		// Copied so the edits below change only this test's server data.
		FileUtils.copyDirectory(new File("stubs/tour-server"), data);
		File tourDir = new File(data, "tours/101");
		replace(new File(tourDir, "point_1.xml"), "Cathedral Square", "Cathedral Place");
		replace(new File(tourDir, "tour.xml"), "<version>2</version>", "<version>3</version>");
		replace(new File(data, "catalogue.json"), "\"version\": 2", "\"version\": 3");
		// The size is recomputed because renaming a stop changes the zip's length, and the
		// catalogue must match the edited package.
		replace(new File(data, "catalogue.json"), "\"size\": 7561", "\"size\": " + TourServer.zip(tourDir).length);
		MyToursActivity launcher = startApp(data);
		// Installed earlier: version 2's package, installed by the app's own install action.
		Tour installed = UpdatesState.getTopLevelTours(launcher).get(0);
		// Version 2's package, zipped from the unedited stubs folder, is put where the install
		// action reads it.
		Files.write(TourUtils.latestNormativeTourFile(installed).toPath(), TourServer.zip(new File("stubs/tour-server/tours/101")));
		final List<Integer> statuses = new ArrayList<Integer>();
		// Runs the install action directly; its handler records each message's arg1 until COMPLETE
		// arrives.
		new InstallTourAction(launcher, installed, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				statuses.add(msg.arg1);
			}
		}).run();
		AppHost.runUntil("the first install", () -> statuses.contains(AbstractTourAction.COMPLETE));

		ToursListActivity list = openList(launcher);
		// With version 2 installed and version 3 in the catalogue, the listed tour reports an
		// update.
		assertTrue(getTour(list, 101).isUpdateAvailable());
		final TourSummaryActivity summary = openSummary(list, 101);
		assertTrue(button(summary, R.string.start_tour).isShown());
		assertTrue(button(summary, R.string.update_tour).isShown());
		final List<String> states = new ArrayList<String>();
		((TextView) summary.findViewById(R.id.download_state)).addTextChangedListener(new Recorder(states));
		button(summary, R.string.update_tour).performClick();
		AppHost.runUntil("Start", () -> button(summary, R.string.start_tour).isShown() && !button(summary, R.string.update_tour).isShown());
		// No download state is recorded: the update goes straight to decompressing and updating.
		assertEquals(Arrays.asList("Decompressing…", "Updating…"), states);
		assertEquals(Arrays.asList("Cathedral Place", "Market Lane", "Old Fountain"), stops(101));
		// The renamed stop and version 3 show the new package replaced the old one.
		assertEquals(3, MyToursApplication.getProviderUtils().getTour(101).getVersion());
	}

	@Test
	public void aResumedDownloadOfUnknownSizeOrFromAServerIgnoringRangeEndsWithTheWholeFile() throws Exception {
		startApp(new File("stubs/tour-server"));
		// Size unknown, more on disk than left to fetch: the ranged reply's length is only the rest.
		byte[] zip = TourServer.zip(new File("stubs/tour-server/tours/101"));
		File file = temp.newFile("101.zip");
		// 5000 bytes are already on disk before the download resumes.
		Files.write(file.toPath(), Arrays.copyOf(zip, 5000));
		FileDownloader download = download("https://app.guide-service.example/api/v2/tours/101/v1_package", file, -1);
		assertArrayEquals(zip, Files.readAllBytes(file.toPath()));
		// getSize ends as the whole package length, not just the length of the ranged reply.
		assertEquals(zip.length, download.getSize());
		// The images are served whole (200) whatever the Range asks.
		byte[] image = Files.readAllBytes(new File("stubs/tour-server/images/cover_101.png").toPath());
		File cover = temp.newFile("cover_101.png");
		Files.write(cover.toPath(), Arrays.copyOf(image, 100));
		// The server answers with the whole image, so the 100 bytes on disk must be replaced, not
		// extended; the file ends equal to the image.
		download("https://app.guide-service.example/images/cover_101.png", cover, image.length);
		assertArrayEquals(image, Files.readAllBytes(cover.toPath()));
	}

	/** Downloads the url into the file, resuming from its bytes as the summary does, until COMPLETE or ERROR. */
	private static FileDownloader download(String url, File file, int size) throws Exception {
		final List<Integer> statuses = new ArrayList<Integer>();
		// The file's current length is the resume offset, so a new or empty file is fetched from
		// byte 0.
		FileDownloader download = new FileDownloader(new URL(url), file, (int) file.length(), size, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				statuses.add(msg.arg1);
			}
		}, "test");
		download.download();
		// download() does not block to the end; COMPLETE or ERROR arriving on the main looper ends
		// the wait, and an ERROR then shows as a failed comparison in the caller.
		AppHost.runUntil("the download's end", () -> statuses.contains(FileDownloader.COMPLETE) || statuses.contains(FileDownloader.ERROR));
		return download;
	}

	private MyToursActivity startApp(File data) throws Exception {
		AppHost.prepare();
		// server is set before the app starts so stopServer can stop it even if the start fails.
		server = AppHost.startServer(data);
		return AppHost.start();
	}

	/** The tours tab, started as its tab would start it, once the server's catalogue shows. */
	private static ToursListActivity openList(MyToursActivity launcher) throws Exception {
		// Takes the content intent of the launcher's current tab through the shadows, so the list
		// gets the intent its tab would give it.
		Intent tab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(launcher.getTabHost()).getCurrentTabSpec())).getContentAsIntent();
		final ToursListActivity list = Robolectric.buildActivity(ToursListActivity.class, tab).setup().get();
		// Waits for the update check and for tour 103 to be listed, which shows the catalogue has
		// loaded.
		AppHost.runUntil("the catalogue", () -> MyToursApplication.hasCheckedForAnUpdate() && position(list, 103) >= 0);
		return list;
	}

	private ToursListActivity startList(File data) throws Exception {
		return openList(startApp(data));
	}

	/** Clicks the tour's row and starts the summary with the intent the list sent. */
	private static TourSummaryActivity openSummary(ToursListActivity list, long id) throws Exception {
		list.getListView().performItemClick(null, position(list, id), id);
		// The system hands the intent over in a parcel, as Robolectric does not.
		Parcel parcel = Parcel.obtain();
		// Written and read back so the extras are unparcelled as in a real hand-over;
		// setDataPosition(0) rewinds before reading.
		shadowOf(list).getNextStartedActivityForResult().intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		final TourSummaryActivity summary = Robolectric.buildActivity(TourSummaryActivity.class, intent).setup().get();
		AppHost.runUntil("the tour controls", () -> {
			Fragment wait = summary.getSupportFragmentManager().findFragmentByTag("tour_controls_wait");
			// The fragment may not be added yet, so null is checked before isHidden.
			return wait != null && wait.isHidden();
		});
		return summary;
	}

	private static int position(ToursListActivity list, long id) {
		// Linear search by tour id; -1 means the tour is not listed, and getTour and openSummary
		// pass that on unchecked.
		ListView view = list.getListView();
		for (int i = 0; i < view.getCount(); i++) {
			if (((Tour) view.getItemAtPosition(i)).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	private static Tour getTour(ToursListActivity list, long id) {
		return (Tour) list.getListView().getItemAtPosition(position(list, id));
	}

	private static Button button(Activity activity, int text) {
		ViewGroup buttons = activity.findViewById(R.id.tour_control_buttons);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// Buttons are matched by visible text against the string resource; no match fails the
			// test with an AssertionError.
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(activity.getString(text))) {
				return (Button) buttons.getChildAt(i);
			}
		}
		throw new AssertionError("no button " + activity.getString(text));
	}

	private static List<String> stops(long tourId) {
		List<String> names = new ArrayList<String>();
		// Names of one tour's points, selected by tour id and sorted by POSITION, so they come in
		// stop order.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(PointColumns.CONTENT_URI,
				new String[] {PointColumns.NAME}, PointColumns.TOURID + "=?", new String[] {String.valueOf(tourId)}, PointColumns.POSITION);
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		// Closed once all rows are read, so the query's cursor is not left open.
		cursor.close();
		return names;
	}

	/** Whether a package download thread is still running. */
	private static boolean downloading() {
		// Scans every live thread's stack for FileDownloader.run; a thread counts only while that
		// method is on its stack.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(FileDownloader.class.getName()) && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper with its clock moving (animations), until the condition holds. */
	private static void animateUntil(String what, Callable<Boolean> condition) throws Exception {
		// At most 200 steps of 20 ms, four seconds of looper time, checking the condition before
		// each step; the last assertion names what never happened.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(what, condition.call());
	}

	/** Replaces the first occurrence of a text in a file. */
	private static void replace(File file, String from, String to) throws IOException {
		String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		// Fails if the text is absent, so a changed stub cannot silently leave the file as it was.
		assertTrue(from, text.contains(from));
		// Pattern.quote keeps the search text literal, but the replacement is not quoted, so $ or
		// a backslash in it would be treated specially.
		FileUtils.writeStringToFile(file, text.replaceFirst(Pattern.quote(from), to), StandardCharsets.UTF_8);
	}

	/** Records each new text of a view. */
	private static final class Recorder implements TextWatcher {
		private final List<String> texts;

		Recorder(List<String> texts) {
			this.texts = texts;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// A text equal to the last one recorded is skipped, so a state set twice in a row is
			// recorded once.
			if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) {
				texts.add(s.toString());
			}
		}
	}
}
