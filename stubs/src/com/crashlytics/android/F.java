// Stand-in for a Crashlytics 1.x SDK internal that the app's classes of this package name;
// declared only so they compile.
package com.crashlytics.android;

import java.util.Date;

final class F {
    void a(Object value) {
    }

    static Object access$3300(F f, Object value) {
        return null;
    }

    static void access$3100(F f, Date date, Thread thread, Throwable throwable) {
    }
}
