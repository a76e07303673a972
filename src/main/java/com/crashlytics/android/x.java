/*
 * Builds and shows a non-cancelable alert dialog on the stored activity: text from d fills the
 * title, the scrolling message and the button labels, and flags d and f of e add negative and
 * positive buttons beside the neutral one.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

final class x implements Runnable {

  final Crashlytics b;
  private Activity c;
  final D a;
  private ak d;
  private ay e;

  x(Crashlytics crashlytics, Activity activity, D report, ak strings, ay options) {
    this.b = crashlytics;
    this.c = activity;
    this.a = report;
    this.d = strings;
    this.e = options;
  }

  @Override
  public final void run() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.c);
    y neutralButtonListener = new y(this);
    float density = this.c.getResources().getDisplayMetrics().density;
    // Padding derived from the display density and 5, applied to all four sides of the message
    // text.
    int pixels = Crashlytics.access$2000(this.b, density, 5);
    TextView textView = new TextView(this.c);
    // 15 combines the web, email, phone and map link flags, so such text in the message becomes
    // tappable.
    textView.setAutoLinkMask(15);
    textView.setText(this.d.b());
    textView.setTextAppearance(this.c, android.R.style.TextAppearance_Medium);
    textView.setPadding(pixels, pixels, pixels, pixels);
    textView.setFocusable(false);
    ScrollView scrollView = new ScrollView(this.c);
    scrollView.setPadding(Crashlytics.access$2000(this.b, density, 14), Crashlytics.access$2000(this.b, density, 2), Crashlytics.access$2000(this.b, density, 10), Crashlytics.access$2000(this.b, density, 12));
    scrollView.addView(textView);
    // With cancelable false, back presses and outside taps do not dismiss it; a button must be
    // chosen.
    builder.setView(scrollView).setTitle(this.d.a()).setCancelable(false).setNeutralButton(this.d.c(), neutralButtonListener);
    if (this.e.d) {
      builder.setNegativeButton(this.d.e(), new z(this));
    }
    if (this.e.f) {
      builder.setPositiveButton(this.d.d(), new A(this));
    }
    builder.show();
  }
}
