/*
 * Hosts the tour fragment declared in its layout and reports the fragment's outcomes back to the
 * caller. The static startActivity opens this activity for a result. When the fragment asks to
 * show a point, the position goes back under "point_pos" with RESULT_OK and the activity finishes.
 * A positive answer in the question dialog switches the offline-map preference off before the
 * fragment updates its map for that request code.
 */
package com.alsanix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.alsanix.android.activity.tour.MYTTourFragment;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.freagment.MYTSimpleQuestionDialogFragment;

/**
 * MYT activity.
 */
public class MYTTourFragmentActivity extends FragmentActivity implements MYTTourFragment.FragmentListener,
                                                MYTSimpleQuestionDialogFragment.QuestionButtonClickListener {
    /**
     * Found by id in onCreate and used by the dialog callback, so the layout must contain
     * R.id.fragment holding a MYTTourFragment.
     */
    MYTTourFragment mFragment;

    /**
     * Starts the activity with request code TourActivity.SHOW_POINT_ON_MAP_REQUEST_CODE, which the
     * caller gets back in onActivityResult; the intent is returned after it is sent.
     */
    public static Intent startActivity(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, MYTTourFragmentActivity.class);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, TourActivity.SHOW_POINT_ON_MAP_REQUEST_CODE);
        return intent;
    }

    @Override   
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.new_tour_activity_layout);
        
        /* Get the tour point fragment.*/
        mFragment = (MYTTourFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);        
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
	@Override
	public void showPosition(int position) {
        Intent data = new Intent();
        data.putExtra("point_pos", position);
        setResult(RESULT_OK,data);
        finish();
	}

	@Override
	public void positiveButtonClicked(int requestCode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyToursApplication.getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("pref_map_offline", false);
        // commit writes synchronously, so the preference is already off when the fragment updates
        // its map state.
        editor.commit();
        mFragment.updateMapState(requestCode);
		
	}
}
