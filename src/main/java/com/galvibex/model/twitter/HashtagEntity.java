/*
 * Hashtag entity: the tag text plus its start and end offsets, built from a JSON object or a
 * parcel and written back to a parcel.
 */
package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashtagEntity extends TweetEntity implements Parcelable {
    private String text;

    protected HashtagEntity(String text, int start, int end) {
        super(start, end);
        this.text = text;
    }

    /**
     * The base offsets are read first and then the text, matching the order writeToParcel uses.
     */
    public HashtagEntity(Parcel parcel) {
        super(parcel);
        this.text = parcel.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Requires a "text" string and an "indices" array whose first two ints become start and end;
     * text "android" with indices [10, 18] gives start 10 and end 18. A missing key or a short
     * array throws JSONException.
     */
    public static HashtagEntity fromJson(JSONObject obj) throws JSONException {
        String text = obj.getString("text");

        JSONArray indices = obj.getJSONArray("indices");
        int startIndex = indices.getInt(0);
        int endIndex = indices.getInt(1);
        return new HashtagEntity(text, startIndex, endIndex);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(this.text);
    }

    public static final Parcelable.Creator CREATOR = new HashtagEntityCreator();

}
