/*
 * Mention entity: a screen name and a display name with the offsets of the mention in the tweet
 * text, created from JSON or from a parcel.
 */
package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MentionEntity extends TweetEntity implements Parcelable {

    private String screenName;
    private String name;

    protected MentionEntity(String screenName, String name, int start, int end) {
        super(start, end);
        this.screenName = screenName;
        this.name = name;
    }

    /**
     * Reads screenName and then name after the base offsets, the same order writeToParcel writes
     * them.
     */
    public MentionEntity(Parcel parcel) {
        super(parcel);
        this.screenName = parcel.readString();
        this.name = parcel.readString();
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads "name" before "screen_name" but passes screenName first, because the constructor's
     * order is (screenName, name, start, end). Any missing key throws JSONException; indices [0,
     * 8] give start 0 and end 8.
     */
    public static MentionEntity fromJson(JSONObject obj) throws JSONException {
        String name = obj.getString("name");
        String screenName = obj.getString("screen_name");

        JSONArray indices = obj.getJSONArray("indices");
        int startIndex = indices.getInt(0);
        int endIndex = indices.getInt(1);
        return new MentionEntity(screenName, name, startIndex, endIndex);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(this.screenName);
        out.writeString(this.name);
    }

    public static final Parcelable.Creator CREATOR = new MentionEntityCreator();
}
