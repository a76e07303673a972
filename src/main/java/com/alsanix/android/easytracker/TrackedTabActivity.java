/*
 * Forwards the lifecycle of a tab host screen to the EasyTracker singleton, as
 * TrackedFragmentActivity does for fragment screens.
 */
package com.alsanix.android.easytracker;

import android.app.TabActivity;
import android.os.Bundle;

import com.google.android.apps.analytics.easytracking.EasyTracker;

/**
 * A TabActivity that reports its lifecycle to EasyTracker, like EasyTracking's TrackedActivity.
 */
@SuppressWarnings("deprecation")
public class TrackedTabActivity extends TabActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before onStart, which needs the tracker to already have a context.
    EasyTracker.getTracker().setContext(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    EasyTracker.getTracker().trackActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getTracker().trackActivityStop(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
    // Only reports the retain; the retained object is still super's.
    return super.onRetainNonConfigurationInstance();
  }
}
