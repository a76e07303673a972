/*
 * Implements E for one Crashlytics instance and context.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

final class u implements E {

  private Crashlytics b;
  private Context a;

  u(Crashlytics crashlytics, Context context) {
    this.b = crashlytics;
    this.a = context;
  }

  @Override
  public final Object a(aT settings) {
    // Only an Activity context with m() true reaches the Crashlytics call with settings.c; any
    // other case returns true.
    return this.a instanceof Activity && this.b.m() ? Crashlytics.access$3300(this.b, (Activity) this.a, settings.c) : true;
  }
}
