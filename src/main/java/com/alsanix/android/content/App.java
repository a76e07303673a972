/*
 * Data object for one app record that can travel between Android components as a Parcel. Every
 * field is written as a string in a fixed order and read back in the same order by the private
 * constructor. Dates are written in a seconds-precision text form, and an empty string stands for
 * a missing date. The remaining methods are plain accessors, plus a theme lookup that delegates to
 * ThemeState.
 */
package com.alsanix.android.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.alsanix.android.state.ThemeState;
import com.alsanix.android.util.ParcelUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class App implements XmlObject, Parcelable {

  private static final long serialVersionUID = 3426246441873531268L;

  /**
   * Pattern of year-month-day, then 'T', then hours:minutes:seconds, with no milliseconds or zone.
   * A round trip therefore drops milliseconds and depends on the default time zone being the same
   * at both ends.
   */
  private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  
  private long id;
  private long accountId;
  private String description;
  private String bundleName;
  private String keywords;
  private String name;
  private String state;
  public boolean hideLocation;
  public boolean languageStartFromRight;
  private Date createdAt;
  private Date submittedAt;
  private Date updatedAt;
  private String token;
  private String buildAttributes;
  private String customStopCss;
  private String playLicenseKey;
  
  public static final Parcelable.Creator<App> CREATOR =
			new Parcelable.Creator<App>() {
		// Android uses this creator to rebuild instances from a Parcel. It calls the private
		// Parcel constructor.
		public App createFromParcel(Parcel in) {
			return new App(in);
		}

		public App[] newArray(int size) {
			return new App[size];
		}
	};

	public App() {
		
		
		
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Any change to one side must
	 * be made to the other. The id strings are parsed with Long.valueOf: "42" gives 42, and a
	 * non-numeric string throws NumberFormatException.
	 */
	private App(Parcel in){
		this.id = Long.valueOf(ParcelUtils.readStringFromParcel(in));
		this.accountId = Long.valueOf(ParcelUtils.readStringFromParcel(in));
		this.description = ParcelUtils.readStringFromParcel(in);
		this.bundleName = ParcelUtils.readStringFromParcel(in);
		this.keywords = ParcelUtils.readStringFromParcel(in);
		this.name = ParcelUtils.readStringFromParcel(in);
		this.state = ParcelUtils.readStringFromParcel(in);
		// Boolean.valueOf returns true only for "true", ignoring case, which is what
		// String.valueOf(boolean) writes.
		this.hideLocation = Boolean.valueOf(ParcelUtils.readStringFromParcel(in));
		this.languageStartFromRight = Boolean.valueOf(ParcelUtils.readStringFromParcel(in));
		// An empty string written for a null date fails to parse. The ParseException is swallowed,
		// so the field stays null.
		try { this.createdAt = DATE_FORMAT.parse(ParcelUtils.readStringFromParcel(in)); } catch (ParseException e) {}
		try { this.submittedAt = DATE_FORMAT.parse(ParcelUtils.readStringFromParcel(in)); } catch (ParseException e) {}
		try { this.updatedAt = DATE_FORMAT.parse(ParcelUtils.readStringFromParcel(in)); } catch (ParseException e) {}
		this.token = ParcelUtils.readStringFromParcel(in);
		this.buildAttributes = ParcelUtils.readStringFromParcel(in);
		this.customStopCss = ParcelUtils.readStringFromParcel(in);
		this.playLicenseKey = ParcelUtils.readStringFromParcel(in);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Each value goes out as a string. Numbers and booleans are turned into text with
		// String.valueOf.
		ParcelUtils.writeStringToParcel(out, String.valueOf(id));
		ParcelUtils.writeStringToParcel(out, String.valueOf(accountId));
		ParcelUtils.writeStringToParcel(out, description);
		ParcelUtils.writeStringToParcel(out, bundleName);
		ParcelUtils.writeStringToParcel(out, keywords);
		ParcelUtils.writeStringToParcel(out, name);
		ParcelUtils.writeStringToParcel(out, state);
		ParcelUtils.writeStringToParcel(out, String.valueOf(hideLocation));
		ParcelUtils.writeStringToParcel(out, String.valueOf(languageStartFromRight));
		// A null date is written as an empty string so that the reader still consumes one slot per
		// date and stays in step.
		if (createdAt != null){
			ParcelUtils.writeStringToParcel(out, DATE_FORMAT.format(createdAt));
		} else {
			ParcelUtils.writeStringToParcel(out, "");
		}
		if (submittedAt != null){
			ParcelUtils.writeStringToParcel(out, DATE_FORMAT.format(submittedAt));
		} else {
			ParcelUtils.writeStringToParcel(out, "");
		}
		if (updatedAt != null){
			ParcelUtils.writeStringToParcel(out, DATE_FORMAT.format(updatedAt));
		} else {
			ParcelUtils.writeStringToParcel(out, "");
		}
		ParcelUtils.writeStringToParcel(out, token);
		ParcelUtils.writeStringToParcel(out, buildAttributes);
		ParcelUtils.writeStringToParcel(out, customStopCss);
		ParcelUtils.writeStringToParcel(out, String.valueOf(playLicenseKey));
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

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBundleName() {
		return bundleName;
	}

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isHideLocation() {
		return hideLocation;
	}

	public void setHideLocation(boolean hideLocation) {
		this.hideLocation = hideLocation;
	}
	
	public boolean isLanguageStartFromRight() {
		return languageStartFromRight;
	}

	public void setLanguageStartFromRight(boolean languageStartFromRight) {
		this.languageStartFromRight = languageStartFromRight;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getBuildAttributes() {
		return buildAttributes;
	}

	public void setBuildAttributes(String buildAttributes) {
		this.buildAttributes = buildAttributes;
	}

	public String getCustomStopCss() {
		// Never returns null. A missing stylesheet comes back as "".
		return customStopCss == null ? "" : customStopCss;
	}

	public void setCustomStopCss(String customStopCss) {
		this.customStopCss = customStopCss;
	}

  public Theme getTheme() {
    // Computed on each call by ThemeState from this app. The result is not stored on the object.
    return ThemeState.get(this);
  }

  public String getPlayLicenseKey() {
    return playLicenseKey;
  }

  public void setPlayLicenseKey(String playLicenseKey) {
    this.playLicenseKey = playLicenseKey;
  }
}
