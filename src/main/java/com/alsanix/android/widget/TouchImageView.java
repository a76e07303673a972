/*
 * Keeps one Matrix that maps the drawable onto the view. fitImage resets it to a centred fit, the
 * pinch listener post-scales it around the fingers, and one-finger moves post-translate it;
 * keepInView follows every change to re-centre or clamp the image. mScale tracks the zoom relative
 * to the fit and decides both whether a move pans and whether horizontal scrolling is claimed. A
 * new drawable or a size change calls fitImage again, which drops any zoom.
 */
package com.alsanix.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view, zooms it with a pinch (up to MAX_SCALE times the
 * fitted size) and pans it with one finger while zoomed. When not zoomed, or when the image's
 * edge is reached, it does not claim horizontal scrolling, so an enclosing ViewPager turns the
 * page instead.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    // Zoom relative to the fitted size; 1 means not zoomed.
    private float mScale = 1f;
    /**
     * Last pointer position, the origin for the next move's pan delta.
     */
    private float mLastX;
    private float mLastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // MATRIX makes ImageView draw through setImageMatrix; other scale types would ignore
        // mMatrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the accumulated zoom to [1, MAX_SCALE] and then rescales factor to the
                // step actually applied: at mScale 3.5 a factor of 1.5 gives 5.25, which is
                // clamped to 4, so factor becomes 4 / 3.5 ≈ 1.143.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
                factor = newScale / mScale;
                mScale = newScale;
                // Post-multiplying scales the already fitted and panned image about the focus
                // point.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
        // Before layout the view has no size, so this only resets the matrix; onSizeChanged fits
        // again once width and height are known.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called from the ImageView constructor before this class has set up its detector.
        if (mScaleDetector != null) fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Scales the image to fit the view, centred, and drops any zoom.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        mScale = 1f;
        mMatrix.reset();
        // With no view size, or a drawable without an intrinsic size, the matrix stays identity
        // and the image draws at its own pixel size from the top-left.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * The image's rectangle on screen, or null without an image.
     */
    private RectF imageRect() {
        Drawable d = getDrawable();
        if (d == null) return null;
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // mapRect gives the axis-aligned bounds after the scale and translation.
        mMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Centres the image on an axis where it is smaller than the view, otherwise keeps its edges
     * from coming inside the view.
     */
    private void keepInView() {
        RectF rect = imageRect();
        if (rect == null) return;
        float dx = 0, dy = 0;
        // Narrower than the view means centring: in a view 1000 wide, an image 600 wide at left
        // 100 gets dx = 200 − 100 = 100, so its left edge ends at 200.
        if (rect.width() <= getWidth()) dx = (getWidth() - rect.width()) / 2 - rect.left;
        else if (rect.left > 0) dx = -rect.left;
        else if (rect.right < getWidth()) dx = getWidth() - rect.right;
        if (rect.height() <= getHeight()) dy = (getHeight() - rect.height()) / 2 - rect.top;
        else if (rect.top > 0) dy = -rect.top;
        else if (rect.bottom < getHeight()) dy = getHeight() - rect.bottom;
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, so isInProgress already reflects this event's
        // pinch.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // After a finger lifts, pan on from wherever the remaining finger is.
                int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only when zoomed and not mid-pinch; the last position is still updated so
                // the next pan starts without a jump.
                if (!mScaleDetector.isInProgress() && mScale > 1f) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepInView();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        // Consumes every event so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = imageRect();
        // The 1-pixel margins keep float rounding at a clamped edge from claiming the scroll, so
        // the pager gets the swipe once that edge is reached; a negative direction asks about the
        // left side.
        if (mScale <= 1f || rect == null) return false;
        if (direction < 0) return rect.left < -1f;
        return rect.right > getWidth() + 1f;
    }
}
