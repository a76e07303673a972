/*
 * Holds one tour or group entry as Gson reads it from JSON, with @SerializedName mapping the
 * server keys onto fields. Instances pass between Android components through writeToParcel and the
 * Parcel constructor, which encode every parcelled field as a string in one fixed order. clone
 * copies one entry's data into an existing instance. POSITION_SORT_COMPARATOR orders entries by
 * position. getDisplayLength turns the day, hour and minute counts into display text, and
 * getDownloadUrl builds the package URL from the id plus app query parameters.
 */
package com.alsanix.android.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.alsanix.android.app537.R;
import com.alsanix.android.application.MYTConstants;
import com.alsanix.android.util.ParcelUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Implementing XmlObject makes the class Serializable as well as Parcelable; the two mechanisms
 * use separate encodings, and only the Parcelable path is written out by hand here.
 */
public class UpdateJson implements XmlObject, Parcelable {


    /**
     * Sorts ascending by position using comparisons rather than subtraction, so extreme int values
     * cannot overflow; for positions 3 and 1, compare returns 1 and the entry at position 1 comes
     * first.
     */
    public static final Comparator<UpdateJson> POSITION_SORT_COMPARATOR = new Comparator<UpdateJson>() {
        @Override
        public int compare(UpdateJson lhs, UpdateJson rhs) {
            return (lhs.getPosition() > rhs.getPosition()) ? 1 : (lhs.getPosition() < rhs.getPosition()) ? -1 : 0;
        }
    };
    /**
     * Parcelable requires this field; createFromParcel delegates to the Parcel constructor, so it
     * reads exactly what writeToParcel wrote.
     */
    public static final Parcelable.Creator<UpdateJson> CREATOR = new Parcelable.Creator<UpdateJson>() {
        public UpdateJson createFromParcel(Parcel in) {
            return new UpdateJson(in);
        }

        public UpdateJson[] newArray(int size) {
            return new UpdateJson[size];
        }
    };
    /**
     * getType falls back to TYPE_TOUR when type is unset, so an entry with no type in its JSON is
     * treated as a tour.
     */
    public static final String TYPE_TOUR = "tour";
    public static final String TYPE_GROUP = "group";
    /**
     * Fixes the Java serialization identity, so serialized forms stay readable for as long as this
     * value is unchanged.
     */
    private static final long serialVersionUID = -4730361714677026906L;
    @SerializedName("id")
    private long id;
    @SerializedName("version_group_id")
    private long tourId;
    private long appId;
    @SerializedName("cover_image_url")
    private String coverImageUrl;
    private String coverImageSmallUrl;
    private String coverImageLargeUrl;
    @SerializedName("has_audio")
    private boolean hasAudio;
    @SerializedName("version")
    private int latestVersion;
    private double latitude;
    private double longitude;
    /**
     * getDisplayLength does not read this string; it builds its text from the three integer length
     * fields instead.
     */
    @Deprecated
    private String length;
    private String name;
    @SerializedName("point_count")
    private int pointCount;
    private String previewMapUrl;
    private double price;
    private String purchaseCheckUrl;
    private String verifyReceiptUrl;
    private long size;
    @SerializedName("description")
    private String tourDescription;
    private String url;
    private boolean updateAvailable;
    private boolean installed;
    private int position;
    @SerializedName("length_minutes")
    private int mLengthMinutes;
    @SerializedName("length_hours")
    private int mLengthHours;
    @SerializedName("length_days")
    private int mLengthDays;
    /**
     * Boxed so that having no parent can be null; the parcel encodes that null as an empty string.
     */
    private Long parentId;
    private String type;
    // Field name is the JSON key used by Gson and Java serialization.
    private AndroidAsset android_2;
    /**
     * Child entries, filled only by Gson since there is no setter; they are neither parcelled nor
     * copied by clone.
     */
    private List<Tour> items;

