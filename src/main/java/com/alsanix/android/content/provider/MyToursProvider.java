/*
 * Exposes one SQLite database of apps, app pages, tours, points, attachments and polylines as an
 * Android content provider addressed by content URIs. The constructor registers, for each table, a
 * collection pattern and a numeric single-row pattern in a UriMatcher. Each public operation
 * matches the incoming URI to one of those codes and switches on it to pick a table. onCreate must
 * run before any data operation, because it opens the writable database held in the shared db
 * field. The nested helper creates the schema on first open and migrates older schema versions
 * step by step, and writes notify observers of the request URI so that cursors returned by query
 * can refresh.
 */
package com.alsanix.android.content.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.AppColumns;
import com.alsanix.android.content.AppPageColumns;
import com.alsanix.android.content.AttachmentColumns;
import com.alsanix.android.content.PointColumns;
import com.alsanix.android.content.PolylineColumns;
import com.alsanix.android.content.TourColumns;

/**
 * Provides access to the database of apps, app pages, tours, points, attachments and polylines.
 */
public class MyToursProvider extends ContentProvider {
    public static final String TAG = "MyToursProvider";

    /**
     * File name the helper opens: the application package name followed by ".db".
     */
    private static final String DATABASE_NAME = MyToursApplication.PACKAGE_NAME + ".db";
    /**
     * Schema versions; onUpgrade switches on these, one case per stored version, from 1 upward.
     */
    private static final int DATABASE_SCHEMA_VERSION_1 = 1;
    private static final int DATABASE_SCHEMA_VERSION_2 = 2;
    private static final int DATABASE_SCHEMA_VERSION_3 = 3;
    private static final int DATABASE_SCHEMA_VERSION_4 = 4;
    private static final int DATABASE_SCHEMA_VERSION_5 = 5;
    private static final int DATABASE_SCHEMA_VERSION_6 = 6;
    /**
     * Passed to SQLiteOpenHelper, so raising it makes the framework call onUpgrade with the stored
     * version. A new migration needs a new constant, a new case at the end of onUpgrade, this
     * value moved to it, and the same column added to the CREATE statements.
     */
    private static final int DATABASE_CURRENT_SCHEMA_VERSION = DATABASE_SCHEMA_VERSION_6;

    /**
     * Table names are used both in the CREATE statements and in every query. Renaming one here
     * would not rename a table that already exists on a device.
     */
    private static final String TOURS_TABLE = "tours";
    private static final String APP_PAGES_TABLE = "app_pages";
    private static final String APP_TABLE = "apps";
    private static final String POINTS_TABLE = "points";
    private static final String ATTACHMENTS_TABLE = "attachments";
    private static final String POLYLINES_TABLE = "polylines";


    /*
     * Codes returned by the Uri matcher for each collection and single-row
     * URI pattern.
     */
    private static final int TOURS = 1;
    /**
     * Each collection code is odd and the code after it is the matching single-row code. insert
     * accepts only the odd codes, and delete accepts them all except APP.
     */
    private static final int TOURS_ID = 2;
    private static final int APP_PAGES = 3;
    private static final int APP_PAGES_ID = 4;
    private static final int APP = 5;
    private static final int APP_ID = 6;
    private static final int POINT = 7;
    private static final int POINT_ID = 8;
    private static final int ATTACHMENT = 9;
    private static final int ATTACHMENT_ID = 10;
    private static final int POLYLINE = 11;
    private static final int POLYLINE_ID = 12;

    /**
     * A UriMatcher instance
     */
    private final UriMatcher urlMatcher;

    /**
     * Opened once in onCreate and used by every query and write. It stays null if opening failed.
     */
    private SQLiteDatabase db;

