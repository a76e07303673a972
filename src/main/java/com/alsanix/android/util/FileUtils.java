/*
 * File helpers for external storage folders, zip extraction, file names and byte sizes. The two
 * folder getters fail with IOException unless external storage is mounted writable, and they
 * create the per-package folder before returning it.
 */
package com.alsanix.android.util;

import android.content.res.Resources;
import android.os.Environment;

import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

	public static File getTourStorageFolder() throws IOException {
		if (!canWriteToStorage()) {
			throw new IOException("Can not write to external storage.");
		}
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, String.format(
				"Android/data/%s/tours/", MyToursApplication.PACKAGE_NAME));
		dir.mkdirs();
		return dir;
	}
	
	public static File getAppAssetsStorageFolder() throws IOException {
        if (!canWriteToStorage()) {
            throw new IOException("Can not write to external storage.");
        }
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, String.format(
                "Android/data/%s/app_assets/", MyToursApplication.PACKAGE_NAME));
        dir.mkdirs();
        return dir;
	}
	
	/**
	 * Checks whether it is possible to write to external storage.
	 */
	private static boolean canWriteToStorage() {
		String state = Environment.getExternalStorageState();
		// Only a mounted state counts as writable; read-only and every other state return false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    return false;
		} else {
		    // Something else is wrong. It may be one of many other 
		    // states, but all we need to know is we can neither 
		    // read nor write
		    return false;
		}
	}
	
	public static void unzip(String zipFile, String location)
			throws IOException {
		int BUFFER = 1024*128;
		File file = new File(location);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		ZipFile zip = new ZipFile(zipFile);
		// The trailing separator makes the prefix check below reject sibling folders whose names
		// merely start with the target folder's name.
		String canonicalLocation = file.getCanonicalPath() + File.separator;

		byte[] buffer = new byte[BUFFER];

		Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

		// Process each entry
		while (zipFileEntries.hasMoreElements()) {
			ZipEntry entry = zipFileEntries.nextElement();

			String currentEntry = entry.getName();
			File destFile = new File(location, currentEntry);
			// An entry whose canonical path, after resolving parts such as ../, lands outside the
			// target folder stops the whole extraction with an IOException, and files already
			// written stay.
			if (!destFile.getCanonicalPath().startsWith(canonicalLocation)) {
				zip.close();
				throw new IOException("Zip entry is outside of the target folder: " + currentEntry);
			}

			InputStream in = zip.getInputStream(entry);

			// Directory entries are skipped because parent folders are created for each file
			// below.
			if (currentEntry.endsWith("/")) {
				// ignore directories
				in.close();
				continue;
			}

			// create the parent directory structure if needed
			destFile.getParentFile().mkdirs();

			FileOutputStream out = new FileOutputStream(destFile);

			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}

			in.close();
			out.close();
		}
		zip.close();
	}

	public static String stripFileExtension(String s) {
		int extensionBegin = s.lastIndexOf('.');
		// A dot at index 0 is not treated as an extension, so .nomedia is returned unchanged,
		// while file.tar.gz becomes file.tar.
		if (extensionBegin > 0) {
			return s.substring(0, extensionBegin);
		}
		return s;
	}

	public static String humanReadableByteCount(Resources res, long bytes) {
		// Zero or negative sizes return a plain 0 with no unit.
		if (bytes <= 0) {
			return "0";
		}
		final String[] units = new String[] {
				res.getString(R.string.bytes),
				res.getString(R.string.KB),
				res.getString(R.string.MB),
				res.getString(R.string.GB) };
		// digitGroups is the power of 1024 at or below bytes; for example 1536 gives
		// log10(1536)/log10(1024) ≈ 1.06, so 1 group and 1.5 KB.
		int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(bytes
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	// Safely delete file or directory
	public static void delete(File fileOrDir) {
		org.apache.commons.io.FileUtils.deleteQuietly(fileOrDir);
	}
}
