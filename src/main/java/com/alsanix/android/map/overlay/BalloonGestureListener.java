package com.alsanix.android.map.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.alsanix.android.app537.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

/**
 * osmdroid popup balloon framework.
 *
 * Shows a popup balloon over a tapped map item; subclasses can customize
 * the balloon behavior by declaring onBalloonTap.
 */
public class BalloonGestureListener implements ItemizedIconOverlay.OnItemGestureListener<BalloonOverlayItem> {
	private final MapView mapView;
	private final Context context;
	private final MapController mapController;

	private BalloonOverlayView balloonView;
	private View clickRegion;

	public BalloonGestureListener(final MapView pMapView) {
		this.mapView = pMapView;
		this.context = pMapView.getContext();
		this.mapController = pMapView.getController();
	}

	@Override
	public boolean onItemLongPress(int i, BalloonOverlayItem balloonOverlayItem) {
		return false;
	}

	@Override
	public boolean onItemSingleTapUp(final int index, final BalloonOverlayItem item) {
		final GeoPoint geoPoint = item.mGeoPoint;
		boolean isReused = false;

		// One balloon view is created on the first tap and reused for all later taps. Later taps
		// only update its text and position.
		if (balloonView == null) {
			// create the balloon view
			balloonView = new BalloonOverlayView(context, 34);
			clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
		} else {
			// if we had an old balloon view, make sure it's invisible as we set the new position
			isReused = true;
		}

		// Kept hidden while its text, position and touch listener are replaced, then shown again.
		balloonView.setVisibility(View.GONE);

		// setup the info window
		balloonView.setData(item.mTitle, item.mDescription);

		// configure and animate the map to the next position
		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, geoPoint,
				MapView.LayoutParams.BOTTOM_CENTER, 0, 0);
		setBalloonTouchListener(item);
		balloonView.setVisibility(View.VISIBLE);

		// A reused balloon is already a child of the map. Adding it again would throw, because a
		// view can have only one parent, so only its layout params change.
		if (isReused) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params);
		}

		mapController.animateTo(geoPoint);

		// True marks the tap as handled.
		return true;
	}

	/**
	 *
	 * @param item
	 * @return true if we "handled" this event, false if we should let others receive the event.
	 */
	protected boolean onBalloonTap(final BalloonOverlayItem item) {
		return item.onTouch();
	}

	private void setBalloonTouchListener(final BalloonOverlayItem item) {
		try {
			// the listener is only installed when the runtime class itself declares onBalloonTap
			getClass().getDeclaredMethod("onBalloonTap", BalloonOverlayItem.class);
			clickRegion.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					View innerLayout = ((View) v.getParent()).findViewById(R.id.balloon_inner_layout);
					Drawable background = innerLayout.getBackground();

					// Returning true on ACTION_DOWN is needed for the following ACTION_UP to be
					// delivered to this listener.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						int[] states = { android.R.attr.state_pressed };
						if (background.setState(states)) {
							background.invalidateSelf();
						}
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// An empty state set clears the pressed look before the tap is reported.
						int newStates[] = {};
						if (background.setState(newStates)) {
							background.invalidateSelf();
						}
						// call overridden method
						onBalloonTap(item);
						return true;
					} else {
						return false;
					}
				}
			});
		} catch (SecurityException sec) {

		} catch (NoSuchMethodException no) {

		}
	}
}
