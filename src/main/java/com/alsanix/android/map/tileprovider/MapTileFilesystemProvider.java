/*
 * Serves map tiles from files within osmdroid's chain of tile providers. The base class runs
 * TileLoader on its own worker threads. Each load asks the current tile source for the tile's
 * path, checks that the file exists and has the source decode it. setTileSource can swap the
 * source, and the zoom limits follow it.
 */
package com.alsanix.android.map.tileprovider;

import android.graphics.drawable.Drawable;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Reads a tour's downloaded tiles. Unlike osmdroid's own filesystem provider, the tile source's
 * file name is used as given (an absolute path into the tour's tiles folder, see
 * TourMapActivity.MyTileSource), tiles never expire and nothing is fetched from the network.
 */
public class MapTileFilesystemProvider extends MapTileFileStorageProviderBase {

	private ITileSource mTileSource;

	public MapTileFilesystemProvider(IRegisterReceiver registerReceiver, ITileSource tileSource) {
		// The thread count and queue size are the base class's filesystem defaults.
		super(registerReceiver, NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
		mTileSource = tileSource;
	}

	@Override
	public boolean getUsesDataConnection() {
		// False tells osmdroid that this provider never needs the network.
		return false;
	}

	@Override
	protected String getName() {
		return "Tour tiles filesystem provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "tourfilesystem";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader();
	}

	@Override
	public int getMinimumZoomLevel() {
		// Without a source, the base class's own limits apply.
		return mTileSource != null ? mTileSource.getMinimumZoomLevel() : MINIMUM_ZOOMLEVEL;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource != null ? mTileSource.getMaximumZoomLevel() : MAXIMUM_ZOOMLEVEL;
	}

	@Override
	public void setTileSource(ITileSource tileSource) {
		mTileSource = tileSource;
	}

	private class TileLoader extends MapTileModuleProviderBase.TileLoader {

		@Override
		protected Drawable loadTile(MapTileRequestState state) throws CantContinueException {
			// The tiles live on external storage.
			if (mTileSource == null || !getSdCardAvailable()) {
				// Returning null, here or when the file is missing, reports the tile as not found
				// by this provider.
				return null;
			}

			MapTile tile = state.getMapTile();
			// The source's file name is the full path, so no storage root is put in front of it.
			File file = new File(mTileSource.getTileRelativeFilenameString(tile));
			if (!file.exists()) {
				return null;
			}

			try {
				return mTileSource.getDrawable(file.getPath());
			} catch (LowMemoryException e) {
				// Stops this loader; the tile is retried later.
				throw new CantContinueException(e);
			}
		}
	}
}
