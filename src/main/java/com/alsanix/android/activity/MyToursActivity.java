/*
 * Shows a splash dialog while a background task sets up the app core, then builds the tab bar once
 * that task reports success through a Handler message. When the activity is recreated from saved
 * state, the task is skipped and the tabs are built straight from the stored app settings. Each
 * resume checks Google Play services and closes the activity if the user cancels the error dialog.
 * The tab order and the default tab depend on the app's reading direction and on whether the
 * locations tab is hidden. The banner is hidden only while that tab is selected, and a preferences
 * flag makes the first-run dialog appear once.
 */
package com.alsanix.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.App;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.easytracker.TrackedTabActivity;
import com.alsanix.android.state.AppState;
import com.alsanix.android.util.AdTrackingUtil;
import com.alsanix.android.util.NotificationsUtil;

import java.io.IOException;

/**
 * Activity shown on app open and lets the user navigate between screens
 */
public class MyToursActivity extends TrackedTabActivity implements TabHost.OnTabChangeListener {
    /**
     * Delay in milliseconds before the splash is dismissed after setup succeeds.
     */
    private static final int SPLASH_LENGTH = 1000;
    /**
     * Preference key; when it is absent the app counts as on its first run, because isFirstRun
     * reads it with a default of true.
     */
    private static final String FIRST_RUN_KEY = "first_run";

