/*
 * Shows a tour's points as swipeable pages in a ViewPager, with a flip-animated list of the same
 * points, toolbar buttons for next, previous and the map, and an audio player on pages that have
 * audio. onCreate binds the views, queries the points for the list and starts InitTourTask. That
 * task reads the points off the UI thread and messages a Handler, which calls initView and
 * dismisses the progress dialog. Navigation by swipe, buttons, list tap or map result updates
 * mViewHolder's position and point and refreshes the stop counter. It then calls
 * fireOnTourStopChangeEvent, which notifies the players in the static mPlayers list and records
 * the stop view. The list/pager swap is a two-half 3D rotation: applyRotation turns the container
 * edge-on, then DisplayNextView posts SwapViews, which switches visibility and turns it back.
 */
package com.alsanix.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.alsanix.android.animation.Rotate3dAnimation;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.App;
import com.alsanix.android.content.Attachment;
import com.alsanix.android.content.Point;
import com.alsanix.android.content.PointColumns;
import com.alsanix.android.content.Tour;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.easytracker.MyToursTracker;
import com.alsanix.android.state.AppState;
import com.alsanix.android.util.AdTrackingUtil;
import com.alsanix.android.util.FileUtils;
import com.alsanix.android.widget.AudioPlayerView;
import com.alsanix.android.widget.PointGalleryView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for rendering a Tour (list of points).
 */
public class TourActivity extends TrackedActivity {

    /**
     * Request code used when a point is shown on the map; the result carries the position of the
     * selected point.
     */
    public static final int SHOW_POINT_ON_MAP_REQUEST_CODE = 1000;

    /**
     * Holder for the pager, list and toolbar views plus the current page index and point.
     * mViewHolder is static, so the index and point outlive an instance that is recreated; a tour
     * started anew gets a new holder and opens at its first stop. onCreate reattaches the view fields
     * on every launch.
     */
    private static final class ViewHolder {

        /**
         * The view that applyRotation and SwapViews spin; its width and height give the rotation
         * center, and onDestroy unbinds drawables from it downward.
         */
        View tourPointsContainer;
        /**
         * One page per entry of mPoints; visible except while the list is shown.
         */
        ViewPager tourPoints;
        /**
         * Rows come from pointsCursor; visible only in list mode.
         */
        ListView tourPointsList;
        /**
         * Holds either the formatted stop counter or the information label, rewritten on every
         * navigation.
         */
        TextView tourStopCount;
        ImageButton tourMap;
        ImageButton next;
        ImageButton previous;
        ImageButton listPoints;

        /**
         * The point at position; set by InitTourTask and by every navigation path, and null when
         * the tour has no points.
         */
        Point point;
        /**
         * Zero-based index shared by mPoints and the pager; the navigation methods only move it
         * within 0 to size minus one.
         */
        int position;

    }

