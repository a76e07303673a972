package com.alsanix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import com.alsanix.android.activity.MyToursActivity;
import com.alsanix.stubs.TourServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * Starts the app as a user would, under Robolectric as its host: MyToursApplication and the launcher
 * activity, with the tour server stand-in running. Prints what shows and writes PNGs of the screens under
 * target/. Run by the README's start command: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.prepare();
		TourServer server = AppHost.startServer(new File("stubs/tour-server"));
		try {
			final MyToursActivity launcher = Robolectric.buildActivity(MyToursActivity.class).setup().get();
			final Dialog splash = ShadowDialog.getLatestDialog();
			System.out.println("splash showing: " + splash.isShowing());
			AppHost.runUntil("the tabs", () -> launcher.getTabWidget().getTabCount() > 0 && !splash.isShowing());
			System.out.println("splash showing: " + splash.isShowing());
			Dialog notice = ShadowDialog.getLatestDialog();
			if (notice != splash && notice.isShowing()) {
				System.out.println("dialog:\n" + AppHost.texts(notice.getWindow().getDecorView()));
				notice.dismiss();
			}
			System.out.println("launcher:\n" + AppHost.texts(launcher.getWindow().getDecorView()));
			AppHost.writePng(launcher, new File("target/start-launcher.png"));

			// Robolectric hosts no activity inside a TabHost: start the current tab's activity as the tab would.
			TabHost tabs = launcher.getTabHost();
			List<?> specs = ReflectionHelpers.getField(tabs, "mTabSpecs");
			Object strategy = ReflectionHelpers.getField(specs.get(tabs.getCurrentTab()), "mContentStrategy");
			Intent intent = ReflectionHelpers.getField(strategy, "mIntent");
			final Activity tab = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			AppHost.runUntil("the current tab", () -> {
				ListView list = tab.findViewById(android.R.id.list);
				return list == null || list.getCount() > 0;
			});
			Thread.sleep(1000); // cover images arrive from the server
			AppHost.runUntil("the current tab", () -> true);
			System.out.println("tab \"" + tabs.getCurrentTabTag() + "\":\n" + AppHost.texts(tab.getWindow().getDecorView()));
			AppHost.writePng(tab, new File("target/start-tab.png"));
		} finally {
			server.stop();
		}
	}
}
