/*
 * Tests start-up from the launcher: the splash and the first-run notice, the tab order, the seeded
 * catalogue and pages, and the install error when storage is missing. It also covers an App
 * without custom stop CSS passing through a Parcel, and a version 1 database upgraded on first
 * query. Most tests call AppHost.prepare and then AppHost.start. One test edits the bundled
 * Content/app.xml, imports it and resets AppState's static fields first, so the launcher reads
 * that app. The tabs helper reports each tab's tag and activity, and as it goes it changes the
 * host's current tab.
 */
package com.alsanix.android;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Parcel;
import android.widget.TabHost;

import com.alsanix.android.activity.MyToursActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.App;
import com.alsanix.android.content.AppPage;
import com.alsanix.android.content.TourColumns;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.importer.AppImporter;
import com.alsanix.android.io.OperationalUpdates;
import com.alsanix.android.parsers.xml.AbstractParser;
import com.alsanix.android.parsers.xml.AppParser;
import com.alsanix.android.state.AppState;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, from the launcher to its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * JUnit makes a new instance for each test, so this is the application Robolectric set up for
	 * that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startShowsSplashThenTabsSeedsTheAppAndNoticesTheFirstRunOnce() throws Exception {
		AppHost.prepare();
		MyToursActivity launcher = AppHost.start();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Exactly two dialogs are shown on a first run: the splash and the first-use notice.
		assertEquals(2, dialogs.size());
		Dialog splash = dialogs.get(0);
		assertEquals(app.getString(R.string.app_name), AppHost.texts(splash.getWindow().getDecorView()).trim());
		// By now the splash has been dismissed while the notice is still up.
		assertFalse(splash.isShowing());
		AlertDialog notice = (AlertDialog) dialogs.get(1);
		assertTrue(notice.isShowing());
		assertEquals(app.getString(R.string.first_use_download), shadowOf(notice).getMessage().toString());

		// Each entry is "tag:ShortClassName " in tab order, with a trailing space; the tabs helper
		// builds it.
		assertEquals("tours:ToursListActivity locations:MYTToursFragmentActivity information:InformationListActivity ",
				tabs(launcher.getTabHost()));

		// The seed asset is copied byte for byte into the operational updates file.
		assertEquals(IOUtils.toString(app.getAssets().open(app.getString(R.string.seed_json_file_path)), "UTF-8"),
				FileUtils.readFileToString(OperationalUpdates.getJsonFile(app), "UTF-8"));
		MyToursProviderUtils provider = MyToursProviderUtils.Factory.get(app);
		assertEquals(537, provider.getFirstApp().getId());
		StringBuilder pages = new StringBuilder();
		for (AppPage page : provider.getAllAppPages()) {
			pages.append(page.getTitle()).append(' ');
		}
		// The seeded app has two pages, taken in the order the provider returns them.
		assertEquals("About Credits ", pages.toString());

		// The process starts again with the same preferences: only the splash shows.
		AppHost.prepare();
		AppHost.start();
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void rightToLeftAppPutsInformationFirstAndCanHideLocations() throws Exception {
		TabHost tabs = startWithLocationsHidden(true);
		// The current tab is checked before the tabs helper runs, because that helper changes the
		// current tab.
		assertEquals("tours", tabs.getCurrentTabTag());
		// Right to left reverses the tab order, and the hidden locations tab is left out.
		assertEquals("information:InformationListActivity tours:ToursListActivity ", tabs(tabs));
		// Left to right, the hidden locations tab stays hidden too.
		tabs = startWithLocationsHidden(false);
		assertEquals("tours", tabs.getCurrentTabTag());
		assertEquals("tours:ToursListActivity information:InformationListActivity ", tabs(tabs));
	}

	/** Starts the app as if its Content/app.xml hid the locations tab, right to left or not. */
	private TabHost startWithLocationsHidden(boolean rightToLeft) throws Exception {
		AppHost.prepare();
		// Each replace needs the exact text. For example, "<hide-location>false" becomes
		// "<hide-location>true", and rightToLeft true gives "<language-start-from-right>true".
		String xml = IOUtils.toString(app.getAssets().open("Content/app.xml"), "UTF-8")
				.replace("<hide-location>false", "<hide-location>true")
				.replace("<language-start-from-right>false", "<language-start-from-right>" + rightToLeft)
				.replace(",\"moblin_sdk\":false", ""); // build attributes without the ad key also start
		MyToursProviderUtils provider = MyToursProviderUtils.Factory.get(app);
		// The edited XML is imported into the provider, so getFirstApp returns this app.
		AppImporter.importAppFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), provider);
		// The process has this app loaded, as if its Content/app.xml said so.
		ReflectionHelpers.setStaticField(AppState.class, "instance", new AppState());
		ReflectionHelpers.setStaticField(AppState.class, "app", provider.getFirstApp());
		return AppHost.start().getTabHost();
	}

	@Test
	public void unmountedStorageReportsAnInstallErrorThatClosesTheApp() throws Exception {
		AppHost.prepare();
		// The storage state is set before start, so the launcher's check during start-up sees it
		// as removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// This start returns as soon as an alert dialog exists, instead of waiting for the tabs.
		MyToursActivity launcher = AppHost.start(started -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.install_error_message), shadowOf(error).getMessage().toString());
		// The positive button ends the app; the wait succeeds once the launcher is finishing.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runUntil("the app to close", launcher::isFinishing);
	}

	@Test
	public void anAppWithoutCustomStopCssCrossesAParcel() throws Exception {
		// The ".*" does not match across lines, so the pattern only removes an element that sits
		// on one line.
		String xml = IOUtils.toString(app.getAssets().open("Content/app.xml"), "UTF-8").replaceAll("<custom-stop-css>.*</custom-stop-css>", "");
		App parsed = new AppParser().parse(AbstractParser.createXmlPullParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		Parcel parcel = Parcel.obtain();
		parsed.writeToParcel(parcel, 0);
		// The read position is reset to 0; without that, createFromParcel would start reading
		// after the written data.
		parcel.setDataPosition(0);
		App copy = App.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(537, copy.getId());
		// An absent custom stop CSS comes back from the parcel as an empty string.
		assertEquals("", copy.getCustomStopCss());
	}

	@Test
	public void aVersion1DatabaseWithATourOfNoLengthUpgrades() throws Exception {
		AppHost.prepare();
		// The file is built by hand as a version 1 database before anything opens it. Its tours
		// table keeps the length as TEXT, e.g. "01:30", in one column.
		File file = app.getDatabasePath(MyToursApplication.PACKAGE_NAME + ".db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY)");
		db.execSQL("CREATE TABLE tours (_id INTEGER PRIMARY KEY, length TEXT)");
		db.execSQL("CREATE TABLE points (_id INTEGER PRIMARY KEY)");
		// Tour 2 has a NULL length, the "no length" case.
		db.execSQL("INSERT INTO tours VALUES (1, '01:30'), (2, NULL)");
		db.setVersion(1);
		db.close();

		// This query goes through the content provider, which opens the file and upgrades it from
		// version 1.
		Cursor tours = app.getContentResolver().query(TourColumns.CONTENT_URI, null, null, null, "_id");
		assertTrue(tours.moveToFirst());
		// "01:30" is split into length_hours 1 and length_minutes 30.
		assertEquals(1, tours.getInt(tours.getColumnIndex("length_hours")));
		assertEquals(30, tours.getInt(tours.getColumnIndex("length_minutes")));
		assertTrue(tours.moveToNext());
		// A NULL length gives NULL hours, not 0 and not an error.
		assertNull(tours.getString(tours.getColumnIndex("length_hours")));
		tours.close();
	}

	/** Each tab's tag and the activity it starts, in the tab host's order. */
	private static String tabs(TabHost tabs) {
		// For each child index the helper selects that tab, reads its spec's intent, and appends
		// the tag with the class name stripped of its package. For example,
		// ".activity.ToursListActivity" becomes "ToursListActivity". It leaves the last tab
		// selected.
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.setCurrentTab(i);
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs).getCurrentTabSpec());
			out.append(tabs.getCurrentTabTag()).append(':')
					.append(spec.getContentAsIntent().getComponent().getShortClassName().replaceAll(".*\\.", "")).append(' ');
		}
		return out.toString();
	}
}
