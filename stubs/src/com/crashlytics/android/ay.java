// Stand-in for a Crashlytics 1.x SDK internal that the app's classes of this package name;
// declared only so they compile.
package com.crashlytics.android;

final class ay {
    boolean d;
    boolean f;
}
