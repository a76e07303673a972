/*
 * Forwards the activity lifecycle to the EasyTracker singleton, so the starts and stops of each
 * screen are tracked.
 */
package com.alsanix.android.easytracker;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.apps.analytics.easytracking.EasyTracker;

/**
 * A FragmentActivity that reports its lifecycle to EasyTracker, like EasyTracking's
 * TrackedActivity. FragmentActivity's onRetainNonConfigurationInstance is final, so the retain
 * hook is its onRetainCustomNonConfigurationInstance.
 */
public class TrackedFragmentActivity extends FragmentActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Gives the tracker its context before onStart reports the first start.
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
    // super runs first in each callback, so tracking follows the platform's own work.
    EasyTracker.getTracker().trackActivityStop(this);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
    // Returns super's value, so nothing extra is retained.
    return super.onRetainCustomNonConfigurationInstance();
  }
}
