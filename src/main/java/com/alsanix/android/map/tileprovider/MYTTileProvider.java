/*
 * Supplies map tiles for a tour to the Google Maps tile layer. It prefers PNG files stored under
 * the tour's storage folder and falls back to a URL-based provider when offline mode is off.
 * getTile reads a stored file through readTileImageFromStorage, which asks getTileFilename for the
 * path, and the URL provider is built on first need and then reused. The static helpers scan the
 * same tiles folder and recover the zoom range and tile corner points from the file names.
 */
package com.alsanix.android.map.tileprovider;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.alsanix.android.activity.TourMapActivity;
import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.content.Tour;
import com.alsanix.android.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;

public class MYTTileProvider implements TileProvider
{
	/**
	 * Every Tile built here, stored or fetched, is declared 256 by 256 pixels, and the same width
	 * is passed to the tile source that names the stored files.
	 */
	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;
	private static final int BUFFER_SIZE = 16 * 1024;
	
	private Tour mTour;
	/**
	 * Created in getTile the first time a tile has to come from the network, then kept for later
	 * calls.
	 */
	private MYTUrlTilePrvider mUrlTileProvider;
	
	public MYTTileProvider(Tour tour)
	{
		mTour = tour;
	}

	@Override
	public Tile getTile(int x, int y, int zoom)
	{
		Tile tile = null;
		// Offline mode defaults to on when the preference was never set. Without a tour there are
		// no stored tiles, so offline mode is forced off and every tile comes from the URL
		// provider.
		boolean offlineMode = PreferenceManager.getDefaultSharedPreferences(MyToursApplication.getContext()).getBoolean("pref_map_offline", true);

		if (mTour == null)
			offlineMode = false;

		byte[] image = null;
		if (mTour != null)
			image = readTileImageFromStorage(x, y, zoom);

		// In offline mode a missing stored file yields a null tile, not a network request. Online,
		// a stored file still wins and only a miss goes to the URL provider.
		if (offlineMode)
		{
			if (image != null)
				tile = new Tile(TILE_WIDTH, TILE_HEIGHT, image);
		}
		else
		{
			if (image != null)
			{
				if (image != null)
					tile = new Tile(TILE_WIDTH, TILE_HEIGHT, image);
			}
			else
			{
				if (mUrlTileProvider == null)
					mUrlTileProvider = new MYTUrlTilePrvider(TILE_WIDTH, TILE_HEIGHT);
				
				tile = mUrlTileProvider.getTile(x, y, zoom);
			}
		}

		return tile;
	}

