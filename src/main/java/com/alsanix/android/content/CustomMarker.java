/*
 * Loads a tour's custom marker image from device storage and wraps it as a Drawable for the given
 * Resources. NONE is the marker name that Point uses when it has no custom marker.
 */
package com.alsanix.android.content;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alsanix.android.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class CustomMarker {

    public static String NONE = "";

    public static String DEFAULT_DIRNAME = "custom_markers";

    public static String DEFAULT_FILENAME = "thumb.png";

    public static Drawable getDrawable(long tourId, String customMarkerName, Resources res) throws IOException {

	File storageFolder = FileUtils.getTourStorageFolder();
	// The path is <tour storage>/<tourId>/custom_markers/<name>/thumb.png. For example, tour 7
	// with marker "flag" ends in 7/custom_markers/flag/thumb.png.
	String customMarkerPath = storageFolder.getPath() + File.separator + tourId + File.separator
		+ DEFAULT_DIRNAME + File.separator + customMarkerName + File.separator + DEFAULT_FILENAME;

	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	// The file is treated as drawn for 600 dpi, so it is sized relative to the display density
	// rather than at raw pixel size.
	bitmapOptions.inDensity = 600;
	bitmapOptions.inScaled = true;

	Bitmap customMarkerBitmap = BitmapFactory.decodeFile(customMarkerPath, bitmapOptions);

	return new BitmapDrawable(res, customMarkerBitmap);
    }

}
