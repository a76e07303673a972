package com.alsanix.android.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.alsanix.android.application.MyToursApplication;

/**
 * Column names and content URIs for the app pages table. APPID links each page to an app's id, and
 * POSITION gives its place among that app's pages. As with the apps table, the URI and MIME
 * strings embed MyToursApplication.PACKAGE_NAME when this interface is first initialised. It must
 * not be read before the application's onCreate has set that name.
 */
public interface AppPageColumns extends BaseColumns{

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + MyToursApplication.PACKAGE_NAME + "/app_pages");

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of app pages.
     */
    public static final String CONTENT_TYPE = MyToursApplication.PACKAGE_NAME + ".cursor.dir/" + MyToursApplication.PACKAGE_NAME + ".app_page";

    /**
     * The MIME type of a {@link #CONTENT_URI} subdirectory of a single app page.
     */
    public static final String CONTENT_ITEMTYPE = MyToursApplication.PACKAGE_NAME + ".cursor.item/" + MyToursApplication.PACKAGE_NAME + ".app_page";
    
    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = _ID;
    
    /**
     * The table id from the remote server.
     * <P>
     * Type: INTEGER NOT NULL
     * </P>
     */ 
    public static final String TABLEID = "tableid";
    
    /**
     * Unique id for app that this app_page belongs to
     * <P>
     * Type: INTEGER NOT NULL
     * </P>
     */ 
    public static final String APPID = "appid";
    
    /**
     * The body of this app page
     * <P>
     * Type: TEXT NOT NULL
     * </P>
     */
    public static final String BODY = "body";
    
    /**
     * Position of this app page
     * <P>
     * Type: INTEGER NOT NULL
     * </P>
     */
    public static final String POSITION = "position";
    
    /**
     * Special status of this app page
     * <P>
     * Type: TEXT NOT NULL
     * </P>
     */
    public static final String SPECIAL = "special";
    
    /**
     * The title of this app page
     * <P>
     * Type: TEXT NOT NULL
     * </P>
     */
    public static final String TITLE = "title"; 
    
    /**
     * Timestamp for when this app_page was created
     */
    public static final String CREATEDAT = "createdat";
    
    /**
     * Timestamp for when this app_page was updated
     */
    public static final String UPDATEDAT = "updatedat";
}