    public UpdateJson() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, parsing numbers and
     * booleans back with valueOf, so adding a field means changing both methods at the same
     * position. items and android_2 are not read and stay null.
     */
    protected UpdateJson(Parcel in) {
        id = Long.valueOf(ParcelUtils.readStringFromParcel(in));
        appId = Long.valueOf(ParcelUtils.readStringFromParcel(in));
        coverImageUrl = ParcelUtils.readStringFromParcel(in);
        coverImageSmallUrl = ParcelUtils.readStringFromParcel(in);
        coverImageLargeUrl = ParcelUtils.readStringFromParcel(in);
        // Boolean.valueOf yields true only for the string "true" in any case, so any other stored
        // text reads back as false.
        hasAudio = Boolean.valueOf(ParcelUtils.readStringFromParcel(in));
        latestVersion = Integer.valueOf(ParcelUtils.readStringFromParcel(in));
        latitude = Double.valueOf(ParcelUtils.readStringFromParcel(in));
        longitude = Double.valueOf(ParcelUtils.readStringFromParcel(in));
        length = ParcelUtils.readStringFromParcel(in);
        name = ParcelUtils.readStringFromParcel(in);
        pointCount = Integer.valueOf(ParcelUtils.readStringFromParcel(in));
        previewMapUrl = ParcelUtils.readStringFromParcel(in);
        price = Double.valueOf(ParcelUtils.readStringFromParcel(in));
        purchaseCheckUrl = ParcelUtils.readStringFromParcel(in);
        verifyReceiptUrl = ParcelUtils.readStringFromParcel(in);
        size = Long.valueOf(ParcelUtils.readStringFromParcel(in));
        tourDescription = ParcelUtils.readStringFromParcel(in);
        url = ParcelUtils.readStringFromParcel(in);
        updateAvailable = Boolean.valueOf(ParcelUtils.readStringFromParcel(in));
        installed = Boolean.valueOf(ParcelUtils.readStringFromParcel(in));
        position = Integer.valueOf(ParcelUtils.readStringFromParcel(in));
        mLengthMinutes = Integer.valueOf(ParcelUtils.readStringFromParcel(in));
        mLengthHours = Integer.valueOf(ParcelUtils.readStringFromParcel(in));
        mLengthDays = Integer.valueOf(ParcelUtils.readStringFromParcel(in));
        type = ParcelUtils.readStringFromParcel(in);

        // An empty string marks a null parentId, matching the writer; TextUtils.isEmpty also
        // treats a null string as empty.
        String parentIdString = ParcelUtils.readStringFromParcel(in);
        if (!TextUtils.isEmpty(parentIdString)) {
            parentId = Long.valueOf(parentIdString);
        } else {
            parentId = null;
        }

        // tourId comes last because writeToParcel writes it last; it must keep that position in
        // both methods.
        tourId = Long.valueOf(ParcelUtils.readStringFromParcel(in));
    }

