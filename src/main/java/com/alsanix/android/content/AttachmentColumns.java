/*
 * Names the content URI, MIME types and column names for attachment rows. There is one column for
 * each Attachment field plus tableid, and _id and _count come from BaseColumns.
 */
package com.alsanix.android.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.alsanix.android.application.MyToursApplication;

public interface AttachmentColumns extends BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://"+MyToursApplication.PACKAGE_NAME+"/attachments");

    /**
     * The directory and single-item types follow the pattern <package>.cursor.dir or
     * <package>.cursor.item, then /<package>.attachment.
     */
    public static final String CONTENT_TYPE = MyToursApplication.PACKAGE_NAME + ".cursor.dir/"+MyToursApplication.PACKAGE_NAME+".attachment";
    public static final String CONTENT_ITEMTYPE = MyToursApplication.PACKAGE_NAME + ".cursor.item/"+MyToursApplication.PACKAGE_NAME+".attachment";

    public static final String TABLEID = "tableid";
    public static final String CAPTION = "caption";
    public static final String IMAGEATTRIBUTES = "imageattributes";
    public static final String POINTID = "pointid";
    public static final String POSITION = "position";
    public static final String VERSIONGROUPID = "versiongroupid";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String SIZE = "size";
    public static final String CONTENTTYPE = "contenttype";
    public static final String FILENAME = "filename";

    /**
     * Orders rows by the _id column inherited from BaseColumns.
     */
    public static final String DEFAULT_SORT_ORDER = "_id";
}
