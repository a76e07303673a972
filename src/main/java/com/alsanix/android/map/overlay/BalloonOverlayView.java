/*
 * Builds the balloon shown above a map item: a frame holding an inflated layout whose title text
 * setData fills in, while the description is ignored.
 */
package com.alsanix.android.map.overlay;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsanix.android.app537.R;

public class BalloonOverlayView extends FrameLayout {
	private LinearLayout mLayout;
	private TextView mTitle;

	/**
	 * Create a new BalloonOverlayView.
	 *
	 * @param context - The activity context.
	 */
	public BalloonOverlayView(final Context context, final int balloonBottomOffset) {
		super(context);
		// Bottom padding lifts the balloon by the given offset, for example 34 from the gesture
		// listener, with 10 on each side.
		this.setPadding(10, 0, 10, balloonBottomOffset);

		mLayout = new LinearLayout(context);
		mLayout.setVisibility(VISIBLE);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with mLayout as root attaches the layout to it and returns mLayout, so the
		// title is looked up inside it.
		final View v = inflater.inflate(R.layout.balloon_map_overlay, mLayout);
		mTitle = (TextView) v.findViewById(R.id.balloon_item_title);
		final FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(mLayout, params);
	}

	/**
	 * @param title       - title text
	 * @param description - not used
	 */
	public void setData(final String title, final String description) {
		mLayout.setVisibility(VISIBLE);
		if (title != null) {
			mTitle.setVisibility(VISIBLE);
			mTitle.setText(title);
		} else {
			// A null title is removed from the layout rather than shown empty.
			mTitle.setVisibility(GONE);
		}
	}
}