    /**
     * Registers the URI patterns handled by this provider.
     */
    public MyToursProvider() {
        // URIs that match no registered pattern yield NO_MATCH, which falls to the default branch
        // of each switch and throws IllegalArgumentException.
        urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Each table gets a plural path for the whole collection and a singular path ending in
        // '#', which UriMatcher matches only against a numeric segment. query and update read that
        // number back as path segment 1; for example ".../tour/42" gives TOURS_ID and segment
        // "42".
        urlMatcher.addURI("com.alsanix.android.app537", "tours", TOURS);
        urlMatcher.addURI("com.alsanix.android.app537", "tour/#", TOURS_ID);
        urlMatcher.addURI("com.alsanix.android.app537", "app_pages", APP_PAGES);
        urlMatcher.addURI("com.alsanix.android.app537", "app_page/#", APP_PAGES_ID);
        urlMatcher.addURI("com.alsanix.android.app537", "apps", APP);
        urlMatcher.addURI("com.alsanix.android.app537", "app/#", APP_ID);
        urlMatcher.addURI("com.alsanix.android.app537", "points", POINT);
        urlMatcher.addURI("com.alsanix.android.app537", "point/#", POINT_ID);
        urlMatcher.addURI("com.alsanix.android.app537", "attachments", ATTACHMENT);
        urlMatcher.addURI("com.alsanix.android.app537", "attachment/#", ATTACHMENT_ID);
        urlMatcher.addURI("com.alsanix.android.app537", "polylines", POLYLINE);
        urlMatcher.addURI("com.alsanix.android.app537", "polyline/#", POLYLINE_ID);
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the file; the schema work happens on the first
        // getWritableDatabase call below.
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());

        try {
            // This call runs DatabaseHelper.onCreate for a new file, or onUpgrade when the stored
            // version is older. A migration failure therefore surfaces here.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            // The failure is logged instead of rethrown, leaving db null.
            Log.e(TAG, "Unable to open database for writing", ex);
        }
        // A false result tells the framework the provider failed to start.
        return db != null;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count;
        String table;
        // Set only for tables whose rows are removed in bulk, so the file is compacted afterwards.
        boolean vacuumDatabase = false;

        // Only collection URIs are accepted, so callers delete by where clause. Single-row URIs
        // such as point/7, and the apps URI, reach the default branch and throw.
        switch (urlMatcher.match(url)) {
            case TOURS:
                table = TOURS_TABLE;
                break;
            case APP_PAGES:
                table = APP_PAGES_TABLE;
                vacuumDatabase = true;
                break;
            case POINT:
                table = POINTS_TABLE;
                vacuumDatabase = true;
                break;
            case ATTACHMENT:
                table = ATTACHMENTS_TABLE;
                vacuumDatabase = true;
                break;
            case POLYLINE:
                table = POLYLINES_TABLE;
                vacuumDatabase = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        Log.w(TAG, "provider delete in " + table + "!");
        // A null where removes every row of the table. The return value is the number of rows
        // removed.
        count = db.delete(table, where, whereArgs);
        // Observers of the collection URI are told before the vacuum runs. The third argument asks
        // the resolver to sync the change to the network.
        getContext().getContentResolver().notifyChange(url, null, true);
        if (vacuumDatabase) {
            Log.i(TAG, "Vacuuming the database");
            // VACUUM rebuilds the database file to give back the pages freed by the delete. It
            // runs on every delete from the flagged tables, even when count is 0.
            db.execSQL("VACUUM");
        }
        return count;
    }

