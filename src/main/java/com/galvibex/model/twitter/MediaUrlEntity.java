/*
 * Media link entity for a tweet: five strings for an attached media item (media url, display url,
 * expanded url, type and short url) plus text offsets. It is built by fromJson from a JSON object
 * or by the parcel constructor, and writeToParcel writes the fields in the exact order the parcel
 * constructor reads them.
 */
package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaUrlEntity extends TweetEntity {

    private String mediaUrl;
    private String displayUrl;
    private String expandedUrl;
    private String type;
    private String url;

    private MediaUrlEntity() {
        super();
    }

    /**
     * The url is the first argument here, while the parcel and JSON readers handle mediaUrl first;
     * fromJson passes its values in this constructor's order.
     */
    public MediaUrlEntity(String url, String mediaUrl, String displayUrl, String expandedUrl, String type, int startIndex, int endIndex) {
        super(startIndex, endIndex);
        this.mediaUrl = mediaUrl;
        this.displayUrl = displayUrl;
        this.expandedUrl = expandedUrl;
        this.type = type;
        this.url = url;
    }

    /**
     * The read order is start, end, then mediaUrl, displayUrl, expandedUrl, type and url. Changing
     * it here or in writeToParcel alone would shift every string into the wrong field.
     */
    public MediaUrlEntity(Parcel parcel) {
        super(parcel);
        this.mediaUrl = parcel.readString();
        this.displayUrl = parcel.readString();
        this.expandedUrl = parcel.readString();
        this.type = parcel.readString();
        this.url = parcel.readString();
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public String getExpandedUrl() {
        return expandedUrl;
    }

    public void setExpandedUrl(String expandedUrl) {
        this.expandedUrl = expandedUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(this.mediaUrl);
        out.writeString(this.displayUrl);
        out.writeString(this.expandedUrl);
        out.writeString(this.type);
        out.writeString(this.url);
    }

    /**
     * All five string keys and "indices" are required, and any missing key throws JSONException
     * rather than leaving a field null. The first two elements of "indices" become the offsets, so
     * [23, 46] gives start 23 and end 46.
     */
    public static MediaUrlEntity fromJson(JSONObject obj) throws JSONException {
        String mediaUrl = obj.getString("media_url");
        String displayUrl = obj.getString("display_url");
        String expandedUrl = obj.getString("expanded_url");
        String type = obj.getString("type");
        String url = obj.getString("url");

        JSONArray indices = obj.getJSONArray("indices");
        int startIndex = indices.getInt(0);
        int endIndex = indices.getInt(1);
        return new MediaUrlEntity(url, mediaUrl, displayUrl, expandedUrl, type, startIndex, endIndex);
    }

    public static final Parcelable.Creator CREATOR = new MediaUrlEntityCreator();
}
