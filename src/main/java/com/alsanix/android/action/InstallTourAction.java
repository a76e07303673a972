package com.alsanix.android.action;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.content.UpdateJson;

/**
 * Installs the most recent copy of a tour by unzipping and importing
 * the contents of the archive to the proper content provider.
 * If the archive fails to unzip, it is deleted.
 */
public class InstallTourAction extends AbstractTourAction implements TourAction {
	
	/** Logging */
	public static final String TAG = "InstallTourAction";
	
	/**
	 * Constructor
	 * @param context
	 * @param tour
	 * @param handler
	 */
	public InstallTourAction(Context context, UpdateJson tour, Handler handler) {
		super(context, tour, handler);
	}

	/**
	 * Installs the most recent copy of the tour on a new thread.
	 */
	@Override
	public void run() {
		// Returns at once; the install runs on a new thread and reports its progress only through
		// handler messages.
		Log.i(TAG, "Starting tour install");

		/* Start the thread */
		new Thread(runner).start();
	}
	
	/**
	 * Deletes the existing tour, then installs it from the archive
	 */
	private final Runnable runner = new Runnable() {
		// The old rows are removed before installTour writes new ones, so the reinstalled tour's
		// metadata is not duplicated.
		@Override
		public void run() {
			/* Delete any existing copy of the tour from the database */
			deleteExistingTour();
			
			/* Installs tour from archive */
			installTour();
		}
	};
	
	/**
	 * Removes any existing copy of the tour from the content provider
	 * so that no duplicate metadata is inserted when it is reinstalled.
	 */
	private void deleteExistingTour() {
		/** The database delete operation */
		providerUtils.deleteTour(mTour.getId());
	}
}
