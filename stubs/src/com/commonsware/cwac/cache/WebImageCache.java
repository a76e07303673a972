// Stand-in for CommonsWare cwac-cache WebImageCache: images by URL from memory, then from a disk file
// under the cache root, else the placeholder while a background GET fetches the image; then the bus
// tells the message's receivers on the main thread. A failed download leaves the placeholder.
package com.commonsware.cwac.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.commonsware.cwac.bus.AbstractBus;
import com.commonsware.cwac.bus.SimpleBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImageCache extends CacheBase<String, Drawable> {
    private final SimpleBus mBus;
    private final Drawable mPlaceholder;

    public WebImageCache(File cacheRoot, SimpleBus bus, DiskCachePolicy policy, int maxSize, Drawable placeholder) {
        super(cacheRoot, policy, maxSize);
        mBus = bus;
        mPlaceholder = placeholder;
    }

    protected SimpleBus getBus() {
        return mBus;
    }

    /**
     * Returns the image for the URL, or the placeholder itself while it is fetched; when the fetch
     * succeeds the message (if any) is sent on the bus.
     */
    public Drawable get(String url, Bundle message) {
        Drawable drawable = get(url);
        if (drawable == null) {
            final File file = new File(getCacheRoot(), Integer.toHexString(url.hashCode()));
            drawable = file.exists() ? decode(file) : null;
            if (drawable == null) {
                drawable = mPlaceholder;
                put(url, drawable);
                download(url, file, message);
            } else {
                put(url, drawable);
            }
        }
        return drawable;
    }

    private static Drawable decode(File file) {
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    private void download(final String url, final File file, final Bundle message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    final InputStream in = connection.getInputStream();
                    final OutputStream out = new FileOutputStream(file);
                    try {
                        final byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1;) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                        connection.disconnect();
                    }
                    final Drawable drawable = decode(file);
                    if (drawable == null) {
                        file.delete();
                        return;
                    }
                    put(url, drawable);
                    if (message != null) {
                        // Sent from the main thread, so a receiver registered right after get() hears it.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getBus().send(message);
                            }
                        });
                    }
                } catch (Exception e) {
                    file.delete();
                    Log.w("WebImageCache", "download failed: " + url, e);
                }
            }
        }).start();
    }

    /** Shows the URL's image in the view, or the placeholder until the image arrives. */
    public void handleImageView(final ImageView image, final String url, String tag) throws Exception {
        final Drawable drawable = get(url, getBus().createMessage(url));
        image.setImageDrawable(drawable);
        if (drawable == mPlaceholder) {
            getBus().register(url, new AbstractBus.Receiver<Bundle>() {
                @Override
                public void onReceive(Bundle message) {
                    getBus().unregister(this);
                    image.setImageDrawable(get(url, null));
                }
            }, tag);
        }
    }
}
