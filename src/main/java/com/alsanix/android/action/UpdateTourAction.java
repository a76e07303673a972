package com.alsanix.android.action;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.content.UpdateJson;

/**
 * Updates a tour by deleting the existing copy, then unzipping and importing
 * the contents of the most recent archive to the proper content provider.
 * If the archive fails to unzip, it is deleted.
 */
public class UpdateTourAction extends AbstractTourAction implements TourAction {
	
	/** Logging */
	public static final String TAG = "UpdateTourAction";
	
	/**
	 * Constructor
	 * @param context
	 * @param tour
	 * @param handler
	 */
	public UpdateTourAction(Context context, UpdateJson tour, Handler handler) {
		super(context, tour, handler);
	}

	/**
	 * Installs the most recent copy of the tour on a new thread.
	 */
	@Override
	public void run() {
		// Returns at once; the update runs on a new thread and reports its progress only through
		// handler messages.
		Log.i(TAG, "Starting tour update");

		/* Start the thread */
		new Thread(runner).start();
	}
	
	/**
	 * Deletes the existing tour, then installs it from the archive
	 */
	private final Runnable runner = new Runnable() {
		// Uses the same delete-then-install order as InstallTourAction; only the log tag and the
		// UPDATING status installTour sends for it differ, so keep the two in step.
		@Override
		public void run() {
			/* Delete the existing tour from the database */
			deleteExistingTour();
			
			/* Installs tour from archive */
			installTour();
		}
	};
	
	/**
	 * If a tour is being updated, it's important to ensure that no
	 * duplicate metadata is inserted into ContentProviders. The existing
	 * tour will be deleted first then the new files will be imported.
	 */
	private void deleteExistingTour() {
		/* The database delete operation */
		providerUtils.deleteTour(mTour.getId());
	}
}