    /**
     * Primitives go through String.valueOf, so every slot is a string; the order of these calls
     * defines the parcel format the constructor reads.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelUtils.writeStringToParcel(out, String.valueOf(id));
        ParcelUtils.writeStringToParcel(out, String.valueOf(appId));
        ParcelUtils.writeStringToParcel(out, coverImageUrl);
        ParcelUtils.writeStringToParcel(out, coverImageSmallUrl);
        ParcelUtils.writeStringToParcel(out, coverImageLargeUrl);
        ParcelUtils.writeStringToParcel(out, String.valueOf(hasAudio));
        ParcelUtils.writeStringToParcel(out, String.valueOf(latestVersion));
        ParcelUtils.writeStringToParcel(out, String.valueOf(latitude));
        ParcelUtils.writeStringToParcel(out, String.valueOf(longitude));
        ParcelUtils.writeStringToParcel(out, length);
        ParcelUtils.writeStringToParcel(out, name);
        ParcelUtils.writeStringToParcel(out, String.valueOf(pointCount));
        ParcelUtils.writeStringToParcel(out, previewMapUrl);
        ParcelUtils.writeStringToParcel(out, String.valueOf(price));
        ParcelUtils.writeStringToParcel(out, String.valueOf(purchaseCheckUrl));
        ParcelUtils.writeStringToParcel(out, String.valueOf(verifyReceiptUrl));
        ParcelUtils.writeStringToParcel(out, String.valueOf(size));
        ParcelUtils.writeStringToParcel(out, tourDescription);
        ParcelUtils.writeStringToParcel(out, url);
        ParcelUtils.writeStringToParcel(out, String.valueOf(updateAvailable));
        ParcelUtils.writeStringToParcel(out, String.valueOf(installed));
        ParcelUtils.writeStringToParcel(out, String.valueOf(position));
        ParcelUtils.writeStringToParcel(out, String.valueOf(mLengthMinutes));
        ParcelUtils.writeStringToParcel(out, String.valueOf(mLengthHours));
        ParcelUtils.writeStringToParcel(out, String.valueOf(mLengthDays));
        ParcelUtils.writeStringToParcel(out, type);

        // Long.valueOf cannot parse an empty string, so null is written as "" and the reader
        // checks for that before parsing.
        if (parentId != null) {
            ParcelUtils.writeStringToParcel(out, String.valueOf(parentId));
        } else {
            ParcelUtils.writeStringToParcel(out, "");
        }

        ParcelUtils.writeStringToParcel(out, String.valueOf(tourId));
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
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

    public long getTourId() {
        return tourId;
    }

    public void setTourId(long tourId) {
        this.tourId = tourId;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String url) {
        coverImageUrl = url;
    }

    public String getCoverImageSmallUrl() {
        return coverImageSmallUrl;
    }

    public void setCoverImageSmallUrl(String coverImageSmallUrl) {
        this.coverImageSmallUrl = coverImageSmallUrl;
    }

    public String getCoverImageLargeUrl() {
        return coverImageLargeUrl;
    }

    public void setCoverImageLargeUrl(String coverImageLargeUrl) {
        this.coverImageLargeUrl = coverImageLargeUrl;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(int version) {
        this.latestVersion = version;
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

    /**
     * <p>
     * This has been deprecated. Use getLengthHours() and getLengthMinutes()
     * instead.
     * </p>
     */
    @Deprecated
    public String getLength() {
        return length;
    }

    @Deprecated
    public void setLength(String length) {
        this.length = length;
    }

    public int getLengthMinutes() {
        return mLengthMinutes;
    }

    public void setLengthMinutes(int lengthMinutes) {
        mLengthMinutes = lengthMinutes;
    }

    public int getLengthHours() {
        return mLengthHours;
    }

    public void setLengthHours(int lengthHours) {
        mLengthHours = lengthHours;
    }

    public int getLengthDays() {
        return mLengthDays;
    }

