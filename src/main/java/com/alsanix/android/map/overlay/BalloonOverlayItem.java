/*
 * Map item that carries a position number and forwards balloon taps, along with that number, to an
 * optional click listener.
 */
package com.alsanix.android.map.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class BalloonOverlayItem extends OverlayItem {
	/**
	 * Passed unchanged to the listener as its position argument.
	 */
	private int mPointPos;
	private OnBalloonClickListener mListener;

	public BalloonOverlayItem(final int pointPos,
	                          final String pTitle,
	                          final String pDescription,
	                          final GeoPoint pGeoPoint) {
		super(pTitle, pDescription, pGeoPoint);
		mPointPos = pointPos;
	}

	@Override
	public Drawable getMarker(final int stateBitset) {
		return mMarker; // just return the item's own marker, whatever the state.
	}

	public boolean onTouch() {
		boolean ret = false;

		// Without a listener nothing is called and false is returned, leaving the tap unhandled.
		if (mListener != null) {
			mListener.onBalloonClick(this, mPointPos);
			ret = true;
		}

		return ret;
	}

	public void setOnBalloonClickListener(final OnBalloonClickListener pListener) {
		// Replaces any earlier listener; passing null turns tap handling off again.
		mListener = pListener;
	}

	public interface OnBalloonClickListener {
		void onBalloonClick(final BalloonOverlayItem pBalloonOverlayItem, final int pPosition);
	}

}
