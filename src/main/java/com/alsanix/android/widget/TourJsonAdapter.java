/*
 * Binds a list of Tour objects to recycled list rows, filling each row's name, point count,
 * duration, price, audio icon, cover image and update badge. A row is inflated once, and its child
 * views are looked up and cached in a ViewHolder stored as the row's tag. Later reuses read that
 * holder back instead of searching again. The list given to the constructor is kept and read
 * directly by getCount, getItem and getView. Items whose type is "group" hide the tour-only
 * fields.
 */
package com.alsanix.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.cache.WebImageCache;
import com.alsanix.android.app537.R;
import com.alsanix.android.content.Tour;

import java.util.List;

public class TourJsonAdapter extends ArrayAdapter<Tour> {

	/**
	 * Same reference passed to the superclass; the count and items always come from this list as
	 * it currently stands.
	 */
	private List<Tour> mItems;
	/**
	 * Supplied by the caller and used only to load cover images into row icons.
	 */
	private WebImageCache mCache;
	private LayoutInflater mInflater;

	/**
	 * One holder per inflated row, kept as that row's tag; item is replaced on every getView call
	 * for the row.
	 */
	public class ViewHolder {

		View view;
		Tour item;
		TextView tourPrice;
		TextView tourPoints;
		TextView tourDuration;
		TextView tourName;
		ImageView headphones;
		ImageView tourIcon;
		ImageView tourMarkerImageView;
		ImageView tourClockImageView;
		ImageView tourUpdateAvailable;
	}


	public TourJsonAdapter(Context context, int textViewResourceId, List<Tour> items, WebImageCache cache) {
		super(context, textViewResourceId, items);
		mItems = items;
		mCache = cache;
		mInflater = LayoutInflater.from(context);
	}


	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Tour getItem(int position) {
		return mItems.get(position);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			// A null parent means the root's layout_ attributes are not applied from the list's
			// parent.
			convertView = mInflater.inflate(R.layout.tour_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.view = convertView;
			viewHolder.tourPrice = (TextView) convertView.findViewById(R.id.tour_list_item_price);
			viewHolder.tourPoints = (TextView) convertView.findViewById(R.id.tour_list_item_points);
			viewHolder.tourDuration = (TextView) convertView.findViewById(R.id.tour_list_item_duration);
			viewHolder.tourName = (TextView) convertView.findViewById(R.id.tour_list_item_name);
			viewHolder.headphones = (ImageView) convertView.findViewById(R.id.tour_list_item_headphones);
			viewHolder.tourIcon = (ImageView) convertView.findViewById(R.id.tour_list_item_icon);
			viewHolder.tourMarkerImageView = (ImageView) convertView.findViewById(R.id.tour_list_item_marker);
			viewHolder.tourClockImageView = (ImageView) convertView.findViewById(R.id.tour_list_item_clock);
			viewHolder.tourUpdateAvailable = (ImageView) convertView.findViewById(R.id.tour_list_item_update_available); 
			convertView.setTag(viewHolder);
		} else {
			// Assumes every recycled row came from this method, so its tag is always a ViewHolder.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Tour tour = mItems.get(position);
		// A null entry returns the recycled row unchanged, still showing the previous item's data.
		if (tour != null) {
			viewHolder.item = tour;

			if (viewHolder.tourName != null) {
				viewHolder.tourName.setText(viewHolder.item.getName());
			}

			if (viewHolder.tourPoints != null) {
				viewHolder.tourPoints.setText(String.valueOf(viewHolder.item.getPointCount()));
			}

			if (viewHolder.tourDuration != null) {
				viewHolder.tourDuration.setText(viewHolder.item.getDisplayLength(getContext()));
			}

			if (viewHolder.tourPrice != null) {
				// Example: an uninstalled "tour" with price 0 shows the free string; a paid item
				// with an empty play price shows "!"; installed items hide the price.
				if (!viewHolder.item.isInstalled()) {
					// A free item whose type is not "tour" shows no price.
					if (viewHolder.item.getPrice() == 0) {
						// getType() must not be null here or in the checks below.
						if (viewHolder.item.getType().equals("tour")) {
							viewHolder.tourPrice.setText(getContext().getString(R.string.free));
							viewHolder.tourPrice.setVisibility(View.VISIBLE);
						} else {
							viewHolder.tourPrice.setVisibility(View.INVISIBLE);
						}
					} else {
						String priceText = viewHolder.item.getPlayPrice();
						
						if (priceText != null && !"".equals(priceText)) {
							viewHolder.tourPrice.setText(priceText);
							viewHolder.tourPrice.setVisibility(View.VISIBLE);
						} else {
							viewHolder.tourPrice.setText("!");
							viewHolder.tourPrice.setVisibility(View.VISIBLE);
						}
					}
				} else {
					viewHolder.tourPrice.setVisibility(View.INVISIBLE);
				}
			}

			if (viewHolder.headphones != null) {
				boolean hasAudio = viewHolder.item.isHasAudio();
				if (hasAudio) {
					viewHolder.headphones.setVisibility(View.VISIBLE);
				} else {
					viewHolder.headphones.setVisibility(View.INVISIBLE);
				}
			}

			/* Groups show the full cover image, tours the small one */
			if (viewHolder.tourIcon != null) {
				boolean isGroup = viewHolder.item.getType().equals("group");
				// Groups use the full cover URL, other types the small one.
				String coverImageUrl = isGroup ? viewHolder.item.getCoverImageUrl() : viewHolder
						.item.getCoverImageSmallUrl();
				if (!TextUtils.isEmpty(coverImageUrl)) {
					try {
						mCache.handleImageView(viewHolder.tourIcon, coverImageUrl, "tour_summary_map");
					} catch (Exception e) {
						// Any failure is only logged; the row is still returned.
						Log.e("TourJsonAdapter", "Error trying to retrieve tour icon image");
					}
				} else {
					// Resetting to the default image stops a recycled row from keeping another
					// tour's picture.
					viewHolder.tourIcon.setImageResource(R.drawable.photo_default_padding);
				}
			}

			// The badge shows unless the item is installed and has no update, or is a group; e.g.
			// an uninstalled tour always shows it. These views are used without null checks, so
			// the layout must contain them.
			if ((viewHolder.item.isInstalled() && !viewHolder.item.isUpdateAvailable()) || viewHolder.item.getType().equals("group")) {
				viewHolder.tourUpdateAvailable.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.tourUpdateAvailable.setVisibility(View.VISIBLE);
			}
			
			/* Hide some fields for "group" types */
			if (viewHolder.item.getType().equals("group"))
				viewHolder.headphones.setVisibility(View.INVISIBLE);
			// Visibility is set on every bind so a recycled group row is restored for a tour. The
			// group check above also overrides the audio-based headphones visibility.
			viewHolder.tourDuration.setVisibility(viewHolder.item.getType().equals(
					"group") ? View.INVISIBLE : View.VISIBLE);
			viewHolder.tourPoints.setVisibility(viewHolder.item.getType().equals(
					"group") ? View.INVISIBLE : View.VISIBLE);
			viewHolder.tourClockImageView.setVisibility(viewHolder.item.getType().equals("group") ? View.INVISIBLE : View.VISIBLE);
			viewHolder.tourMarkerImageView.setVisibility(viewHolder.item.getType().equals("group") ? View.INVISIBLE : View.VISIBLE);
		}

		return convertView;
	}

}