    /**
     * The Integer argument is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setLengthDays(Integer lengthDays) {
        mLengthDays = lengthDays;
    }

    /**
     * Builds a readable duration from the integer length fields; the deprecated length string
     * plays no part.
     */
    public String getDisplayLength(Context context) {
        String result = "";

        // Example: 0 days, 2 hours and 5 minutes give "2:05", with the minutes padded to two
        // digits.
        if (mLengthDays == 0) {
            // Tour isn't multiple days long so display only hours and minutes.
            result = mLengthHours + ":" + String.format("%02d", mLengthMinutes);
        } else {
            // Tour spans multiple days (may still have hours)
            StringBuilder displayText = new StringBuilder(context.getResources().getQuantityString(R.plurals.d_days, mLengthDays, mLengthDays));

            // Once days are shown, minutes are left out. With 2 days and 0 hours only the plural
            // days text appears; with 3 hours the plural hours text is appended after a comma.
            if (mLengthHours != 0) {
                displayText.append(", ").append(context.getResources().getQuantityString(R.plurals.d_hours, mLengthHours, mLengthHours));
            }

            result = displayText.toString();
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPointCount() {
        return pointCount;
    }

    public void setPointCount(int pointCount) {
        this.pointCount = pointCount;
    }

    public String getPreviewMapUrl() {
        return previewMapUrl;
    }

    public void setPreviewMapUrl(String url) {
        previewMapUrl = url;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getPurchaseCheckUrl() {
        return purchaseCheckUrl;
    }

    public void setPurchaseCheckUrl(String url) {
        purchaseCheckUrl = url;
    }

    public String getVerifyReceiptUrl() {
        return verifyReceiptUrl;
    }

    public void setVerifyReceiptUrl(String url) {
        verifyReceiptUrl = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTourDescription() {
        return tourDescription;
    }

    public void setTourDescription(String description) {
        tourDescription = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean available) {
        updateAvailable = available;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Copies another entry's data into this one without touching id. The URL fields are copied
     * only when includingUrls is true. previewMapUrl, updateAvailable, items and android_2 are
     * never copied, so they keep this instance's values.
     */
    public void clone(UpdateJson updateJson, boolean includingUrls) {
        appId = updateJson.getAppId();
        hasAudio = updateJson.isHasAudio();
        latestVersion = updateJson.getLatestVersion();
        latitude = updateJson.getLatitude();
        longitude = updateJson.getLongitude();
        length = updateJson.getLength();
        name = updateJson.getName();
        price = updateJson.getPrice();
        size = updateJson.getSize();
        tourDescription = updateJson.getTourDescription();
        pointCount = updateJson.getPointCount();
        position = updateJson.getPosition();
        mLengthMinutes = updateJson.getLengthMinutes();
        mLengthHours = updateJson.getLengthHours();
        mLengthDays = updateJson.getLengthDays();
        type = updateJson.getType();
        parentId = updateJson.getParentId();
        tourId = updateJson.getTourId();
        installed = updateJson.installed;

        if (includingUrls) {
            coverImageUrl = updateJson.getCoverImageUrl();
            coverImageSmallUrl = updateJson.getCoverImageSmallUrl();
            coverImageLargeUrl = updateJson.getCoverImageLargeUrl();
            purchaseCheckUrl = updateJson.getPurchaseCheckUrl();
            verifyReceiptUrl = updateJson.getVerifyReceiptUrl();
            url = updateJson.getUrl();
        }
    }

    /**
     * Returns TYPE_TOUR when no type was set, so callers never receive null.
     */
    public String getType() {
        return type == null ? TYPE_TOUR : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Tour> getItems() {
        return items;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public AndroidAsset getAndroidAsset() {
        return android_2;
    }

    public void setAndroidAsset(AndroidAsset asset) {
        android_2 = asset;
    }



    /**
     * Returns the downloadable package URL for the current tour or group.
     *
     * @return the complete downloadable asset package URL
     */
    public String getDownloadUrl() {
        // Only the id varies in the path; the query string built below is appended after the fixed
        // package segment.
        StringBuilder url = new StringBuilder();
        url.append("https://");
        url.append("app.guide-service.example");
        url.append("/api/v2/tours");
        url.append("/");
        url.append(getId());
        url.append("/");
        url.append("v1_package");

        // The parameters are fetched from MYTConstants on each call, so the URL reflects their
        // values at that moment.
        NameValuePair[] appValuePairs = MYTConstants.getAppValuePairs();
        // The '?' is added only when there are parameters, so an empty array leaves the URL
        // without a query string.
        if (appValuePairs.length > 0) {
            url.append("?");
        }

        // Pairs are joined with '&', and only values are URL-encoded while names go in as given.
        // Example: pairs (a, "x y") and (b, "z") give "?a=x+y&b=z".
        for (int i = 0; i < appValuePairs.length; i++) {
            if (i != 0) {
                url.append("&");
            }
            NameValuePair nvp = appValuePairs[i];

            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            try {
                url.append(nvp.getName())
                        .append("=")
                        .append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return url.toString();
    }

    /**
     * Gson reads the android_2 JSON object into this class. The annotations map its snake_case
     * keys to the public fields, while size uses its own name as the key. As a non-static inner
     * class, each instance is tied to an enclosing UpdateJson.
     */
    public class AndroidAsset implements Serializable {
        @SerializedName("cover_image_small_url")
        public String coverImageSmallUrl;
        @SerializedName("cover_image_large_url")
        public String coverImageLargeUrl;
        @SerializedName("preview_map_url")
        public String previewMapUrl;
        public int size;
    }
}
