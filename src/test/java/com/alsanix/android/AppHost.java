/*
 * Test helpers shared by the Robolectric tests. prepare resets the device and the app's static
 * fields to the state of a new process and registers a billing service for binding; start builds
 * the launcher activity and pumps the main looper until it is ready; the rest read or draw the
 * view tree. Each test calls prepare before start, because static fields persist from test to test
 * within one run.
 */
package com.alsanix.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsanix.android.activity.MyToursActivity;
import com.alsanix.android.activity.TourActivity;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.state.AppState;
import com.alsanix.android.state.ThemeState;
import com.alsanix.android.state.UpdatesState;
import com.alsanix.stubs.TourServer;
import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: what a device gives the app (mounted storage, a new process) and the
 * tour server stand-in on this machine. The app itself is started as the program starts it.
 */
public final class AppHost {

	private AppHost() {
	}

	/** A new process on a device with its SD card mounted and the Play billing service installed. */
	public static BillingServiceStandIn prepare() {
		// Storage is mounted before anything runs; a test can switch it to another state
		// afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A device has an ANDROID_ID; Robolectric's settings start without one.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// Registered before any activity exists, so the app's first bind already reaches this
		// service.
		BillingServiceStandIn billing = bindBilling(new BillingServiceStandIn());
		// Robolectric keeps static fields between tests; a real start has none of them set.
		for (Class<?> c : new Class<?>[] {AppState.class, ThemeState.class, UpdatesState.class}) {
			// Each field is named by a string, so renaming it in the app class only breaks this
			// reflection when the test runs.
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		// The named cached fields are cleared as well, so each test runs the app's startup paths
		// from the beginning.
		ReflectionHelpers.setStaticField(AppState.class, "app", null);
		ReflectionHelpers.setStaticField(ThemeState.class, "theme", null);
		ReflectionHelpers.setStaticField(UpdatesState.class, "updates", null);
		ReflectionHelpers.setStaticField(MyToursApplication.class, "sHasCheckedForUpdates", false);
		ReflectionHelpers.setStaticField(MyToursApplication.class, "sApi", null);
		ReflectionHelpers.setStaticField(MyToursApplication.class, "sNetwork", null);
		ReflectionHelpers.setStaticField(MyToursApplication.class, "sBuildAttributes", null);
		ReflectionHelpers.setStaticField(TourActivity.class, "mViewHolder", null);
		ReflectionHelpers.setStaticField(TourActivity.class, "mPlayers", null);
		// Robolectric's native graphics start lazily and not safely from several threads at once, as the
		// image downloads would: start them here, as a device has them running before the app starts.
		BitmapFactory.decodeByteArray(new byte[0], 0, 0);
		// Also builds a 1×1 ARGB_8888 bitmap and copies its 4 bytes, so the bitmap pixel path is
		// started too.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		return billing;
	}

	/** The Play billing service the app binds to from now on. */
	public static BillingServiceStandIn bindBilling(BillingServiceStandIn billing) {
		// The intent's action and package have to match what the app binds with for the shadow to
		// return billing as the bound service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingServiceStandIn"), billing);
		return billing;
	}

	/** The tour server stand-in on port 443 of this machine, serving the given data folder. */
	public static TourServer startServer(File data) throws Exception {
		// The port is fixed, so a second server cannot start on it while the first still runs.
		TourServer server = new TourServer(data, 443);
		server.start();
		return server;
	}

	/** Starts the launcher as the device does and runs the looper until the splash is gone and the tabs show. */
	public static MyToursActivity start() throws Exception {
		// Ready once the tab host has children.
		return start(launcher -> launcher.getTabHost().getChildCount() > 0);
	}

	/**
	 * Creates the launcher, runs the looper until the start is done, then resumes it. Resuming after the
	 * start's background import keeps Robolectric's SQLite from being read and written at once from two
	 * threads, which a device's connection pool serialises.
	 */
	public static MyToursActivity start(Predicate<MyToursActivity> started) throws Exception {
		ActivityController<MyToursActivity> controller = Robolectric.buildActivity(MyToursActivity.class).create();
		// The predicate is tested on the created activity after each idle of the looper.
		runUntil("the start", () -> started.test(controller.get()));
		// The remaining lifecycle steps run in device order once the wait is over; postCreate gets
		// null because there is no saved state.
		return controller.start().postCreate(null).resume().visible().get();
	}

	/** Runs the main looper, as the device would, until the condition holds (at most 20 s). */
	public static void runUntil(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after each idle and condition check, so a slow last pass
		// can run past 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idle runs every main-looper task due now; background threads post their results here
			// between passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The 20 ms sleep lets background threads make progress before the next idle.
			Thread.sleep(20);
		}
	}

	/** The texts of the shown TextViews under a view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// A hidden view contributes nothing, and neither does its subtree; INVISIBLE and GONE are
		// treated alike.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Empty texts are skipped, so they add no blank lines; the order is depth-first, each
		// parent before its children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
	public static void writePng(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// Measures and lays out twice at the current size so views that change on the first layout
		// settle; the decor needs a size already, since createBitmap rejects zero width or height.
		for (int pass = 0; pass < 2; pass++) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// mkdirs' result is ignored; a folder that could not be made shows up as the
		// FileOutputStream error.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
