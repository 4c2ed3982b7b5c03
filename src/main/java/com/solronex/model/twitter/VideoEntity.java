package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video or animated GIF: the media entity's picture is its preview, and the playable file is
 * picked from the variants in its "video_info".
 */
public class VideoEntity extends MediaEntity {

    private String videoUrl;

    /**
     * A video found outside Twitter's entities, e.g. by a link preview: its picture and file.
     */
    public VideoEntity(String imageUrl, String videoUrl) {
        super(imageUrl, TYPE_VIDEO);
        this.videoUrl = videoUrl;
    }

    protected VideoEntity(Parcel in) {
        super(in);
        videoUrl = in.readString();
    }

    /**
     * Reads the keys MediaEntity.fromJSON needs and "video_info"."variants"; of these the MP4 with
     * the highest bitrate is played, or the first variant when there is no MP4.
     */
    public static VideoEntity fromJSON(JSONObject json) throws JSONException {
        JSONArray variants = json.getJSONObject("video_info").getJSONArray("variants");
        String videoUrl = variants.getJSONObject(0).getString("url");
        long bestBitrate = -1;
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            if ("video/mp4".equals(variant.optString("content_type")) && variant.optLong("bitrate", 0) > bestBitrate) {
                bestBitrate = variant.optLong("bitrate", 0);
                videoUrl = variant.getString("url");
            }
        }
        VideoEntity entity = new VideoEntity(json.getString("media_url"), videoUrl);
        entity.type = typeOf(json.getString("type"));
        entity.readJSON(json);
        return entity;
    }

    public String getSutableVideoUrl() {
        return videoUrl;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(videoUrl);
    }

    public static final Parcelable.Creator<VideoEntity> CREATOR = new Parcelable.Creator<VideoEntity>() {
        @Override
        public VideoEntity createFromParcel(Parcel in) {
            return new VideoEntity(in);
        }

        @Override
        public VideoEntity[] newArray(int size) {
            return new VideoEntity[size];
        }
    };
}
