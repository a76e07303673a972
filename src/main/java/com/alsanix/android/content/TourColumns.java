/*
 * Defines the constants for a content provider table of tours: its content URI, the MIME types for
 * a list of tours and for one tour, a default sort order and the column keys. Since it extends
 * BaseColumns, it also inherits the _id and _count names. All fields are implicitly public static
 * final. The URI authority and the MIME type strings are all built from the application's package
 * name, so they change with it.
 */
package com.alsanix.android.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.alsanix.android.application.MyToursApplication;

public interface TourColumns extends BaseColumns {

	/**
	 * The content:// style URL for this table
	 */
	static final Uri CONTENT_URI = Uri.parse("content://" + MyToursApplication.PACKAGE_NAME + "/tours");

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of tours.
	 */
	static final String CONTENT_TYPE = MyToursApplication.PACKAGE_NAME + ".cursor.dir/" + MyToursApplication.PACKAGE_NAME
			+ ".tour";

	/**
	 * The MIME type of a {@link #CONTENT_URI} subdirectory of a single tour.
	 */
	static final String CONTENT_ITEMTYPE = MyToursApplication.PACKAGE_NAME + ".cursor.item/"
			+ MyToursApplication.PACKAGE_NAME + ".tour";

	/**
	 * Sorts by BaseColumns._id, so rows come back in id order.
	 */
	static final String DEFAULT_SORT_ORDER = "_id";

	/**
	 * These keys name the tour's identity, its links and its display text.
	 */
	static final String APPID = "appid";
	static final String URL = "url";
	static final String PREVIEWMAPURL = "previewmapurl";
	static final String PURCHASECHECKURL = "purchasecheckurl";
	static final String VERIFYRECEIPTURL = "verifyreceipturl";
	static final String COVERIMAGEURL = "coverimageurl";
	static final String COVERIMAGELARGEURL = "coverimagelargeurl";
	static final String NAME = "name";
	static final String TOURDESCRIPTION = "tourdescription";
	static final String TABLEID = "tableid";

	/**
	 * These keys cover size, price, zoom range, point count, location and media flags.
	 */
	static final String PARENTID = "parentid";
	static final String SIZE = "size";
	/**
	 * Marked deprecated. length_days, length_hours and length_minutes at the end of the list are
	 * separate columns.
	 */
	@Deprecated
	static final String LENGTH = "length";
	static final String PRICE = "price";
	static final String ZOOMMIN = "zoommin";
	static final String ZOOMMAX = "zoommax";
	static final String POINTCOUNT = "pointcount";
	static final String TYPE = "type";
	static final String LATESTVERSION = "latestversion";
	static final String LATITUDE = "latitude";
	static final String LONGITUDE = "longitude";
	static final String HASCOVERIMAGE = "hascoverimage";
	static final String HASAUDIO = "hasaudio";

	/**
	 * Most of these keys match the fields of Tour, such as version, the three dates, state and
	 * playprice.
	 */
	static final String PARENTVERSIONID = "parentversionid";
	static final String VERSIONGROUPID = "versiongroupid";
	static final String VERSION = "version";
	static final String ACCOUNTID = "accountid";
	static final String CREATEDAT = "createdat";
	static final String UPDATEDAT = "updatedat";
	static final String SUBMITTEDAT = "submittedat";
	static final String STATE = "state";
	static final String READYFORDEVICE = "readyfordevice";
	static final String LOCATIONDESCRIPTION = "locationdescription";
	static final String SUMMARY = "summary";
	static final String TOURTYPE = "tourtype";
	static final String STOPCOUNT = "stopcount";
	static final String MAPTYPE = "maptype";
	static final String RATING = "rating";
	static final String POSITION = "position";
	static final String PLAYPRICE = "playprice";
	/**
	 * The length is split over three whole-number columns for days, hours and minutes.
	 */
	static final String LENGTH_DAYS = "length_days";
	static final String LENGTH_HOURS = "length_hours";
	static final String LENGTH_MINUTES = "length_minutes";
}
