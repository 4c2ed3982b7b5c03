/*
 * Represents a media link found in a tweet: five strings (media, display, expanded and short URL,
 * and type) on top of the start and stop indices kept by TweetEntity. An instance is built by
 * fromJson from a JSON object or by the Parcel constructor. writeToParcel writes the superclass
 * fields and then the five strings in exactly the order the Parcel constructor reads them back, so
 * the two must change together.
 */
package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvibex.model.twitter.TweetEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaUrlEntity extends TweetEntity
{
	private String mediaUrl;
	private String displayUrl;
	private String expandedUrl;
	private String type;
	private String url;

    private MediaUrlEntity() {
        super();
    }

	public MediaUrlEntity(String url, String mediaUrl, String displayUrl, String expandedUrl, String type, int startIndex, int stopIndex)
	{
		super(startIndex, stopIndex);
		this.mediaUrl = mediaUrl;
		this.displayUrl = displayUrl;
		this.expandedUrl = expandedUrl;
		this.type = type;
		this.url = url;
	}

    /**
	 * Helper constructor, used by the Parcel mechanism
	 */
	public MediaUrlEntity(Parcel in)
	{
		// The superclass reads its fields first, which matches super.writeToParcel running first
		// on the writing side.
		super(in);
		mediaUrl = in.readString();
		displayUrl = in.readString();
		expandedUrl = in.readString();
		type = in.readString();
		url = in.readString();
	}

	public String getMediaUrl()
	{
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl)
	{
		this.mediaUrl = mediaUrl;
	}

	public String getDisplayUrl()
	{
		return displayUrl;
	}

	public void setDisplayUrl(String displayUrl)
	{
		this.displayUrl = displayUrl;
	}

	public String getExpandedUrl()
	{
		return expandedUrl;
	}

	public void setExpandedUrl(String expandedUrl)
	{
		this.expandedUrl = expandedUrl;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// This write order must stay the same as the read order in the Parcel constructor.
		super.writeToParcel(out, flags);
		out.writeString(this.mediaUrl);
		out.writeString(this.displayUrl);
		out.writeString(this.expandedUrl);
		out.writeString(this.type);
		out.writeString(this.url);
	}

    public static MediaUrlEntity fromJson(JSONObject json) throws JSONException {
		// getString throws JSONException when any of these keys is missing, so one absent field
		// fails the whole entity.
		String mediaUrl = json.getString("media_url");
		String displayUrl = json.getString("display_url");
		String expandedUrl = json.getString("expanded_url");
		String type = json.getString("type");
		String url = json.getString("url");
		JSONArray indices = json.getJSONArray("indices");
		// The first element of indices is the start and the second is the stop; for example [10,
		// 33] gives start 10 and stop 33.
		int startIndex = indices.getInt(0);
		int stopIndex = indices.getInt(1);

		// The constructor takes url first, which is not the order in which the fields were read
		// above.
		return new MediaUrlEntity(url, mediaUrl, displayUrl, expandedUrl, type, startIndex, stopIndex);
	}

	//Parcelable CREATOR to create MediaUrlEntities from Parcels
    public static final Parcelable.Creator CREATOR = new MediaUrlEntityCreator();
}
