/*
 * Builds analytics paths scoped to an app id and sends page views and events through the
 * EasyTracker tracker. Page views first store the app id in custom variable slot 1 of the
 * GoogleAnalyticsTracker singleton and then prefix the path. Events only prefix their label. The
 * screen helpers just assemble relative paths such as tour/7/map.
 */
package com.alsanix.android.easytracker;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.apps.analytics.easytracking.EasyTracker;

public class MyToursTracker {
  /**
   * Adds a leading slash when one is missing, then prepends app and the id. For example, appId 5
   * with "home" becomes "/home" and then "app/5/home". An empty path skips the slash and yields
   * "app/5". The path must not be null, because startsWith is called on it.
   */
  private static String prefixAppId(long appId, String path) {
    if (!path.startsWith("/") && !path.isEmpty()) {
      path = "/" + path;
    }
    path = "app/" + appId + path;
    return path;
  }

  public static void trackPageView(long appId, String path) {
    // Sets the custom variable before the page view is sent, so the hit carries the app id.
    GoogleAnalyticsTracker.getInstance().setCustomVar(1, "app_id", appId + "");
    path = prefixAppId(appId, path);
    EasyTracker.getTracker().trackPageView(path);
  }

  public static void trackEvent(
      long appId,
      String category,
      String action,
      String label,
      int value
  ) {
    // Events do not set the custom variable; only the label is scoped, for example
    // app/3/tour/9/install.
    label = prefixAppId(appId, label);
    EasyTracker.getTracker().trackEvent(category, action, label, value);
  }

  public static void trackHome(long appId) {
    trackPageView(appId, "home");
  }

  public static void trackImageGallery(long appId, long tourId) {
    trackPageView(appId, "tour/" + tourId + "/image_gallery");
  }

  public static void trackInformationPage(long appId, long pageId) {
    trackPageView(appId, "information_page/" + pageId);
  }

  public static void trackLocations(long appId) {
    trackPageView(appId, "locations");
  }

  public static void trackTourMap(long appId, long tourId) {
    trackPageView(appId, "tour/" + tourId + "/map");
  }

  public static void trackTourList(long appId) {
    trackPageView(appId, "tour_list");
  }

  public static void trackTourSummary(long appId, long tourId) {
    trackPageView(appId, "tour/" + tourId);
  }

  public static void trackTourStopList(long appId, long tourId) {
    trackPageView(appId, "tour/" + tourId + "/point_list");
  }

  public static void trackTourStop(
      long appId,
      long tourId,
      long contentId
  ) {
    trackPageView(appId, "tour/" + tourId + "/point/" + contentId);
  }

  public static void trackFreeDownload(
      long appId,
      long tourId
  ) {
    trackEvent(
        appId,
        "downloads",
        "free_download",
        "tour/" + tourId + "/install",
        0);
  }
}