    /**
     * Set by showSplashScreen and cleared by removeSplashScreen, so null means no splash is
     * showing.
     */
    private Dialog mSplashDialog;
    private ImageView mBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MyToursApplication.isDebugging())
            Crashlytics.start(this);
        setContentView(R.layout.main);
        mBanner = (ImageView) findViewById(R.id.banner);
        // Only a fresh start runs the setup task; after recreation the tabs are built at once from
        // the stored settings.
        if (savedInstanceState == null) {
            withSplashScreen(new MyToursApplication.InitCoreTask(getApplication(), (MyToursApplication) getApplicationContext(),
                    MyToursProviderUtils.Factory.get(this), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // arg1: 0 = initialisation failed, 1 = initialisation completed
                            switch (msg.arg1) {
                                case MyToursApplication.InitCoreTask.ERROR:
                                    // msg.obj carries the exception that made setup fail.
                                    Crashlytics.logException((Exception) msg.obj);
                                    NotificationsUtil.displayInstallErrorDialog(MyToursActivity.this);
                                    break;
                                case MyToursApplication.InitCoreTask.INSTALLED:
                                    // Passing true blocks the handling thread for SPLASH_LENGTH ms
                                    // and then dismisses the splash, all before the tabs below are
                                    // built.
                                    removeSplashScreen(SPLASH_LENGTH, true);
                                    MyToursApplication.initApi();
                                    AdTrackingUtil.trackGoogleConversion(MyToursApplication.getBuildAttributes());
                                    AdTrackingUtil.trackMoblinConversion(MyToursApplication.getBuildAttributes());
                                    AdTrackingUtil.trackFacebookConversion(MyToursApplication.getBuildAttributes());
                                    // The flag is cleared right after the dialog is shown, so the
                                    // dialog appears on this run only, even if tab setup below
                                    // fails.
                                    if (isFirstRun()) {
                                        showFirstRunDialog();
                                        disableFirstRun();
                                    }
                                    try {
                                        // If the stored app settings cannot be read, the error is
                                        // logged and the activity closes instead of showing an
                                        // empty tab bar.
                                        App app = AppState.get(MyToursActivity.this);
                                        initTabs(app.isLanguageStartFromRight(), app.isHideLocation());
                                    }
                                    catch (IOException e) {
                                        Crashlytics.logException(e);
                                        finish();
                                    }
                                    break;
                            }
                        }
                    }));
        }
        else {
            try {
                App app = AppState.get(MyToursActivity.this);
                initTabs(app.isLanguageStartFromRight(), app.isHideLocation());
            }
            catch (IOException e) {
                Crashlytics.logException(e);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The Facebook conversion call is repeated on every resume once the provider holds an app
        // record.
        if (MyToursApplication.getProviderUtils().getFirstApp() != null)
            AdTrackingUtil.trackFacebookConversion(MyToursApplication.getBuildAttributes());

        // Any result other than SUCCESS shows the platform's error dialog, and cancelling that
        // dialog finishes the activity; checkMaps is queried again to build the dialog, with
        // request code 1.
        if (checkMaps() != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(checkMaps(), this, 1);
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    finish();
                }
            });
            errorDialog.show();
        }
    }

    public int checkMaps() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(MyToursApplication.getContext());
    }

    /**
     * The dialog is not cancelable, so the back key cannot close it; only removeSplashScreen does.
     */
    protected void showSplashScreen() {
        mSplashDialog = new Dialog(this, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.splash_screen);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
    }

    /**
     * The splash is shown before the task starts so that it covers the whole run; an AsyncTask
     * instance can be executed only once.
     */
    protected void withSplashScreen(AsyncTask<Void, Void, Void> task) {
        showSplashScreen();
        task.execute();
    }

    /**
     * With wait true, the current thread sleeps for length ms, and the finally block dismisses the
     * splash even if the sleep is interrupted. With wait false, the dismissal is posted after
     * length ms to a Handler on the current thread's looper, and the method returns at once.
     */
    protected void removeSplashScreen(int length, boolean wait) {
        if (wait) {
            try {
                Thread.sleep(length);
            }
            catch (InterruptedException e) {
                Log.w("removeSplashScreen", "Delay interrupted");
            }
            finally {
                removeSplashScreen();
            }
        }
        else {
            final Runnable run = new Runnable() {
                @Override
                public void run() {
                    removeSplashScreen();
                }
            };
            new Handler().postDelayed(run, length);
        }
    }

    protected void removeSplashScreen() {
        // The guard means repeated calls, or a call with no splash showing, do nothing.
        if (mSplashDialog != null && mSplashDialog.isShowing()) {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
    }

    private void showFirstRunDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.first_use_download))
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void initTabs(boolean languageStartFromRight, boolean hideLocation) {
        Resources res = getResources();
        TabHost tabHost = getTabHost();
        Intent intent;
        TabHost.TabSpec spec;
        // In right-to-left order the tabs are information, then locations unless hidden, then
        // tours.
        if (languageStartFromRight) {
            intent = new Intent().setClass(this, InformationListActivity.class);
            spec = tabHost.newTabSpec("information")
                    .setIndicator(createTabView(this, getString(R.string.tab_information),
                            res.getDrawable(R.drawable.tab_information)))
                    .setContent(intent);
            tabHost.addTab(spec);

            if (!hideLocation) {
                intent = new Intent().setClass(this, MYTToursFragmentActivity.class);
                spec = tabHost.newTabSpec("locations")
                        .setIndicator(createTabView(this, getString(R.string.tab_locations),
                                res.getDrawable(R.drawable.tab_locations)))
                        .setContent(intent);
                tabHost.addTab(spec);
            }

            intent = new Intent().setClass(this, ToursListActivity.class);
            spec = tabHost.newTabSpec("tours")
                    .setIndicator(createTabView(this, getString(R.string.tab_tours),
                            res.getDrawable(R.drawable.tab_tours)))
                    .setContent(intent);
            tabHost.addTab(spec);
            // Tours is added last: with locations hidden there are two tabs and tours is index 1,
            // otherwise there are three tabs and tours is index 2.
            tabHost.setCurrentTab(hideLocation ? 1 : 2);
        }
        else {
            // Left-to-right order is tours, locations unless hidden, information.
            intent = new Intent().setClass(this, ToursListActivity.class);
            spec = tabHost.newTabSpec("tours")
                    .setIndicator(createTabView(this, getString(R.string.tab_tours),
                            res.getDrawable(R.drawable.tab_tours)))
                    .setContent(intent);
            tabHost.addTab(spec);

            if (!hideLocation) {
                intent = new Intent().setClass(this, MYTToursFragmentActivity.class);
                spec = tabHost.newTabSpec("locations")
                        .setIndicator(createTabView(this, getString(R.string.tab_locations),
                                res.getDrawable(R.drawable.tab_locations)))
                        .setContent(intent);
                tabHost.addTab(spec);
            }

            intent = new Intent().setClass(this, InformationListActivity.class);
            spec = tabHost.newTabSpec("information")
                    .setIndicator(createTabView(this, getString(R.string.tab_information),
                            res.getDrawable(R.drawable.tab_information)))
                    .setContent(intent);
            tabHost.addTab(spec);
            // Tours is added first on this path, so index 0 selects it.
            tabHost.setCurrentTab(0);
        }
        // The listener is set after the current tab is chosen, so that initial selection does not
        // call onTabChanged.
        tabHost.setOnTabChangedListener(this);
    }

    private View createTabView(final Context context, final String text, final Drawable icon) {
        // Inflated with the tab widget as parent to get layout parameters but not attached to it;
        // the tab host attaches the view as the indicator.
        final View view = LayoutInflater.from(context).inflate(R.layout.tab_indicator, getTabWidget(), false);
        final TextView tv = (TextView) view.findViewById(R.id.tab_title);
        tv.setText(text);

        final ImageView img = (ImageView) view.findViewById(R.id.tab_icon);
        img.setImageDrawable(icon);
        return view;
    }

    @Override
    public void onTabChanged(String tabId) {
        // This id matches the "locations" spec in initTabs; every other tab shows the banner.
        if ("locations".equals(tabId))
            mBanner.setVisibility(View.GONE);
        else
            mBanner.setVisibility(View.VISIBLE);
    }

    private boolean isFirstRun() {
        // getPreferences is scoped to this activity, so the flag is not shared with other
        // activities.
        return getPreferences(Context.MODE_PRIVATE).getBoolean(FIRST_RUN_KEY, true);
    }

    private void disableFirstRun() {
        // commit writes synchronously, so the cleared flag is stored before execution continues.
        getPreferences(Context.MODE_PRIVATE).edit().putBoolean(FIRST_RUN_KEY, false).commit();
    }

}
