// Stand-in for a Crashlytics 1.x SDK internal that the app's classes of this package name;
// declared only so they compile.
package com.crashlytics.android;

import android.content.DialogInterface;

final class y implements DialogInterface.OnClickListener {
    y(x owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
