/*
 * Models one tour stop: map coordinates, name, description, ordering numbers, tour id, audio flag,
 * attachment count, optional custom marker name, and creation and update times. As a Parcelable it
 * writes thirteen strings in a fixed order, and its private constructor reads them back in that
 * order, parsing numbers, booleans and dates. A missing marker name travels as CustomMarker.NONE
 * and a missing date as an empty string, and both come back as null fields. getCustomMarkerName
 * and setCustomMarkerName map null to NONE.
 */
package com.alsanix.android.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.alsanix.android.util.ParcelUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Point implements XmlObject, Parcelable {

	private static final long serialVersionUID = -522311458222747185L;

	/**
	 * Dates are kept to whole seconds in the device's default time zone, so 10:15:30.250 comes
	 * back from a parcel as 10:15:30. All instances share this one format object.
	 */
	private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * These are MIME top-level prefixes; a content type such as image/jpeg starts with TYPE_IMAGE.
	 */
	public static final String TYPE_IMAGE = "image/";

	public static final String TYPE_AUDIO = "audio/";

	private long id;

	private double latitude;

	private double longitude;

	private String name;

	private String pointDescription;

	private int position;

	private int stopNumber;

	private long tourId;

	private boolean hasAudio;

	private int attachmentCount;

	private String customMarkerName;

	private Date createdAt;

	private Date updatedAt;

	public Point() {
	}

	private Point(Parcel in) {
		id = Long.valueOf(ParcelUtils.readStringFromParcel(in));
		latitude = Double.valueOf(ParcelUtils.readStringFromParcel(in));
		longitude = Double.valueOf(ParcelUtils.readStringFromParcel(in));
		name = ParcelUtils.readStringFromParcel(in);
		pointDescription = ParcelUtils.readStringFromParcel(in);
		position = Integer.parseInt(ParcelUtils.readStringFromParcel(in));
		stopNumber = Integer.parseInt(ParcelUtils.readStringFromParcel(in));
		tourId = Long.valueOf(ParcelUtils.readStringFromParcel(in));
		// Boolean.parseBoolean gives true only for "true", ignoring case, which matches what
		// String.valueOf(hasAudio) wrote.
		hasAudio = Boolean.parseBoolean(ParcelUtils.readStringFromParcel(in));
		attachmentCount = Integer.parseInt(ParcelUtils.readStringFromParcel(in));
		String customMarkerNameString = ParcelUtils.readStringFromParcel(in);
		// A NONE marker name is left as a null field, so a point written without a marker reads
		// back with null.
		if (!(customMarkerNameString.equals(CustomMarker.NONE))) {
			customMarkerName = customMarkerNameString;
		}
		// The placeholder written for a missing date fails to parse, the exception is swallowed,
		// and the field stays null.
		try {
			createdAt = DATE_FORMAT.parse(ParcelUtils.readStringFromParcel(in));
		} catch (ParseException e) {
		}
		try {
			updatedAt = DATE_FORMAT.parse(ParcelUtils.readStringFromParcel(in));
		} catch (ParseException e) {
		}
	}

	/**
	 * The field order here must match the private constructor's reads one for one, so add or move
	 * a field in both places together.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		ParcelUtils.writeStringToParcel(out, String.valueOf(id));
		ParcelUtils.writeStringToParcel(out, String.valueOf(latitude));
		ParcelUtils.writeStringToParcel(out, String.valueOf(longitude));
		ParcelUtils.writeStringToParcel(out, name);
		ParcelUtils.writeStringToParcel(out, pointDescription);
		ParcelUtils.writeStringToParcel(out, String.valueOf(position));
		ParcelUtils.writeStringToParcel(out, String.valueOf(stopNumber));
		ParcelUtils.writeStringToParcel(out, String.valueOf(tourId));
		ParcelUtils.writeStringToParcel(out, String.valueOf(hasAudio));
		ParcelUtils.writeStringToParcel(out, String.valueOf(attachmentCount));
		if (customMarkerName != null) {
			ParcelUtils.writeStringToParcel(out, customMarkerName);
		} else {
			ParcelUtils.writeStringToParcel(out, CustomMarker.NONE);
		}
		if (null != createdAt) {
			ParcelUtils.writeStringToParcel(out, DATE_FORMAT.format(createdAt));
		} else {
			ParcelUtils.writeStringToParcel(out, "");
		}
		if (null != updatedAt) {
			ParcelUtils.writeStringToParcel(out, DATE_FORMAT.format(updatedAt));
		} else {
			ParcelUtils.writeStringToParcel(out, "");
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Precondition: the description is non-null. Every % becomes the character reference &#37;,
	 * e.g. "50% off" gives "50&#37; off".
	 */
	public String getPointDescriptionEscaped() {
		return pointDescription.replaceAll("%", "&#37;");
	}

	public String getPointDescription() {
		return pointDescription;
	}

	public void setPointDescription(String pointDescription) {
		this.pointDescription = pointDescription;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public long getTourId() {
		return tourId;
	}

	public void setTourId(long tourId) {
		this.tourId = tourId;
	}

	public boolean isHasAudio() {
		return hasAudio;
	}

	public void setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
	}

	public int getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(int attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	/**
	 * Returns NONE instead of null, so callers can compare against CustomMarker.NONE.
	 */
	public String getCustomMarkerName() {
		return customMarkerName != null ? customMarkerName : CustomMarker.NONE;
	}

	/**
	 * A null argument is stored as NONE. writeToParcel then writes NONE, and the parcel
	 * constructor turns it back into null.
	 */
	public void setCustomMarkerName(String customMarkerName) {
		if (customMarkerName != null) {
			this.customMarkerName = customMarkerName;
		}else {
			this.customMarkerName = CustomMarker.NONE;
		}
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	/**
	 * Treats a zero in either coordinate as unplaced. For example, (0.0, 12.5) returns false and
	 * (48.1, 11.6) returns true.
	 */
	public boolean isPointOnMap() {
		return (latitude != 0 && longitude != 0);
	}

	/**
	 * The platform uses this entry point to rebuild a Point from a Parcel through the private
	 * constructor.
	 */
	public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
		@Override
		public Point createFromParcel(Parcel in) {
			return new Point(in);
		}

		@Override
		public Point[] newArray(int size) {
			return new Point[size];
		}
	};
}
