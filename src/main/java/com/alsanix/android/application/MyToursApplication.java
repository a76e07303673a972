/*
 * Application subclass that serves as a process-wide holder. Its constructor records the single
 * instance that the static getters use for a Context. onCreate stores the package name and the
 * provider utilities. initApi must run after onCreate, because it reads the first stored app's id
 * and token to set the API credentials. The network helper, the build attributes and the image
 * cache are each created on first request and then reused. InitCoreTask runs installation and
 * state loading off the main thread, then reports the outcome to a Handler.
 */
package com.alsanix.android.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.commonsware.cwac.bus.SimpleBus;
import com.commonsware.cwac.cache.CacheBase;
import com.commonsware.cwac.cache.WebImageCache;
import com.alsanix.android.api.MyToursApi;
import com.alsanix.android.app537.BuildConfig;
import com.alsanix.android.app537.R;
import com.alsanix.android.content.App;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.io.OperationalUpdates;
import com.alsanix.android.state.AppState;
import com.alsanix.android.state.UpdatesState;
import com.alsanix.android.util.AdTrackingUtil;
import com.alsanix.android.util.Network;
import com.alsanix.android.util.ScalableWebImageCache;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MyToursApplication extends Application {

  /**
   * Set in onCreate. AppColumns and AppPageColumns build their content URIs and MIME types from
   * this value when they are first loaded, so it must be set before either is touched.
   */
  public static String PACKAGE_NAME;
  public static final boolean DEBUG = false;

  private WebImageCache mCache = null;
  private SimpleBus mBus = new SimpleBus();
  private Drawable mPlaceholder = null;

  private static MyToursApi sApi;
  private static Network sNetwork;
  private static MyToursApplication sInstance;
  private static MyToursProviderUtils sProviderUtils;
  private static boolean sHasCheckedForUpdates = false;
  private static AdTrackingUtil.BuildAttributes sBuildAttributes;

  /**
   * Cached image files whose last modification is more than 7 × 24 × 60 × 60 × 1000 = 604,800,000
   * ms old, that is seven days, are ejected from the disk cache.
   */
  private CacheBase.DiskCachePolicy policy = new CacheBase.DiskCachePolicy() {
    @Override
    public boolean eject(File f) {
      return (System.currentTimeMillis() - f.lastModified() > (7 * 24 * 60 * 60 * 1000l));
    }
  };

  public MyToursApplication() {
    // Runs before onCreate, so getContext() works from any later point in the process.
    sInstance = this;
  }
  
  @Override
  public void onCreate() {
    PACKAGE_NAME = getApplicationContext().getPackageName();

    if (isDebugging()) {
      Log.i("MYT", "Package Name: " + getApplicationContext().getPackageName());
    }

    // Must precede any call to initApi or getProviderUtils, which read this field.
    sProviderUtils = MyToursProviderUtils.Factory.get(this);
    super.onCreate();
  }

  public MyToursApi getApi() {
    return sApi;
  }

  /**
   * Synchronized so that concurrent first calls build only one cache. The placeholder drawable is
   * loaded just before the cache that uses it.
   */
  public synchronized WebImageCache getCache() {
    if (mCache == null) {
      mPlaceholder = this.getResources().getDrawable(R.drawable.photo_default_padding);
      mCache = new ScalableWebImageCache(this.getCacheDir(), // root
          mBus, // update broadcast mechanism
          policy, // cached file expiration policy
          101,
          mPlaceholder, // placeholder
          ImageView.ScaleType.CENTER_INSIDE,
          ImageView.ScaleType.CENTER_CROP);

    }

    return mCache;
  }
  
  public static MyToursApplication get(Activity a) {
    return (MyToursApplication)a.getApplication();
  }

  public static void initApi() {
    // The API version comes from a string resource. The credentials are the first stored app's id,
    // turned into a string, and its token.
    sApi = new MyToursApi(MyToursApi.createHttpApi(getContext().getString(R.string.api_version)));
    sApi.setCredentials(
        String.valueOf(sProviderUtils.getFirstApp().getId()),
        sProviderUtils.getFirstApp().getToken());
  }

  /**
   * Both flags are false as shown, so debug-only logging such as the package-name line in onCreate
   * does not run.
   */
  public static boolean isDebugging() {
    return (DEBUG || BuildConfig.DEBUG);
  }

  public static Context getContext() {
    return sInstance.getApplicationContext();
  }

  public static Network getNetwork() {
    if (sNetwork == null)
      sNetwork = new Network(getContext());

    return sNetwork;
  }

  public static MyToursProviderUtils getProviderUtils() {
    return sProviderUtils;
  }

  public static AdTrackingUtil.BuildAttributes getBuildAttributes() {
    if (sBuildAttributes == null) {
      sBuildAttributes = AdTrackingUtil.getBuildAttributes();
    }
    return sBuildAttributes;
  }

  /**
   * Process-wide flag. It lives in a static field, so it resets only when the process restarts.
   */
  public static boolean hasCheckedForAnUpdate() {
    return sHasCheckedForUpdates;
  }

  public static void setHasCheckForAnUpdate(boolean checked) {
    sHasCheckedForUpdates = checked;
  }

  /**
   * The result reaches the caller only through the Handler: arg1 is ERROR (0) or INSTALLED (1),
   * and on error obj holds the exception.
   */
  public static class InitCoreTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private App app;
    private List<Tour> updates;
    private MyToursApplication application;
    private MyToursProviderUtils providerUtils;
    private Exception exception;
    private Handler after;

    public static final int ERROR = 0, INSTALLED = 1;

    public InitCoreTask(Context ctx, MyToursApplication application, MyToursProviderUtils providerUtils,
                        Handler after) {
      context = ctx;
      this.application = application;
      this.providerUtils = providerUtils;
      this.after = after;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // The steps run in order, and an IOException from any of them skips the rest. If
        // installFile fails, app and updates are never loaded.
        OperationalUpdates.installFile(context);
        app = AppState.get(context);
        updates = UpdatesState.get(context);
      } catch (IOException e) {
        // reported to the handler as ERROR in onPostExecute
        exception = e;
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
      // Runs on the main thread after doInBackground. The stored exception decides which code is
      // sent.
      Message m = new Message();
      if (exception != null) {
        m.obj = exception;
        m.arg1 = ERROR;
      } else {
        m.arg1 = INSTALLED;
      }
      after.sendMessage(m);
    }
  }

}
