/*
 * Robolectric tests of tour installation and of Tour's Parcel and Serializable round trips, all
 * using the first tour in the stub catalogue (id 101). install runs InstallTourAction directly,
 * collects the status codes its handler receives on the main looper, and waits until a final one
 * arrives. The main test writes three different contents to the same zip path and checks the
 * status sequence for each.
 */
package com.alsanix.android;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.alsanix.android.action.AbstractTourAction;
import com.alsanix.android.action.InstallTourAction;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.PointColumns;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.parsers.json.TourParser;
import com.alsanix.android.util.FileUtils;
import com.alsanix.android.util.TourUtils;
import com.alsanix.stubs.TourServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The install rules: InstallTourAction on a downloaded package (statuses 0 unzip, 1 install, 2 done, 3 error, 5 unzip error). */
@RunWith(RobolectricTestRunner.class)
public class InstallTourTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void installsAGoodPackageAndReportsBrokenOnes() throws Exception {
		AppHost.prepare();
		// latestNormativeTourFile gives the path where the app expects the downloaded zip, and the
		// test writes its packages straight to that path.
		Tour tour = new TourParser().parseV2Array(new FileInputStream("stubs/tour-server/catalogue.json")).get(0);
		File zip = TourUtils.latestNormativeTourFile(tour);
		File folder = new File(FileUtils.getTourStorageFolder(), "101");
		MyToursProviderUtils provider = MyToursApplication.getProviderUtils();

		// A good package: its rows in the provider, its xml files deleted, the media kept.
		Files.write(zip.toPath(), TourServer.zip(new File("stubs/tour-server/tours/101")));
		// Statuses 0, 1, 2: unzip, install, done.
		assertEquals(Arrays.asList(0, 1, 2), install(tour));
		assertEquals("Old Town Walk", provider.getTour(101).getName());
		// Counts the tour's points directly from the content provider, filtered by tour id.
		Cursor points = RuntimeEnvironment.getApplication().getContentResolver().query(PointColumns.CONTENT_URI, null,
				PointColumns.TOURID + "=?", new String[] {"101"}, null);
		assertEquals(3, points.getCount());
		points.close();
		assertEquals(2, provider.getAttachments(1011).size());
		assertEquals(1, provider.getPolylines(101).size());
		// Only the media folders remain after the install; sorting makes the check independent of
		// File.list's order, which is unspecified.
		assertArrayEquals(new String[] {"attachments", "custom_markers", "tiles"}, sorted(folder.list()));
		assertTrue(new File(folder, "attachments/5001/cathedral_display.jpg").isFile());

		// A corrupt zip: UNZIP_ERROR, and the zip is deleted so that it is downloaded again.
		Files.write(zip.toPath(), "not a zip".getBytes("UTF-8"));
		// 0 then 5: the unzip starts and fails, and nothing follows it.
		assertEquals(Arrays.asList(0, 5), install(tour));
		assertFalse(zip.exists());

		// A package whose tour.xml does not parse: ERROR.
		File broken = temp.newFolder("101");
		Files.write(new File(broken, "tour.xml").toPath(), "<tour><name>Old Town".getBytes("UTF-8"));
		Files.write(zip.toPath(), TourServer.zip(broken));
		// The truncated xml still unzips, so the failure comes at the install step, giving 0, 1,
		// 3.
		assertEquals(Arrays.asList(0, 1, 3), install(tour));
	}

	@Test
	public void aCatalogueTourCrossesAParcelAndSerializes() throws Exception {
		Tour tour = new TourParser().parseV2Array(new FileInputStream("stubs/tour-server/catalogue.json")).get(0);
		// Unset texts come back unset, as the summary's intent brings them.
		Parcel parcel = Parcel.obtain();
		tour.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the start instead of from past the
		// written data.
		parcel.setDataPosition(0);
		Tour copy = Tour.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("Old Town Walk", copy.getName());
		assertNull(copy.getSummary());
		assertNull(copy.getMapType());
		assertNull(copy.getUrl());
		// Its Android asset, set from the catalogue, serializes with it.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(tour);
	}

	@Test
	public void deletingToursClosesTheirCursors() throws Exception {
		AppHost.prepare();
		Tour tour = new TourParser().parseV2Array(new FileInputStream("stubs/tour-server/catalogue.json")).get(0);
		MyToursProviderUtils provider = MyToursApplication.getProviderUtils();
		// Inserts one tour so deleteAllTours has a row to remove and cursors to open.
		provider.insertTour(tour, 537);
		// Clears the close-guard reports left by prepare and the insert, so only cursors left open
		// by the delete and the lookup are counted.
		ShadowCloseGuard.reset();
		provider.deleteAllTours();
		assertNull(provider.getTour(101));
		assertEquals(Collections.emptyList(), ShadowCloseGuard.getErrors());
	}

	/** Runs the install action and returns the statuses it sent once it has sent its last. */
	private static List<Integer> install(Tour tour) throws Exception {
		// Both handleMessage and the runUntil condition run on the test's main thread, so the list
		// needs no locking.
		final List<Integer> statuses = new ArrayList<Integer>();
		// run() is called directly, not on a new thread; messages sent to the handler wait in the
		// main looper's queue until runUntil idles it.
		new InstallTourAction(RuntimeEnvironment.getApplication(), tour, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				statuses.add(msg.arg1);
			}
		}).run();
		// Waits until the latest status is COMPLETE, ERROR or UNZIP_ERROR; a list ending on 0 or 1
		// keeps waiting until the 20 s limit.
		AppHost.runUntil("the install's end", () -> !statuses.isEmpty() && Arrays.asList(AbstractTourAction.COMPLETE, AbstractTourAction.ERROR, AbstractTourAction.UNZIP_ERROR).contains(statuses.get(statuses.size() - 1)));
		return statuses;
	}

	private static String[] sorted(String[] names) {
		// Sorts in place and returns the same array; a null from File.list for a missing folder
		// throws NullPointerException here.
		Arrays.sort(names);
		return names;
	}
}
