/*
 * Shows a tour's image attachments in a swipeable pager, with an "n of total" counter and a
 * caption for the current image. onCreate turns the "images" extra into file Uris under the tour's
 * storage folder. The inner pager adapter decodes each file as its page is created, and leaves a
 * progress bar showing when no bitmap is decoded. The page-change listener keeps the counter and
 * caption in step and stops the parent from taking touches mid-swipe. Adapter and activity share
 * hasDrawnImage, and onDestroy detaches drawables from the whole pager tree.
 */
package com.alsanix.android.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.Attachment;
import com.alsanix.android.easytracker.MyToursTracker;
import com.alsanix.android.state.AppState;
import com.alsanix.android.util.AdTrackingUtil;
import com.alsanix.android.util.FileUtils;
import com.alsanix.android.widget.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends TrackedActivity {
	/**
	 * Set in onCreate; every listener and adapter call of this activity reads it.
	 */
	private ViewHolder mViewHolder;
	private static class ViewHolder {
		ViewPager imagePager;
		/**
		 * Index of the selected page; it starts at 0, so the first counter reads "1 of N" before
		 * any selection event arrives.
		 */
		int position;
		TextView imagePosition;
		TextView selectedImageCaption;
	}

	private GalleryImageViewPagerAdapter mGalleryImageViewPagerAdapter;
	private List<Uri> mImageUris = null;
	/**
	 * True only after setImage has put a decoded bitmap into the adapter's current mImage; clean()
	 * recycles a bitmap only while this is true.
	 */
	boolean hasDrawnImage = false;
	private long appId;
	private long tourId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_gallery);

		mViewHolder = new ViewHolder();
		mViewHolder.imagePosition = (TextView) findViewById(R.id.image_position);
		mViewHolder.selectedImageCaption = (TextView) findViewById(R.id.selected_image_caption);
		mViewHolder.imagePager = (ViewPager) findViewById(R.id.image_pager);

		Bundle data = this.getIntent().getExtras();
		final List<Attachment> images = data
				.getParcelableArrayList("images");
		tourId = data.getLong("tour_id");

		try {
			appId = AppState.get(this).getId();
		} catch (IOException e) {
			Crashlytics.logException(e);
			finish();
		}

		// One Uri per attachment, built as tour storage folder / tourId / attachments /
		// versionGroupId / stripped filename plus "_display.jpg"; for tourId 7 and version group
		// 42 the path contains /7/attachments/42/. An attachment whose path throws IOException is
		// logged and left out of the list.
		mImageUris = new ArrayList<Uri>(images.size());
		
		for (Attachment image : images) {
			try {
				Uri imageUri = Uri.parse(FileUtils.getTourStorageFolder()
						+ File.separator + tourId + File.separator
						+ "attachments" + File.separator
						+ image.getVersionGroupId() + File.separator
						+ String.format("%s_display.jpg",
								FileUtils.stripFileExtension(image.getFilename())));
				mImageUris.add(imageUri);
			} catch (IOException ioe) {
				Crashlytics.logException(ioe);
				// swallow, dont include image
			}
		}

		mGalleryImageViewPagerAdapter = new GalleryImageViewPagerAdapter();
		mViewHolder.imagePager.setAdapter(mGalleryImageViewPagerAdapter);
		mViewHolder.imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// While a swipe is dragging or settling, the parent is told not to intercept touch
				// events, so it cannot take the gesture from the pager; at idle, interception is
				// allowed again.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					mViewHolder.imagePager.getParent().requestDisallowInterceptTouchEvent(false);
				} else {
					mViewHolder.imagePager.getParent().requestDisallowInterceptTouchEvent(true);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mViewHolder.position = position;
				// The counter is one-based: selecting position 2 with 5 images shows 3, the "of"
				// string, then 5.
				mViewHolder.imagePosition.setText(String.format("%1$d %2$s %3$d",mViewHolder.position+1, getString(R.string.of), images.size()));
				mViewHolder.selectedImageCaption.setText(images.get(mViewHolder.position).getCaptionWithAttribution());
			}


		});

		mViewHolder.imagePosition.setText(String.format("%1$d %2$s %3$d",mViewHolder.position+1, getString(R.string.of), images.size()));
		// bit hacky, but for first slide we don't get a call to onPageSelected and the caption is left blank, so set it here for first image
		mViewHolder.selectedImageCaption.setText(images.get(0).getCaptionWithAttribution());

	}

	private class GalleryImageViewPagerAdapter extends PagerAdapter {

		/**
		 * Views of the most recently instantiated page; setImage and clean act on these, and each
		 * new page replaces them.
		 */
		private TouchImageView mImage;
		private ProgressBar mProgressBar;

		@Override
		public Object instantiateItem(View collection, int position) {

			View view = null;
			view = getLayoutInflater().inflate(R.layout.image_gallery_item, null, false);
			mImage = (TouchImageView)view.findViewById(R.id.image);
			mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
			mImage.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			// Decoding runs synchronously here; the progress bar stays visible when the file is
			// missing or cannot be decoded.
			setImage(position);

			((ViewPager) collection).addView(view, 0);
			view.setId(position);
			// The page view itself is the key object handed to the pager, which isViewFromObject
			// relies on.
			return view;

		}

		private void setImage(int index)
		{
			this.clean();
			// BitmapFactory.decodeFile returns null instead of throwing for a missing or
			// unreadable file, which leads to the branch below.
			Bitmap bitmap = BitmapFactory.decodeFile(mImageUris.get(index).getPath());
			if (bitmap == null) {
				// hasn't been downloaded or been wiped out
				hasDrawnImage = false;
			} else {
				// image successfully decoded, let's show
				mImage.setImageBitmap(bitmap);
				mImage.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				hasDrawnImage = true;
			}
		}

		public void clean() 
		{
			if (hasDrawnImage) {
				// Any failure, such as a drawable that is null or not a BitmapDrawable, is caught
				// and ignored, so cleanup never interrupts paging.
				try{
					BitmapDrawable bd=(BitmapDrawable) mImage.getDrawable();
					Bitmap bitmap = bd.getBitmap();
					// The view is cleared before recycling, so it never draws a recycled bitmap.
					mImage.setImageBitmap(null);
					bitmap.recycle();
				} catch(Exception e) {
					//swallow
				}
			}
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Zero pages until onCreate has built the Uri list.
			return mImageUris == null?0:mImageUris.size();
		}

		@Override
		public int getItemPosition (Object object){
			// POSITION_NONE makes the pager treat every page as gone on a data-set change, so all
			// pages are rebuilt through instantiateItem.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			((ViewPager) container).removeView((View) object);

		}


		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}


		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MyToursTracker.trackImageGallery(appId, tourId);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears drawable callbacks and child views through the pager tree so the destroyed
		// activity's views can be released; System.gc only requests a collection.
		this.unbindDrawables(mViewHolder.imagePager);
	   	System.gc();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();	
		// Conversion tracking runs only once the provider has a first app stored.
		if (MyToursApplication.getProviderUtils().getFirstApp() != null){
			AdTrackingUtil.trackFacebookConversion(MyToursApplication.getBuildAttributes());
		}	
	}
	
	private void unbindDrawables(View view)
	{
     	if (view.getBackground() != null)
     	{
     		view.getBackground().setCallback(null); 
     	}
     	// AdapterView subclasses are skipped because their removeAllViews throws
     	// UnsupportedOperationException.
     	if (view instanceof ViewGroup && !(view instanceof AdapterView))
     	{
	     	// Children are unbound depth-first before the group removes them all.
	     	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	     	{
		    	unbindDrawables(((ViewGroup) view).getChildAt(i));
	     	}
	     	((ViewGroup) view).removeAllViews();
     	}
    }

}
