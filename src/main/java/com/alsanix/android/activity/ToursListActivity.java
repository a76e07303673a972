/*
 * Shows a list of tours, either the top level or the children of the parent id passed in the
 * intent. The list is built from the tour JSON file, which is refreshed from the server at most
 * once per process and only from the top level. Each tour in the file is merged with the matching
 * stored tour, marked installed when its tour file exists, and given its Google Play price when
 * billing can be queried. The background task does this work and hands the result to
 * updateToursForList, which fills the mTours list the adapter reads from. If the task fails, the
 * list falls back to the stored update state instead. Tapping a tour opens its summary page for a
 * result, and a successful install marks that entry in place.
 */
package com.alsanix.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.commonsware.cwac.cache.WebImageCache;
import com.crashlytics.android.Crashlytics;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.App;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.UpdateJson;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.easytracker.MyToursTracker;
import com.alsanix.android.io.OperationalUpdates;
import com.alsanix.android.parsers.json.TourParser;
import com.alsanix.android.state.AppState;
import com.alsanix.android.state.UpdatesState;
import com.alsanix.android.util.AdTrackingUtil;
import com.alsanix.android.util.TourUtils;
import com.alsanix.android.util.billing.IabException;
import com.alsanix.android.util.billing.IabHelper;
import com.alsanix.android.util.billing.IabResult;
import com.alsanix.android.util.billing.Inventory;
import com.alsanix.android.util.billing.SkuDetails;
import com.alsanix.android.widget.TourJsonAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ToursListActivity extends TrackedListActivity {
	/**
	 * Request code for the summary page. onActivityResult acts only on this code, and only when
	 * the result is RESULT_OK.
	 */
	public static final int DOWNLOAD_TOUR_REQUEST_CODE = 1001;
	/**
	 * Intent extra that holds the parent id. When it is absent, onCreate uses -1, which means the
	 * top-level list.
	 */
	public static final String PARENT_ID_EXTRA = "PARENT_ID_EXTRA";

	private ProgressDialog mProgressDialog;
	private MyToursProviderUtils mProviderUtils;
	/**
	 * Boxed parent id set in onCreate before any task starts; -1 means the top level, and both the
	 * filter and the fallback compare tours against it.
	 */
	private Long mParentId;
	private IabHelper mBillingHelper;
	/**
	 * Single backing list shared with every adapter this activity creates; its contents are
	 * replaced in place rather than the list being reassigned, so adapters keep seeing current
	 * data.
	 */
	private final List<Tour> mTours = new ArrayList<Tour>();
	/**
	 * Read from AppState in onCreate and reported to the tracker in onStart.
	 */
	private long appId;
	

	class ImportRemoteUpdateJsonTask extends
			AsyncTask<Void, Void, List<Tour>> {
		private Exception exception;
		private MyToursApplication application;

		ImportRemoteUpdateJsonTask(MyToursApplication application) {
			this.application = application;
		}

		@Override
		protected List<Tour> doInBackground(Void... params) {
			List<Tour> mergedTours = null;
			try {
				// The server is contacted only from the top level and only while the static flag
				// is unset. The flag is set only after the file is overwritten, so a failed or
				// offline attempt is retried on the next load while the existing file is still
				// parsed.
				if (-1L == mParentId
						&& !MyToursApplication.hasCheckedForAnUpdate()) {
					try {
						InputStream inputStream = application.getApi()
								.checkUpdateJson(
										mProviderUtils.getFirstApp().getId());
						OperationalUpdates.overwriteJsonFile(
								getApplication(), inputStream);
						MyToursApplication.setHasCheckForAnUpdate(true);
					} catch (Exception e) {
						if (MyToursApplication.isDebugging()) {
							Log.i("ImportRemoteUpdateJsonTask",
									"Offline - using database");
						}
					}
				}
				// Map of existing tours - so we can merge existing and new
				// tours
				List<Tour> toursFromDb = MyToursApplication
						.getProviderUtils().getAllTours();
				// Stored tours indexed by id; if two stored tours share an id, the later one wins.
				Map<Long, Tour> existingTours = new HashMap<Long, Tour>(
						toursFromDb.size());
				for (Tour tour : toursFromDb) {
					existingTours.put(tour.getId(), tour);
				}

				// The local JSON file is parsed whether or not it was just refreshed. A missing or
				// unreadable file reaches the outer catch and the task returns null.
				InputStream jsonStream = new FileInputStream(
						OperationalUpdates.getJsonFile(getApplication()));
				TourParser jsonParser = new TourParser();
				// parse new json list
				List<Tour> newTours = jsonParser.parseV2Array(jsonStream);
				// If we are on the top-level only display top-level tours, else
				// we are on a submenu only display the children
				Iterator<Tour> toursIter = newTours.iterator();
				while (toursIter.hasNext()) {
					Tour tour = toursIter.next();
					// A null parent is normalised to -1 so top-level tours match the top-level
					// screen. For example, a tour with a null parent is kept when mParentId is -1
					// and removed when mParentId is 42.
					if (tour.getParentId() == null) {
						tour.setParentId(-1L);
					}
					if (!mParentId.equals(tour.getParentId())) {
						toursIter.remove();
					}
				}
				// Merge new and existing tours together
				mergedTours = new ArrayList<Tour>();
				for (Tour newTour : newTours) {
					if (MyToursApplication.isDebugging()) {
						Log.d("ImportRemoteUpdateJsonTask",
								"new tour id: " + newTour.getName() + " ["
										+ newTour.getId() + "]");
					}
					if (MyToursApplication.isDebugging()) {
						Log.d("ImportRemoteUpdateJsonTask",
								"new tour tourid: " + newTour.getName() + " ["
										+ newTour.getTourId() + "]");
					}
					// A tour with no stored match is shown as parsed. A stored match is kept
					// instead and updated from the new data, so state held only on the stored
					// object carries over.
					Tour existingTour = existingTours.get(newTour.getId());
					if (existingTour == null) {
						if (MyToursApplication.isDebugging()) {
							Log.d("ImportRemoteUpdateJsonTask", "newTour does not already exist");
						}
						mergedTours.add(newTour);
					} else {
						if (MyToursApplication.isDebugging()) {
							Log.d("ImportRemoteUpdateJsonTask",	"newTour already exists");
						}
						if (MyToursApplication.isDebugging()) {
							Log.d("ImportRemoteUpdateJsonTask",	"newTour installed: " + existingTour.isInstalled());
						}
						// Compares the stored version with the latest version in the JSON; for
						// example, a stored version of 3 against a latest version of 4 sets
						// updateAvailable to true.
						existingTour.setUpdateAvailable(existingTour
								.getVersion() < newTour.getLatestVersion());
						existingTour.clone(newTour, true);

						mergedTours.add(existingTour);
					}
				}
				// Ordered by the position comparator, so the JSON order does not decide the
				// display order.
				Collections.sort(mergedTours,
						UpdateJson.POSITION_SORT_COMPARATOR);
				// Check the play inventory
				List<String> allSkus = new ArrayList<String>();
				for (Tour tour : mergedTours) {
					allSkus.add(tour.getSku());
				}
				// Installed status comes from whether the latest tour file exists on disk,
				// replacing whatever the merge set.
				for (Tour tour : mergedTours) {
					File tourFile = TourUtils.latestNormativeTourFile(tour);
					tour.setInstalled(tourFile.exists());
				}
				// A failed inventory query only leaves tours without Play prices. Any other
				// exception discards the whole result.
				if (mBillingHelper != null) {
					try {
						Inventory inventory = mBillingHelper
								.queryInventory(true, allSkus);
						for (Tour tour : mergedTours) {
							if (inventory.hasDetails(tour.getSku())) {
								final SkuDetails skuDetails = inventory
										.getSkuDetails(tour.getSku());
								final String price = skuDetails.getPrice();
								tour.setPlayPrice(price);
							}
						}
					} catch (IabException e) {
						if (MyToursApplication.isDebugging()) {
							Log.w("MYT", e.getMessage());
						}
					}
				}
			} catch (Exception e) {
				// Kept for onPostExecute, which checks it before the result to choose the fallback
				// path.
				this.exception = e;
				if (MyToursApplication.isDebugging()) {
					Log.w("MYT", e.getMessage());
				}
				mergedTours = null;
			}
			return mergedTours;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reuses a dialog that is already showing, so overlapping tasks do not stack dialogs.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = ProgressDialog.show(ToursListActivity.this,
						null, "Loading Tours", true);
			}
		}

		@Override
		protected void onPostExecute(List<Tour> result) {
			super.onPostExecute(result);
			// The activity may have closed while the task ran; in that case the dialog and list
			// are left alone.
			if (!ToursListActivity.this.isFinishing()) {
				if (mProgressDialog != null
						&& !ToursListActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}

				if (this.exception != null) {
					// Errors from the background thread are logged, and the list falls back to the
					// stored update state.
					Log.w("ImportRemoteUpdateJsonTask",
							"Error occured while running check_update.json",
							this.exception);
					// A null list tells updateToursForList to load from the stored update state.
					updateToursForList(null);
				} else {
					// Re-initialize this list.
					Log.d("ImportRemoteUpdateJsonTask", "Updating tours");
					// The merged list is saved before display so later fallbacks can read it.
					UpdatesState.set(ToursListActivity.this, result);
					updateToursForList(result);
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tours_list);

		mParentId = this.getIntent().getLongExtra(PARENT_ID_EXTRA, -1);
		mProviderUtils = MyToursProviderUtils.Factory.get(this);

		// Get list data from local update json and remote update json source
		if (-1L == mParentId) {
			// You only hit the server if the parent id was not passed in -
			// meaning that you are on the top-level tour list
			new ImportRemoteUpdateJsonTask(
					(MyToursApplication) getApplicationContext()).execute();
		}

		// Initialize Billing
		try {
			App app = AppState.get(this);
			appId = app.getId();
			String playLicenseKey = app.getPlayLicenseKey();
			// A missing license key is passed to IabHelper as an empty string rather than null.
			if (playLicenseKey == null)
				playLicenseKey = "";
			mBillingHelper = new IabHelper(this, playLicenseKey);
		} catch (IOException e) {
			// Without the stored app, billing cannot be set up, so the activity closes before any
			// listener is registered.
			finish();
			return;
		}
		mBillingHelper.enableDebugLogging(true, "mta-billing");
		// Setup finishes asynchronously. The adapter is attached and the task started even when
		// setup fails, so the list still loads, just without prices. At the top level this is the
		// second run of the task, after the one started above.
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure()) {
					Toast.makeText(ToursListActivity.this,
							"Problem encountered with Google Play",
							Toast.LENGTH_LONG).show();
				}
				TourJsonAdapter listingAdapter = new TourJsonAdapter(
						ToursListActivity.this, R.layout.tour_list_item,
						mTours, getCache());
				setListAdapter(listingAdapter);

				new ImportRemoteUpdateJsonTask(
						(MyToursApplication) getApplicationContext())
						.execute();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs only when this activity is not embedded in a parent activity, and tracks the
		// conversion only once an app record exists.
		if (getParent() == null) {
			final App app = MyToursApplication.getProviderUtils()
					.getFirstApp();
			if (null != app) {
				AdTrackingUtil.trackFacebookConversion(MyToursApplication
						.getBuildAttributes());
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MyToursTracker.trackTourList(appId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBillingHelper != null) {
			mBillingHelper.dispose();
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Cleared after disposal so the task's null check skips the inventory query from then on.
		mBillingHelper = null;
	}

	private WebImageCache getCache() {
		return ((MyToursApplication) getApplicationContext()).getCache();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Tour tour = (Tour) l.getItemAtPosition(position);
		// Tours open their summary page, other entries open a nested list
		if (tour.getType().equals("tour")) {
			// A tour id of 0 means the tour's details have not arrived yet, so the user is asked
			// to try again instead of opening an incomplete summary.
			if (0L == tour.getTourId()) {
				Toast.makeText(getApplicationContext(), "Loading tour information."
						+ " Try again.", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, TourSummaryActivity.class);
				intent.putExtra("tour", (Parcelable) tour);
				startActivityForResult(intent, DOWNLOAD_TOUR_REQUEST_CODE);
			}
		} else {
			// Any entry that is not a tour opens another instance of this list, using the entry's
			// id as the parent filter.
			Intent intent = new Intent(this, ToursListActivity.class);
			intent.putExtra(PARENT_ID_EXTRA, tour.getId());
			startActivity(intent);
		}
	}

	private void updateToursForList(List<Tour> tourList) {
		try {
			if (tourList == null) {
				// On the fallback path the stored state is set to null first, and then the list is
				// rebuilt from the top-level tours or from the children of mParentId.
				UpdatesState.set(this.getApplicationContext(), null);
				if (mParentId == -1L) {
					mTours.clear();
					mTours.addAll(UpdatesState.getTopLevelTours(this
							.getApplicationContext()));
				} else {
					mTours.clear();
					mTours.addAll(UpdatesState.getToursForParent(
							getApplicationContext(), mParentId));
				}
			} else {
				mTours.clear();
				mTours.addAll(tourList);
			}
			// A fresh adapter is built on the same mTours list on every update.
			TourJsonAdapter listingAdapter = new TourJsonAdapter(this,
					R.layout.tour_list_item, mTours, getCache());
			setListAdapter(listingAdapter);
		} catch (IOException e) {
			// A read failure in UpdatesState is logged to Crashlytics and the activity closes.
			Crashlytics.logException(e);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DOWNLOAD_TOUR_REQUEST_CODE: {
			if (RESULT_OK == resultCode) {
				updateData(data);
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateData(Intent data) {
		// Mark the just installed tour in mTours and redraw the list
		final UpdateJson installedTour = data.getParcelableExtra("installed_tour");
		if (null != installedTour) {
			Log.d("MYT", "A tour was installed");
			final Iterator<Tour> iterator = mTours.iterator();
			while(iterator.hasNext()){
				final Tour t = iterator.next();
				// Each matching entry is marked installed with no update pending, without
				// reloading the list.
				if(t.getId() == installedTour.getId()){
					t.setInstalled(true);
					t.setUpdateAvailable(false);
				}
			}
			// The adapter can still be null if billing setup has not finished yet.
			if(getListView().getAdapter() != null)
				((TourJsonAdapter) getListView().getAdapter()).notifyDataSetChanged();
		}
	}

	
	
}
