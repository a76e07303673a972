/*
 * Decodes marker images at chosen densities and draws text labels for the map overlays.
 * TextDrawable renders its text into an offscreen bitmap sized to its bounds, then copies that
 * bitmap onto the map canvas.
 */
package com.alsanix.android.map.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Marker drawables for the osmdroid maps.
 */
public class DrawableUtils {

	/**
	 * Decodes a drawable resource at the density of the folder it comes from.
	 */
	public static Drawable getBitmapDrawable(Resources res, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		// Passing res lets the drawable report its size at the display density.
		return new BitmapDrawable(res, bitmap);
	}

	/**
	 * Decodes a drawable resource as if it were drawn for the given dpi, so its size is scaled by
	 * display density / density (as CustomMarker does for custom markers at 600).
	 */
	public static Drawable getBitmapDrawable(Resources res, int resId, int density) {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inDensity = density;
		// With no target density set, decodeResource uses the display's. A 120 px image read as
		// 600 dpi on a 320 dpi screen therefore comes out 64 px wide.
		bitmapOptions.inScaled = true;
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, bitmapOptions);
		return new BitmapDrawable(res, bitmap);
	}

	/**
	 * Draws one line of text centred in its bounds. It has no size of its own, so as a layer over
	 * a marker it takes the marker's bounds.
	 */
	public static class TextDrawable extends Drawable {

		private final String mText;
		private final Paint mPaint;

		public TextDrawable(String text, float textSizePx, int color) {
			mText = text;
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setTextSize(textSizePx);
			mPaint.setColor(color);
			mPaint.setFakeBoldText(true);
			mPaint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			// Drawn into a bitmap first: osmdroid's map canvas passes bitmaps on, but not this drawText.
			Bitmap text = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
			// Baseline placed so the text's height is centred on the bitmap's centre.
			float y = bounds.height() / 2f - (mPaint.ascent() + mPaint.descent()) / 2;
			new Canvas(text).drawText(mText, bounds.width() / 2f, y, mPaint);
			canvas.drawBitmap(text, new Rect(0, 0, bounds.width(), bounds.height()), bounds, null);
		}

		@Override
		public void setAlpha(int alpha) {
			// Alpha and colour filter act on the text paint, so they shape the bitmap itself; the
			// final copy draws it with no paint.
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			// Translucent, because everything outside the glyphs is transparent.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
