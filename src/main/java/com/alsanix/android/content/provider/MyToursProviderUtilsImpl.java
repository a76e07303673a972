/*
 * Converts the guide content (apps, app pages, tours, points, attachments and polylines) between
 * model objects and provider rows, and runs every query, insert, update and delete through one
 * ContentResolver. Writes pass through the createContentValues overloads, which flatten an object
 * and its parent id into named columns. Reads pass through the create* methods, which map the
 * cursor's current row back, and the list methods walk a whole cursor through them. Coordinates
 * are stored as integer microdegrees and timestamps as strings in one shared pattern, so the
 * writing and reading halves must use the same column names and encodings. Deleting a tour removes
 * its children first.
 */
package com.alsanix.android.content.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.alsanix.android.content.App;
import com.alsanix.android.content.AppColumns;
import com.alsanix.android.content.AppPage;
import com.alsanix.android.content.AppPageColumns;
import com.alsanix.android.content.Attachment;
import com.alsanix.android.content.AttachmentColumns;
import com.alsanix.android.content.Point;
import com.alsanix.android.content.PointColumns;
import com.alsanix.android.content.Polyline;
import com.alsanix.android.content.PolylineColumns;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.TourColumns;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyToursProviderUtilsImpl implements MyToursProviderUtils
{
	/**
	 * Shared by every write and parse of createdat, updatedat and submittedat. The pattern has no
	 * zone field, so the default time zone is used both ways. A value like 2000-01-02 03:04:05.006
	 * round-trips only when formatted and parsed in the same zone.
	 */
	public final static DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public final static String TAG = "MyToursProviderUtilsImpl";

	/**
	 * Every query, insert, update, delete and bulkInsert in this class goes through this resolver.
	 * It is fixed at construction.
	 */
	private final ContentResolver contentResolver;

	public MyToursProviderUtilsImpl(ContentResolver contentResolver)
	{
		super();
		this.contentResolver = contentResolver;
	}

	/**
	 * Builds the values for one apps row. It is used by both insertApp and updateApp, so any
	 * column added here is written on insert and overwritten on update.
	 */
	public ContentValues createContentValues(App item)
	{
		ContentValues cv = new ContentValues();

		// A negative id leaves _id out of the values altogether. A zero or positive id is written
		// explicitly, so an insert with an id already in the table collides with that row.
		if (item.getId() >= 0) {
			cv.put("_id", item.getId());
		}
		cv.put("accountid", item.getAccountId());
		cv.put("description", item.getDescription());
		cv.put("bundlename", item.getBundleName());
		cv.put("keywords", item.getKeywords());
		cv.put("name", item.getName());
		cv.put("state", item.getState());
		// These two flags are put as Boolean objects, not as the 1/0 integers the Tour and Point
		// overloads use. createApp reads them back by comparing getInt with 1.
		cv.put("hidelocation", item.isHideLocation());
		cv.put("languagestartfromright", item.isLanguageStartFromRight());
		// A null date omits the column rather than writing null. On update, that leaves the stored
		// timestamp unchanged.
		if (item.getCreatedAt() != null)
			cv.put("createdat", iso8601Format.format(item.getCreatedAt()));
		if (item.getSubmittedAt() != null)
			cv.put("submittedat", iso8601Format.format(item.getSubmittedAt()));
		if (item.getUpdatedAt() != null)
			cv.put("updatedat", iso8601Format.format(item.getUpdatedAt()));
		cv.put("token", item.getToken());
		cv.put("buildattributes", item.getBuildAttributes());
		cv.put("customstopcss", item.getCustomStopCss());
		cv.put("playlicensekey", item.getPlayLicenseKey());

		return cv;
	}

	/**
	 * Builds the values for one points row. The owning tour comes from the tourId argument, not
	 * from the item, so the same Point can be filed under any tour.
	 */
	@Override
	public ContentValues createContentValues(Point item, long tourId)
	{
		ContentValues cv = new ContentValues();

		if (item.getId() >= 0) {
			cv.put("_id", item.getId());
		}
		// coordinates are stored as integer microdegrees
		cv.put("latitude", (int) (item.getLatitude() * 1e6));
		// The cast truncates toward zero. For example, 12.3456789 * 1e6 gives 12345678.9, which is
		// stored as 12345678 and reads back as 12.345678. The range ±180 degrees (±180000000) fits
		// easily in an int.
		cv.put("longitude", (int) (item.getLongitude() * 1e6));
		cv.put("name", item.getName());
		cv.put("pointdescription", item.getPointDescription());
		cv.put("position", item.getPosition());
		cv.put("stopnumber", item.getStopNumber());
		cv.put("tourid", tourId);
		// Stored as 1 or 0. createPoint treats only the value 1 as true.
		cv.put("hasaudio", item.isHasAudio() ? 1 : 0);
		cv.put("attachmentcount", item.getAttachmentCount());
		cv.put("custommarkername", item.getCustomMarkerName());
		if (item.getCreatedAt() != null)
			cv.put("createdat", iso8601Format.format(item.getCreatedAt()));
		if (item.getUpdatedAt() != null)
			cv.put("updatedat", iso8601Format.format(item.getUpdatedAt()));

		return cv;
	}

	/**
	 * Builds the values for one attachments row. No _id is written, so each insert relies on the
	 * table to supply the key, and createAttachment likewise never reads one back.
	 */
	@Override
	public ContentValues createContentValues(Attachment item, long pointId)
	{
		ContentValues cv = new ContentValues();

		// The parent point comes from the argument. That lets bulkInsertAttachments attach a whole
		// array to one point regardless of what the items hold.
		cv.put("pointid", pointId);
		cv.put("caption", item.getCaption());
		cv.put("imageattributes", item.getImageAttributes());
		cv.put("position", item.getPosition());
		cv.put("versiongroupid", item.getVersionGroupId());
		cv.put("height", item.getHeight());
		cv.put("width", item.getWidth());
		cv.put("size", item.getSize());
		cv.put("contenttype", item.getContentType());
		cv.put("filename", item.getFilename());

		return cv;
	}

	/**
	 * Only the owning tour and the coordinate JSON text are written. The string is stored as is,
	 * with no parsing or checking here.
	 */
	@Override
	public ContentValues createContentValues(Polyline item, long tourId)
	{
		ContentValues cv = new ContentValues();

		cv.put("tourid", tourId);
		cv.put("coordjson", item.getCoordJSON());

		return cv;
	}

	/**
	 * Builds the values for one app page row. The parent app id comes from the argument, and the
	 * id rule matches the other overloads: _id is written only when it is zero or more.
	 */
	@Override
	public ContentValues createContentValues(AppPage item, long appId)
	{
		ContentValues cv = new ContentValues();

		if (item.getId() >= 0) {
			cv.put("_id", item.getId());
		}
		cv.put("appid", appId);
		cv.put("body", item.getBody());
		cv.put("position", item.getPosition());
		// Put as a Boolean object. createAppPage reads it back by comparing getInt with 1.
		cv.put("special", item.isSpecial());
		cv.put("title", item.getTitle());
		if (item.getCreatedAt() != null)
			cv.put("createdat", iso8601Format.format(item.getCreatedAt()));
		if (item.getUpdatedAt() != null)
			cv.put("updatedat", iso8601Format.format(item.getUpdatedAt()));

		return cv;
	}

	/**
	 * Builds the values for one tours row, used by insertTour, updateTour and bulkInsertTours. The
	 * flags become 1/0 integers and the coordinates become microdegrees, which are the forms
	 * createTour expects when reading.
	 */
	@Override
	public ContentValues createContentValues(Tour item, long appId)
	{
		ContentValues cv = new ContentValues();

		if (item.getId() >= 0) {
			cv.put("_id", item.getId());
		}
		// The appId argument is always written. updateTour therefore moves the tour to whatever
		// app the caller passes.
		cv.put("appid", appId);
		cv.put("coverimageurl", item.getCoverImageUrl());
		cv.put("coverimagelargeurl", item.getCoverImageLargeUrl());
		cv.put("hasaudio", item.isHasAudio() ? 1 : 0);
		cv.put("latestversion", item.getLatestVersion());
		// Same microdegree encoding as Point. For example, a latitude of -33.8688 is stored as
		// -33868800, and createTour divides it back by 1e6.
		cv.put("latitude", (int) (item.getLatitude() * 1e6));
		cv.put("longitude", (int) (item.getLongitude() * 1e6));
		cv.put("length_minutes", item.getLengthMinutes());
		cv.put("length_hours", item.getLengthHours());
		cv.put("length_days", item.getLengthDays());
		cv.put("name", item.getName());
		cv.put("pointcount", item.getPointCount());
		cv.put("previewmapurl", item.getPreviewMapUrl());
		cv.put("price", item.getPrice());
		cv.put("purchasecheckurl", item.getPurchaseCheckUrl());
		cv.put("verifyreceipturl", item.getVerifyReceiptUrl());
		cv.put("size", item.getSize());
		cv.put("tourdescription", item.getTourDescription());
		cv.put("url", item.getUrl());
		cv.put("accountid", item.getAccountId());
		cv.put("zoommin", item.getZoomMin());
		cv.put("zoommax", item.getZoomMax());
		cv.put("stopcount", item.getStopCount());
		cv.put("hascoverimage", item.isHasCoverImage() ? 1 : 0);
		cv.put("parentversionid", item.getParentVersionId());
		cv.put("versiongroupid", item.getVersionGroupId());
		cv.put("version", item.getVersion());
		if (item.getCreatedAt() != null)
			cv.put("createdat", iso8601Format.format(item.getCreatedAt()));
		if (item.getUpdatedAt() != null)
			cv.put("updatedat", iso8601Format.format(item.getUpdatedAt()));
		if (item.getSubmittedAt() != null)
			cv.put("submittedat", iso8601Format.format(item.getSubmittedAt()));
		cv.put("state", item.getState());
		cv.put("readyfordevice", item.isReadyForDevice() ? 1 : 0);
		cv.put("locationdescription", item.getLocationDescription());
		cv.put("summary", item.getSummary());
		cv.put("tourtype", item.getTourType());
		cv.put("maptype", item.getMapType());
		cv.put("parentid", item.getParentId());
		cv.put("type", item.getType());
		// The model's tour position goes into the shared column name "position". createTour reads
		// it back through setTourPosition.
		cv.put("position", item.getTourPosition());
		cv.put("playprice", item.getPlayPrice());

		return cv;
	}

	/**
	 * Maps the cursor's current row to a Tour. The cursor must already be positioned on a row and
	 * must contain every column listed below. A single missing column makes getColumnIndexOrThrow
	 * throw IllegalArgumentException before anything is read.
	 */
	@Override
	public Tour createTour(Cursor cursor)
	{
		int idx_id = cursor.getColumnIndexOrThrow("_id");
		int idx_appid = cursor.getColumnIndexOrThrow("appid");
		int idx_coverimageurl = cursor.getColumnIndexOrThrow("coverimageurl");
		int idx_coverimagelargeurl = cursor.getColumnIndexOrThrow("coverimagelargeurl");
		int idx_hasaudio = cursor.getColumnIndexOrThrow("hasaudio");
		int idx_latestversion = cursor.getColumnIndexOrThrow("latestversion");
		int idx_latitude = cursor.getColumnIndexOrThrow("latitude");
		int idx_longitude = cursor.getColumnIndexOrThrow("longitude");
		int idx_lengthminutes = cursor.getColumnIndexOrThrow("length_minutes");
		int idx_lengthhours = cursor.getColumnIndexOrThrow("length_hours");
		int idx_lengthdays = cursor.getColumnIndexOrThrow("length_days");
		int idx_name = cursor.getColumnIndexOrThrow("name");
		int idx_pointcount = cursor.getColumnIndexOrThrow("pointcount");
		int idx_previewmapurl = cursor.getColumnIndexOrThrow("previewmapurl");
		int idx_price = cursor.getColumnIndexOrThrow("price");
		int idx_purchasecheckurl = cursor.getColumnIndexOrThrow("purchasecheckurl");
		int idx_verifyreceipturl = cursor.getColumnIndexOrThrow("verifyreceipturl");
		int idx_size = cursor.getColumnIndexOrThrow("size");
		int idx_tourdescription = cursor.getColumnIndexOrThrow("tourdescription");
		int idx_url = cursor.getColumnIndexOrThrow("url");
		int idx_accountid = cursor.getColumnIndexOrThrow("accountid");
		int idx_zoommin = cursor.getColumnIndexOrThrow("zoommin");
		int idx_zoommax = cursor.getColumnIndexOrThrow("zoommax");
		int idx_stopcount = cursor.getColumnIndexOrThrow("stopcount");
		int idx_hascoverimage = cursor.getColumnIndexOrThrow("hascoverimage");
		int idx_parentversionid = cursor.getColumnIndexOrThrow("parentversionid");
		int idx_versiongroupid = cursor.getColumnIndexOrThrow("versiongroupid");
		int idx_version = cursor.getColumnIndexOrThrow("version");
		int idx_createdat = cursor.getColumnIndexOrThrow("createdat");
		int idx_updatedat = cursor.getColumnIndexOrThrow("updatedat");
		int idx_submittedat = cursor.getColumnIndexOrThrow("submittedat");
		int idx_state = cursor.getColumnIndexOrThrow("state");
		int idx_readyfordevice = cursor.getColumnIndexOrThrow("readyfordevice");
		int idx_locationDescription = cursor.getColumnIndexOrThrow("locationdescription");
		int idx_summary = cursor.getColumnIndexOrThrow("summary");
		int idx_tourtype = cursor.getColumnIndexOrThrow("tourtype");
		int idx_maptype = cursor.getColumnIndexOrThrow("maptype");
		int idx_rating = cursor.getColumnIndexOrThrow("rating");
		int idx_type = cursor.getColumnIndexOrThrow("type");
		int idx_position = cursor.getColumnIndexOrThrow("position");
		int idx_parentid = cursor.getColumnIndexOrThrow("parentid");
		int idx_playprice = cursor.getColumnIndexOrThrow("playprice");

		// Each column that is null in the row is skipped. The matching field keeps the value the
		// Tour constructor gave it, not an explicit null or zero.
		Tour item = new Tour();

		if (!cursor.isNull(idx_id)) {
			item.setId(cursor.getLong(idx_id));
		}
		if (!cursor.isNull(idx_appid)) {
			item.setAppId(cursor.getLong(idx_appid));
		}
		if (!cursor.isNull(idx_coverimageurl)) {
			item.setCoverImageUrl(cursor.getString(idx_coverimageurl));
		}
		if (!cursor.isNull(idx_coverimagelargeurl)) {
			item.setCoverImageLargeUrl(cursor.getString(idx_coverimagelargeurl));
		}
		if (!cursor.isNull(idx_hasaudio)) {
			item.setHasAudio(cursor.getInt(idx_hasaudio) == 1);
		}
		if (!cursor.isNull(idx_latestversion)) {
			item.setLatestVersion(cursor.getInt(idx_latestversion));
		}
		if (!cursor.isNull(idx_latitude)) {
			// Reverses the microdegree encoding. For example, a stored 48856600 becomes 48.8566.
			item.setLatitude(cursor.getInt(idx_latitude) / 1e6);
		}
		if (!cursor.isNull(idx_longitude)) {
			item.setLongitude(cursor.getInt(idx_longitude) / 1e6);
		}
		if (!cursor.isNull(idx_lengthminutes)) {
			item.setLengthMinutes(cursor.getInt(idx_lengthminutes));
		}
		if (!cursor.isNull(idx_lengthhours)) {
			item.setLengthHours(cursor.getInt(idx_lengthhours));
		}
		if (!cursor.isNull(idx_lengthdays)) {
			item.setLengthDays(cursor.getInt(idx_lengthdays));
		}
		if (!cursor.isNull(idx_name)) {
			item.setName(cursor.getString(idx_name));
		}
		if (!cursor.isNull(idx_pointcount)) {
			item.setPointCount(cursor.getInt(idx_pointcount));
		}
		if (!cursor.isNull(idx_previewmapurl)) {
			item.setPreviewMapUrl(cursor.getString(idx_previewmapurl));
		}
		if (!cursor.isNull(idx_price)) {
			// Price is read as a double, while playprice further down is read as a string. The two
			// columns are kept in separate forms.
			item.setPrice(cursor.getDouble(idx_price));
		}
		if (!cursor.isNull(idx_purchasecheckurl)) {
			item.setPurchaseCheckUrl(cursor.getString(idx_purchasecheckurl));
		}
		if (!cursor.isNull(idx_verifyreceipturl)) {
			item.setVerifyReceiptUrl(cursor.getString(idx_verifyreceipturl));
		}
		if (!cursor.isNull(idx_size)) {
			item.setSize(cursor.getLong(idx_size));
		}
		if (!cursor.isNull(idx_tourdescription)) {
			item.setTourDescription(cursor.getString(idx_tourdescription));
		}
		if (!cursor.isNull(idx_url)) {
			item.setUrl(cursor.getString(idx_url));
		}
		if (!cursor.isNull(idx_accountid)) {
			item.setAccountId(cursor.getLong(idx_accountid));
		}
		if (!cursor.isNull(idx_zoommin)) {
			item.setZoomMin(cursor.getInt(idx_zoommin));
		}
		if (!cursor.isNull(idx_zoommax)) {
			item.setZoomMax(cursor.getInt(idx_zoommax));
		}
		if (!cursor.isNull(idx_stopcount)) {
			item.setStopCount(cursor.getInt(idx_stopcount));
		}
		if (!cursor.isNull(idx_tourdescription)) {
			item.setTourDescription(cursor.getString(idx_tourdescription));
		}
		if (!cursor.isNull(idx_hascoverimage)) {
			item.setHasCoverImage(cursor.getInt(idx_hascoverimage) == 1);
		}
		if (!cursor.isNull(idx_parentversionid)) {
			item.setParentVersionId(cursor.getLong(idx_parentversionid));
		}
		if (!cursor.isNull(idx_versiongroupid)) {
			item.setVersionGroupId(cursor.getLong(idx_versiongroupid));
		}
		if (!cursor.isNull(idx_version)) {
			item.setVersion(cursor.getInt(idx_version));
		}
		// An unparsable timestamp is logged and the field is left unset. The rest of the row is
		// still read, so the method never fails because of a bad date.
		if (!cursor.isNull(idx_createdat)) {
			try {
				Date date = iso8601Format.parse(cursor.getString(idx_createdat));
				item.setCreatedAt(date);
			}
			catch (ParseException e) {
				Log.e(TAG, "Parsing createdAt datetime failed", e);
			}
		}
		if (!cursor.isNull(idx_updatedat)) {
			try {
				Date date = iso8601Format.parse(cursor.getString(idx_updatedat));
				item.setUpdatedAt(date);
			}
			catch (ParseException e) {
				Log.e(TAG, "Parsing updatedAt datetime failed", e);
			}

		}
		if (!cursor.isNull(idx_submittedat)) {
			try {
				Date date = iso8601Format.parse(cursor.getString(idx_submittedat));
				item.setSubmittedAt(date);
			}
			catch (ParseException e) {
				Log.e(TAG, "Parsing submittedAt datetime failed", e);
			}

		}
		if (!cursor.isNull(idx_state)) {
			item.setState(cursor.getString(idx_state));
		}
		if (!cursor.isNull(idx_readyfordevice)) {
			item.setReadyForDevice((cursor.getInt(idx_readyfordevice) == 1));
		}
		if (!cursor.isNull(idx_locationDescription)) {
			item.setLocationDescription(cursor.getString(idx_locationDescription));
		}
		if (!cursor.isNull(idx_summary)) {
			item.setSummary(cursor.getString(idx_summary));
		}
		if (!cursor.isNull(idx_tourtype)) {
			item.setTourType(cursor.getString(idx_tourtype));
		}

		if (!cursor.isNull(idx_maptype)) {
			item.setMapType(cursor.getString(idx_maptype));
		}

		// The rating column is required in the cursor and read as a float.
		// createContentValues(Tour) writes no rating, so this value comes only from rows written
		// by other means.
		if (!cursor.isNull(idx_rating)) {
			item.setRating(cursor.getFloat(idx_rating));
		}
		if (!cursor.isNull(idx_type)) {
			item.setType(cursor.getString(idx_type));
		}
		if (!cursor.isNull(idx_position)) {
			item.setTourPosition(cursor.getInt(idx_position));
		}
		if (!cursor.isNull(idx_parentid)) {
			item.setParentId(cursor.getLong(idx_parentid));
		}
		if (!cursor.isNull(idx_playprice)) {
			item.setPlayPrice(cursor.getString(idx_playprice));
		}
		return item;
	}

	/**
	 * Maps the cursor's current row to an AppPage. Every listed column must exist in the cursor,
	 * and null columns keep the constructor defaults.
	 */
	@Override
	public AppPage createAppPage(Cursor cursor)
	{
		int idx_id = cursor.getColumnIndexOrThrow("_id");
		int idx_appid = cursor.getColumnIndexOrThrow("appid");
		int idx_body = cursor.getColumnIndexOrThrow("body");
		int idx_position = cursor.getColumnIndexOrThrow("position");
		int idx_special = cursor.getColumnIndexOrThrow("special");
		int idx_title = cursor.getColumnIndexOrThrow("title");
		int idx_createdat = cursor.getColumnIndexOrThrow("createdat");
		int idx_updatedat = cursor.getColumnIndexOrThrow("updatedat");

		AppPage item = new AppPage();

		if (!cursor.isNull(idx_id)) {
			item.setId(cursor.getLong(idx_id));
		}
		if (!cursor.isNull(idx_appid)) {
			item.setAppId(cursor.getLong(idx_appid));
		}
		if (!cursor.isNull(idx_body)) {
			item.setBody(cursor.getString(idx_body));
		}
		if (!cursor.isNull(idx_position)) {
			item.setPosition(cursor.getInt(idx_position));
		}
		if (!cursor.isNull(idx_special)) {
			// Only the value 1 counts as true, so any other stored integer reads as false.
			item.setSpecial(cursor.getInt(idx_special) == 1);
		}
		if (!cursor.isNull(idx_title)) {
			item.setTitle(cursor.getString(idx_title));
		}
		// A date that fails to parse is logged and skipped, leaving createdAt unset while the
		// other fields are still filled.
		if (!cursor.isNull(idx_createdat)) {
			try {
				Date date = iso8601Format.parse(cursor.getString(idx_createdat));
				item.setCreatedAt(date);
			}
			catch (ParseException e) {
				Log.e(TAG, "Parsing createdAt datetime failed", e);
			}
		}
		if (!cursor.isNull(idx_updatedat)) {
			try {
				Date date = iso8601Format.parse(cursor.getString(idx_updatedat));
				item.setUpdatedAt(date);
			}
			catch (ParseException e) {
				Log.e(TAG, "Parsing updatedAt datetime failed", e);
			}

		}

		return item;
	}

	/**
	 * Maps the cursor's current row to an App. It is the reading counterpart of
	 * createContentValues(App) and covers the same sixteen columns, each of which must be present
	 * in the cursor.
	 */
	@Override
	public App createApp(Cursor cursor)
	{
		int idx_id = cursor.getColumnIndexOrThrow("_id");
		int idx_accountid = cursor.getColumnIndexOrThrow("accountid");
		int idx_description = cursor.getColumnIndexOrThrow("description");
		int idx_bundlename = cursor.getColumnIndexOrThrow("bundlename");
		int idx_keywords = cursor.getColumnIndexOrThrow("keywords");
		int idx_name = cursor.getColumnIndexOrThrow("name");
		int idx_state = cursor.getColumnIndexOrThrow("state");
		int idx_hidelocation = cursor.getColumnIndexOrThrow("hidelocation");
		int idx_languagestartfromright = cursor.getColumnIndexOrThrow("languagestartfromright");
		int idx_createdat = cursor.getColumnIndexOrThrow("createdat");
		int idx_submittedat = cursor.getColumnIndexOrThrow("submittedat");
		int idx_updatedat = cursor.getColumnIndexOrThrow("updatedat");
		int idx_token = cursor.getColumnIndexOrThrow("token");
		int idx_buildattributes = cursor.getColumnIndexOrThrow("buildattributes");
		int idx_customstopcss = cursor.getColumnIndexOrThrow("customstopcss");
		int idx_playlicensekey = cursor.getColumnIndexOrThrow("playlicensekey");

		App item = new App();

		if (!cursor.isNull(idx_id)) {
			item.setId(cursor.getLong(idx_id));
		}
		if (!cursor.isNull(idx_accountid)) {
			item.setAccountId(cursor.getLong(idx_accountid));
		}
		if (!cursor.isNull(idx_description)) {
			item.setDescription(cursor.getString(idx_description));
		}
		if (!cursor.isNull(idx_bundlename)) {
			item.setBundleName(cursor.getString(idx_bundlename));
		}
		if (!cursor.isNull(idx_keywords)) {
			item.setKeywords(cursor.getString(idx_keywords));
		}
		if (!cursor.isNull(idx_name)) {
			item.setName(cursor.getString(idx_name));
		}
		if (!cursor.isNull(idx_state)) {
			item.setState(cursor.getString(idx_state));
		}
		if (!cursor.isNull(idx_hidelocation)) {
			item.setHideLocation(cursor.getInt(idx_hidelocation) == 1);
		}
		if (!cursor.isNull(idx_languagestartfromright)) {
			item.setLanguageStartFromRight(cursor.getInt(idx_languagestartfromright) == 1);
		}
		if (!cursor.isNull(idx_createdat)) {
			try {
				Date date = iso8601Format.parse(cursor.getString(idx_createdat));
				item.setCreatedAt(date);
			}
			catch (ParseException e) {
				Log.e(TAG, "Parsing createdAt datetime failed", e);
			}
		}
		if (!cursor.isNull(idx_submittedat)) {
			try {
				Date date = iso8601Format.parse(cursor.getString(idx_submittedat));
				item.setSubmittedAt(date);
			}
			catch (ParseException e) {
				Log.e(TAG, "Parsing submittedAt datetime failed", e);
			}
		}
		if (!cursor.isNull(idx_updatedat)) {
			try {
				Date date = iso8601Format.parse(cursor.getString(idx_updatedat));
				item.setUpdatedAt(date);
			}
			catch (ParseException e) {
				Log.e(TAG, "Parsing updatedAt datetime failed", e);
			}

		}
		if (!cursor.isNull(idx_token)) {
			item.setToken(cursor.getString(idx_token));
		}
		if (!cursor.isNull(idx_buildattributes)) {
			item.setBuildAttributes(cursor.getString(idx_buildattributes));
		}
		if (!cursor.isNull(idx_customstopcss)) {
			item.setCustomStopCss(cursor.getString(idx_customstopcss));
		}
		if (!cursor.isNull(idx_playlicensekey)) {
			item.setPlayLicenseKey(cursor.getString(idx_playlicensekey));
		}

		return item;
	}

	/**
	 * Maps the cursor's current row to a Point, including the tour it belongs to. The thirteen
	 * listed columns must all be present.
	 */
	@Override
	public Point createPoint(Cursor cursor)
	{
		int idx_id = cursor.getColumnIndexOrThrow("_id");
		int idx_latitude = cursor.getColumnIndexOrThrow("latitude");
		int idx_longitude = cursor.getColumnIndexOrThrow("longitude");
		int idx_name = cursor.getColumnIndexOrThrow("name");
		int idx_pointdescription = cursor.getColumnIndexOrThrow("pointdescription");
		int idx_position = cursor.getColumnIndexOrThrow("position");
		int idx_stopnumber = cursor.getColumnIndexOrThrow("stopnumber");
		int idx_tourid = cursor.getColumnIndexOrThrow("tourid");
		int idx_hasaudio = cursor.getColumnIndexOrThrow("hasaudio");
		int idx_attachmentcount = cursor.getColumnIndexOrThrow("attachmentcount");
		int idx_createdat = cursor.getColumnIndexOrThrow("createdat");
		int idx_updatedat = cursor.getColumnIndexOrThrow("updatedat");
		int idx_custommarkername = cursor.getColumnIndexOrThrow("custommarkername");

		Point item = new Point();

		if (!cursor.isNull(idx_id)) {
			item.setId(cursor.getLong(idx_id));
		}
		if (!cursor.isNull(idx_latitude)) {
			// Read as a long and divided by 1e6. For stored microdegree values this gives the same
			// result as the getInt path in createTour.
			item.setLatitude(cursor.getLong(idx_latitude) / 1e6);
		}
		if (!cursor.isNull(idx_longitude)) {
			item.setLongitude(cursor.getLong(idx_longitude) / 1e6);
		}
		if (!cursor.isNull(idx_name)) {
			item.setName(cursor.getString(idx_name));
		}
		if (!cursor.isNull(idx_pointdescription)) {
			item.setPointDescription(cursor.getString(idx_pointdescription));
		}
		if (!cursor.isNull(idx_position)) {
			item.setPosition(cursor.getInt(idx_position));
		}
		if (!cursor.isNull(idx_stopnumber)) {
			item.setStopNumber(cursor.getInt(idx_stopnumber));
		}
		if (!cursor.isNull(idx_tourid)) {
			item.setTourId(cursor.getLong(idx_tourid));
		}
		if (!cursor.isNull(idx_hasaudio)) {
			item.setHasAudio(cursor.getInt(idx_hasaudio) == 1);
		}
		if (!cursor.isNull(idx_attachmentcount)) {
			item.setAttachmentCount(cursor.getInt(idx_attachmentcount));
		}
		if (!cursor.isNull(idx_createdat)) {
			try {
				Date date = iso8601Format.parse(cursor.getString(idx_createdat));
				item.setCreatedAt(date);
			}
			catch (ParseException e) {
				Log.e(TAG, "Parsing createdAt datetime failed", e);
			}
		}
		if (!cursor.isNull(idx_updatedat)) {
			try {
				Date date = iso8601Format.parse(cursor.getString(idx_updatedat));
				item.setUpdatedAt(date);
			}
			catch (ParseException e) {
				Log.e(TAG, "Parsing updatedAt datetime failed", e);
			}

		}
		if (!cursor.isNull(idx_custommarkername)) {
			item.setCustomMarkerName(cursor.getString(idx_custommarkername));
		}

		return item;
	}

	/**
	 * Maps the cursor's current row to an Attachment. No _id is read, so the returned object
	 * carries no row key, and a later lookup of the same row needs pointid and position instead.
	 */
	@Override
	public Attachment createAttachment(Cursor cursor)
	{
		int idx_caption = cursor.getColumnIndexOrThrow("caption");
		int idx_imageattributes = cursor.getColumnIndexOrThrow("imageattributes");
		int idx_pointid = cursor.getColumnIndexOrThrow("pointid");
		int idx_position = cursor.getColumnIndexOrThrow("position");
		int idx_versiongroupid = cursor.getColumnIndexOrThrow("versiongroupid");
		int idx_height = cursor.getColumnIndexOrThrow("height");
		int idx_width = cursor.getColumnIndexOrThrow("width");
		int idx_size = cursor.getColumnIndexOrThrow("size");
		int idx_contenttype = cursor.getColumnIndexOrThrow("contenttype");
		int idx_filename = cursor.getColumnIndexOrThrow("filename");

		Attachment item = new Attachment();

		if (!cursor.isNull(idx_caption)) {
			item.setCaption(cursor.getString(idx_caption));
		}
		if (!cursor.isNull(idx_imageattributes)) {
			item.setImageAttributes(cursor.getString(idx_imageattributes));
		}
		if (!cursor.isNull(idx_pointid)) {
			item.setPointId(cursor.getLong(idx_pointid));
		}
		if (!cursor.isNull(idx_position)) {
			item.setPosition(cursor.getInt(idx_position));
		}
		if (!cursor.isNull(idx_versiongroupid)) {
			item.setVersionGroupId(cursor.getLong(idx_versiongroupid));
		}
		if (!cursor.isNull(idx_height)) {
			item.setHeight(cursor.getInt(idx_height));
		}
		if (!cursor.isNull(idx_width)) {
			item.setWidth(cursor.getInt(idx_width));
		}
		if (!cursor.isNull(idx_size)) {
			item.setSize(cursor.getInt(idx_size));
		}
		if (!cursor.isNull(idx_contenttype)) {
			item.setContentType(cursor.getString(idx_contenttype));
		}
		if (!cursor.isNull(idx_filename)) {
			item.setFilename(cursor.getString(idx_filename));
		}

		return item;
	}

	/**
	 * Loads every attachment of one point in the given order. A null cursor or an empty result
	 * yields an empty list rather than null.
	 */
	@Override
	public List<Attachment> getAttachments(long pointId, String sortOrder)
	{
		Cursor cursor = getAttachmentsCursor("pointid=" + pointId, sortOrder);
		ArrayList<Attachment> items = new ArrayList<>();
		if (cursor != null) {
			// Sizes the list once from the row count, so the loop does not grow it while adding
			// items.
			items.ensureCapacity(cursor.getCount());
			// moveToFirst returns false on an empty cursor, which skips the do-while. Without this
			// check, createAttachment would run on a row that does not exist.
			if (cursor.moveToFirst()) {
				do {
					items.add(createAttachment(cursor));
				} while (cursor.moveToNext());
			}
			// The cursor is closed only on the normal path. An exception thrown inside
			// createAttachment leaves it to the caller's environment.
			cursor.close();
		}
		return items;
	}

	/**
	 * Orders by the position column, so attachments come back in their display order.
	 */
	@Override
	public List<Attachment> getAttachments(long pointId)
	{
		return getAttachments(pointId, "position");
	}

	/**
	 * Selects a point's attachments whose content type starts with the given text. For example,
	 * type "image/" builds the condition contenttype LIKE 'image/%', which matches "image/jpeg"
	 * and "image/png".
	 */
	@Override
	public List<Attachment> getAttachmentsByPointAndType(long pointId, String type, String sortOrder)
	{
		// sqlEscapeString wraps the pattern in single quotes and doubles any quote inside it.
		// However, a % or _ inside type still acts as a LIKE wildcard.
		Cursor cursor = getAttachmentsCursor("pointid=" + pointId + " AND "
				+ "contenttype LIKE " + DatabaseUtils.sqlEscapeString(type + "%"), sortOrder);
		ArrayList<Attachment> items = new ArrayList<>();
		if (cursor != null) {
			items.ensureCapacity(cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					items.add(createAttachment(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return items;
	}

	@Override
	public List<Attachment> getAttachmentsByPointAndType(long pointId, String type)
	{
		return getAttachmentsByPointAndType(pointId, type, "position");
	}

	/**
	 * A null projection asks for all columns, which createAttachment needs because it looks up ten
	 * of them by name. The caller owns the returned cursor and must close it.
	 */
	@Override
	public Cursor getAttachmentsCursor(String selection, String sortOrder)
	{
		return contentResolver.query(AttachmentColumns.CONTENT_URI, null, selection, null, sortOrder);
	}

	/**
	 * Defaults to ordering by _id when no sort order is given.
	 */
	@Override
	public Cursor getAttachmentsCursor(String selection)
	{
		return getAttachmentsCursor(selection, "_id");
	}

	/**
	 * Maps the cursor's current row to a Polyline. It requires the _id, tourid and coordjson
	 * columns.
	 */
	@Override
	public Polyline createPolyline(Cursor cursor)
	{
		int idx_id = cursor.getColumnIndexOrThrow("_id");
		int idx_tourid = cursor.getColumnIndexOrThrow("tourid");
		int idx_coordjson = cursor.getColumnIndexOrThrow("coordjson");

		Polyline item = new Polyline();

		if (!cursor.isNull(idx_id)) {
			item.setId(cursor.getLong(idx_id));
		}
		if (!cursor.isNull(idx_tourid)) {
			item.setTourId(cursor.getLong(idx_tourid));
		}
		if (!cursor.isNull(idx_coordjson)) {
			item.setCoordJSON(cursor.getString(idx_coordjson));
		}
		return item;
	}

	/**
	 * Returns all columns of the matching polylines in _id order. The caller must close the
	 * cursor.
	 */
	@Override
	public Cursor getPolylinesCursor(String selection)
	{
		return contentResolver.query(PolylineColumns.CONTENT_URI, null, selection, null,
				"_id");
	}

	/**
	 * Loads a tour's polylines in _id order. A null cursor or no rows yields an empty list.
	 */
	@Override
	public List<Polyline> getPolylines(long tourId)
	{
		Cursor cursor = getPolylinesCursor("tourid=" + tourId);
		ArrayList<Polyline> items = new ArrayList<Polyline>();
		if (cursor != null) {
			items.ensureCapacity(cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					items.add(createPolyline(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return items;
	}

	/**
	 * Returns the app with the lowest _id, or null when there is no app, the query returns no
	 * cursor, or reading the row throws.
	 */
	@Override
	public App getFirstApp()
	{
		App item = null;
		// The limit is carried inside the sort-order string. The result is one row only when the
		// provider appends the sort order verbatim to an SQLite query.
		Cursor cursor = contentResolver.query(AppColumns.CONTENT_URI, null, null, null, "_id LIMIT 1");
		if (cursor != null) {
			try {
				// This early return still passes through the finally block, so the cursor is
				// closed on an empty table too.
				if (!cursor.moveToFirst()) {
					return item;
				}

				item = createApp(cursor);
			}
			catch (RuntimeException e) {
				Log.w(TAG, "Caught an unexpected exception.", e);
			}
			finally {
				cursor.close();
			}
		}
		return item;
	}

	/**
	 * Deletes every tour, one at a time, through deleteTour, so each tour's attachments, polylines
	 * and points are removed along with it.
	 */
	@Override
	public void deleteAllTours()
	{
		Cursor toursCursor = contentResolver.query(TourColumns.CONTENT_URI, null, null, null, "_id");
		if (toursCursor == null) {
			return;
		}
		// getColumnIndex returns -1 rather than throwing when the column is absent.
		int idx_tour_id = toursCursor.getColumnIndex("_id");

		// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
		// runs.
		toursCursor.moveToFirst();
		while (!toursCursor.isAfterLast()) {
			long tourId = toursCursor.getLong(idx_tour_id);
			// Each tour is deleted while this cursor is still open, walking rows that were fetched
			// before any deletion began.
			deleteTour(tourId);
			toursCursor.moveToNext();
		}
		toursCursor.close();
	}

	/**
	 * Removes one tour and everything under it: attachments, then polylines, then points, then the
	 * tour row itself. A tour id with no rows simply deletes nothing.
	 */
	@Override
	public void deleteTour(long tourId)
	{
		// The point ids must be collected first. Attachments are linked only through pointid, so
		// once the points are deleted their attachments could no longer be found by tour.
		Cursor cursor = contentResolver.query(PointColumns.CONTENT_URI, null, "tourid=" + tourId, null,
				null);
		int idx_point_id = cursor.getColumnIndexOrThrow("_id");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			long pointId = cursor.getLong(idx_point_id);
			// One delete call per point, with the point id written directly into the selection.
			contentResolver.delete(AttachmentColumns.CONTENT_URI, "pointid=" + pointId, null);
			cursor.moveToNext();
		}
		cursor.close();
		// The children are removed before the tour row so that no polyline or point is left
		// referring to a deleted tour.
		contentResolver.delete(PolylineColumns.CONTENT_URI, "tourid=" + tourId, null);
		contentResolver.delete(PointColumns.CONTENT_URI, "tourid=" + tourId, null);
		contentResolver.delete(TourColumns.CONTENT_URI, "_id=" + tourId, null);
	}

	/**
	 * Returns the first tour matching the raw selection, or null when none matches or a runtime
	 * exception occurs. The two cases cannot be told apart by the caller.
	 */
	private Tour findTourBy(String select)
	{
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(TourColumns.CONTENT_URI, null, select, null, null);
			// A fresh cursor starts before the first row, so moveToNext lands on the first match.
			if ((cursor != null) && cursor.moveToNext()) {
				return createTour(cursor);
			}
		}
		catch (RuntimeException e) {
			Log.w(TAG, "Caught unexpected exception.", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Negative ids return null without querying. Any other id is looked up through findTourBy.
	 */
	@Override
	public Tour getTour(long id)
	{
		if (id < 0) {
			return null;
		}

		return findTourBy("_id=" + id);
	}

	/**
	 * Loads every tour in _id order. It returns an empty list when the cursor is null or has no
	 * rows.
	 */
	@Override
	public List<Tour> getAllTours()
	{
		Cursor cursor = getToursCursor(null);
		ArrayList<Tour> items = new ArrayList<Tour>();
		if (cursor != null) {
			items.ensureCapacity(cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					items.add(createTour(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return items;
	}

	/**
	 * A null selection returns all tours. The caller must close the cursor.
	 */
	@Override
	public Cursor getToursCursor(String selection)
	{
		return contentResolver.query(TourColumns.CONTENT_URI, null, selection, null, "_id");
	}

	/**
	 * Returns the Uri that the resolver gives for the inserted row.
	 */
	@Override
	public Uri insertApp(App app)
	{
		return contentResolver.insert(AppColumns.CONTENT_URI, createContentValues(app));
	}

	/**
	 * Links the new tour to appId through createContentValues(Tour, long).
	 */
	@Override
	public Uri insertTour(Tour tour, long appId)
	{
		return contentResolver.insert(TourColumns.CONTENT_URI, createContentValues(tour, appId));
	}

	@Override
	public Uri insertAppPage(AppPage page, long appId)
	{
		return contentResolver.insert(AppPageColumns.CONTENT_URI, createContentValues(page, appId));
	}

	@Override
	public Uri insertPoint(Point point, long tourId)
	{
		return contentResolver.insert(PointColumns.CONTENT_URI, createContentValues(point, tourId));
	}

	@Override
	public Uri insertAttachment(Attachment attachment, long pointId)
	{
		return contentResolver.insert(AttachmentColumns.CONTENT_URI, createContentValues(attachment, pointId));
	}

	@Override
	public Uri insertPolyline(Polyline polyline, long tourId)
	{
		return contentResolver.insert(PolylineColumns.CONTENT_URI, createContentValues(polyline, tourId));
	}

	/**
	 * Loads every app page in _id order, with the same null and empty handling as the other list
	 * methods.
	 */
	@Override
	public List<AppPage> getAllAppPages()
	{
		Cursor cursor = contentResolver.query(AppPageColumns.CONTENT_URI, null, null, null, "_id");
		ArrayList<AppPage> items = new ArrayList<>();
		if (cursor != null) {
			items.ensureCapacity(cursor.getCount());
			if (cursor.moveToFirst()) {
				do {
					items.add(createAppPage(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return items;
	}

	/**
	 * Mirrors findTourBy for app pages. It returns the first match, or null on no match or on a
	 * logged runtime exception.
	 */
	private AppPage findAppPageBy(String select)
	{
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(AppPageColumns.CONTENT_URI, null, select, null, null);
			if ((cursor != null) && cursor.moveToNext()) {
				return createAppPage(cursor);
			}
		}
		catch (RuntimeException e) {
			Log.w(TAG, "Caught unexpected exception.", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Negative ids return null without a query.
	 */
	@Override
	public AppPage getAppPage(long id)
	{
		if (id < 0) {
			return null;
		}

		return findAppPageBy("_id=" + id);
	}

	/**
	 * Inserts the first size attachments of the array under one point in a single bulkInsert call.
	 */
	@Override
	public int bulkInsertAttachments(Attachment[] items, long pointId, int size)
	{
		// -1 means insert the whole array
		if (size == -1) {
			size = items.length;
		}
		// A size of 0 sends an empty array. A size above items.length throws
		// ArrayIndexOutOfBoundsException before anything is inserted.
		ContentValues[] cvs = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			cvs[i] = createContentValues(items[i], pointId);
		}
		// Returns the count reported by the resolver's bulkInsert.
		return contentResolver.bulkInsert(AttachmentColumns.CONTENT_URI, cvs);
	}

	/**
	 * Same size rule as bulkInsertAttachments: -1 takes the whole array, and every tour is filed
	 * under appId.
	 */
	@Override
	public int bulkInsertTours(Tour[] items, long appId, int size)
	{
		if (size == -1) {
			size = items.length;
		}
		ContentValues[] cvs = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			cvs[i] = createContentValues(items[i], appId);
		}
		return contentResolver.bulkInsert(TourColumns.CONTENT_URI, cvs);
	}

	/**
	 * Checks for a tour row with the given id. Unlike findTourBy, it has no catch block, so a
	 * query exception reaches the caller.
	 */
	@Override
	public boolean tourExists(long id)
	{
		if (id < 0) {
			return false;
		}

		Cursor cursor = null;
		try {
			// Only _id is requested, because presence of a row is all that is checked.
			String[] projection = new String[] { "_id" };
			cursor = contentResolver.query(TourColumns.CONTENT_URI, projection, "_id=" + id, null, null);
			if ((cursor != null) && cursor.moveToNext()) {
				return true;
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * Rewrites every column built by createContentValues(App) on the row whose _id equals the
	 * app's id. The count of changed rows is discarded.
	 */
	@Override
	public void updateApp(App app)
	{
		contentResolver.update(AppColumns.CONTENT_URI, createContentValues(app), "_id="
				+ app.getId(), null);
	}

	/**
	 * Updates the tour row with the tour's own id and sets its appid to the argument. A null date
	 * in the tour leaves that stored column as it was.
	 */
	@Override
	public void updateTour(Tour tour, long appId)
	{
		contentResolver.update(TourColumns.CONTENT_URI, createContentValues(tour, appId), "_id="
				+ tour.getId(), null);
	}

}
