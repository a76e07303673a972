/*
 * Robolectric tests that drive the information list and page activities after a full app start.
 * One checks the list's titles, the intent a tap builds and the HTML handed to the WebView. The
 * other empties the pages table and then starts the list in a fresh process without storage. Both
 * rely on AppHost preparing and starting the app first, which leaves app 537 loaded.
 */
package com.alsanix.android;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;

import com.alsanix.android.activity.InformationActivity;
import com.alsanix.android.activity.InformationListActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.content.App;
import com.alsanix.android.content.AppPage;
import com.alsanix.android.content.AppPageColumns;
import com.alsanix.android.state.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The information tab, its list of app pages and one page. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listShowsThePagesAndATapShowsThePage() throws Exception {
		AppHost.prepare();
		AppHost.start();
		InformationListActivity list = startList();
		ListView pages = list.getListView();
		// Two pages in list order, each title followed by the newline AppHost.texts adds.
		assertEquals("About\nCredits\n", AppHost.texts(pages));

		// Clicks position 0 through the list's item listener; the shadow records the activity it
		// starts instead of running it.
		pages.performItemClick(pages.getChildAt(0), 0, pages.getItemIdAtPosition(0));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(537, ((App) intent.getParcelableExtra("app")).getId());
		assertEquals("About", ((AppPage) intent.getParcelableExtra("app_page")).getTitle());

		// setup runs create, start and resume, so by now the page has loaded its HTML into the
		// WebView.
		InformationActivity page = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
		// The shadow keeps the last loadDataWithBaseURL call, so data and baseUrl are exactly the
		// HTML and base the page passed in.
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) page.findViewById(R.id.information_body))
				.getLastLoadDataWithBaseURL();
		assertTrue(shown.data.contains("<span class=\"stop_title\">About</span>"));
		assertTrue(shown.data.contains("<h2>City Guide</h2><p>Walking tours of the city."));
		assertTrue(shown.data.contains(app.getString(R.string.default_css)));
		assertTrue(shown.data.contains("file:///android_asset/poweredby.png"));
		// The page links custom_stop.css, which the start wrote into the folder the page is based on.
		assertTrue(shown.data.contains("href=\"custom_stop.css\""));
		// baseUrl is a file URI; turning it into a File checks that the stylesheet is actually
		// there and is not empty.
		assertTrue(new File(new File(new URI(shown.baseUrl)), "custom_stop.css").length() > 0);
	}

	@Test
	public void appWithoutPagesHasAnEmptyListAndAnAppThatCannotLoadClosesIt() throws Exception {
		AppHost.prepare();
		AppHost.start();
		// Deletes every page row after the start, so the list is empty while the activity stays
		// open.
		app.getContentResolver().delete(AppPageColumns.CONTENT_URI, null, null);
		InformationListActivity list = startList();
		assertEquals(0, list.getListView().getCount());
		assertFalse(list.isFinishing());

		// A new process with the SD card gone: the app is not loaded, and the list closes.
		ReflectionHelpers.setStaticField(AppState.class, "app", null);
		// With AppState's cached app cleared, the list has to load the app again, and with storage
		// removed that load fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(startList().isFinishing());
	}

	/** The information tab's activity, as the tab starts it. */
	private InformationListActivity startList() throws Exception {
		InformationListActivity list = Robolectric.buildActivity(InformationListActivity.class,
				new Intent().setClass(app, InformationListActivity.class)).setup().get();
		// A condition that is already true makes runUntil a single idle of the main looper, which
		// runs whatever the list posted during setup.
		AppHost.runUntil("the list", () -> true);
		return list;
	}
}
