package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link in the text (an item of "urls"): the t.co url, the shortened form shown, and the full
 * address it leads to.
 */
public class UrlEntity extends TweetEntity {

    private String url;
    private String displayUrl;
    private String expandedUrl;

    private UrlEntity() {
    }

    protected UrlEntity(Parcel in) {
        super(in);
        url = in.readString();
        displayUrl = in.readString();
        expandedUrl = in.readString();
    }

    /**
     * Needs "url", "display_url", "expanded_url" and "indices"; a missing key throws
     * JSONException.
     */
    public static UrlEntity fromJSON(JSONObject json) throws JSONException {
        UrlEntity entity = new UrlEntity();
        entity.url = json.getString("url");
        entity.displayUrl = json.getString("display_url");
        entity.expandedUrl = json.getString("expanded_url");
        JSONArray indices = json.getJSONArray("indices");
        entity.start = indices.getInt(0);
        entity.end = indices.getInt(1);
        return entity;
    }

    /**
     * Like fromJSON, but only "url" is required: a missing or null display or expanded url stays
     * null, and missing indices leave the range 0..0.
     */
    public static UrlEntity readFromJSON(JSONObject json) throws JSONException {
        UrlEntity entity = new UrlEntity();
        entity.url = json.getString("url");
        entity.displayUrl = json.isNull("display_url") ? null : json.getString("display_url");
        entity.expandedUrl = json.isNull("expanded_url") ? null : json.getString("expanded_url");
        JSONArray indices = json.optJSONArray("indices");
        if (indices != null) {
            entity.start = indices.getInt(0);
            entity.end = indices.getInt(1);
        }
        return entity;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public String getExpandedUrl() {
        return expandedUrl;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(url);
        out.writeString(displayUrl);
        out.writeString(expandedUrl);
    }

    public static final Parcelable.Creator<UrlEntity> CREATOR = new Parcelable.Creator<UrlEntity>() {
        @Override
        public UrlEntity createFromParcel(Parcel in) {
            return new UrlEntity(in);
        }

        @Override
        public UrlEntity[] newArray(int size) {
            return new UrlEntity[size];
        }
    };
}
