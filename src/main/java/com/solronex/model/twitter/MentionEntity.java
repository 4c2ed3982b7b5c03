package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user mentioned in the text (an item of "user_mentions"): the user's id and screen name.
 */
public class MentionEntity extends TweetEntity {

    private long id;
    private String screenName;

    private MentionEntity(long id, String screenName, int start, int end) {
        super(start, end);
        this.id = id;
        this.screenName = screenName;
    }

    protected MentionEntity(Parcel in) {
        super(in);
        id = in.readLong();
        screenName = in.readString();
    }

    /**
     * Needs "id", "screen_name" and "indices"; a missing key throws JSONException.
     */
    public static MentionEntity fromJSON(JSONObject json) throws JSONException {
        JSONArray indices = json.getJSONArray("indices");
        return new MentionEntity(json.getLong("id"), json.getString("screen_name"), indices.getInt(0), indices.getInt(1));
    }

    public long getId() {
        return id;
    }

    public String getScreenName() {
        return screenName;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(id);
        out.writeString(screenName);
    }

    public static final Parcelable.Creator<MentionEntity> CREATOR = new Parcelable.Creator<MentionEntity>() {
        @Override
        public MentionEntity createFromParcel(Parcel in) {
            return new MentionEntity(in);
        }

        @Override
        public MentionEntity[] newArray(int size) {
            return new MentionEntity[size];
        }
    };
}
