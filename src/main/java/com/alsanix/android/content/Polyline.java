/*
 * Holds one polyline row: its id, the tour it belongs to and the raw coordinate text.
 */
package com.alsanix.android.content;

/**
 * One route line of a tour. The coordinates are kept as the JSON text of an array of
 * [latitude, longitude] pairs, as read from polyline_*.xml and stored in the provider.
 */
public class Polyline implements XmlObject {

	private static final long serialVersionUID = 2143562093857112710L;

	/**
	 * Colour the route is drawn in on both maps (opaque blue).
	 */
	public static final int PAINT_COLOR = 0xFF1E64C8;

	private long id;
	private long tourId;
	/**
	 * Kept as text; nothing in this class parses or checks it, so a malformed value goes unnoticed
	 * until it is read.
	 */
	private String coordJSON;

	public Polyline() {
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setTourId(long tourId) {
		this.tourId = tourId;
	}

	public String getCoordJSON() {
		return coordJSON;
	}

	public void setCoordJSON(String coordJSON) {
		this.coordJSON = coordJSON;
	}
}
