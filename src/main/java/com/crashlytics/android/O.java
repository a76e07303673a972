/*
 * Runnable that, when run, calls a on its stored F.
 */
package com.crashlytics.android;

final class O implements Runnable {

  private F a;

  O(F controller) {
    this.a = controller;
  }

  @Override
  public final void run() {
    this.a.a(F.access$3300(this.a, n.a));
  }
}
