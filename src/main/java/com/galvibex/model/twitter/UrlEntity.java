/*
 * Link entity holding a short url, a display url and an expanded url with text offsets. Its three
 * JSON readers handle failure differently: fromJsonString and fromJson print the error and return
 * null, while fromJsonPreferExpanded throws and, for a few listed hosts, uses the expanded url as
 * the link target. toJson writes the same keys that fromJson reads, so an entity can round-trip
 * through a string. The parcel methods carry the three strings after the offsets.
 */
package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlEntity extends TweetEntity {
    private String url;
    private String displayUrl;
    private String expandedUrl;

    /**
     * Substrings checked against the expanded url; a match makes fromJsonPreferExpanded use the
     * expanded url as url.
     */
    private static String[] knownHosts = {"youtube.com", "facebook.com", "instagr.am"};

    private UrlEntity() {
        super();
    }

    public UrlEntity(String url, String displayUrl, String expandedUrl, int startIndex, int endIndex) {
        super(startIndex, endIndex);
        this.url = url;
        this.displayUrl = displayUrl;
        this.expandedUrl = expandedUrl;
    }

    public UrlEntity(Parcel p) {
        super(p);
        url = p.readString();
        displayUrl = p.readString();
        expandedUrl = p.readString();
    }

    /**
     * Returns null when the string is not valid JSON or when fromJson itself fails, so callers
     * must check the result for null.
     */
    public static UrlEntity fromJsonString(String jsonString) {
        UrlEntity urlEntity = null;
        try {
            JSONObject obj = new JSONObject(jsonString);
            urlEntity = fromJson(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urlEntity;
    }

    /**
     * Any missing key or short indices array is caught here and makes the result null, discarding
     * the partly filled entity.
     */
    public static UrlEntity fromJson(JSONObject obj) {
        UrlEntity urlEntity = null;
        try {
            urlEntity = new UrlEntity();
            urlEntity.url = obj.getString("url");
            urlEntity.displayUrl = obj.getString("display_url");
            urlEntity.expandedUrl = obj.getString("expanded_url");

            JSONArray indices = obj.getJSONArray("indices");
            urlEntity.start = indices.getInt(0);
            urlEntity.end = indices.getInt(1);
        } catch (JSONException e) {
            e.printStackTrace();
            urlEntity = null;
        }
        return urlEntity;
    }

    /**
     * Uses the expanded url as the link target for known hosts.
     */
    public static UrlEntity fromJsonPreferExpanded(JSONObject obj) throws JSONException {
        UrlEntity urlEntity = new UrlEntity();
        urlEntity.expandedUrl = obj.getString("expanded_url");

        if (containsKnownHost(urlEntity.expandedUrl)) {
            urlEntity.url = obj.getString("expanded_url");
        } else {
            urlEntity.url = obj.getString("url");
        }
        urlEntity.displayUrl = obj.getString("display_url");

        JSONArray indices = obj.getJSONArray("indices");
        urlEntity.start = indices.getInt(0);
        urlEntity.end = indices.getInt(1);
        return urlEntity;
    }

    /**
     * This is a plain substring test, not a host comparison: it matches anywhere in the string and
     * returns at the first hit.
     */
    private static boolean containsKnownHost(String host) {
        boolean isContained = false;
        for (String h : knownHosts) {
            if (host.contains(h)) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    /**
     * Builds the object in the key layout fromJson expects, with indices as [start, end]. If a
     * JSONException occurs, it is printed and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("url", url);
            object.put("display_url", displayUrl);
            object.put("expanded_url", expandedUrl);
            JSONArray indices = new JSONArray();
            indices.put(start);
            indices.put(end);
            object.put("indices", indices);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public int getEnd() {
        return end;
    }

    @Override
    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(url);
        out.writeString(displayUrl);
        out.writeString(expandedUrl);
    }

    public static final Parcelable.Creator CREATOR = new UrlEntityCreator();
}
