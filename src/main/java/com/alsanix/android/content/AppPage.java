/*
 * Data object for one page of an app, with a body, a title, a position and a special flag. It is
 * parcelled field by field as strings in a fixed order, and the private constructor reads them
 * back in the same order. Dates use the same seconds-precision pattern as App, with an empty
 * string for a missing date.
 */
package com.alsanix.android.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.alsanix.android.util.ParcelUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppPage implements XmlObject, Parcelable {
	
	private static final long serialVersionUID = -6237875984854213629L;
	
	private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private long id;
	private long appId;
	private String body;
	private int position;
	private boolean special;
	private String title;
	private Date createdAt;
	private Date updatedAt;
	
	public static final Parcelable.Creator<AppPage> CREATOR =
			new Parcelable.Creator<AppPage>() {
		public AppPage createFromParcel(Parcel in) {
			return new AppPage(in);
		}

		public AppPage[] newArray(int size) {
			return new AppPage[size];
		}
	};
	
	public AppPage() {

	}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them. Reordering either side shifts
	 * every following field.
	 */
	private AppPage(Parcel in){
		this.id = Long.valueOf(ParcelUtils.readStringFromParcel(in));
		this.appId = Long.valueOf(ParcelUtils.readStringFromParcel(in));
		this.body = ParcelUtils.readStringFromParcel(in);
		// Expects the decimal text written by String.valueOf(position). For example, "3" gives 3,
		// and anything non-numeric throws NumberFormatException.
		this.position = Integer.parseInt(ParcelUtils.readStringFromParcel(in));
		// Any string other than "true", ignoring case, yields false.
		this.special = Boolean.parseBoolean(ParcelUtils.readStringFromParcel(in));
		this.title = ParcelUtils.readStringFromParcel(in);
		// An empty or malformed date string leaves the field null, because the ParseException is
		// caught and ignored.
		try { this.createdAt = DATE_FORMAT.parse(ParcelUtils.readStringFromParcel(in)); } catch (ParseException e) {}
		try { this.updatedAt = DATE_FORMAT.parse(ParcelUtils.readStringFromParcel(in)); } catch (ParseException e) {}
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		ParcelUtils.writeStringToParcel(out, String.valueOf(id));
		ParcelUtils.writeStringToParcel(out, String.valueOf(appId));
		ParcelUtils.writeStringToParcel(out, body);
		ParcelUtils.writeStringToParcel(out, String.valueOf(position));
		ParcelUtils.writeStringToParcel(out, String.valueOf(special));
		ParcelUtils.writeStringToParcel(out, title);
		// A null date is written as "" so that each date still takes one slot in the Parcel.
		if (createdAt != null){
			ParcelUtils.writeStringToParcel(out, DATE_FORMAT.format(createdAt));
		} else {
			ParcelUtils.writeStringToParcel(out, "");
		}
		if (updatedAt != null){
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
	

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getBodyEscaped() {
		// Every percent sign becomes an HTML entity; for example, "50% off" becomes "50&#37; off".
		// Throws NullPointerException if the body is null.
		return body.replaceAll("%", "&#37;");
	}
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isSpecial() {
		return special;
	}

	public void setSpecial(boolean special) {
		this.special = special;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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
	 * Returns the class's fixed serialVersionUID constant.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
}
