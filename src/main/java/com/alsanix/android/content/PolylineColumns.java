/*
 * Names the content URI, MIME types and columns for polyline rows, each holding a coordjson value
 * and a tour id, with _id from BaseColumns.
 */
package com.alsanix.android.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.alsanix.android.application.MyToursApplication;

public interface PolylineColumns extends BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://"+MyToursApplication.PACKAGE_NAME+"/polylines");

    public static final String CONTENT_TYPE = MyToursApplication.PACKAGE_NAME + ".cursor.dir/"+MyToursApplication.PACKAGE_NAME+".polyline";
    public static final String CONTENT_ITEMTYPE = MyToursApplication.PACKAGE_NAME + ".cursor.item/"+MyToursApplication.PACKAGE_NAME+".polyline";

    public static final String TABLEID = "tableid";
    public static final String COORDJSON = "coordjson";
    public static final String TOURID = "tourid";

    /**
     * Default ordering is by the inherited _id column, as for attachments.
     */
    public static final String DEFAULT_SORT_ORDER = "_id";
}
