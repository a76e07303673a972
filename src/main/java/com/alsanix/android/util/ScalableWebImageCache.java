/*
 * Extends the web image cache so that an ImageView uses one scale type while it shows the
 * placeholder and another once the real image arrives. handleImageView asks the cache for the url.
 * When it gets back the placeholder drawable, it registers a bus receiver for that url, and the
 * receiver swaps in the downloaded image on the UI thread. The view's tag holds that view's
 * receiver, so an earlier receiver is unregistered before a new one is set, or when a cached image
 * is shown directly.
 */
package com.alsanix.android.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.commonsware.cwac.bus.AbstractBus;
import com.commonsware.cwac.bus.SimpleBus;
import com.commonsware.cwac.cache.CacheBase;
import com.commonsware.cwac.cache.WebImageCache;

import java.io.File;

public class ScalableWebImageCache extends WebImageCache {
	protected ScaleType placeholderScaleType = ScaleType.CENTER_INSIDE;
	protected ScaleType finalScaleType = ScaleType.CENTER_INSIDE;
	private Drawable placeholder;
	
	
	public ScalableWebImageCache(File imageCacheRoot, SimpleBus bus,
			CacheBase.DiskCachePolicy diskCachePolicy, int cacheSize,
			Drawable errorDrawable, ScaleType placeHolderScaleType, ScaleType finalScaleType) {
		super(imageCacheRoot, bus, diskCachePolicy, cacheSize, errorDrawable);
		
		// handleImageView treats a returned drawable identical to this one as an image that is not
		// yet downloaded.
		placeholder = errorDrawable;
		
		// A null scale type keeps the CENTER_INSIDE default, which the shorter constructor relies
		// on by passing two nulls.
		if (placeHolderScaleType != null) {
			this.placeholderScaleType = placeHolderScaleType;
		}
		
		if (finalScaleType != null) {
			this.finalScaleType = finalScaleType;
		}

	}
	
	public ScaleType getPlaceholderScaleType() {
		return placeholderScaleType;
	}
	
	public ScaleType getFinalScaleType() {
		return finalScaleType;
	}
	
	public ScalableWebImageCache(File imageCacheRoot, SimpleBus bus,
			CacheBase.DiskCachePolicy diskCachePolicy, int cacheSize,
			Drawable errorDrawable) {
		
		this(imageCacheRoot, bus, diskCachePolicy, cacheSize, errorDrawable, null, null);
	}
	
	


	@Override
	public void handleImageView(final ImageView image, String url,
			String keyValue) throws Exception {
		Bundle message=getBus().createMessage(url);
		Drawable drawable=get(url, message);
		
		image.setImageDrawable(drawable);
		
		if (drawable == placeholder) {			
			image.setScaleType(placeholderScaleType);
			
			final String urlCopy=url;
			
			// The tag carries the receiver from this view's earlier call, so unregistering it
			// stops a reused view from being updated for a url it no longer shows.
			AbstractBus.Receiver<Bundle> existingReceiver=(AbstractBus.Receiver<Bundle>)image.getTag();
			if (existingReceiver!=null) {
				getBus().unregister(existingReceiver);
			}
			
			// Swap in the downloaded image once the bus reports it for this url
			AbstractBus.Receiver<Bundle> receiver  = new AbstractBus.Receiver<Bundle>() {
				
				// The update is posted with runOnUiThread, which requires the view's context to be
				// an Activity.
				@Override
				public void onReceive(final Bundle message) {
					((Activity)image.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The message's SimpleBus.KEY is matched against this view's url
							// before the image is swapped.
							if (urlCopy.equals(message.getString(SimpleBus.KEY))) {
								image.setImageDrawable(get(urlCopy, null));
								image.setScaleType(finalScaleType);
							}
						}
					});
				}				
			};
			
			image.setTag(receiver);
			getBus().register(url, receiver, keyValue);
		} else if (image.getTag() != null) {
			// A cached image replaces the view's earlier url, so that url's receiver goes too.
			getBus().unregister((AbstractBus.Receiver<Bundle>)image.getTag());
			image.setTag(null);
		}
	}
}
