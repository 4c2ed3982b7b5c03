package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo, video or animated GIF attached to a tweet or message (an item of "media" in its
 * entities). url is the t.co link in the text, mediaUrl the picture (for a video, its preview
 * picture).
 */
public class MediaEntity extends TweetEntity {

    public static final int TYPE_PHOTO = 3;
    public static final int TYPE_VIDEO = 4;
    public static final int TYPE_ANIMATED_GIF = 5;

    private String url;
    private String displayUrl;
    private String mediaUrl;
    private String mediaUrlHttps;

    protected MediaEntity(String mediaUrl, int type) {
        this.mediaUrl = mediaUrl;
        this.mediaUrlHttps = mediaUrl;
        this.type = type;
    }

    protected MediaEntity(Parcel in) {
        super(in);
        url = in.readString();
        displayUrl = in.readString();
        mediaUrl = in.readString();
        mediaUrlHttps = in.readString();
    }

    /**
     * Needs "url", "display_url", "media_url", "media_url_https", "type" and "indices"; a missing
     * key throws JSONException. "video" gives TYPE_VIDEO, "animated_gif" TYPE_ANIMATED_GIF, any
     * other type TYPE_PHOTO.
     */
    public static MediaEntity fromJSON(JSONObject json) throws JSONException {
        MediaEntity entity = new MediaEntity(json.getString("media_url"), typeOf(json.getString("type")));
        entity.readJSON(json);
        return entity;
    }

    static int typeOf(String type) {
        if ("video".equals(type)) return TYPE_VIDEO;
        if ("animated_gif".equals(type)) return TYPE_ANIMATED_GIF;
        return TYPE_PHOTO;
    }

    void readJSON(JSONObject json) throws JSONException {
        url = json.getString("url");
        displayUrl = json.getString("display_url");
        mediaUrlHttps = json.getString("media_url_https");
        JSONArray indices = json.getJSONArray("indices");
        start = indices.getInt(0);
        end = indices.getInt(1);
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaUrlHttps() {
        return mediaUrlHttps;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(url);
        out.writeString(displayUrl);
        out.writeString(mediaUrl);
        out.writeString(mediaUrlHttps);
    }

    public static final Parcelable.Creator<MediaEntity> CREATOR = new Parcelable.Creator<MediaEntity>() {
        @Override
        public MediaEntity createFromParcel(Parcel in) {
            return new MediaEntity(in);
        }

        @Override
        public MediaEntity[] newArray(int size) {
            return new MediaEntity[size];
        }
    };
}
