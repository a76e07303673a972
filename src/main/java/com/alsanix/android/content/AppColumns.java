package com.alsanix.android.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.alsanix.android.application.MyToursApplication;

/**
 * Column names and content URIs for the apps table. _ID from BaseColumns is the local row key, and
 * TABLEID holds the server's id. The URI and MIME strings are built from
 * MyToursApplication.PACKAGE_NAME when this interface is first initialised. Touching it before the
 * application's onCreate has set that name fixes them to contain "null" until the process ends.
 * The two MIME strings differ only in ".cursor.dir" for a list versus ".cursor.item" for one row.
 */
public interface AppColumns extends BaseColumns{
	
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + MyToursApplication.PACKAGE_NAME + "/apps");

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of apps.
     */
    public static final String CONTENT_TYPE = MyToursApplication.PACKAGE_NAME + ".cursor.dir/" + MyToursApplication.PACKAGE_NAME + ".app";

    /**
     * The MIME type of a {@link #CONTENT_URI} subdirectory of a single app.
     */
    public static final String CONTENT_ITEMTYPE = MyToursApplication.PACKAGE_NAME + ".cursor.item/" + MyToursApplication.PACKAGE_NAME + ".app";
    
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
     * Account id of this app
     */
    public static final String ACCOUNTID = "accountid";

    /**
     * Description of this app
     * <P>
     * Type: TEXT NOT NULL
     * </P>
     */
    public static final String DESCRIPTION = "description";
    
    /**
     * Bundlename of this app
     * <P>
     * Type: TEXT NOT NULL
     * </P>
     */
    public static final String BUNDLENAME = "bundlename";
    
    /**
     * Keywords for this app
     * <P>
     * Type: TEXT NOT NULL
     * </P>
     */
    public static final String KEYWORDS = "keywords";
    
    /**
     * Name of this app
     * <P>
     * Type: TEXT NOT NULL
     * </P>
     */
    public static final String NAME = "name";
    
    /**
     * State of this app
     * <P>
     * Type: TEXT NOT NULL
     * </P>
     */
    public static final String STATE = "state";
    
    /**
     * Hide location ind for this app
     * <P>
     * Type: TEXT NOT NULL
     * </P>
     */
    public static final String HIDELOCATION = "hidelocation";
    
    /**
     * Right-to-left language ind for this app
     * <P>
     * Type: TEXT NOT NULL
     * </P>
     */
    public static final String LANGUAGESTARTFROMRIGHT = "languagestartfromright";
    
    /**
     * Timestamp for when this app was created
     */
    public static final String CREATEDAT = "createdat";
    
    /**
     * Timestamp for when this app was submitted
     */
    public static final String SUBMITTEDAT = "submittedat";
    
    /**
     * Timestamp for when this app was updated
     */
    public static final String UPDATEDAT = "updatedat";
    
    /**
     * Token for this app
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String TOKEN = "token";
        
    /**
     * Build attributes for this app
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String BUILD_ATTRIBUTES = "buildattributes";

    /**
     * Optional custom stop CSS
     */
    public static final String CUSTOM_STOP_CSS = "customstopcss";

    /**
     * Optional Google Play license key for this app
     */
    public static final String PLAY_LICENSE_KEY = "playlicensekey";
}
