/*
 * Starts the app under Robolectric the way a user would, while the server in stubs/tour-server is
 * running. It waits for the splash to close, prints any notice dialog and dismisses it, and prints
 * the tabs. It then writes target/start-launcher.png, starts the current tab's activity, prints
 * its text, and writes target/start-tab.png. The server is stopped in the finally block.
 */
package com.alsanix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.alsanix.android.activity.MyToursActivity;
import com.alsanix.stubs.TourServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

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
			// Only create() runs at first, so the splash shown during creation can be read before
			// the tabs exist.
			ActivityController<MyToursActivity> controller = Robolectric.buildActivity(MyToursActivity.class).create();
			// The first dialog shown is taken to be the splash.
			final Dialog splash = ShadowDialog.getShownDialogs().get(0);
			System.out.println("splash shown: " + AppHost.texts(splash.getWindow().getDecorView()));
			// Robolectric's tab host keeps the tabs' indicators in a TabHost of its own, outside the window.
			final TabHost tabs = controller.get().getTabHost();
			// The wait ends once the tab host has children and the splash has closed.
			AppHost.runUntil("the tabs", () -> tabs.getChildCount() > 0 && !splash.isShowing());
			// The rest of the launcher's life cycle runs only after the tabs exist.
			final MyToursActivity launcher = controller.start().postCreate(null).resume().visible().get();
			System.out.println("splash showing: " + splash.isShowing());
			Dialog notice = ShadowDialog.getLatestDialog();
			// A dialog other than the splash, such as the first-run notice, is printed and then
			// dismissed so that it does not cover the picture.
			if (notice != splash && notice.isShowing()) {
				System.out.println("dialog:\n" + AppHost.texts(notice.getWindow().getDecorView()));
				notice.dismiss();
			}
			System.out.println("tabs:\n" + AppHost.texts(tabs) + "current tab: " + tabs.getCurrentTabTag());
			// For the picture, the indicators go where a device's tab host puts them.
			TabWidget widget = launcher.findViewById(android.R.id.tabs);
			// The loop always takes child 0, because each removal shifts the rest down; it ends
			// once the tab host is empty.
			while (tabs.getChildCount() > 0) {
				View indicator = tabs.getChildAt(0);
				tabs.removeView(indicator);
				widget.addView(indicator);
			}
			// The widget is given the host's current tab so that the picture highlights that
			// indicator.
			widget.setCurrentTab(tabs.getCurrentTab());
			AppHost.runUntil("the layout", () -> true);
			AppHost.writePng(launcher, new File("target/start-launcher.png"));

			// Robolectric hosts no activity inside a TabHost: start the current tab's activity as the tab would.
			Intent intent = shadowOf(tabs).getCurrentTabSpec() == null ? null
					: ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(tabs).getCurrentTabSpec())).getContentAsIntent();
			final Activity tab = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// A tab with no list view ends the wait at once. A tab with a list waits until the
			// list has at least one row.
			AppHost.runUntil("the current tab", () -> {
				ListView list = tab.findViewById(android.R.id.list);
				return list == null || list.getCount() > 0;
			});
			Thread.sleep(1000); // cover images arrive from the server
			// A second pass runs the work that the arriving images queued.
			AppHost.runUntil("the current tab", () -> true);
			System.out.println("tab \"" + tabs.getCurrentTabTag() + "\":\n" + AppHost.texts(tab.getWindow().getDecorView()));
			AppHost.writePng(tab, new File("target/start-tab.png"));
		} finally {
			server.stop();
		}
	}
}
