/*
 * Declares the storage helpers for apps, information pages, tours, polylines, points and
 * attachments, and a factory that builds the default implementation from a Context's
 * ContentResolver. Each row type has methods that insert it under a parent id, read it back from a
 * Cursor, and turn it into ContentValues. Tours and attachments also get bulk inserts, and
 * attachments and tours get lookups by id or by selection string. The factory's shared instance
 * can be replaced, and every later get call then goes through the replacement.
 */
package com.alsanix.android.content.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alsanix.android.content.App;
import com.alsanix.android.content.AppPage;
import com.alsanix.android.content.Attachment;
import com.alsanix.android.content.Point;
import com.alsanix.android.content.Polyline;
import com.alsanix.android.content.Tour;

import java.util.List;

public interface MyToursProviderUtils {
  /**
   * Content provider authority string; as an interface field it is implicitly public, static and
   * final.
   */
  String AUTHORITY = "com.alsanix.android.app537";
  /**
   * App Utility Interface
   */
  Uri insertApp(App app);

  void updateApp(App app);

  App getFirstApp();

  App createApp(Cursor cursor);

  /**
   * Information Page Utility Interface
   */
  Uri insertAppPage(AppPage page, long appId);

  AppPage getAppPage(long appPageId);

  List<AppPage> getAllAppPages();

  AppPage createAppPage(Cursor cursor);

  ContentValues createContentValues(AppPage page, long appId);

  /**
   * Tour Utility Interface
   */
  Uri insertTour(Tour tour, long appId);

  void deleteTour(long tourId);

  void deleteAllTours();

  int bulkInsertTours(Tour[] tours, long appId, int size);

  void updateTour(Tour tour, long appId);

  Tour getTour(long tourId);

  boolean tourExists(long tourId);

  List<Tour> getAllTours();

  Tour createTour(Cursor cursor);

  ContentValues createContentValues(Tour tour, long appId);

  /**
   * Polyline Utility Interface
   */
  Uri insertPolyline(Polyline polyline, long tourId);

  List<Polyline> getPolylines(long tourId);

  Polyline createPolyline(Cursor cursor);

  ContentValues createContentValues(Polyline polyline, long tourId);

  /**
   * Point Utility Interface
   */
  Uri insertPoint(Point point, long tourId);

  ContentValues createContentValues(Point point, long tourId);

  Point createPoint(Cursor cursor);

  /**
   * Attachment Utility Interface
   */
  Uri insertAttachment(Attachment attachment, long pointId);

  ContentValues createContentValues(Attachment attachment, long pointId);

  Attachment createAttachment(Cursor cursor);

  int bulkInsertAttachments(Attachment[] attachments, long pointId, int size);

  List<Attachment> getAttachments(long pointId);

  List<Attachment> getAttachments(long pointId, String type);

  List<Attachment> getAttachmentsByPointAndType(long pointId, String type);

  List<Attachment> getAttachmentsByPointAndType(long pointId, String type, String orderBy);

  Cursor getAttachmentsCursor(String selection);

  Cursor getAttachmentsCursor(String selection, String orderBy);

  Cursor getPolylinesCursor(String selection);

  Cursor getToursCursor(String selection);


  /**
   * Factory for creating MyToursProviderUtils objects from a context.
   *
   */
  public static class Factory {
    /**
     * Created eagerly when the class loads, so get works without any setup; only overrideInstance
     * changes which factory it holds.
     */
    private static Factory instance = new Factory();

    /**
     * Delegates to whichever factory is current, so an override affects every later call. With the
     * default factory, each call builds a new utils object.
     */
    public static MyToursProviderUtils get(Context context) {
      return instance.newForContext(context);
    }

    protected MyToursProviderUtils newForContext(Context context) {
      // Only the ContentResolver is taken from the context; the Context itself is not passed to
      // the implementation.
      return new MyToursProviderUtilsImpl(context.getContentResolver());
    }

    /**
     * Overrides the shared Factory instance.
     */
    public static void overrideInstance(Factory overrideFactory) {
      // Takes effect for every later get call. Because getInstance returns the current factory, a
      // caller can keep the previous one and pass it back here to restore it.
      instance = overrideFactory;
    }

    public static Factory getInstance() {
      return instance;
    }
  }

}