    @Override
    public String getType(Uri url) {
        // Collection codes map to the CONTENT_TYPE constant of the matching column class, and
        // single-row codes map to its CONTENT_ITEMTYPE.
        String type;
        switch (urlMatcher.match(url)) {
            case TOURS:
                type = TourColumns.CONTENT_TYPE;
                break;
            case TOURS_ID:
                type = TourColumns.CONTENT_ITEMTYPE;
                break;
            case APP_PAGES:
                type = AppPageColumns.CONTENT_TYPE;
                break;
            case APP_PAGES_ID:
                type = AppPageColumns.CONTENT_ITEMTYPE;
                break;
            case APP:
                type = AppColumns.CONTENT_TYPE;
                break;
            case APP_ID:
                type = AppColumns.CONTENT_ITEMTYPE;
                break;
            case POINT:
                type = PointColumns.CONTENT_TYPE;
                break;
            case POINT_ID:
                type = PointColumns.CONTENT_ITEMTYPE;
                break;
            case ATTACHMENT:
                type = AttachmentColumns.CONTENT_TYPE;
                break;
            case ATTACHMENT_ID:
                type = AttachmentColumns.CONTENT_ITEMTYPE;
                break;
            case POLYLINE:
                type = PolylineColumns.CONTENT_TYPE;
                break;
            case POLYLINE_ID:
                type = PolylineColumns.CONTENT_ITEMTYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        return type;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        // Falls back to an empty values map when none is given.
        ContentValues values;
        if (initialValues != null) {
            values = initialValues;
        } else {
            values = new ContentValues();
        }

        // Matching is done here and passed on, so insert and bulkInsert share the same dispatch in
        // insertType.
        int urlMatchType = urlMatcher.match(url);

        return insertType(url, urlMatchType, values);
    }

    /**
     * Routes a collection code to its per-table insert method. Each of those methods notifies
     * observers and returns the URI of the new row. Single-row codes such as TOURS_ID, and
     * unmatched URIs, throw, so inserting through tour/5 is rejected.
     */
    private Uri insertType(Uri url, int urlMatchType, ContentValues values) {
        Uri resultUri;
        switch (urlMatchType) {
            case TOURS:
                resultUri = insertTour(url, values);
                break;
            case APP_PAGES:
                resultUri = insertAppPage(url, values);
                break;
            case APP:
                resultUri = insertApp(url, values);
                break;
            case POINT:
                resultUri = insertPoint(url, values);
                break;
            case ATTACHMENT:
                resultUri = insertAttachment(url, values);
                break;
            case POLYLINE:
                resultUri = insertPolyline(url, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        return resultUri;
    }

    @Override
    public int bulkInsert(Uri url, ContentValues[] valuesBulk) {
        Log.d(TAG, "MyToursProvider.bulkInsert");
        try {
            // All rows share one transaction. If any insert throws, endTransaction in the finally
            // runs without setTransactionSuccessful, so every row from this call is rolled back.
            db.beginTransaction();
            int i = 0;
            // Matched once, outside the loop, because every row uses the same URI.
            int urlMatchType = urlMatcher.match(url);
            for (; i < valuesBulk.length; i++) {
                ContentValues values = valuesBulk[i];
                // Null entries become empty maps, as in insert. For tours an empty map still fails
                // the latitude and longitude check, which rolls back the whole batch.
                if (values == null) {
                    values = new ContentValues();
                }
                // Each per-table insert sends its own change notification. Observers therefore
                // hear once per row, and before the transaction commits.
                insertType(url, urlMatchType, values);
            }
            db.setTransactionSuccessful();
            // Returns how many entries were inserted, which equals valuesBulk.length when none
            // threw. An empty array commits an empty transaction and returns 0.
            return i;
        } finally {
            db.endTransaction();
        }
    }

    private Uri insertTour(Uri url, ContentValues values) {
        // Performs the insert and returns the ID
        boolean hasLatitudeColumn = values.containsKey("latitude");
        boolean hasLongitudeColumn = values.containsKey("longitude");
        if (!hasLatitudeColumn || !hasLongitudeColumn) {
            throw new IllegalArgumentException("Latitude and longitude values are required.");
        }

        // insert reports failure by returning -1 instead of throwing, which is why the result is
        // checked below.
        long rowId = db.insert(
                TOURS_TABLE,        // The table to insert into.
                "_id",  // A hack, SQLite sets this column value to null
                // if values is empty.
                values              // A map of column names, and the values to insert
                // into the columns.
        );

        // Only a negative id is treated as failure here, while the other insert methods also
        // reject 0. SQLiteException extends SQLException, so callers catching SQLException see
        // both cases.
        if (rowId < 0) {
            throw new SQLiteException("Failed to insert row into " + url);
        }
        // Creates a URI with the new row ID appended to it.
        Uri rowUri = ContentUris.appendId(
                TourColumns.CONTENT_URI.buildUpon(),
                rowId).build();

        // Notifies observers registered against this provider that the data changed.
        getContext().getContentResolver().notifyChange(url, null, true);
        // For example, new row id 42 yields TourColumns.CONTENT_URI with "/42" appended.
        // Notification uses the request URI, not this row URI.
        return rowUri;
    }

    private Uri insertAppPage(Uri url, ContentValues values) {
        // With CONFLICT_REPLACE, a row whose _id or other unique key already exists is deleted and
        // this one inserted in its place. The call therefore works as an insert-or-replace, and an
        // error still returns -1.
        long rowId = db.insertWithOnConflict(APP_PAGES_TABLE,
                "_id",
                values, SQLiteDatabase.CONFLICT_REPLACE);

        // Rejects both the -1 error result and 0.
        if (rowId <= 0) {
            throw new SQLException("Failed to insert row into " + url);
        }
        // Creates a URI with the new row ID appended to it.
        Uri rowUri = ContentUris.appendId(
                AppPageColumns.CONTENT_URI.buildUpon(),
                rowId).build();

        // Notifies observers registered against this provider that the data changed.
        getContext().getContentResolver().notifyChange(url, null, true);
        return rowUri;
    }

    private Uri insertApp(Uri url, ContentValues values) {
        // Apps use the same replace-on-conflict insert as app pages, so resending an app with its
        // existing _id overwrites that row.
        long rowId = db.insertWithOnConflict(APP_TABLE,
                "_id",
                values, SQLiteDatabase.CONFLICT_REPLACE);

        if (rowId <= 0) {
            throw new SQLException("Failed to insert row into " + url);
        }
        // Creates a URI with the new row ID appended to it.
        Uri rowUri = ContentUris.appendId(
                AppColumns.CONTENT_URI.buildUpon(),
                rowId).build();

        // Notifies observers registered against this provider that the data changed.
        getContext().getContentResolver().notifyChange(url, null, true);
        return rowUri;
    }

    private Uri insertPoint(Uri url, ContentValues values) {
        // Plain insert: a conflicting _id makes insert return -1, which the check below turns into
        // an SQLException. No columns are required.
        long rowId = db.insert(
                POINTS_TABLE,     // The table to insert into.

                "_id",  // A hack, SQLite sets this column value to null
                // if values is empty.
                values              // A map of column names, and the values to insert
                // into the columns.
        );

        // Rejects both the -1 error result and 0.
        if (rowId <= 0) {
            throw new SQLException("Failed to insert row into " + url);
        }
        // Creates a URI with the new row ID appended to it.
        Uri rowUri = ContentUris.appendId(
                PointColumns.CONTENT_URI.buildUpon(),
                rowId).build();

        // Notifies observers registered against this provider that the data changed.
        getContext().getContentResolver().notifyChange(url, null, true);
        return rowUri;
    }

    private Uri insertAttachment(Uri url, ContentValues values) {
        // Same flow as insertPoint. Attachments are linked to their point through the pointid
        // value supplied in values.
        long rowId = db.insert(
                ATTACHMENTS_TABLE,     // The table to insert into.

                "_id",  // A hack, SQLite sets this column value to null
                // if values is empty.
                values              // A map of column names, and the values to insert
                // into the columns.
        );

        if (rowId <= 0) {
            throw new SQLException("Failed to insert row into " + url);
        }
        // Creates a URI with the new row ID appended to it.
        Uri rowUri = ContentUris.appendId(
                AttachmentColumns.CONTENT_URI.buildUpon(),
                rowId).build();

        // Notifies observers registered against this provider that the data changed.
        getContext().getContentResolver().notifyChange(url, null, true);
        return rowUri;
    }

    private Uri insertPolyline(Uri url, ContentValues values) {
        // Same flow as insertPoint. The polyline's coordinates arrive as text in coordjson, and
        // its tour is set by tourid.
        long rowId = db.insert(
                POLYLINES_TABLE,     // The table to insert into.

                "_id",  // A hack, SQLite sets this column value to null
                // if values is empty.
                values              // A map of column names, and the values to insert
                // into the columns.
        );

        if (rowId <= 0) {
            throw new SQLException("Failed to insert row into " + url);
        }
        // Creates a URI with the new row ID appended to it.
        Uri rowUri = ContentUris.appendId(
                PolylineColumns.CONTENT_URI.buildUpon(),
                rowId).build();

        // Notifies observers registered against this provider that the data changed.
        getContext().getContentResolver().notifyChange(url, null, true);
        return rowUri;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Constructs a new query builder and sets its table name
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The branches below pick the table and ordering. Collection URIs use the caller's
        // sortOrder or a per-table default; single-row URIs filter on the id and ignore sortOrder.
        int urlMatchType = urlMatcher.match(url);
        String orderBy;


        if (urlMatchType == TOURS) {
            qb.setTables(TOURS_TABLE);
            if (sortOrder != null) {
                orderBy = sortOrder;
            } else {
                // With no sortOrder, tours come back in ascending _id order, which is insertion
                // order.
                orderBy = "_id";
            }
        } else if (urlMatchType == TOURS_ID) {
            qb.setTables(TOURS_TABLE);
            // Segment 1 is the number matched by '#'; for example tour/42 adds "_id=42".
            // SQLiteQueryBuilder ANDs this with the caller's selection.
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
            // At most one row can match, so no ordering is applied.
            orderBy = null;
        } else if (urlMatchType == APP_PAGES) {
            qb.setTables(APP_PAGES_TABLE);
            if (sortOrder != null) {
                orderBy = sortOrder;
            } else {
                orderBy = "_id";
            }
        } else if (urlMatchType == APP_PAGES_ID) {
            qb.setTables(APP_PAGES_TABLE);
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
            orderBy = null;
        } else if (urlMatchType == APP) {
            qb.setTables(APP_TABLE);
            if (sortOrder != null) {
                orderBy = sortOrder;
            } else {
                orderBy = "_id";
            }
        } else if (urlMatchType == APP_ID) {
            qb.setTables(APP_TABLE);
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
            orderBy = null;
        } else if (urlMatchType == POINT_ID) {
            qb.setTables(POINTS_TABLE);
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
            orderBy = null;
        } else if (urlMatchType == POINT) {
            qb.setTables(POINTS_TABLE);
            if (sortOrder != null) {
                orderBy = sortOrder;
            } else {
                // Points default to their position column rather than _id, so a list of points
                // comes back in its stored sequence.
                orderBy = "position";
            }
        } else if (urlMatchType == ATTACHMENT_ID) {
            qb.setTables(ATTACHMENTS_TABLE);
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
            orderBy = null;
        } else if (urlMatchType == ATTACHMENT) {
            qb.setTables(ATTACHMENTS_TABLE);
            if (sortOrder != null) {
                orderBy = sortOrder;
            } else {
                orderBy = "_id";
            }
        } else if (urlMatchType == POLYLINE_ID) {
            qb.setTables(POLYLINES_TABLE);
            qb.appendWhere("_id=" + url.getPathSegments().get(1));
            orderBy = null;
        } else if (urlMatchType == POLYLINE) {
            qb.setTables(POLYLINES_TABLE);
            if (sortOrder != null) {
                orderBy = sortOrder;
            } else {
                orderBy = "_id";
            }
        } else {
            // Unmatched URIs, including any not registered in the constructor, are rejected before
            // the database is touched.
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Runs the query against the database
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), url);

        // The cursor was registered on the request URI above. A later write that calls
        // notifyChange with that same URI tells this cursor its data changed.
        return c;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count;

        // Collection URIs pass the caller's where through unchanged, and a null where updates
        // every row. Single-row URIs prefix "_id=<segment 1>" and wrap any caller clause in
        // parentheses. For example point/7 with where "tourid=?" becomes "_id=7 AND (tourid=?)",
        // and the whereArgs positions stay the same.
        int urlMatchType = urlMatcher.match(url);
        // Apps can be updated only through the collection URI; app/# has no branch and reaches the
        // exception.
        if (urlMatchType == APP) {
            count = db.update(
                    APP_TABLE,   // The database table to update
                    values,
                    where,   // The selection criteria
                    whereArgs              // The selection arguments
            );
        } else if (urlMatchType == TOURS) {
            count = db.update(
                    TOURS_TABLE,   // The database table to update
                    values,
                    where,   // The selection criteria
                    whereArgs              // The selection arguments
            );
        } else if (urlMatchType == TOURS_ID) {
            // The parentheses added below keep an OR in the caller's clause from escaping the _id
            // restriction.
            String id = url.getPathSegments().get(1);
            count = db.update(
                    TOURS_TABLE,   // The database table to update
                    values,
                    "_id=" + id
                            + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""),   // The row ID plus the selection criteria
                    whereArgs              // The selection arguments
            );
        } else if (urlMatchType == APP_PAGES) {
            count = db.update(
                    APP_PAGES_TABLE,   // The database table to update
                    values,
                    where,   // The selection criteria
                    whereArgs              // The selection arguments
            );
        } else if (urlMatchType == APP_PAGES_ID) {
            String id = url.getPathSegments().get(1);
            count = db.update(
                    APP_PAGES_TABLE,   // The database table to update
                    values,
                    "_id=" + id
                            + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""),   // The row ID plus the selection criteria
                    whereArgs              // The selection arguments
            );
        } else if (urlMatchType == POINT) {
            count = db.update(
                    POINTS_TABLE,   // The database table to update
                    values,
                    where,   // The selection criteria
                    whereArgs              // The selection arguments
            );
        } else if (urlMatchType == POINT_ID) {
            String id = url.getPathSegments().get(1);
            count = db.update(
                    POINTS_TABLE,   // The database table to update
                    values,
                    "_id=" + id
                            + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""),   // The row ID plus the selection criteria
                    whereArgs              // The selection arguments
            );
        } else if (urlMatchType == ATTACHMENT) {
            count = db.update(
                    ATTACHMENTS_TABLE,   // The database table to update
                    values,
                    where,   // The selection criteria
                    whereArgs              // The selection arguments
            );
        } else if (urlMatchType == ATTACHMENT_ID) {
            String id = url.getPathSegments().get(1);
            count = db.update(
                    ATTACHMENTS_TABLE,   // The database table to update
                    values,
                    "_id=" + id
                            + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""),   // The row ID plus the selection criteria
                    whereArgs              // The selection arguments
            );
        } else if (urlMatchType == POLYLINE) {
            count = db.update(
                    POLYLINES_TABLE,   // The database table to update
                    values,
                    where,   // The selection criteria
                    whereArgs              // The selection arguments
            );
        } else if (urlMatchType == POLYLINE_ID) {
            String id = url.getPathSegments().get(1);
            count = db.update(
                    POLYLINES_TABLE,   // The database table to update
                    values,
                    "_id=" + id
                            + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""),   // The row ID plus the selection criteria
                    whereArgs              // The selection arguments
            );
        } else {
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(url, null, true);
        return count;
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Instantiates a new instance of the database helper class.
         * @param context the application context
         */
        public DatabaseHelper(Context context) {
            // The null factory selects the default cursor type. Passing the current version makes
            // the framework call onCreate for a missing file and onUpgrade when the stored version
            // is lower.
            super(context, DATABASE_NAME, null, DATABASE_CURRENT_SCHEMA_VERSION);
        }

        /*
         * (non-Javadoc)
         * @see
         * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database
         * .sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the full current schema directly, so fresh installs never run onUpgrade.
            // Every column added by a migration must also appear in these statements.
            db.execSQL("CREATE TABLE " + APP_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "accountid INTEGER, "
                    + "description TEXT, "
                    + "bundlename TEXT, "
                    + "name TEXT, "
                    + "keywords TEXT, "
                    + "state TEXT, "
                    + "hidelocation INTEGER, "
                    + "languagestartfromright INTEGER, "
                    + "createdat TEXT, "
                    + "submittedat TEXT, "
                    + "token TEXT, "
                    + "updatedat TEXT, "
                    + "tableid TEXT, "
                    + "buildattributes TEXT, "
                    + "customstopcss TEXT, "
                    + "playlicensekey TEXT" + ");");

            db.execSQL("CREATE TABLE " + TOURS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "appid INTEGER, "
                    + "coverimageurl TEXT, "
                    + "coverimagelargeurl TEXT, "
                    + "hasaudio INTEGER, "
                    + "latestversion INTEGER, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "length_minutes INTEGER, "
                    + "length_hours INTEGER, "
                    + "length_days INTEGER, "
                    + "name TEXT, "
                    + "pointcount INTEGER, "
                    + "previewmapurl TEXT, "
                    + "price FLOAT, "
                    + "purchasecheckurl TEXT, "
                    + "verifyreceipturl TEXT, "
                    + "size INTEGER, "
                    + "tourdescription TEXT, "
                    + "url TEXT, "
                    + "accountid INTEGER, "
                    + "zoommin INTEGER, "
                    + "zoommax INTEGER, "
                    + "stopcount INTEGER, "
                    + "hascoverimage INTEGER, "
                    + "parentversionid INTEGER, "
                    + "versiongroupid INTEGER, "
                    + "version INTEGER, "
                    + "createdat TEXT, "
                    + "updatedat TEXT, "
                    + "submittedat TEXT, "
                    + "state TEXT, "
                    + "readyfordevice INTEGER, "
                    + "locationdescription TEXT, "
                    + "summary TEXT, "
                    + "tourtype TEXT, "
                    + "maptype TEXT, "
                    + "rating FLOAT, "
                    + "parentid INTEGER, "
                    + "position INTEGER, "
                    + "type TEXT, "
                    + "playprice TEXT, "
                    + "tableid TEXT, "
                    + " FOREIGN KEY (appid) REFERENCES "
                    + APP_TABLE + " (_id)" + ");");

            // App pages belong to an app through appid, and position holds their order.
            db.execSQL("CREATE TABLE " + APP_PAGES_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "appid INTEGER, "
                    + "body TEXT, "
                    + "position INTEGER, "
                    + "special INTEGER, "
                    + "title TEXT, "
                    + "createdat TEXT, "
                    + "updatedat TEXT, "
                    + "tableid TEXT, "
                    + " FOREIGN KEY (appid) REFERENCES "
                    + APP_TABLE + " (_id)" + ");");

            // Points belong to a tour through tourid. position is the default sort key in query.
            db.execSQL("CREATE TABLE " + POINTS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "latitude REAL, "
                    + "longitude REAL, "
                    + "name TEXT, "
                    + "pointdescription TEXT, "
                    + "position INTEGER, "
                    + "stopnumber INTEGER, "
                    + "tourid INTEGER, "
                    + "hasaudio INTEGER, "
                    + "attachmentcount INTEGER, "
                    + "createdat TEXT, "
                    + "updatedat TEXT, "
                    + "custommarkername TEXT, "
                    + " FOREIGN KEY (tourid) REFERENCES "
                    + TOURS_TABLE + " (_id)" + ");");

            // Attachments hang off points through pointid, forming the chain apps, then tours,
            // then points, then attachments.
            db.execSQL("CREATE TABLE " + ATTACHMENTS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "caption TEXT, "
                    + "imageattributes TEXT, "
                    + "pointid INTEGER, "
                    + "position INTEGER, "
                    + "versiongroupid INTEGER, "
                    + "height INTEGER, "
                    + "width INTEGER, "
                    + "size INTEGER, "
                    + "contenttype TEXT, "
                    + "filename TEXT, "
                    + " FOREIGN KEY (pointid) REFERENCES "
                    + POINTS_TABLE + " (_id)" + ");");

            // Polylines belong to a tour through tourid and keep their coordinates as one text
            // value in coordjson.
            db.execSQL("CREATE TABLE " + POLYLINES_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "tourid INTEGER, "
                    + "coordjson TEXT, "
                    + " FOREIGN KEY (tourid) REFERENCES "
                    + TOURS_TABLE + " (_id)" + ");");
        }

        /*
         * (non-Javadoc)
         * @see
         * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
         * .sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each step falls through to the next so that all later migrations run too.
            switch (oldVersion) {
                // Adds the three length columns first, then splits every tour's length string into
                // them. For example "1:30" stores hours "1" and minutes "30", and length_days is
                // left empty.
                case DATABASE_SCHEMA_VERSION_1:
                    //Data transformations:
                    db.execSQL("ALTER TABLE " + TOURS_TABLE + " ADD COLUMN length_minutes INTEGER;");
                    db.execSQL("ALTER TABLE " + TOURS_TABLE + " ADD COLUMN length_hours INTEGER;");
                    db.execSQL("ALTER TABLE " + TOURS_TABLE + " ADD COLUMN length_days INTEGER;");
                    // The row rewrites share one transaction. A malformed length throws, ends the
                    // transaction without success, and propagates out of onUpgrade.
                    db.beginTransaction();
                    Cursor cursor = null;
                    try {
                        // Reads the old length column alongside each _id. The CREATE statement
                        // above has no such column.
                        cursor = db.rawQuery("SELECT _id, length FROM " + TOURS_TABLE,
                                null);
                        // On an empty table moveToFirst leaves the cursor after the last row, so
                        // the loop body never runs.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                            String length = cursor.getString(cursor.getColumnIndex("length"));
                            if (length == null) {
                                // A tour stored without a length keeps its length columns empty.
                                cursor.moveToNext();
                                continue;
                            }

                            String[] lengthParts = length.split(":");
                            // split drops trailing empty strings, so "1:" gives one part and
                            // throws, as do "90" and "1:30:00".
                            if (lengthParts.length != 2) {
                                throw new IllegalStateException("length is not in HH:mm format, but in stead looks like: "
                                        + length);
                            }

                            String hours = lengthParts[0];
                            String minutes = lengthParts[1];

                            ContentValues cv = new ContentValues();
                            // The values are put as strings. SQLite's INTEGER affinity stores
                            // digit-only text as integers, for example "05" becomes 5.
                            cv.put("length_hours", hours);
                            cv.put("length_minutes", minutes);

                            // Updates the row read above, passing its id as a bound argument.
                            db.update(TOURS_TABLE, cv, "_id = ?", new String[]{Long.toString(rowId)});
                            cursor.moveToNext();
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        try {
                            // The nested finally makes endTransaction run even if closing the
                            // cursor throws.
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        } finally {
                            db.endTransaction();
                        }
                    }

                    //Data transformations
                    db.execSQL("ALTER TABLE " + POINTS_TABLE + " ADD COLUMN custommarkername TEXT;");
                case DATABASE_SCHEMA_VERSION_2:
                    // These columns have no default, so existing rows read null in them.
                    db.execSQL("ALTER TABLE " + APP_TABLE + " ADD COLUMN token TEXT;");
                    db.execSQL("ALTER TABLE " + TOURS_TABLE + " ADD COLUMN parentid INTEGER;");
                    db.execSQL("ALTER TABLE " + TOURS_TABLE + " ADD COLUMN position INTEGER;");
                    db.execSQL("ALTER TABLE " + TOURS_TABLE + " ADD COLUMN type TEXT;");
                case DATABASE_SCHEMA_VERSION_3:
                    // Databases coming from version 1 already got custommarkername above, so this
                    // ALTER fails with a duplicate-column error there. The catch logs the error
                    // and continues.
                    try {
                        db.execSQL("ALTER TABLE " + POINTS_TABLE + " ADD COLUMN custommarkername"
                                + " TEXT DEFAULT " + "\"\"" + ";");
                    } catch (SQLiteException e) {
                        Log.d("onUpgrade", "Skipping custom marker name");
                    }

                    // Both ALTERs share one try. If buildattributes already exists, the first
                    // throws and customstopcss is skipped too; the version 5 step adds each column
                    // separately after checking for it.
                    try {
                        db.execSQL("ALTER TABLE " + APP_TABLE + " ADD COLUMN buildattributes TEXT;");
                        db.execSQL("ALTER TABLE " + APP_TABLE + " ADD COLUMN customstopcss"
                                + " TEXT DEFAULT " + "\"\"" + ";");
                    } catch (SQLiteException e) {
                        Log.d("onUpgrade", "Skipping build attributes and custom stop css");
                    }
                case DATABASE_SCHEMA_VERSION_4:
                    try {
                        // Existing rows take the column's DEFAULT. The catch is for SQLException,
                        // which also covers SQLiteException.
                        db.execSQL("ALTER TABLE " + APP_TABLE + " ADD COLUMN playlicensekey"
                                + " TEXT DEFAULT " + "\"\"" + ";");
                    } catch (SQLException e) {
                        Log.d("onUpgrade", "Skipping play license key migration");
                    }
                case DATABASE_SCHEMA_VERSION_5:
                    // Adds the app columns only where they are still missing.
                    try {
                        // A one-row query is enough to learn the column names, even on an empty
                        // table. getColumnIndex returns -1 when the column is absent.
                        Cursor appCursor = db.rawQuery("SELECT * FROM " + APP_TABLE + " LIMIT 1", null);
                        int columnIndex = appCursor.getColumnIndex("buildattributes");
                        // Closed before the ALTER so the schema change does not run with this
                        // cursor open.
                        appCursor.close();
                        if (columnIndex == -1) {
                            db.execSQL("ALTER TABLE " + APP_TABLE + " ADD COLUMN buildattributes TEXT;");
                        }
                    } catch (SQLException e) {
                        Log.d("onUpgrade", "adding build attributes");
                    }
                    try {
                        Cursor appCursor = db.rawQuery("SELECT * FROM " + APP_TABLE + " LIMIT 1", null);
                        // Checks separately from buildattributes, so either column is added on its
                        // own when missing.
                        if (appCursor.getColumnIndex("customstopcss") == -1) {
                            db.execSQL("ALTER TABLE " + APP_TABLE + " ADD COLUMN customstopcss"
                                    + " TEXT DEFAULT " + "\"\"" + ";");
                        }
                        appCursor.close();
                    } catch (SQLException e) {
                        Log.d("onUpgrade", "adding css column");
                    }
                    try {
                        // A duplicate-column failure is caught and logged, letting the step
                        // continue to version 6.
                        db.execSQL("ALTER TABLE " + TOURS_TABLE + " ADD COLUMN playprice"
                                + " TEXT DEFAULT " + "\"\"" + ";");
                    } catch (SQLException e) {
                        Log.d("onUpgrade", "Skipping play price migration");
                    }
                // SQLiteOpenHelper calls onUpgrade only when the stored version is below 6, so
                // this step runs only by falling through from an earlier case. The next migration
                // belongs after it.
                case DATABASE_SCHEMA_VERSION_6:
                    try {
                        db.execSQL("ALTER TABLE " + TOURS_TABLE + " ADD COLUMN maptype"
                                + " TEXT DEFAULT " + "\"\"" + ";");
                    } catch (SQLException e) {
                        Log.d("onUpgrade", "Skipping maptype migration");
                    }
            }
        }
    }

}
