/*
 * Callable that holds a date, thread and throwable and, when called, passes all three with its F
 * to a static F method, returning null.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class X implements Callable {

  private F d;
  private Date a;
  private Thread b;
  private Throwable c;

  X(F controller, Date date, Thread thread, Throwable throwable) {
    this.d = controller;
    this.a = date;
    this.b = thread;
    this.c = throwable;
  }

  @Override
  public final Object call() throws Exception {
    F.access$3100(this.d, this.a, this.b, this.c);
    return null;
  }
}
