/*
 * Holds one tour's data and lets Android components pass it to each other through a Parcel,
 * building on the fields of UpdateJson. writeToParcel first lets the superclass write its data,
 * then writes every field here as a string. The private Parcel constructor reads them back in
 * exactly that order and parses each one into its type. The three dates go through one shared
 * formatter that keeps whole seconds. getSku and isFree work out a store identifier and a free
 * flag from the inherited id and price.
 */
package com.alsanix.android.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alsanix.android.application.MyToursApplication;
import com.alsanix.android.util.ParcelUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tour extends UpdateJson implements XmlObject, Parcelable {
	/**
	 * Android looks up this static CREATOR to rebuild a Tour from a Parcel. createFromParcel
	 * passes the work to the private constructor, and newArray gives typed arrays for parcelled
	 * lists.
	 */
	public static final Parcelable.Creator<Tour> CREATOR = new Parcelable.Creator<Tour>() {
		public Tour createFromParcel(Parcel parcel) {
			return new Tour(parcel);
		}

		public Tour[] newArray(int size) {
			return new Tour[size];
		}
	};
	/**
	 * Java serialization uses this ID and skips the transient version and position fields. The
	 * Parcel path below still writes and reads both of them.
	 */
	private static final long serialVersionUID = 6387201413164154940L;
	/**
	 * The pattern has no zone and no milliseconds, so a Date sent through a Parcel comes back cut
	 * to whole seconds in the default time zone.
	 */
	private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private long accountId;
	private int zoomMin;
	private int zoomMax;
	private int stopCount;
	private boolean hasCoverImage;
	private long parentVersionId;
	private long versionGroupId;
	/**
	 * This is transient, so only Java serialization drops it. The Parcel constructor and
	 * writeToParcel still carry it.
	 */
	private transient int version;
	private Date createdAt;
	private Date updatedAt;
	private Date submittedAt;
	private String state;
	private boolean readyForDevice;
	private String locationDescription;
	private String summary;
	private String tourType;
	private String mapType;
	private float rating;
	private transient int position;
	private String playPrice;

	public Tour() {
		super();
	}

	@SuppressWarnings("deprecation")
	private Tour(Parcel parcel) {
		super(parcel);

		// Each value comes back as text and is parsed into its type. For example, hasCoverImage
		// written as "true" reads back as true, and any other text reads as false.
		accountId = Long.valueOf(ParcelUtils.readStringFromParcel(parcel));
		zoomMin = Integer.valueOf(ParcelUtils.readStringFromParcel(parcel));
		zoomMax = Integer.valueOf(ParcelUtils.readStringFromParcel(parcel));
		stopCount = Integer.valueOf(ParcelUtils.readStringFromParcel(parcel));
		hasCoverImage = Boolean.valueOf(ParcelUtils.readStringFromParcel(parcel));
		parentVersionId = Long.valueOf(ParcelUtils.readStringFromParcel(parcel));
		versionGroupId = Long.valueOf(ParcelUtils.readStringFromParcel(parcel));
		version = Integer.valueOf(ParcelUtils.readStringFromParcel(parcel));
		state = ParcelUtils.readStringFromParcel(parcel);
		readyForDevice = Boolean.valueOf(ParcelUtils.readStringFromParcel(parcel));
		locationDescription = ParcelUtils.readStringFromParcel(parcel);
		summary = ParcelUtils.readStringFromParcel(parcel);
		tourType = ParcelUtils.readStringFromParcel(parcel);
		mapType = ParcelUtils.readStringFromParcel(parcel);
		position = Integer.valueOf(ParcelUtils.readStringFromParcel(parcel));
		rating = Float.valueOf(ParcelUtils.readStringFromParcel(parcel));
		playPrice = ParcelUtils.readStringFromParcel(parcel);

		// A missing date is written as a blank entry, which can't be parsed. The catch leaves the
		// field null, and reading goes on to the next entry.
		try {
			createdAt = DATE_FORMAT.parse(ParcelUtils.readStringFromParcel(parcel));
		} catch (ParseException e) {
			// Ignore
		}
		try {
			updatedAt = DATE_FORMAT.parse(ParcelUtils.readStringFromParcel(parcel));
		} catch (ParseException e) {
			// Ignore
		}
		try {
			submittedAt = DATE_FORMAT.parse(ParcelUtils.readStringFromParcel(parcel));
		} catch (ParseException e) {
			// Ignore
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The superclass data goes first so that the constructor's super(parcel) takes it off the
		// Parcel before the fields below.
		super.writeToParcel(parcel, flags);

		// Numbers and booleans are written with String.valueOf. For example, a rating of 4.5f is
		// stored as "4.5" and Float.valueOf parses it back.
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(accountId));
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(zoomMin));
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(zoomMax));
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(stopCount));
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(hasCoverImage));
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(parentVersionId));
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(versionGroupId));
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(version));
		ParcelUtils.writeStringToParcel(parcel, state);
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(readyForDevice));
		ParcelUtils.writeStringToParcel(parcel, locationDescription);
		ParcelUtils.writeStringToParcel(parcel, summary);
		ParcelUtils.writeStringToParcel(parcel, tourType);
		ParcelUtils.writeStringToParcel(parcel, mapType);
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(position));
		ParcelUtils.writeStringToParcel(parcel, String.valueOf(rating));
		ParcelUtils.writeStringToParcel(parcel, playPrice);

		// Each date always takes one entry, written even when the date is null, so the number of
		// entries stays fixed for the reader.
		if (createdAt != null) {
			ParcelUtils.writeStringToParcel(parcel, DATE_FORMAT.format(createdAt));
		} else {
			ParcelUtils.writeStringToParcel(parcel, "");
		}
		if (updatedAt != null) {
			ParcelUtils.writeStringToParcel(parcel, DATE_FORMAT.format(updatedAt));
		} else {
			ParcelUtils.writeStringToParcel(parcel, "");
		}
		if (submittedAt != null) {
			ParcelUtils.writeStringToParcel(parcel, DATE_FORMAT.format(submittedAt));
		} else {
			ParcelUtils.writeStringToParcel(parcel, "");
		}
	}

	/**
	 * 0 means the parcelled content holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public int getZoomMin() {
		return zoomMin;
	}

	public void setZoomMin(int zoomMin) {
		this.zoomMin = zoomMin;
	}

	public int getZoomMax() {
		return zoomMax;
	}

	public void setZoomMax(int zoomMax) {
		this.zoomMax = zoomMax;
	}

	public int getStopCount() {
		return stopCount;
	}

	public void setStopCount(int stopCount) {
		this.stopCount = stopCount;
	}

	public boolean isHasCoverImage() {
		return hasCoverImage;
	}

	public void setHasCoverImage(boolean hasCoverImage) {
		this.hasCoverImage = hasCoverImage;
	}

	public long getParentVersionId() {
		return parentVersionId;
	}

	public void setParentVersionId(long parentVersionId) {
		this.parentVersionId = parentVersionId;
	}

	public long getVersionGroupId() {
		return versionGroupId;
	}

	public void setVersionGroupId(long versionGroupId) {
		this.versionGroupId = versionGroupId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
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

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isReadyForDevice() {
		return readyForDevice;
	}

	public void setReadyForDevice(boolean readyForDevice) {
		this.readyForDevice = readyForDevice;
	}

	public String getLocationDescription() {
		return locationDescription;
	}

	public void setLocationDescription(String locationDescription) {
		this.locationDescription = locationDescription;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTourType() {
		return tourType;
	}

	public void setTourType(String tourType) {
		this.tourType = tourType;
	}

	public String getMapType() {
		return mapType;
	}

	public void setMapType(String mapType) {
		this.mapType = mapType;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public void setTourPosition(int position) {
		this.position = position;
	}

	/**
	 * Boxes the int field, so the result is never null.
	 */
	public Integer getTourPosition() {
		return position;
	}

	/**
	 * Joins the package name, ".tour_" and the inherited tour id. For example, tour id 42 gives
	 * "<package>.tour_42".
	 */
	public String getSku() {
		// In debug mode, logs the price, the name and the same SKU string that is returned.
		if (MyToursApplication.isDebugging()) {
			Log.i("MYT", "Price: " + getPrice() + " Name: " + getName() + " SKU: " + MyToursApplication.PACKAGE_NAME
					+ ".tour_" + getTourId());
		}
		return MyToursApplication.PACKAGE_NAME + ".tour_" + getTourId();
	}

	/**
	 * Compares the inherited price for an exact match with zero. Any other value, negative ones
	 * included, counts as not free.
	 */
	public boolean isFree() {
		return (getPrice() == 0);
	}
	
	/**
	 * playPrice is kept as text, apart from the inherited numeric getPrice, and is parcelled as
	 * is.
	 */
	public String getPlayPrice() {
		return playPrice;
	}
	
	public void setPlayPrice(String playPrice) {
		this.playPrice = playPrice;
	}
}
