/*
 * Hosts the tours fragment layout and, when it is created without a network connection, shows a
 * warning dialog. The fragment calls back into goTour, which opens the tour summary screen for the
 * chosen item. A static helper lets another activity launch this one and wait for its result.
 */
package com.alsanix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.alsanix.android.activity.tours.MYTToursFragment;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.UpdateJson;
import com.alsanix.android.freagment.MYTSimpleTextDialogFragment;

public class MYTToursFragmentActivity extends FragmentActivity implements MYTToursFragment.FragmentListener {

    protected static final String MAP_DIALOG = "MAP_DIALOG";

    /**
     * Copies the given extras into the intent and starts it with request code 1000, so the
     * caller's onActivityResult receives that code; the returned intent is the one already
     * launched.
     */
    public static Intent startActivity(Activity caller, Bundle extras) {
        Intent intent = new Intent(caller, MYTToursFragmentActivity.class);
        intent.putExtras(extras);
        caller.startActivityForResult(intent, 1000);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_tours_activity_layout);

        if (!MyToursApplication.getNetwork().isConnected()) {
            MYTSimpleTextDialogFragment std = MYTSimpleTextDialogFragment.newInstance(
                    getString(R.string.you_need_an_internet_connection_to_use_online_maps),
                    getString(R.string.no_connection));
            std.show(getSupportFragmentManager(), MAP_DIALOG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void goTour(UpdateJson poi) {
        Intent intent = new Intent(this, TourSummaryActivity.class);
        // poi must also implement Parcelable, or this cast throws ClassCastException.
        intent.putExtra("tour", (Parcelable) poi);
        startActivity(intent);
    }

}
