/*
 * Shows a tour's summary screen with its text, price, cover image and an optional map preview that
 * the user flips to with a two-part 3D rotation. On each resume the activity builds an in-app
 * billing helper from the app's license key. Once setup succeeds, it asks the inventory whether
 * the tour's SKU is owned, then attaches a wait fragment and a controls fragment that carries the
 * answer. The controls fragment works out from the tour's local file and its installed and update
 * flags which buttons to show. It runs downloads through FileDownloader and installs or updates
 * through tour actions, with progress returned as Handler messages. The fragment reaches back into
 * this activity for its theme, billing helper and price visibility, so it only works inside it.
 */
package com.alsanix.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.cache.WebImageCache;
import com.crashlytics.android.Crashlytics;
import com.alsanix.android.action.AbstractTourAction;
import com.alsanix.android.action.InstallTourAction;
import com.alsanix.android.action.UpdateTourAction;
import com.alsanix.android.animation.Rotate3dAnimation;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.App;
import com.alsanix.android.content.Theme;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.easytracker.MyToursTracker;
import com.alsanix.android.easytracker.TrackedFragmentActivity;
import com.alsanix.android.state.AppState;
import com.alsanix.android.state.ThemeState;
import com.alsanix.android.util.AdTrackingUtil;
import com.alsanix.android.util.FileDownloader;
import com.alsanix.android.util.FileUtils;
import com.alsanix.android.util.Network;
import com.alsanix.android.util.NotificationsUtil;
import com.alsanix.android.util.TourUtils;
import com.alsanix.android.util.billing.IabHelper;
import com.alsanix.android.util.billing.IabResult;
import com.alsanix.android.util.billing.Inventory;
import com.alsanix.android.util.billing.Purchase;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

public class TourSummaryActivity extends TrackedFragmentActivity {
	private static final String TAG = TourSummaryActivity.class.getName();

	/**
	 * App id from AppState, read in both onStart and onResume; it stays at its previous value (0
	 * at first) when the read throws, and is passed to the tracker and the controls fragment.
	 */
	private long appId;
	private Tour mTour;
	private ViewHolder mViewHolder;
	/**
	 * Rebuilt on every onResume and disposed and set to null in onDestroy; the controls fragment
	 * reads it directly and through getBillingHelper.
	 */
	private IabHelper mBillingHelper;
	/**
	 * Listener given to startSetup; discoverBillingState also treats a null value as a sign to
	 * build it before starting setup.
	 */
	private IabHelper.OnIabSetupFinishedListener mBillingSetupHandler;
	/**
	 * Set by the controls fragment to the Purchase returned by a successful purchase flow for this
	 * tour's SKU.
	 */
	protected Purchase fakePurchase;
	/**
	 * Cleared and reloaded on each resume; the controls fragment loads its own theme when this is
	 * null.
	 */
	private Theme mTheme;

