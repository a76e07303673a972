// Stand-in for the Google Maps Android API v2 TileProvider: supplies the image of one map tile, or
// null when it is not available now.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