    /**
     * Builds each page on demand from mPoints: picks the layout by audio, fills the image gallery,
     * the audio player and an HTML description, and registers the page's player in mPlayers.
     */
    private class TourStopViewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup pager, int position) {
            View view = null;

            // position comes from the pager and is below getCount, so it is a valid mPoints index.
            Point p = mPoints.get(position);

            // Only the audio layout holds the audio_player view, which is looked up further down
            // under the same check.
            if (p.isHasAudio()) {
                view = (ScrollView) getLayoutInflater().inflate(R.layout.point_with_audio, null, false);
            } else {
                view = (ScrollView) getLayoutInflater().inflate(R.layout.point, null, false);
            }
            MyToursProviderUtils providerUtils = MyToursProviderUtils.Factory.get(getApplicationContext());
            WebView description = (WebView) view.findViewById(R.id.point_description);
            PointGalleryView gallery = (PointGalleryView) view.findViewById(R.id.point_images_gallery);

            // The gallery keeps its layout's default visibility unless the point counts
            // attachments; then it is shown and every "image/" attachment is added.
            if (p.getAttachmentCount() > 0) {

                List<Attachment> attachments = providerUtils.getAttachmentsByPointAndType(p.getId(), "image/");
                gallery.setTourId(p.getTourId());
                gallery.setVisibility(View.VISIBLE);
                for (Attachment attachment : attachments) {
                    gallery.addImage(attachment);
                }
            }

            if (p.isHasAudio()) {

                AudioPlayerView player = (AudioPlayerView) view.findViewById(R.id.audio_player);

                // Only the first audio attachment is played; a null or empty list leaves the
                // player without a file.
                List<Attachment> attachments = providerUtils.getAttachmentsByPointAndType(p.getId(), "audio/");
                if (attachments != null) {
                    try {
                        if (attachments.size() > 0) {
                            Attachment audioFile = attachments.get(0);
                            // The path is the tour storage folder, then the tour id,
                            // "attachments", the version group id and the file name; tour 7, group
                            // 12 and file a.mp3 give .../7/attachments/12/a.mp3. getPath takes the
                            // path part of the parsed Uri.
                            Uri audioFileUri = Uri.parse(FileUtils.getTourStorageFolder() + File.separator
                                    + p.getTourId() + File.separator + "attachments" + File.separator
                                    + audioFile.getVersionGroupId() + File.separator + audioFile.getFilename());
                            player.setAudioFile(audioFileUri.getPath());
                        }
                    } catch (IOException e) {
                        // A storage-folder error is only logged; the page still shows, with a
                        // player that has no file.
                        Log.e(
                                "TourActivity",
                                String.format("Error while loading audio file for point '%d'",
                                        p.getId()));
                    }
                }

                player.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Registered so fireOnTourStopChangeEvent reaches it; destroyItem drops it when
                // the page goes away.
                mPlayers.add(player);

            }

            // The description is non-focusable, transparent and has no scrollbar, so the page
            // layout shows through behind it.
            description.setFocusableInTouchMode(false);
            description.setFocusable(false);
            description.setBackgroundColor(0x00000000);
            description.setBackgroundResource(0);
            description.setVerticalScrollBarEnabled(false);

            // Right-to-left app languages give the body dir='rtl', so the description text runs
            // right to left.
            String dirAttr = "";

            if (mApp.isLanguageStartFromRight()) {
                dirAttr = " dir='rtl'";
            }

            String html = "<?xml version='1.0' encoding='utf-8'?><html><body" + dirAttr + ">"
                    + p.getPointDescriptionEscaped() + "</body></html>";

            String stopNumberHtml = "";

            // A stop number of 0 or less adds no number span; stop 3 gives <span
            // class="stop_number">3</span> before the title.
            if (p.getStopNumber() > 0) {
                stopNumberHtml = "<span class=\"stop_number\">" + p.getStopNumber() + "</span>";
            }

            // The page carries the default CSS from resources, links custom_stop.css by a relative
            // path, and gets the body id tour_<tour id> so a stylesheet can target a single tour.
            html = "<?xml version='1.0' encoding='utf-8'?>"
                + "<html><style type=\"text/css\">"
                + getString(R.string.default_css)
                + "</style>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"custom_stop.css\" />"
                + "<body"
                + dirAttr
                + " id=tour_"
                + p.getTourId()
                + ">"
                + "<div class=\"stop\"><h1 class=\"title\">"
                + stopNumberHtml
                + "<span class=\"stop_title\">"
                + p.getName()
                + "</span></h1>"
                + "<div class=\"content\">" + p.getPointDescriptionEscaped() + "</div>" + "</div>" + "</body>"
                + "</html>";

            Log.d("css-theming", "" + html);

            // The assets folder as a file URL is the base for relative references such as
            // custom_stop.css; if the folder can't be got, basePath stays null and the page loads
            // without it.
            String basePath = null;
            try {
                File f = FileUtils.getAppAssetsStorageFolder();
                basePath = f.toURL().toString();
            } catch (IOException e) {
                Log.i("Tour", "No app assets loaded");
            }
            Log.d("css-theming", "" + basePath);

            description.loadDataWithBaseURL(basePath, html, "text/html", "utf-8", null);
            ((ViewPager) pager).addView(view, 0);
            // The page's view id equals its page index.
            view.setId(position);
            return view;
        }

        @Override
        public int getCount() {
            // mPoints is null only when onCreate got no tour.
            return (mPoints == null ? 0 : mPoints.size());
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on a data change instead
            // of keeping existing ones.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup pager, int position, Object object) {
            ((ViewPager) pager).removeView((View) object);
            // A destroyed page's player is told no more; instantiateItem adds the page's new one.
            mPlayers.remove(((View) object).findViewById(R.id.audio_player));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    private static ViewHolder mViewHolder;
    /**
     * Created in initView, after the points are loaded.
     */
    private TourStopViewPagerAdapter mTourStopViewPagerAdapter;
    /**
     * Filled by InitTourTask in query order; index i is page i and list row i.
     */
    private List<Point> mPoints;
    private Tour mTour;
    /**
     * Shown in onCreate and dismissed by mPointViewHandler once loading ends.
     */
    private ProgressDialog progress;
    private MyToursProviderUtils providerUtils;
    /**
     * Backs the points list for the activity's whole life; closed in onDestroy.
     */
    private Cursor pointsCursor = null;
    /**
     * Created on the UI thread in onCreate, so the message from InitTourTask runs initView there
     * rather than on the background thread.
     */
    private Handler mPointViewHandler;

    /**
     * Replaced with a fresh list each time onCreate gets a tour; pages add their players to it and
     * remove them again.
     */
    private static List<OnTourStopChangeListener> mPlayers;
    /**
     * Loaded in onCreate; its right-to-left flag shapes the page HTML and the list's stop numbers.
     */
    private App mApp;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour);

        progress = ProgressDialog.show(this, "", getString(R.string.initializing_tour), true);

        providerUtils = MyToursProviderUtils.Factory.get(this);

        // If the app state can't be loaded, the exception goes to Crashlytics and the activity is
        // finished.
        try {
            this.mApp = AppState.get(this);
        } catch (IOException e) {
            Crashlytics.logException(e);
            finish();
        }

        if (mViewHolder == null || savedInstanceState == null) {
            mViewHolder = new ViewHolder();
        }

        mViewHolder.tourPointsContainer = findViewById(R.id.tour_points_container);
        mViewHolder.tourPoints = (ViewPager) findViewById(R.id.tour_points);
        mViewHolder.tourPointsList = (ListView) findViewById(R.id.tour_points_list);
        mViewHolder.tourStopCount = (TextView) findViewById(R.id.tour_stop_count);
        mViewHolder.tourMap = (ImageButton) findViewById(R.id.toggle_tour_map);
        mViewHolder.listPoints = (ImageButton) findViewById(R.id.toolbar_list_points);
        mViewHolder.previous = (ImageButton) findViewById(R.id.toolbar_previous);
        mViewHolder.next = (ImageButton) findViewById(R.id.toolbar_next);

        mTour = getIntent().getExtras().getParcelable("tour");

        if (mTour != null) {
            mPoints = new ArrayList<Point>(mTour.getPointCount());
            mPlayers = new ArrayList<OnTourStopChangeListener>(mTour.getPointCount());

            // Every point row whose tourid equals this tour's id, in the provider's default order;
            // InitTourTask runs the same query, so list rows and pages line up by index.
            pointsCursor = getContentResolver().query(PointColumns.CONTENT_URI, null,
                    "tourid=" + mTour.getId(), null, null);

            setListAdapter();

            // initView runs only when a point was loaded; the dialog is dismissed in both cases,
            // so a tour without points does not leave it showing.
            mPointViewHandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (mViewHolder.point != null) {
                        initView();
                    }

                    if (progress != null) {
                        progress.dismiss();
                    }
                }
            };
        }

        new InitTourTask().execute();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // Ad conversion tracking runs on every resume, but only when the provider has a first app.
        if (MyToursApplication.getProviderUtils().getFirstApp() != null) {
            AdTrackingUtil.trackFacebookConversion(MyToursApplication.getBuildAttributes());
        }
    }

    private void initView() {

        // The counter fills the stop label, the point's stop number, the "of" label and the tour's
        // stop count, for example stop 3 of 10; a point not on the map shows the information
        // label.
        if (mViewHolder.point.isPointOnMap()) {
            mViewHolder.tourStopCount.setText(String.format("%1$s %2$d %3$s %4$d", getString(R.string.stop), mViewHolder.point
                    .getStopNumber(), getString(R.string.of), mTour.getStopCount()));
        } else {
            mViewHolder.tourStopCount.setText(getString(R.string.information));
        }

        mViewHolder.listPoints.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mViewHolder.tourPoints.getVisibility() == View.VISIBLE) {
                    // A position of 0 means list mode: the container turns from 0 to 90 degrees,
                    // then SwapViews shows the list.
                    applyRotation(0, 0, 90);
                } else {
                    // -1 means pager mode: the turn goes from 0 to -90, then SwapViews shows the
                    // pager.
                    applyRotation(-1, 0, -90);
                }
            }
        });

        mViewHolder.next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });

        mViewHolder.previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevious();
            }
        });

        // The map screen gets the tour, the current point and the full point list.
        mViewHolder.tourMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putParcelable("tour", mTour);
                b.putParcelable("current_point", mViewHolder.point);
                // The cast holds because onCreate made mPoints an ArrayList.
                b.putParcelableArrayList("points", (ArrayList<? extends Parcelable>) mPoints);
                MYTTourFragmentActivity.startActivity(TourActivity.this, b);
            }
        });

        mViewHolder.tourPointsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row position is used directly as the page index, then the container flips
                // back to the pager.
                show(position);
                applyRotation(-1, 0, -90);
            }
        });

        // The adapter is set only here, after loading, so the pager builds its pages from a filled
        // mPoints.
        mTourStopViewPagerAdapter = new TourStopViewPagerAdapter();
        mViewHolder.tourPoints.setAdapter(mTourStopViewPagerAdapter);
        mViewHolder.tourPoints.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // A swipe updates the shared position and point the same way show does.
                mViewHolder.position = position;
                mViewHolder.point = mPoints.get(mViewHolder.position);

                if (mViewHolder.point.isPointOnMap()) {
                    mViewHolder.tourStopCount.setText(String.format("%1$s %2$d %3$s %4$d", getString(R.string.stop),
                            mViewHolder.point.getStopNumber(), getString(R.string.of), mTour.getStopCount()));
                } else {
                    mViewHolder.tourStopCount.setText(getString(R.string.information));
                }

                fireOnTourStopChangeEvent(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // While a swipe drags or settles, the parent is asked not to intercept touches, so
                // it can't take the gesture; once the pager is idle it may again.
                if (state == ViewPager.SCROLL_STATE_IDLE) {//check if scroll has stopped
                    mViewHolder.tourPoints.getParent().requestDisallowInterceptTouchEvent(false);
                } else {//dragging or settling
                    mViewHolder.tourPoints.getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        // Opens at the kept position, which InitTourTask has already checked against the points.
        mViewHolder.tourPoints.setCurrentItem(mViewHolder.position);
    }

    private void setListAdapter() {

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.point_list_item, pointsCursor,
                new String[] {
                        "stopnumber",
                        "name"
                },
                new int[] {
                        R.id.point_list_item_stopnumber,
                        R.id.point_list_item_name
                });

        // Looked up once; the binder compares against it to tell the stop number column from the
        // name column.
        final int stopNumberIdx = pointsCursor.getColumnIndexOrThrow("stopnumber");

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                if (columnIndex == stopNumberIdx) {
                    int stopNumber = cursor.getInt(stopNumberIdx);
                    TextView textView = (TextView) view;
                    // Stop 0 shows blank; stop 4 shows "4 - ", or " - 4" for a right-to-left
                    // language.
                    if (stopNumber == 0) {
                        textView.setText(null);
                    } else {
                        if (mApp.isLanguageStartFromRight()) {
                            textView.setText(String.format(" - %d", stopNumber));
                        } else {
                            textView.setText(String.format("%d - ", stopNumber));
                        }
                    }
                } else {
                    TextView textView = (TextView) view;
                    textView.setText(cursor.getString(columnIndex));
                    // An empty name hides its view instead of leaving a blank line.
                    textView.setVisibility(textView.getText().length() < 1 ? View.GONE : View.VISIBLE);
                }

                // Returning true tells the adapter the view is bound, so it skips its own text
                // binding.
                return true;
            }
        });

        mViewHolder.tourPointsList.setAdapter(adapter);
    }

    private void show(int position) {

        mViewHolder.position = position;
        mViewHolder.tourPoints.setCurrentItem(mViewHolder.position);

        // The guard keeps a position past the loaded points from indexing mPoints; in that case
        // only the pager is asked to move.
        if (mPoints.size() > mViewHolder.position) {

            mViewHolder.point = mPoints.get(mViewHolder.position);
            if (mViewHolder.point.isPointOnMap()) {
                mViewHolder.tourStopCount.setText(String.format("%1$s %2$d %3$s %4$d", getString(R.string.stop), mViewHolder.point
                        .getStopNumber(), getString(R.string.of), mTour.getStopCount()));
            } else {
                mViewHolder.tourStopCount.setText(getString(R.string.information));
            }

            fireOnTourStopChangeEvent(position);
        }
    }

    private void showNext() {

        // Moves only if a next page exists; if the list is up, it first flips back to the pager.
        if (mViewHolder.position + 1 < mTourStopViewPagerAdapter.getCount()) {

            if (mViewHolder.tourPoints.getVisibility() != View.VISIBLE) {
                applyRotation(-1, 0, -90);
            }

            mViewHolder.position++;
            mViewHolder.point = mPoints.get(mViewHolder.position);

            mViewHolder.tourPoints.setCurrentItem(mViewHolder.position);

            if (mViewHolder.point.isPointOnMap()) {
                mViewHolder.tourStopCount.setText(String.format("%1$s %2$d %3$s %4$d", getString(R.string.stop), mViewHolder.point
                        .getStopNumber(), getString(R.string.of), mTour.getStopCount()));
            } else {
                mViewHolder.tourStopCount.setText(getString(R.string.information));
            }

            fireOnTourStopChangeEvent(mViewHolder.position);
        }
    }

    private void showPrevious() {

        // Moves only if a page exists before the current one; the list is flipped away first, as
        // in showNext.
        if (mViewHolder.position - 1 >= 0) {

            if (mViewHolder.tourPoints.getVisibility() != View.VISIBLE) {
                applyRotation(-1, 0, -90);
            }

            mViewHolder.position--;
            mViewHolder.point = mPoints.get(mViewHolder.position);

            mViewHolder.tourPoints.setCurrentItem(mViewHolder.position);

            if (mViewHolder.point.isPointOnMap()) {
                mViewHolder.tourStopCount.setText(String.format("%1$s %2$d %3$s %4$d", getString(R.string.stop), mViewHolder.point
                        .getStopNumber(), getString(R.string.of), mTour.getStopCount()));
            } else {
                mViewHolder.tourStopCount.setText(getString(R.string.information));
            }

            fireOnTourStopChangeEvent(mViewHolder.position);
        }
    }

    /**
     * Setup a new 3D rotation on the container view.
     *
     * @param position a value above -1 to show the list of points, or -1 to show the stop pager
     * @param start the start angle at which the rotation must begin
     * @param end the end angle of the rotation
     */
    private void applyRotation(int position, float start, float end) {
        // Find the center of the container
        final float centerX = mViewHolder.tourPointsContainer.getWidth() / 2.0f;
        final float centerY = mViewHolder.tourPointsContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        // Each half-turn lasts 400 ms; fill-after holds the container at its end angle, edge-on,
        // until SwapViews starts the second half.
        rotation.setDuration(400);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(position));

        mViewHolder.tourPointsContainer.startAnimation(rotation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops drawable callbacks and child views before the cursor is closed.
        unbindDrawables(mViewHolder.tourPointsContainer);
        if (pointsCursor != null) {
            pointsCursor.close();
        }

        // Only requests a collection; the runtime may ignore it.
        System.gc();
    }

    private void unbindDrawables(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        // AdapterViews are skipped because their removeAllViews throws
        // UnsupportedOperationException, so their children are left bound.
        if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In list mode, Back flips to the pager and is consumed; otherwise the normal key
            // handling runs.
            if (mViewHolder.tourPoints.getVisibility() != View.VISIBLE) {
                applyRotation(-1, 0, -90);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * This class listens for the end of the first half of the animation. It then posts a new action
     * that effectively swaps the views when the container is rotated 90 degrees and thus invisible.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        /**
         * -1 asks SwapViews for the pager; any other value asks for the list.
         */
        private final int mPosition;

        private DisplayNextView(int position) {
            mPosition = position;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Posting to the container runs the swap on a later pass of the UI queue, after this
            // callback returns.
            mViewHolder.tourPointsContainer.post(new SwapViews(mPosition));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * This class is responsible for swapping the views and start the second half of the animation.
     */
    private final class SwapViews implements Runnable {
        private final int mPosition;

        public SwapViews(int position) {
            mPosition = position;
        }

        public void run() {
            final float centerX = mViewHolder.tourPointsContainer.getWidth() / 2.0f;
            final float centerY = mViewHolder.tourPointsContainer.getHeight() / 2.0f;

            long tourId = mTour.getId();

            try {
                long appId = AppState.get(TourActivity.this).getId();

                Rotate3dAnimation rotation;

                // For the list, the turn finishes from -90 back to 0, mirroring the first half's 0
                // to 90 so the list faces forward.
                if (mPosition > -1) {
                    mViewHolder.tourPoints.setVisibility(View.GONE);
                    mViewHolder.tourPointsList.setVisibility(View.VISIBLE);
                    mViewHolder.tourPointsList.requestFocus();

                    MyToursTracker.trackTourStopList(appId, tourId);

                    rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);

                } else {
                    mViewHolder.tourPointsList.setVisibility(View.GONE);
                    mViewHolder.tourPoints.setVisibility(View.VISIBLE);
                    mViewHolder.tourPoints.requestFocus();

                    // Returning to the pager records a view of the current point, so
                    // mViewHolder.point must be set here.
                    MyToursTracker.trackTourStop(appId, tourId, mViewHolder.point.getId());

                    rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
                }

                rotation.setDuration(400);
                rotation.setFillAfter(true);
                rotation.setInterpolator(new DecelerateInterpolator());

                mViewHolder.tourPointsContainer.startAnimation(rotation);
            } catch (IOException e) {
                Crashlytics.logException(e);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        case SHOW_POINT_ON_MAP_REQUEST_CODE:
            // A point_pos of 0, which is also the value when the extra is missing, means no point
            // was picked.
            if (RESULT_OK == resultCode
                    && data.getIntExtra("point_pos", 0) != 0) {

                // point_pos is the stop's position, shown at that stop's page index.
                for (int i = 0; i < mPoints.size(); i++) {
                    // Each matching point is shown; point_pos 5 on the point at index 4 calls
                    // show(4).
                    if (mPoints.get(i).getPosition() == data.getIntExtra("point_pos", 0))
                        show(i);
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public interface OnTourStopChangeListener {

        /**
         * Receives a one-based stop index: page 0 is reported as 1.
         */
        public void tourStopChange(int currentPosition);

    }

    private void fireOnTourStopChangeEvent(int position) {

        // Players get position + 1, so page 0 sends 1; the stop view is then recorded for the
        // point at that page index.
        try {
            long appId = AppState.get(this).getId();

            for (OnTourStopChangeListener listener : mPlayers) {
                listener.tourStopChange(position + 1);
            }

            MyToursTracker.trackTourStop(appId, mTour.getId(), mPoints.get(position).getId());
        } catch (IOException e) {
            // Failure to load the app state logs to Crashlytics and finishes the activity.
            Crashlytics.logException(e);
            finish();
        }
    }

    /**
     * Loads the tour's points off the UI thread, then signals mPointViewHandler to build the
     * views.
     */
    class InitTourTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... args) {

            // A separate cursor from pointsCursor, with the same selection, closed after the loop.
            Cursor points = getContentResolver().query(PointColumns.CONTENT_URI, null,
                    "tourid=" + mTour.getId(), null, null);

            // With an empty cursor, isAfterLast is already true, so the loop adds nothing.
            points.moveToFirst();
            while (!points.isAfterLast()) {
                mPoints.add(providerUtils.createPoint(points));
                points.moveToNext();
            }
            points.close();

            // Set before the message is sent so initView sees the point at the kept position. A kept
            // position past this tour's points opens its first point; a tour without points has none.
            if (mViewHolder.position >= mPoints.size()) {
                mViewHolder.position = 0;
            }
            mViewHolder.point = mPoints.isEmpty() ? null : mPoints.get(mViewHolder.position);

            // Sent even when no point loaded; the handler then only dismisses the dialog.
            Message msg = mPointViewHandler.obtainMessage();
            mPointViewHandler.sendMessage(msg);

            // The result is not used; there is no onPostExecute.
            return null;
        }
    }

}
