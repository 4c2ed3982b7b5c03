package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A hashtag in the text (an item of "hashtags"); text is the tag without its '#'.
 */
public class HashtagEntity extends TweetEntity {

    private String text;

    private HashtagEntity(String text, int start, int end) {
        super(start, end);
        this.text = text;
    }

    protected HashtagEntity(Parcel in) {
        super(in);
        text = in.readString();
    }

    /**
     * Needs "text" and "indices"; a missing key throws JSONException.
     */
    public static HashtagEntity fromJSON(JSONObject json) throws JSONException {
        JSONArray indices = json.getJSONArray("indices");
        return new HashtagEntity(json.getString("text"), indices.getInt(0), indices.getInt(1));
    }

    public String getText() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(text);
    }

    public static final Parcelable.Creator<HashtagEntity> CREATOR = new Parcelable.Creator<HashtagEntity>() {
        @Override
        public HashtagEntity createFromParcel(Parcel in) {
            return new HashtagEntity(in);
        }

        @Override
        public HashtagEntity[] newArray(int size) {
            return new HashtagEntity[size];
        }
    };
}