	/**
	 * Read tile image data from file
	 */
	private byte[] readTileImageFromStorage(int x, int y, int zoom)
	{
		// Stays null on any failure, so callers read null as no stored tile. The failures are a
		// missing filename, a missing or unreadable file (IOException), or a file too large to
		// buffer (OutOfMemoryError).
		byte[] result = null;
		InputStream myInputStream = null;
		ByteArrayOutputStream outputStream = null;
		try
		{
			// No filename when the tour storage folder cannot be found.
			String filename = getTileFilename(x, y, zoom);
			if (filename == null)
				return null;
			myInputStream = new FileInputStream(new File(filename));
			outputStream = new ByteArrayOutputStream();
			byte[] buf = new byte[BUFFER_SIZE];
			int len = 0;
			// Copies the whole file in 16 KB chunks until read returns -1, so a 40 KB file takes
			// reads of 16, 16 and 8 KB.
			while ((len = myInputStream.read(buf, 0, BUFFER_SIZE)) != -1)
			{
				outputStream.write(buf, 0, len);
			}
			outputStream.flush();
			result = outputStream.toByteArray();
		}
		catch (IOException e)
		{
		}
		catch (OutOfMemoryError e)
		{
		}
		finally
		{
			if (myInputStream != null)
			{
				try
				{
					myInputStream.close();
				}
				catch (Exception e)
				{
				}
			}
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return result;
	}

	/**
	 * Get tile image filename
	 */
	private String getTileFilename(int x, int y, int zoom)
	{
		String filename = null;
		try
		{
			// The tile source is rooted at <storage>/<tour id>/tiles and takes the tour's zoom
			// limits and the .png ending. It turns zoom, x and y, in that argument order, into the
			// file path. getTourStorageFolder is the call that can throw IOException.
			TourMapActivity.MyTileSource myTilesSource = new TourMapActivity.MyTileSource(FileUtils.getTourStorageFolder() + File.separator + mTour.getId() + File.separator + "tiles", ResourceProxy.string.offline_mode, mTour.getZoomMin(),
					mTour.getZoomMax(), TILE_WIDTH, ".png");
			filename = myTilesSource.getTileRelativeFilenameString(zoom, x, y);
		}
		catch (IOException e)
		{
			filename = null;
		}
		return filename;
	}

	public static Integer[] getMinMaxZoomLevelsForTiles(Tour tour)
	{
		// Index 0 holds the smallest zoom found and index 1 the largest. A missing tiles folder
		// returns null, while an empty folder or an IOException returns the array with both
		// entries null.
		Integer[] zoomLevels = new Integer[2];

		try
		{
			String tilesFolder = FileUtils.getTourStorageFolder() + File.separator + tour.getId() + File.separator + "tiles";
			File tilesDir = new File(tilesFolder);

			if (!tilesDir.exists())
			{
				zoomLevels = null;
			}
			else
			{
				File[] files = tilesDir.listFiles();

				for (File file : files)
				{
					String fileName = file.getName();
					// The zoom is the text between the first 'z' and the first 'x', so
					// z14x8800y5370.png gives 14. A name lacking either letter makes substring or
					// parseInt throw, and that exception is not caught here.
					String zoomString = fileName.substring(fileName.indexOf('z') + 1, fileName.indexOf('x'));
					Integer tileZoom = Integer.parseInt(zoomString);
					if (zoomLevels[0] == null)
					{
						zoomLevels[0] = tileZoom;
						if (zoomLevels[1] == null)
							zoomLevels[1] = zoomLevels[0];
					}

					if (tileZoom > zoomLevels[1])
						zoomLevels[1] = tileZoom;

					if (tileZoom < zoomLevels[0])
					{
						zoomLevels[0] = tileZoom;
					}

					if (zoomLevels[1] == null)
						zoomLevels[1] = zoomLevels[0];
				}

				if (MyToursApplication.isDebugging())
				{
					Log.i("MYT", "Zoom levels: " + zoomLevels[0] + " - " + zoomLevels[1]);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return zoomLevels;
	}

	public static List<GeoPoint> getTourMapTilePoints(Tour tour)
	{
		// Returns null when the tiles folder is missing. A NumberFormatException on one name stops
		// the scan and returns the points gathered before it.
		List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		try
		{
			String tilesFolder = FileUtils.getTourStorageFolder() + File.separator + tour.getId() + File.separator + "tiles";
			File tilesDir = new File(tilesFolder);
			
			if (!tilesDir.exists())
			{
				geoPoints = null;
			}
			else
			{
				File[] files = tilesDir.listFiles();
				for (File file : files)
				{
					String fileName = file.getName();
					// Each name is read as z<zoom>x<x>y<y>.png, so z3x4y2.png yields zoom 3, x 4
					// and y 2.
					int zoom = Integer.valueOf(fileName.substring(fileName.indexOf("z") + 1, fileName.indexOf("x")));
					
					int x = Integer.valueOf(fileName.substring(fileName.indexOf("x") + 1, fileName.indexOf("y")));
					int y = Integer.valueOf(fileName.substring(fileName.indexOf("y") + 1, fileName.indexOf(".png")));
					
					// The point is the tile's north-west corner, not its centre, because the
					// helpers convert the top-left index.
					GeoPoint geoPoint = new GeoPoint(tile2lat(y, zoom), tile2lon(x, zoom));
					geoPoints.add(geoPoint);
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return geoPoints;
	}
	
	/**
	 * Longitude of a tile's left edge in the standard Web Mercator tiling. For example, x=1 at
	 * zoom 1 gives 1/2*360-180 = 0.
	 */
	static double tile2lon(int x, int z) {
	  return x / Math.pow(2.0, z) * 360.0 - 180;
	}

	/**
	 * Latitude of a tile's top edge by the inverse Mercator formula. For example, y=0 at zoom 0
	 * gives n=π, and atan(sinh(π)) ≈ 85.05 degrees.
	 */
	static double tile2lat(int y, int z) {
	  double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
	  return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

}
