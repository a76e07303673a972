/*
 * Names the content URI, MIME types and column names for point rows. There is one column for each
 * Point field except id, plus tableid, and _id and _count come from BaseColumns.
 */
package com.alsanix.android.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.alsanix.android.application.MyToursApplication;

public interface PointColumns extends BaseColumns {
    /**
     * Uses the same package-name authority as the other column contracts; only the path segment
     * points differs.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"+MyToursApplication.PACKAGE_NAME+"/points");

    public static final String CONTENT_TYPE = MyToursApplication.PACKAGE_NAME + ".cursor.dir/"+MyToursApplication.PACKAGE_NAME+".point";
    public static final String CONTENT_ITEMTYPE = MyToursApplication.PACKAGE_NAME + ".cursor.item/"+MyToursApplication.PACKAGE_NAME+".point";

    public static final String TABLEID = "tableid";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String NAME = "name";
    public static final String POINTDESCRIPTION = "pointdescription";
    public static final String POSITION = "position";
    public static final String STOPNUMBER = "stopnumber";
    public static final String TOURID = "tourid";
    public static final String HASAUDIO = "hasaudio";
    public static final String ATTACHMENTCOUNT = "attachmentcount";
    public static final String CUSTOM_MARKER_NAME = "custommarkername";
    public static final String CREATEDAT = "createdat";
    public static final String UPDATEDAT = "updatedat";

    /**
     * Sorts by the position column rather than _id, so rows come back in position order.
     */
    public static final String DEFAULT_SORT_ORDER = POSITION;
}