	/**
	 * Views from the tour_summary layout, all filled in by createViewHolder.
	 */
	private static class ViewHolder {
		protected ViewGroup container;
		protected TextView tourDescription;
		protected View tourSummaryContainer;
		protected TextView tourLength;
		protected TextView tourPoints;
		protected TextView tourName;
		protected TextView tourPrice;
		protected ImageView tourHeadphones;
		protected ImageView tourPreviewImage;
		protected ImageView tourMapPreviewImage;
		protected ImageButton toggle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_summary);
		// The launching Intent must carry extras with a Tour under "tour"; later methods
		// dereference mTour without a null check.
		mTour = getIntent().getExtras().getParcelable("tour");
	}

	/**
	 * Delayed retry task: runs discoverBillingState again for the current mTour with the same
	 * handler.
	 */
	class DiscoverRunnable implements Runnable {
		Handler mHandler;

		public DiscoverRunnable(Handler handler) {
			mHandler = handler;
		}

		public void run() {
			discoverBillingState(mTour, mHandler);
		}
	}

	/**
	 * Asks billing whether the tour's SKU is owned and hands the answer to handler as a Message
	 * whose data holds "hasPurchase". Only the setup-done branch answers. The other two branches
	 * only build the listener or start setup; on success that listener calls this method again
	 * with its own fragment-building Handler rather than the caller's. A null or busy helper leads
	 * to a repost after 1000 ms.
	 */
	protected void discoverBillingState(final Tour tour, final Handler handler) {
		// A null helper, before onResume or after onDestroy, is handled like a busy one: both fall
		// to the delayed retry.
		if ((mBillingHelper != null) && (!mBillingHelper.isAsyncInProgress())) {
			if (mBillingHelper.isSetupDone()) {
				Log.d(TAG, "Setup Done.");
				// The result code is ignored here; only the inventory decides the answer.
				mBillingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						String sku = tour.getSku();
						Bundle tourInfo = new Bundle();
						boolean hasPurchase = false;

						// A failed query gives a null inventory, so the answer defaults to false
						// and a paid tour is then shown as PURCHASABLE.
						if (inv != null) {
							hasPurchase = inv.hasPurchase(sku);
						}
						tourInfo.putBoolean("hasPurchase", hasPurchase);
						final Message response = new Message();
						response.setData(tourInfo);
						// dispatchMessage runs handleMessage at once on the calling thread instead
						// of queueing the message through the looper.
						handler.dispatchMessage(response);
					}
				});
			} else if (mBillingSetupHandler == null) {
				loadBillingSetupHandler();
				Log.d(TAG, "Loading Billing Setup Handler.");
			} else if (!mBillingHelper.isSetupDone()) {
				mBillingHelper.startSetup(mBillingSetupHandler);
				Log.d(TAG, "Starting Setup.");
			}
		} else {
			Log.d(TAG, "Async In Progress.");
			// Each retry posts a new DiscoverRunnable with no limit, so a helper that stays null
			// or busy keeps this polling once a second.
			handler.postDelayed(new DiscoverRunnable(handler), 1000);
		}
	}

	// Tracks the tour summary view.
	@Override
	protected void onStart() {
		super.onStart();
		// appId is read here too, as onResume runs after onStart.
		try {
			appId = AppState.get(this).getId();
		} catch (IOException ioe) {
			Crashlytics.logException(ioe);
		}
		// If AppState.get threw, the value tracked is the previous appId, 0 on the first start.
		MyToursTracker.trackTourSummary(appId, mTour.getId());
	}

	/**
	 * Runs the billing chain on each resume: a new helper is built, setup is started, and the
	 * setup listener then queries ownership and attaches the controls fragments.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		final MyToursProviderUtils providerUtils = MyToursApplication.getProviderUtils();
		// The conversion ping is sent only when the provider has at least one app stored; the app
		// itself is not used further.
		App firstApp = providerUtils.getFirstApp();
		if (firstApp != null) {
			AdTrackingUtil.trackFacebookConversion(MyToursApplication.getBuildAttributes());
		}
		// Built once here; the billing reply rebuilds it after the fragments are attached.
		if (mViewHolder == null) {
			mViewHolder = createViewHolder();
		}
		// Cleared first so that a failed AppState read leaves no stale theme for getAppTheme to
		// return.
		mTheme = null;
		try {
			App app = AppState.get(this);
			appId  = app.getId();
			mTheme = ThemeState.get(app);
			String playLicenseKey = app.getPlayLicenseKey();
			// A null license key becomes an empty string so the helper can still be constructed.
			if (playLicenseKey == null) {
				playLicenseKey = "";
			}
			mBillingHelper = new IabHelper(this, playLicenseKey);
		} catch (IOException ioe) {
			Crashlytics.logException(ioe);
			// finish() only schedules the end of the activity; the lines below still run in this
			// call.
			finish();
		}
		mBillingHelper.enableDebugLogging(true, "mta-billing");
		// The listener must exist before startSetup; discoverBillingState also reads this field to
		// decide between building it and starting setup.
		loadBillingSetupHandler();
		mBillingHelper.startSetup(mBillingSetupHandler);
	}

	/**
	 * Builds the setup listener. On failure it shows a dialog whose Try again button disposes the
	 * helper and restarts setup with the same listener, and whose Cancel button finishes the
	 * activity. On success it queries ownership and, in the reply, attaches the wait and controls
	 * fragments under fixed tags, so later replies find them instead of adding duplicates.
	 */
	private void loadBillingSetupHandler() {
		mBillingSetupHandler = new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up In-app Billing: " + result.getResponse());
					final AlertDialog.Builder builder = new AlertDialog.Builder(TourSummaryActivity.this);
					builder.setMessage(R.string.problem_loading_tour_message);
					builder.setTitle(R.string.problem_loading_tour_title);
					// Keeps this listener so the retry button can pass the same instance to
					// startSetup; inside the click listener, this refers to the click listener
					// instead.
					final IabHelper.OnIabSetupFinishedListener setupListener = this; //NOSONAR
					builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface, final int which) {
							// The helper is disposed and then set up again on the same object.
							mBillingHelper.dispose();
							mBillingHelper.startSetup(setupListener);
						}
					});
					builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface, final int which) {
							finish();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// Success path: the Handler below gets the ownership answer synchronously from
					// discoverBillingState.
					discoverBillingState(mTour, new Handler() {

						@Override
						public void handleMessage(Message msg) {
							// Both fragments are created on each reply, but each one is added only
							// when no fragment with its tag exists yet.
							Fragment tourControlFragment = new TourControls();
							Fragment tourControlWaitFragment = new TourControlsWait();
							// TourControls.onActivityCreated reads "tour", "hasPurchase" and
							// "appId" from these arguments.
							Bundle args = new Bundle();
							args.putBoolean("created", true);
							args.putParcelable("tour", mTour);
							args.putBoolean("hasPurchase", msg.getData().getBoolean("hasPurchase"));
							args.putLong("appId", appId);
							tourControlFragment.setArguments(args);
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							// On the first reply both tags are absent, so both fragments are added
							// to the same container; TourControls.onResume then hides the controls
							// behind the wait view until its own ownership check answers.
							if ( getSupportFragmentManager().findFragmentByTag("tour_controls_wait") == null ) {
								ft.add(R.id.tour_controls_container, tourControlWaitFragment, "tour_controls_wait");
							} else {
								// When the fragments already exist, the controls are shown and the
								// wait view hidden.
								ft.show(getSupportFragmentManager().findFragmentByTag("tour_controls")).hide(getSupportFragmentManager().findFragmentByTag("tour_controls_wait"));
							}
							if ( getSupportFragmentManager().findFragmentByTag("tour_controls") == null ) {
								ft.add(R.id.tour_controls_container, tourControlFragment, "tour_controls");
							} else {
								ft.show(getSupportFragmentManager().findFragmentByTag("tour_controls")).hide(getSupportFragmentManager().findFragmentByTag("tour_controls_wait"));
							}
							// commitAllowingStateLoss lets this run even if the billing reply
							// arrives after the state was saved; the transaction can then be lost
							// on restore.
							ft.commitAllowingStateLoss();

							// Built again after the fragments are attached, refilling the summary
							// from mTour and reattaching the toggle listener.
							mViewHolder = createViewHolder();
						}

					});
				}
			}
		};
	}

	/**
	 * The purchase flow started from TourControls returns here. Every result goes to the helper,
	 * which matches it against request code 1 used in onTourPurchaseCommand and then calls the
	 * purchase listener.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("mta-billing", "handling activity result");
		super.onActivityResult(requestCode, resultCode, data);
		if (mBillingHelper != null) {
			mBillingHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Read by TourControls; it is null before onResume or when the AppState read failed.
	 */
	protected Theme getAppTheme() {
		return mTheme;
	}

	/**
	 * Returns null after onDestroy; TourControls checks for null before purchasing.
	 */
	protected IabHelper getBillingHelper() {
		return mBillingHelper;
	}

	/**
	 * Looks up the summary views, fills them from mTour and wires the map toggle. Price text is
	 * set only for tours that are not installed: free tours get the free label, paid ones get the
	 * store price when it is non-empty, and otherwise the layout's text stays. Images load through
	 * the app-wide WebImageCache, and a failed load is only logged.
	 */
	private ViewHolder createViewHolder() {
		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.container = (ViewGroup) findViewById(R.id.container);
		viewHolder.tourSummaryContainer = findViewById(R.id.tour_summary_container);
		viewHolder.tourDescription = (TextView) findViewById(R.id.tour_description);
		viewHolder.tourLength = (TextView) findViewById(R.id.tour_duration);
		viewHolder.tourPoints = (TextView) findViewById(R.id.tour_points);
		viewHolder.tourName = (TextView) findViewById(R.id.tour_name);
		viewHolder.tourPrice = (TextView) findViewById(R.id.tour_price);

		// Keeps the container's animation drawing cache, because the flip animates the container
		// again on every toggle.
		viewHolder.container.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		viewHolder.tourHeadphones = (ImageView) findViewById(R.id.tour_headphones);
		viewHolder.tourPreviewImage = (ImageView) findViewById(R.id.tour_image_preview);
		viewHolder.tourMapPreviewImage = (ImageView) findViewById(R.id.tour_map_preview);
		viewHolder.toggle = (ImageButton) findViewById(R.id.toggle_preview_map);

		viewHolder.tourDescription.setText(mTour.getTourDescription());
		viewHolder.tourLength.setText(mTour.getDisplayLength(getApplicationContext()));
		viewHolder.tourPoints.setText(String.valueOf(mTour.getPointCount()));
		viewHolder.tourName.setText(mTour.getName());

		if (!mTour.isInstalled()) {
			if (mTour.isFree()) {
				viewHolder.tourPrice.setText(getString(R.string.free));
			}
			else if (!TextUtils.isEmpty(mTour.getPlayPrice())) {
				viewHolder.tourPrice.setText(mTour.getPlayPrice());
			}
		}

		// The headphones icon is only made visible here and never hidden, so a tour without audio
		// keeps the layout's default visibility.
		if (mTour.isHasAudio()) {
			viewHolder.tourHeadphones.setVisibility(View.VISIBLE);
		}

		try {
			getCache().handleImageView(viewHolder.tourPreviewImage, mTour.getCoverImageLargeUrl(), "tour_summary");
		} catch (Exception e1) {
			Log.e(TAG, "Error trying to retrieve tour cover image");
		}

		// The toggle works only with a non-empty preview map URL; otherwise it is made invisible
		// and the summary cannot be flipped.
		if (mTour.getPreviewMapUrl() != null && (! "".equals(mTour.getPreviewMapUrl()))) {
			try {
				getCache().handleImageView(viewHolder.tourMapPreviewImage, mTour.getPreviewMapUrl(), "tour_summary_map");
			} catch (Exception e1) {
				Log.e(TAG, "Error trying to retrieve tour preview map image");
			}
			viewHolder.toggle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With the summary showing, the flip goes forward (position 0, 0 to 90
					// degrees); with the map showing, it goes back (position -1, 0 to -90).
					// SwapViews uses the position's sign to choose the view to show.
					if (viewHolder.tourSummaryContainer.getVisibility() == View.VISIBLE) {
						applyRotation(0, 0, 90);
					} else {
						applyRotation(-1, 0, -90);
					}
				}
			});
		} else {
			viewHolder.toggle.setVisibility(View.INVISIBLE);
		}
		return viewHolder;
	}

	/**
	 * Called by TourControls; it does nothing before the view holder exists.
	 */
	protected void showTourPrice() {
		if (mViewHolder != null) {
			mViewHolder.tourPrice.setVisibility(View.VISIBLE);
		}
	}

	protected void hideTourPrice() {
		if (mViewHolder != null) {
			mViewHolder.tourPrice.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The cast requires the application context to be MyToursApplication.
	 */
	private WebImageCache getCache() {
		return ((MyToursApplication) getApplicationContext()).getCache();
	}

	/**
	 * First half of the flip: rotates the container from start to end degrees around its centre
	 * over 400 ms. DisplayNextView then posts SwapViews for the second half, passing position
	 * along unchanged. For a 720 by 1280 px container, the pivot is (360, 640).
	 */
	private void applyRotation(int position, float start, float end) {
		// Find the center of the container
		final float centerX = mViewHolder.container.getWidth() / 2.0f;
		final float centerY = mViewHolder.container.getHeight() / 2.0f;
		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(400);
		// Holds the edge-on end frame until SwapViews starts the next rotation, so the container
		// does not snap back in between.
		rotation.setFillAfter(true);
		// Accelerating into the edge-on midpoint pairs with the decelerating second half in
		// SwapViews.
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));

		mViewHolder.container.startAnimation(rotation);
	}

	/**
	 * After this the field is null, so a pending DiscoverRunnable finds no helper and only
	 * reschedules itself.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBillingHelper != null) mBillingHelper.dispose();
		mBillingHelper = null;
	}

	/**
	 * Back first flips the map preview back to the summary and consumes the key. Otherwise, if the
	 * controls hold an installed tour with no pending update, it returns that tour with RESULT_OK
	 * and finishes. In every case that does not flip, the default back handling still runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// flip back from the map preview first
			if (mViewHolder.tourSummaryContainer.getVisibility() != View.VISIBLE) {
				applyRotation(-1, 0, -90);
				return true;
			}
			TourControls tourControls = (TourControls) getSupportFragmentManager().findFragmentByTag("tour_controls");
			if (tourControls != null) {
				Tour tour = tourControls.getTour();
				if (tour.isInstalled() && !tour.isUpdateAvailable()) {
					Intent data = new Intent();
					// Sent as a Parcelable under "installed_tour" for the caller's
					// onActivityResult.
					data.putExtra("installed_tour", (Parcelable) tour);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
		// Also reached after finish() above, so the default back handling runs as well.
		return super.onKeyDown(keyCode, event);
	}

	// The following are helper methods and classes

	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		public void onAnimationStart(Animation animation) {
// do nothing
		}

		public void onAnimationEnd(Animation animation) {
			mViewHolder.container.post(new SwapViews(mPosition));
		}

		public void onAnimationRepeat(Animation animation) {
// do nothing
		}
	}

	/**
	 * Second half of the flip: swaps which child is visible, moves focus to it, and turns the
	 * container from plus or minus 90 back to 0 over 400 ms with deceleration. A position of 0 or
	 * more shows the map, and -1 shows the summary.
	 */
	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		public void run() {
			final float centerX = mViewHolder.container.getWidth() / 2.0f;
			final float centerY = mViewHolder.container.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			if (mPosition > -1) {
				mViewHolder.tourSummaryContainer.setVisibility(View.GONE);
				mViewHolder.tourMapPreviewImage.setVisibility(View.VISIBLE);
				mViewHolder.tourMapPreviewImage.requestFocus();

				rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
			} else {
				mViewHolder.tourMapPreviewImage.setVisibility(View.GONE);
				mViewHolder.tourSummaryContainer.setVisibility(View.VISIBLE);
				mViewHolder.tourSummaryContainer.requestFocus();

				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}
			rotation.setDuration(400);
			// Keeps the final frame after the rotation ends, matching the first half.
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			mViewHolder.container.startAnimation(rotation);
		}
	}

	/**
	 * Fragment with the action buttons and the download panel. Buttons are built in code with the
	 * theme and added to containers found in the activity's layout, not in this fragment's own
	 * view. The tour state is worked out once in onActivityCreated and fixed into the click
	 * listeners; onResume works it out again only to choose the visible buttons after a fresh
	 * ownership check.
	 */
	public static class TourControls extends Fragment {

		/**
		 * Local states built from the tour's file and its installed and update flags: OBSOLETE
		 * marks an available update, STARTABLE an installed tour, RESUMABLE a partial file and
		 * DOWNLOADED a complete file not yet installed. PURCHASABLE is never returned by
		 * discoverTourState; reconfigureView and the purchase callback impose it.
		 */
		private enum TourState {DOWNLOADABLE, OBSOLETE_STARTABLE_RESUMABLE, OBSOLETE_RESUMABLE, RESUMABLE, OBSOLETE_STARTABLE_DOWNLOADED, OBSOLETE_DOWNLOADED,
			DOWNLOADED, OBSOLETE_STARTABLE, STARTABLE, PURCHASABLE }

		/**
		 * Shared static layout params: each half has weight 0.5 with a 5 px margin on its inner
		 * side, and the full-width one has weight 1 with no margins. Because they are static, the
		 * same instances are set on buttons across fragment instances.
		 */
		private static final LinearLayout.LayoutParams leftHalfWidthLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		private static final LinearLayout.LayoutParams rightHalfWidthLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		private static final LinearLayout.LayoutParams fullWidthLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		static {
			leftHalfWidthLayoutParams.setMargins(0, 0, 5, 0);
			rightHalfWidthLayoutParams.setMargins(5, 0, 0, 0);
			fullWidthLayoutParams.setMargins(0, 0, 0, 0);
		}

		private ViewGroup mTourControlButtons;
		private Button mTourDownloadButton;
		private Button mTourUpdateButton;
		private Button mTourResumeButton;
		private Button mTourStartButton;
		private Button mPauseResumeButton;
		private Button mTourPurchaseButton;
		private ProgressBar mDownloadProgressBar;
		private TextView mDownloadState;
		private TextView mDownloadedStatus;
		private ViewGroup mDownloadInProgressContainer;
		private TextView mTourDownloadSize;
		private Tour mTour;
		private MyToursProviderUtils mProviderUtils;
		private FileDownloader mTourDownload;
		private Network network;
		private PowerManager.WakeLock mWakeLock;
		/**
		 * Last FileDownloader status seen, written by the progress handlers and by pause, halt and
		 * resume. onResume, onPause and the pause button compare it with PAUSED and HALTED.
		 */
		private int mDownloadStateCode = 3;
		/**
		 * Bytes in the local tour file, set by discoverTourState for partial and full files and
		 * shown by the default case of reconfigureView.
		 */
		private long mDownloadedSoFar = 0;
		private IabHelper mBillingHelper;
		private long appId;
		private Theme mTheme;
		/**
		 * Handler of the running install or update action; it is cancelled in onPause so a late
		 * message updates no views, and cleared in onResume.
		 */
		private CancelableHandler currentHandler;

		public TourControls() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.tour_control_fragment, container, false);
		}

		/**
		 * Builds a button with the given text style and a height in dp converted to pixels; 60 dp
		 * at density 2.0 gives 120 px. With a theme, the background has two layers: a
		 * bottom-to-top gradient of the button colours, and a highlight overlay whose shader fades
		 * from the second highlight colour through the first to transparent. Both layers use twice
		 * the theme's corner radius.
		 */
		public static Button makeButton(final Context context, final String text, final Theme theme, int textSize, int buttonHeight) {
			Button button = new Button(context);
			button.setText(text);
			button.setTextAppearance(context, textSize);
			button.setHeight( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonHeight, context.getResources().getDisplayMetrics()));

			if (theme != null) {
				button.setTextColor(theme.buttonTextColor);
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, theme.buttonColors);
				gd.setCornerRadius(theme.buttonCornerRadius * 2.0f);
				final int hcolor0 = theme.buttonHighlightColors[0];
				final int hcolor1 = theme.buttonHighlightColors[1];
				ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
					public Shader resize(int width, int height) {
						// Stops at 0, 10%, 50% and 100% of height / 1.5; for a 120 px button the
						// gradient ends at 80 px, and CLAMP keeps the transparent last colour
						// below that.
						return new LinearGradient(0, 0, 0, height / 1.5f, new int[] { hcolor1, hcolor1, hcolor0,
								Color.argb(0, Color.red(hcolor0), Color.green(hcolor0), Color.blue(hcolor0)) }, new float[] { 0, .1f, .5f, 1 },
								Shader.TileMode.CLAMP);
					}
				};
				PaintDrawable overlay = new PaintDrawable();
				overlay.setShape(new RectShape());
				// Alpha 100 of 255 is applied only to themes not marked provided; provided themes
				// keep the overlay's default alpha.
				if (!theme.provided) {
					overlay.setAlpha(100);
				}
				overlay.setCornerRadius(theme.buttonCornerRadius * 2.0f);
				overlay.setShaderFactory(sf);
				LayerDrawable ld = new LayerDrawable(new Drawable[] { gd, overlay });
				button.setBackgroundDrawable(ld);
				// Text shadow with radius 1, offset 2 px right and down, in the theme's shadow
				// colour.
				button.setShadowLayer(1, 2, 2, theme.buttonTextShadowColor);
			}
			return button;
		}

		public static Button makeNormalButton(final Context context, final String text, final Theme theme) {
			return makeButton(context, text, theme, R.style.TextAppearance_TourSummary_Button, 60); //NOSONAR
		}

		/**
		 * Half-height variant fixed at 80 dp wide, used for the pause/resume control.
		 */
		public static Button makeSmallButton(final Context context, final String text, final Theme theme) {
			Button button = makeButton(context, text, theme, R.style.TextAppearance_TourSummary_Button_Small, 30); //NOSONAR
			button.setWidth( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics()));
			return button;
		}

		/**
		 * Adds the five action buttons and the pause/resume button to containers in the activity's
		 * layout, then reads the tour, app id and ownership from the arguments. It works out the
		 * tour state and shows the matching buttons. The click listeners capture that state, so
		 * they act on the state as it was at this call.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			//This tells the fragment manager not to devalidate my fragment when configuration changes occur
			setRetainInstance(true);

			final TourSummaryActivity summary = (TourSummaryActivity) getActivity();
			// Prefers the activity's theme; if that is null, it loads the theme itself, which also
			// sets appId before the arguments replace it.
			mTheme = summary.getAppTheme();
			if (mTheme == null) {
				try {
					App app = AppState.get(getActivity());
					appId = app.getId();
					mTheme = ThemeState.get(app);
				} catch (IOException ioe) {
					Crashlytics.logException(ioe);
				}
			}
			mBillingHelper = summary.mBillingHelper;

			mTourPurchaseButton = makeNormalButton(summary, getString(R.string.purchase_tour), mTheme);
			mTourDownloadButton = makeNormalButton(summary, getString(R.string.download_tour), mTheme);
			mTourResumeButton = makeNormalButton(summary, getString(R.string.resume_tour), mTheme);
			mTourStartButton = makeNormalButton(summary, getString(R.string.start_tour), mTheme);
			mTourUpdateButton = makeNormalButton(summary, getString(R.string.update_tour), mTheme);
			mPauseResumeButton = makeSmallButton(getActivity(), getString(R.string.pause), mTheme);
			// 80 dp fixed width with weight 0.1, centred vertically at the right of the download
			// panel.
			LinearLayout.LayoutParams pauseResumeButtonParams = new LinearLayout.LayoutParams( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getActivity().getResources().getDisplayMetrics()), LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f);
			pauseResumeButtonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			mPauseResumeButton.setLayoutParams(pauseResumeButtonParams);

			mTourControlButtons = (ViewGroup) getActivity().findViewById(R.id.tour_control_buttons);
			mDownloadInProgressContainer = (ViewGroup) getActivity().findViewById(R.id.download_in_progress);
			mTourControlButtons.addView(mTourPurchaseButton);
			mTourControlButtons.addView(mTourDownloadButton);
			mTourControlButtons.addView(mTourResumeButton);
			mTourControlButtons.addView(mTourStartButton);
			mTourControlButtons.addView(mTourUpdateButton);
			mDownloadInProgressContainer.addView(mPauseResumeButton);
			mDownloadProgressBar = (ProgressBar) getActivity().findViewById(R.id.progress_bar);
			mDownloadState = (TextView) getActivity().findViewById(R.id.download_state);
			mDownloadedStatus = (TextView) getActivity().findViewById(R.id.downloaded_status);
			mTourDownloadSize = (TextView) getActivity().findViewById(R.id.tour_download_size);

			Bundle args = getArguments();
			mTour = (Tour) args.get("tour");
			// A tour saved by onSaveInstanceState takes precedence over the arguments, so a tour
			// replaced by an install or update handler survives recreation.
			if (savedInstanceState != null && savedInstanceState.getParcelable("tour") != null) {
				mTour = savedInstanceState.getParcelable("tour");
			}
			appId = args.getLong("appId");
			boolean hasPurchase = args.getBoolean("hasPurchase");
			mBillingHelper = (IabHelper) args.get("billingHelper");
			network = new Network(getActivity());
			mProviderUtils = MyToursProviderUtils.Factory.get(getActivity());
			mTourDownloadSize.setText(String.format(getString(R.string.download_size), FileUtils.humanReadableByteCount(getResources(), mTour
					.getSize())));
			// Computed once and captured by the resume, update and download listeners; the
			// reconfigureView call in onResume changes which buttons show but not the state these
			// listeners pass on.
			final TourState state = discoverTourState(mTour, mProviderUtils);
			mTourResumeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTourFetchCommand(state);
				}
			});
			mTourUpdateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTourFetchCommand(state, true);
				}
			});
			mTourDownloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTourFetchCommand(state);
				}
			});
			mTourPurchaseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					onTourPurchaseCommand(mTour);
				}
			});
			mTourStartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Turns on the offline map preference with commit(), which writes
					// synchronously, before starting the tour.
					PreferenceManager.getDefaultSharedPreferences(MyToursApplication.getContext()).edit().putBoolean("pref_map_offline", true).commit();
					final Intent intent = new Intent(getActivity(), TourActivity.class);
					// Reloads the tour from the provider by id, so the tour screen gets the stored
					// copy rather than this fragment's.
					intent.putExtra("tour", (Parcelable) mProviderUtils.getTour( mTour.getId() ));
					startActivity(intent);
				}
			});
			mPauseResumeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// PAUSED and HALTED both count as stopped, so a press resumes; any other code,
					// including the initial one, pauses. The label is switched before the call.
					if (mDownloadStateCode == FileDownloader.PAUSED || mDownloadStateCode == FileDownloader.HALTED) {
						mPauseResumeButton.setText(getString(R.string.pause));
						resumeDownload();
					} else {
						mPauseResumeButton.setText(getString(R.string.resume));
						pauseDownload();
					}
				}
			});

			reconfigureView(state, hasPurchase);
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Lets onActivityCreated restore the current tour, including one replaced after an
			// install or update.
			outState.putParcelable("tour", mTour);
		}

		/**
		 * Sets the pause label from the last status, hides the controls behind the wait fragment
		 * and asks the activity for a fresh ownership answer. The reply works out the state again,
		 * reconfigures the buttons and shows the controls. Both fragments must already be attached
		 * under "tour_controls" and "tour_controls_wait".
		 */
		@Override
		public void onResume() {
			super.onResume();
			if (mDownloadStateCode == FileDownloader.HALTED || mDownloadStateCode == FileDownloader.PAUSED) {
				mPauseResumeButton.setText(R.string.resume);
			} else {
				mPauseResumeButton.setText(R.string.pause);
			}
			// The handler cancelled in onPause stays cancelled; clearing the field only drops this
			// reference to it.
			currentHandler = null;
			getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(getFragmentManager().findFragmentByTag("tour_controls")).show(getFragmentManager().findFragmentByTag("tour_controls_wait")).commit();
			final TourSummaryActivity summary = (TourSummaryActivity) getActivity();
			summary.discoverBillingState(mTour, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					reconfigureView(discoverTourState(mTour, mProviderUtils), msg.getData().getBoolean("hasPurchase"));
					// The answer can arrive after the state has been saved; a plain commit would throw then.
					getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(getFragmentManager().findFragmentByTag("tour_controls_wait")).show(getFragmentManager().findFragmentByTag("tour_controls")).commitAllowingStateLoss();
				}
			});
		}

		/**
		 * Releases the wake lock and silences the install or update handler. It halts any download
		 * that is not already paused and records the downloader's status, so onResume labels the
		 * button Resume.
		 */
		@Override
		public void onPause() {
			releaseWakeLock();
			if ( currentHandler != null ) {
				currentHandler.cancel();
			}
			if (mDownloadStateCode != FileDownloader.PAUSED) {
				haltDownload();
			}
			super.onPause();
		}

		private void obtainWakeLock() {
			// Keeps the screen on, dimmed, during work, and ON_AFTER_RELEASE lets it stay lit
			// briefly after release. Each call makes a new lock; it is not reference counted, so a
			// resume's second acquire is undone by the one release.
			mWakeLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "TourSummaryActivity");
			mWakeLock.setReferenceCounted(false);
			mWakeLock.acquire();
		}

		/**
		 * Checks isHeld, so calls with no lock or an already released lock do nothing.
		 */
		private void releaseWakeLock() {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}

		public Tour getTour() {
			return mTour;
		}

		private void showTourPrice() {
			if (getActivity() != null) {
				((TourSummaryActivity)getActivity()).showTourPrice();
			}
		}

		private void hideTourPrice() {
			if (getActivity() != null) {
				((TourSummaryActivity)getActivity()).hideTourPrice();
			}
		}

		/**
		 * The two weight 0.5 params split the row evenly between the buttons.
		 */
		private void pairButtons(View leftButton, View rightButton) {
			leftButton.setLayoutParams(leftHalfWidthLayoutParams);
			rightButton.setLayoutParams(rightHalfWidthLayoutParams);
		}

		private void soleButton(View button) {
			button.setLayoutParams(TourControls.fullWidthLayoutParams);
		}

		private void showPairButtons(View leftButton, View rightButton) {
			pairButtons(leftButton, rightButton);
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			leftButton.requestLayout();
			rightButton.requestLayout();
		}

		private void showSoleButton(View button) {
			soleButton(button);
			button.setVisibility(View.VISIBLE);
		}

		/**
		 * A paid tour without a purchase is always shown as PURCHASABLE, whatever the file state.
		 * DOWNLOADED and OBSOLETE_DOWNLOADED fall to the default case, which shows Resume alone
		 * (it installs the file) and the size downloaded so far.
		 */
		private void reconfigureView(TourState state, boolean hasPurchase) {
			// Example: a paid tour with hasPurchase false and a complete installed file, which is
			// STARTABLE, still shows only Purchase.
			TourState effectiveState = ((mTour.isFree() || hasPurchase) ? state : TourState.PURCHASABLE);
			switch (effectiveState) {
			case STARTABLE:
				showStartTour();
				break;
			case OBSOLETE_STARTABLE:
				showStartOrGetUpdateTour();
				break;
			case OBSOLETE_RESUMABLE:
				showResumeDownloadTour();
				break;
			case RESUMABLE:
				showResumeDownloadTour();
				break;
			case OBSOLETE_STARTABLE_RESUMABLE:
				showStartOrResumeDownloadTour();
				break;
			case OBSOLETE_STARTABLE_DOWNLOADED:
				showStartOrResumeDownloadTour();
				break;
			case DOWNLOADABLE:
				showDownloadTour();
				break;
			case PURCHASABLE:
				showPurchaseTour();
				break;
			default: // otherwise show downloaded so far
				showResumeDownloadTour();
				// Shows bytes on disk against the full size, e.g. 5 MB on disk of a 12 MB tour,
				// with the labels taken from string resources.
				mTourDownloadSize.setText(String.format("%1$s : %2$s %3$s %4$s", getString(R.string.downloaded), FileUtils.humanReadableByteCount(
						getResources(), mDownloadedSoFar), getString(R.string.of), FileUtils.humanReadableByteCount(getResources(), mTour.getSize())));
				break;
			}
		}

		/**
		 * Each of the six button layouts sets all five action buttons, so none depends on what was
		 * shown before. The price is touched only by the purchase and download layouts and by the
		 * two progress views.
		 */
		private void showPurchaseTour() {
			showTourPrice();
			mTourDownloadSize.setVisibility(View.VISIBLE);
			mDownloadInProgressContainer.setVisibility(View.GONE);
			mTourControlButtons.setVisibility(View.VISIBLE);
			showSoleButton(mTourPurchaseButton);
			mTourDownloadButton.setVisibility(View.GONE);
			mTourUpdateButton.setVisibility(View.GONE);
			mTourStartButton.setVisibility(View.GONE);
			mTourResumeButton.setVisibility(View.GONE);
			mDownloadInProgressContainer.setVisibility(View.GONE);
		}

		private void showDownloadTour() {
			showTourPrice();
			mTourDownloadSize.setVisibility(View.VISIBLE);
			mDownloadInProgressContainer.setVisibility(View.GONE);
			mTourControlButtons.setVisibility(View.VISIBLE);
			showSoleButton(mTourDownloadButton);
			mTourPurchaseButton.setVisibility(View.GONE);
			mTourUpdateButton.setVisibility(View.GONE);
			mTourStartButton.setVisibility(View.GONE);
			mTourResumeButton.setVisibility(View.GONE);
			mDownloadInProgressContainer.setVisibility(View.GONE);
		}

		private void showStartOrGetUpdateTour() {
			mTourDownloadSize.setVisibility(View.VISIBLE);
			mDownloadInProgressContainer.setVisibility(View.GONE);
			mTourControlButtons.setVisibility(View.VISIBLE);
			showPairButtons(mTourStartButton, mTourUpdateButton);
			mTourPurchaseButton.setVisibility(View.GONE);
			mTourDownloadButton.setVisibility(View.GONE);
			mTourResumeButton.setVisibility(View.GONE);
			mDownloadInProgressContainer.setVisibility(View.GONE);
		}

		private void showResumeDownloadTour() {
			mTourDownloadSize.setVisibility(View.VISIBLE);
			mDownloadInProgressContainer.setVisibility(View.GONE);
			mTourControlButtons.setVisibility(View.VISIBLE);
			showSoleButton(mTourResumeButton);
			mTourPurchaseButton.setVisibility(View.GONE);
			mTourDownloadButton.setVisibility(View.GONE);
			mTourUpdateButton.setVisibility(View.GONE);
			mTourStartButton.setVisibility(View.GONE);
		}

		private void showStartOrResumeDownloadTour() {
			mTourDownloadSize.setVisibility(View.VISIBLE);
			mDownloadInProgressContainer.setVisibility(View.GONE);
			mTourControlButtons.setVisibility(View.VISIBLE);
			showPairButtons(mTourStartButton, mTourResumeButton);
			mTourPurchaseButton.setVisibility(View.GONE);
			mTourDownloadButton.setVisibility(View.GONE);
			mTourUpdateButton.setVisibility(View.GONE);
		}

		private void showStartTour() {
			// The download size is hidden only in this layout.
			mTourDownloadSize.setVisibility(View.GONE);
			mDownloadInProgressContainer.setVisibility(View.GONE);
			mTourControlButtons.setVisibility(View.VISIBLE);
			showSoleButton(mTourStartButton);
			mTourPurchaseButton.setVisibility(View.GONE);
			mTourDownloadButton.setVisibility(View.GONE);
			mTourUpdateButton.setVisibility(View.GONE);
			mTourResumeButton.setVisibility(View.GONE);
		}

		/**
		 * Replaces the button row with the download panel and resets a determinate 0 to 100 bar,
		 * which then follows FileDownloader's percentage.
		 */
		private void showDownloadInProgress() {
			hideTourPrice();
			mTourDownloadSize.setVisibility(View.GONE);
			mDownloadInProgressContainer.setVisibility(View.VISIBLE);
			mPauseResumeButton.setVisibility(View.VISIBLE);
			mDownloadedStatus.setVisibility(View.VISIBLE);
			mTourControlButtons.setVisibility(View.GONE);
			mDownloadProgressBar.setIndeterminate(false);
			mDownloadProgressBar.setMax(100);
			mDownloadProgressBar.setProgress(0);
		}

		/**
		 * Applied on top of showDownloadInProgress for local installs and updates: pause is
		 * removed and the bar turns indeterminate, because the actions report stages rather than a
		 * percentage.
		 */
		private void showInstallInProgress() {
			hideTourPrice();
			mPauseResumeButton.setVisibility(View.GONE);
			mDownloadedStatus.setVisibility(View.INVISIBLE);
			mDownloadProgressBar.setIndeterminate(true);
			mTourControlButtons.setVisibility(View.GONE);
		}

		/**
		 * Starts the store purchase flow for the tour's SKU with request code 1; the result comes
		 * through the activity's onActivityResult. A failure shows the store's message and keeps
		 * Purchase. A success for this SKU stores the Purchase on the activity and switches to
		 * Download, while a success for another SKU changes nothing. Without a helper, a toast is
		 * shown instead.
		 */
		private void onTourPurchaseCommand(final Tour tour) {
			Log.d("TourSummaryActivity", "Purchase: " + tour.getSummary());
			final TourSummaryActivity summary = (TourSummaryActivity) getActivity();
			IabHelper billingHelper = summary.getBillingHelper();
			if (billingHelper != null) {
				billingHelper.launchPurchaseFlow(getActivity(), tour.getSku(), 1, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						if (result.isFailure()) {
							Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
							reconfigureView(TourState.PURCHASABLE, false);
						} else if (TextUtils.equals(info.getSku(), tour.getSku())) {
							// success!
							final TourSummaryActivity summary = (TourSummaryActivity) getActivity();
							summary.fakePurchase = info;
							reconfigureView(TourState.DOWNLOADABLE, true);
						}
					}
				});
			} else {
				Toast.makeText(getActivity(), R.string.prepurchase_problem_message, Toast.LENGTH_LONG).show();
			}
		}

		private void onTourFetchCommand(TourState state) {
			onTourFetchCommand(state, false);
		}

		/**
		 * The connection check comes first, so even installing from a complete local file needs a
		 * connection. With one, it takes the wake lock and shows the download panel. It installs
		 * from a DOWNLOADED file, updates from an OBSOLETE_DOWNLOADED or
		 * OBSOLETE_STARTABLE_DOWNLOADED file, and downloads in every other state.
		 */
		private void onTourFetchCommand(TourState state, boolean isForUpdate) {
			if (!network.isConnected()) {
				NotificationsUtil.displayNoConnectionDialog(getActivity());
			} else {
				obtainWakeLock();
				showDownloadInProgress();
				switch (state) {
				case DOWNLOADED:
					beginLocalInstall();
					break;
				case OBSOLETE_DOWNLOADED:
				case OBSOLETE_STARTABLE_DOWNLOADED:
					beginLocalUpdate();
					break;
				default:
					// isForUpdate is true only from the Update button, and beginDownload then
					// deletes the local file first.
					beginDownload(mTour, isForUpdate);
					break;
				}
			}
		}

		/**
		 * run() is called directly on this thread, not on a new Thread; status messages come back
		 * through currentHandler.
		 */
		private void beginLocalInstall() {
			currentHandler = makeTourInstallHandler();
			showInstallInProgress();
			(new InstallTourAction(getActivity(), mTour, currentHandler)).run();
		}

		private void beginLocalUpdate() {
			currentHandler = makeTourUpdateHandler();
			showInstallInProgress();
			(new UpdateTourAction(getActivity(), mTour, currentHandler)).run();
		}

		/**
		 * Example: app id 7 and tour id 42 give "app_7_tour_42 V (Android; S; en_US)", where V is
		 * the version name and S the SDK level.
		 */
		private static String buildUserAgentString(String appVersion, String appId, String tourId, String sdkVersion, String locale) {
			return  "app_" + appId + "_tour_" + tourId + " " + appVersion + " (Android; " + sdkVersion + "; " + locale + ")";
		}

		/**
		 * Returns the empty string when the package lookup fails, so the user agent can still be
		 * built.
		 */
		private static String getVersionName(Context context) {
			String versionName = "";
			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// fall back to an empty version name
			}
			return versionName;
		}

		/**
		 * Resumes from the bytes already in the latest normative file. Update selects a handler
		 * that ends in a local update instead of an install, and starts over.
		 */
		private void beginDownload(Tour tour, boolean update) {
			try {
				int downloaded = 0;
				File tourFile = TourUtils.latestNormativeTourFile(tour);
				// An update replaces the installed package, so it is fetched from the start.
				if (update) {
					tourFile.delete();
				}
				if (tourFile.exists()) {
					// Cast to int for the downloader's offset argument, so files of 2 GiB or more
					// would not fit.
					downloaded = (int) tourFile.length();
				}
				// Uses long arithmetic so that bytes times 100 cannot overflow: 3,000,000 of
				// 12,000,000 bytes gives 25. A tour size of 0 throws ArithmeticException, which
				// the catch below treats as a download error.
				int progressSoFar = (int) (downloaded * 100L / tour.getSize());

				mPauseResumeButton.setText(R.string.pause);
				mDownloadProgressBar.setProgress(progressSoFar);

				// A file already at full size starts no download here.
				if (progressSoFar < 100) {
					// The handler decides what follows completion: the update handler runs
					// beginLocalUpdate and the other runs beginLocalInstall. The user agent
					// carries the version name, app id, tour id, SDK level and locale.
					mTourDownload = new FileDownloader(new URL(tour.getDownloadUrl()), tourFile, downloaded, (int) tour.getSize(),
							update ? makeDownloadThenUpdateProgressHandler() : makeDownloadThenInstallProgressHandler(), buildUserAgentString(getVersionName(getActivity().getApplicationContext()), "" + appId, "" + mTour.getId(), "" + Build.VERSION.SDK_INT, Locale.getDefault().toString()));
					mTourDownload.download();
				}
			} catch (Exception e) {
				e.printStackTrace();
				releaseWakeLock();
				NotificationsUtil.showToast(getActivity(), getString(R.string.download_error));
				showDownloadTour();
			}
		}

		/**
		 * Records the status after pausing so the button label and onResume agree; it does nothing
		 * before a download has started.
		 */
		private void pauseDownload() {
			if (mTourDownload != null) {
				mTourDownload.pause();
				mDownloadStateCode = mTourDownload.getStatus();
			}
		}

		private void haltDownload() {
			if (mTourDownload != null) {
				mTourDownload.halt();
				mDownloadStateCode = mTourDownload.getStatus();	
			}
		}

		/**
		 * Re-acquires the existing wake lock, released in onPause, and gives the downloader a new
		 * handler of the same kind. The old handler cancelled itself on HALTED and would drop
		 * every later message. With no downloader, it only takes a new wake lock.
		 */
		private void resumeDownload() {
			if (mTourDownload != null) {
				if (mWakeLock != null) {
					mWakeLock.acquire();
				}
				// The cast holds because beginDownload always gives the downloader one of this
				// fragment's CancelableHandlers.
				CancelableHandler oldDownloadHandler = (CancelableHandler) mTourDownload.getHandler();
				if (oldDownloadHandler != null) {
					if (oldDownloadHandler.isUpdate()) {
						mTourDownload.setHandler(makeDownloadThenUpdateProgressHandler());
					} else {
						mTourDownload.setHandler(makeDownloadThenInstallProgressHandler());
					}
				}
				mTourDownload.resume();
				mDownloadStateCode = mTourDownload.getStatus();
			}
			else {
				obtainWakeLock();
			}
		}

		/**
		 * Maps the latest local file and the tour's flags to a state. An empty file is
		 * DOWNLOADABLE. A partial or full file is OBSOLETE_STARTABLE when installed with an update
		 * pending, OBSOLETE_RESUMABLE or OBSOLETE_DOWNLOADED when an update is pending without an
		 * install, and RESUMABLE, STARTABLE or DOWNLOADED otherwise. With no file, installed tours
		 * are OBSOLETE_STARTABLE or STARTABLE, and all others are DOWNLOADABLE.
		 */
		private TourState discoverTourState(Tour tour, MyToursProviderUtils providerUtils) {
			TourState state = null;
			try {
				File tourFile = TourUtils.latestNormativeTourFile(tour);
				if (tourFile.exists()) {
					if (tourFile.length() == 0) {
						state = TourState.DOWNLOADABLE;
					} else if (tourFile.length() < tour.getSize()) {
						if (tour.isUpdateAvailable()) {
							if (tour.isInstalled()) { // the file is the installed package, not an update download
								state = TourState.OBSOLETE_STARTABLE;
							} else {
								state = TourState.OBSOLETE_RESUMABLE;
							}
						} else {
							// mDownloadedSoFar is set only on this path and the full-file path;
							// other paths keep its previous value.
							mDownloadedSoFar = tourFile.length();
							state = TourState.RESUMABLE;
						}
					} else {
						mDownloadedSoFar = tourFile.length();
						if (tour.isUpdateAvailable()) {
							if (tour.isInstalled()) {
								state = TourState.OBSOLETE_STARTABLE;
							} else { //TODO: should we never allow automatic install until the user has taken the tour online first?
								state = TourState.OBSOLETE_DOWNLOADED;
							}
						} else {
							if (mTour.isInstalled()) {
								state = TourState.STARTABLE;
							} else {
								state = TourState.DOWNLOADED;
							}
						}
					}
				} else {
					if (mTour.isUpdateAvailable()) {
						if (tour.isInstalled()) {
							state = TourState.OBSOLETE_STARTABLE;
						}
						else {
							state = TourState.DOWNLOADABLE;
						}
					} else {
						if (tour.isInstalled()) {
							state = TourState.STARTABLE;
						}
						else {
							state = TourState.DOWNLOADABLE;
						}
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			// Reached only when latestNormativeTourFile throws IOException, because every other
			// path assigns a state; the provider then decides between STARTABLE and DOWNLOADABLE.
			if (state == null) {
				if (providerUtils.getTour(mTour.getId()) != null) {
					state = TourState.STARTABLE;
				} else {
					state = TourState.DOWNLOADABLE;
				}
			}
			return state;
		}

		/**
		 * Handler that drops messages once cancelled, with subclasses putting their work in
		 * handlePermittedMessage. Cancelling cannot be undone, so a cancelled handler is replaced
		 * rather than reused. isUpdate tells resumeDownload which kind of download handler to
		 * rebuild.
		 */
		private abstract static class CancelableHandler extends Handler {
			private boolean isCancelled = false;
			
			public boolean isCancelled() {
				return isCancelled;
			}
			
			public void cancel() {
				this.isCancelled = true;
			}
			
			public abstract void handlePermittedMessage(Message msg);

			/**
			 * False except in handlers made by makeDownloadThenUpdateProgressHandler.
			 */
			protected boolean isUpdate;
			
			public boolean isUpdate() {
				return this.isUpdate;
			}
			
			@Override
			public void handleMessage(Message msg) {
				if ( ! isCancelled() ) {
					handlePermittedMessage(msg);
				}
			}
		}

		/**
		 * Reads InstallTourAction's status from msg.arg1 and shows stage labels for decompressing
		 * and installing. On COMPLETE it takes the installed Tour from msg.obj, releases the wake
		 * lock and shows Start. An unzip error shows a toast and falls back to Download; other
		 * codes are ignored.
		 */
		private CancelableHandler makeTourInstallHandler() {
			return new CancelableHandler() {
				@Override
				public void handlePermittedMessage(Message msg) {
					int status = msg.arg1;
					switch (status) {
					case AbstractTourAction.DECOMPRESSING: // unzip started
						mDownloadState.setText(getString(R.string.decompressing));
						break;
					case AbstractTourAction.INSTALLING: // install started
						mDownloadState.setText(getString(R.string.installing));
						break;
					case AbstractTourAction.COMPLETE: // install complete
						mTour = (Tour) msg.obj;
						releaseWakeLock();
						showStartTour();
						break;
					case AbstractTourAction.UNZIP_ERROR: // unzip failed
						NotificationsUtil.showToast(getActivity(), getString(R.string.re_download_tour_error));
						showDownloadTour();
						break;
					default:
						break;
					}
				}
			};
		}

		/**
		 * Same as the install handler but for UpdateTourAction. On COMPLETE it also clears the
		 * update flag on the returned tour, and on an unzip error it returns to the Start and
		 * Update pair.
		 */
		private CancelableHandler makeTourUpdateHandler() {
			return new CancelableHandler() {
				@Override
				public void handlePermittedMessage(Message msg) {
					int status = msg.arg1;
					switch (status) {
					case AbstractTourAction.DECOMPRESSING: // unzip started
						mDownloadState.setText(getString(R.string.decompressing));
						break;
					case AbstractTourAction.UPDATING: // update started
						mDownloadState.setText(getString(R.string.updating));
						break;
					case AbstractTourAction.COMPLETE: // update complete
						mTour = (Tour) msg.obj;
						mTour.setUpdateAvailable(false);
						releaseWakeLock();
						showStartTour();
						break;
					case AbstractTourAction.UNZIP_ERROR: // unzip failed
						NotificationsUtil.showToast(getActivity(), getString(R.string.re_download_tour_error));
						showStartOrGetUpdateTour();
						break;
					default:
						break;
					}
				}
			};
		}

		/**
		 * Follows FileDownloader's status in msg.arg1 and stores it in mDownloadStateCode.
		 * DOWNLOADING updates the byte count and percentage, COMPLETE starts the local install,
		 * and ERROR releases the wake lock and returns to Download. HALTED cancels this handler,
		 * so resumeDownload must supply a new one.
		 */
		public CancelableHandler makeDownloadThenInstallProgressHandler() {
			return new CancelableHandler() {
				{
					// Instance initializer that marks this kind for resumeDownload.
					isUpdate = false;
				}
				@Override
				public void handlePermittedMessage(Message msg) {
					int status = msg.arg1;
					mDownloadStateCode = status;
					switch (status) {
					case FileDownloader.DOWNLOADING: // in progress
						mDownloadState.setText(getString(R.string.downloading));
						mDownloadedStatus.setText(String.format("%1$s : %2$s %3$s %4$s", getString(R.string.downloaded), FileUtils
								.humanReadableByteCount(getResources(), mTourDownload.getDownloaded()), getString(R.string.of), FileUtils.humanReadableByteCount(
								getResources(), mTourDownload.getSize())));
						// getProgress is cast to int for the 0 to 100 bar.
						mDownloadProgressBar.setProgress( (int) mTourDownload.getProgress());
						break;
					case FileDownloader.PAUSED: // paused
						mDownloadState.setText(getString(R.string.paused));
						break;
					case FileDownloader.COMPLETE: // completed
						beginLocalInstall();
						break;
					case FileDownloader.ERROR: // failed
						releaseWakeLock();
						NotificationsUtil.showToast(getActivity(), getString(R.string.download_error));
						showDownloadTour();
						break;
					case FileDownloader.HALTED: // aborted
						mDownloadState.setText(getString(R.string.paused));
						cancel();
						break;
					default:
						break;
					}
				}
			};
		}

		/**
		 * Same as the install variant, except that COMPLETE runs beginLocalUpdate and isUpdate is
		 * true.
		 */
		public CancelableHandler makeDownloadThenUpdateProgressHandler() {
			return new CancelableHandler() {
				{
					isUpdate = true;
				}
				@Override
				public void handlePermittedMessage(Message msg) {
					int status = msg.arg1;
					mDownloadStateCode = status;
					switch (status) {
					case FileDownloader.DOWNLOADING: // in progress
						mDownloadState.setText(getString(R.string.downloading));
						mDownloadedStatus.setText(String.format("%1$s : %2$s %3$s %4$s", getString(R.string.downloaded), FileUtils
								.humanReadableByteCount(getResources(), mTourDownload.getDownloaded()), getString(R.string.of), FileUtils.humanReadableByteCount(
								getResources(), mTourDownload.getSize())));
						mDownloadProgressBar.setProgress( (int) mTourDownload.getProgress());
						break;
					case FileDownloader.PAUSED: // paused
						mDownloadState.setText(getString(R.string.paused));
						break;
					case FileDownloader.COMPLETE: // completed
						beginLocalUpdate();
						break;
					case FileDownloader.ERROR: // failed
						releaseWakeLock();
						NotificationsUtil.showToast(getActivity(), getString(R.string.download_error));
						// On error an update also returns to the Download layout.
						showDownloadTour();
						break;
					case FileDownloader.HALTED: // aborted
						mDownloadState.setText(getString(R.string.paused));
						cancel();
						break;
					default:
						break;
					}
				}
			};
		}

	}

	/*
	 * Helper Classes to Fragment
	 */

	public static class TourControlsWait extends Fragment {

		/**
		 * Placeholder shown while ownership is being checked; it only inflates its layout.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.tour_control_wait_fragment, container, false);
		}
	}
}
