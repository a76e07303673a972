/*
 * Keeps a JSON file in the app's private updates directory, seeding it once from a bundled asset
 * and letting callers overwrite it from any stream.
 */
package com.alsanix.android.io;

import android.content.Context;
import android.util.Log;

import com.alsanix.android.app537.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class OperationalUpdates {

	public static void installFile(final Context context)
			throws IOException {
		final File jsonFile = getJsonFile(context);

		// An existing file is left untouched, so seeding happens only when the file is missing.
		if (!jsonFile.exists()) {
			Log.w("installJsonFile", "No operational updates_v2.json file found. Seeding...");
			try (InputStream seed = getSeedInputStream(context)) {
				overwriteOperationalUpdatesJsonFile(jsonFile, seed);
			}
		}
	}

	public static void overwriteOperationalUpdatesJsonFile(File destinationFile, InputStream fromInputStream)
			throws IOException {
		// FileOutputStream truncates the destination before copying; only the output stream is
		// closed here, so the caller keeps ownership of the input.
		try (OutputStream out = new FileOutputStream(destinationFile)) {
			IOUtils.copy(fromInputStream, out);
		}
	}

	public static void overwriteJsonFile(Context context, InputStream inputStream)
			throws IOException {
		try (OutputStream out = new FileOutputStream(getJsonFile(context))) {
			IOUtils.copy(inputStream, out);
		}
	}

	public static File getJsonFile(Context context) {
		// getDir creates the directory when it does not exist yet.
		return new File(context.getDir("updates", Context.MODE_PRIVATE), "updates_v2.json");
	}

	public static InputStream getSeedInputStream(Context context)
			throws IOException {
		return context.getAssets().open(context.getString(R.string.seed_json_file_path));
	}

}
