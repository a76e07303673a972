/*
 * Builds the URL of each map tile for a Google Maps tile overlay.
 */
package com.alsanix.android.map.tileprovider;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Online tiles from the OpenStreetMap tile server (z/x/y slippy-map scheme).
 */
public class MYTUrlTilePrvider extends UrlTileProvider
{
	private static final String TILE_URL_FORMAT = "http://tile.openstreetmap.org/%d/%d/%d.png";

	public MYTUrlTilePrvider(int width, int height)
	{
		super(width, height);
	}

	@Override
	public URL getTileUrl(int x, int y, int zoom)
	{
		try
		{
			// Zoom comes first, so x 3 and y 5 at zoom 4 give .../4/3/5.png. Locale.US keeps the
			// digits ASCII.
			return new URL(String.format(Locale.US, TILE_URL_FORMAT, zoom, x, y));
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}
}
