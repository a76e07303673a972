/*
 * Holds one attachment's caption, attribution text, point id, position, version group, pixel size,
 * byte size, content type and filename, and passes it between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor are a matched pair. Every field goes out as a
 * string in one fixed order and is read back and parsed in that same order. The platform rebuilds
 * instances through CREATOR, and the other members are plain accessors, plus one that joins
 * caption and attribution for display.
 */
package com.alsanix.android.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alsanix.android.util.ParcelUtils;

public class Attachment implements XmlObject, Parcelable {
    
    private static final long serialVersionUID = -6534712511884138103L;
    
    private String caption;
    
    private String imageAttributes;
    
    private long pointId;
    
    private int position;
    
    private long versionGroupId;
    
    private int height;
    
    private int width;
    
    private long size;
    
    private String contentType;
    
    private String filename;
    
    public Attachment() {
    }

    /**
     * Reads the ten strings in exactly the order writeToParcel writes them. Numeric fields are
     * parsed back, so reordering either side would shift values into the wrong fields or make a
     * parse throw NumberFormatException.
     */
    private Attachment(Parcel in) {
	caption = ParcelUtils.readStringFromParcel(in);
	imageAttributes = ParcelUtils.readStringFromParcel(in);
	pointId = Long.valueOf(ParcelUtils.readStringFromParcel(in));
	position = Integer.parseInt(ParcelUtils.readStringFromParcel(in));
	versionGroupId = Long.valueOf(ParcelUtils.readStringFromParcel(in));
	height = Integer.parseInt(ParcelUtils.readStringFromParcel(in));
	width = Integer.parseInt(ParcelUtils.readStringFromParcel(in));
	size = Long.valueOf(ParcelUtils.readStringFromParcel(in));
	contentType = ParcelUtils.readStringFromParcel(in);
	filename = ParcelUtils.readStringFromParcel(in);
    }

    /**
     * Numbers are written as decimal strings. For example, a size of 2048 goes out as "2048" and
     * the constructor parses it back.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
	ParcelUtils.writeStringToParcel(out, caption);
	ParcelUtils.writeStringToParcel(out, imageAttributes);
	ParcelUtils.writeStringToParcel(out, String.valueOf(pointId));
	ParcelUtils.writeStringToParcel(out, String.valueOf(position));
	ParcelUtils.writeStringToParcel(out, String.valueOf(versionGroupId));
	ParcelUtils.writeStringToParcel(out, String.valueOf(height));
	ParcelUtils.writeStringToParcel(out, String.valueOf(width));
	ParcelUtils.writeStringToParcel(out, String.valueOf(size));
	ParcelUtils.writeStringToParcel(out, contentType);
	ParcelUtils.writeStringToParcel(out, filename);
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
	return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild an Attachment from a Parcel, and it hands
     * the parcel to the private constructor.
     */
    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
	@Override
	public Attachment createFromParcel(Parcel in) {
	    return new Attachment(in);
	}

	@Override
	public Attachment[] newArray(int size) {
	    return new Attachment[size];
	}
    };

    public String getCaption() {
	return caption;
    }
    
    /**
     * Adds the attribution after a dash only when it is non-empty, and TextUtils.isEmpty treats
     * null as empty. Example: caption "Harbour" with attributes "Photo: City Archive" gives
     * "Harbour - Photo: City Archive", while null attributes give "Harbour".
     */
    public String getCaptionWithAttribution() {
	return TextUtils.isEmpty(imageAttributes) ? caption: caption + " - " + imageAttributes;
    }
    
    public void setCaption(String caption) {
        this.caption = caption;
    }
    
    public String getImageAttributes() {
        return imageAttributes;
    }
    
    public void setImageAttributes(String imageAttributes) {
        this.imageAttributes = imageAttributes;
    }

    public long getPointId() {
        return pointId;
    }
    
    public void setPointId(long pointId) {
        this.pointId = pointId;
    }
    
    public int getPosition() {
	return position;
    }
    
    public void setPosition(int position) {
        this.position = position;
    }

    public long getVersionGroupId() {
        return versionGroupId;
    }
    
    public void setVersionGroupId(long versionGroupId) {
        this.versionGroupId = versionGroupId;
    }
    
    public int getHeight() {
        return height;
    }
    
    public void setHeight(int height) {
        this.height = height;
    }
    
    public int getWidth() {
        return width;
    }
    
    public void setWidth(int width) {
        this.width = width;
    }
   
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    public String getFilename() {
        return filename;
    }
    
    public void setFilename(String filename) {
        this.filename = filename;
    }
}
