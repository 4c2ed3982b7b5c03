/*
 * Parcelable record of one news post: author, message, several picture URLs, link details, comment
 * and like counts, creation time in milliseconds, type and story. stringToDate turns timestamp
 * strings into Dates and is shared with FacebookCommentModel. getStyledLinkDescription turns the
 * link fields into styled text for display. Parcel writing and reading walk all seventeen fields
 * in one fixed order, while setNewsModel copies only part of another instance.
 */
package com.galvibex.model.facebook;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FacebookNewsModel implements Parcelable {

	private static final String TAG = "com.uberbocial.FBNews";

	public static final String FACEBOOK_HOST = "http://graph.facebook.com/v2.7/";

	public static final String PROFILE_IMAGE_TYPE_SQUARE = "/picture?type=square";

	private String id;

	private String fromId;

	private String fromName;

	private String message;

	private String pictureUrl;

	private String thumbnailPictureUrl;

	private String normalPictureUrl;

	private String albumPictureUrl;

	private String link;

	private String linkName;

	private String linkDescription;

	private int commentsCount;

	private int likesCount;

	/**
	 * Milliseconds since the epoch, 0 until set.
	 */
	private long createdTime;

	private String type;

	private String linkCaption;

	private String story;

	public FacebookNewsModel() {

	}

	/**
	 * Used by CREATOR; starts from the empty constructor and then fills every field from the
	 * Parcel.
	 */
	public FacebookNewsModel(Parcel source) {
		this();
		readFromParcel(source);
	}

	/**
	 * Order must match writeToParcel field for field: eleven strings, two ints, one long, then
	 * three strings.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readString();
		fromId = in.readString();
		fromName = in.readString();
		message = in.readString();
		pictureUrl = in.readString();
		thumbnailPictureUrl = in.readString();
		normalPictureUrl = in.readString();
		albumPictureUrl = in.readString();
		link = in.readString();
		linkName = in.readString();
		linkDescription = in.readString();
		commentsCount = in.readInt();
		likesCount = in.readInt();
		createdTime = in.readLong();
		type = in.readString();
		linkCaption = in.readString();
		story = in.readString();
	}

	/**
	 * A new formatter is made on each call, so no formatter state is shared between callers. The
	 * pattern needs a date, a literal T, a time and a numeric zone offset such as +0000. On a
	 * ParseException or IllegalArgumentException the stack trace is printed and null is returned,
	 * so callers that call getTime on the result throw NullPointerException for bad input.
	 */
	public static Date stringToDate(String aDate) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		try {
			return format.parse(aDate);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds display text from up to two parts. A non-null linkName becomes the first line,
	 * colored and bold. Then linkDescription is added, or linkCaption only when the description is
	 * null. The whole result is then drawn at 80 percent size. For example, linkName Foo and
	 * linkDescription Bar give Foo, a newline, then Bar, with only the first line bold and
	 * colored.
	 */
	public SpannableStringBuilder getStyledLinkDescription(int textColor) {

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

		if (linkName != null) {
			SpannableString firstString = new SpannableString(linkName + "\n");
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(textColor);
			// Color and bold cover the trailing newline too, since the span runs to the full
			// length of firstString.
			firstString.setSpan(foregroundColorSpan, 0, firstString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			firstString.setSpan(boldSpan, 0, firstString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableStringBuilder.append(firstString);
		}
		if (linkDescription != null) {
			spannableStringBuilder.append(new SpannableString(linkDescription));
		}
		else if (linkCaption != null) {
			spannableStringBuilder.append(new SpannableString(linkCaption));
		}
		spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableStringBuilder;
	}

	/**
	 * Parses with stringToDate; a string that fails to parse makes getTime throw
	 * NullPointerException, and the old value is kept.
	 */
	public void setCreatedTime(String createdTime) {
		this.createdTime = stringToDate(createdTime).getTime();
	}

	/**
	 * Copies only the counts, time, ids, link, message and pictureUrl. fromName, the other picture
	 * URLs, link name, description and caption, type and story keep this instance's values.
	 */
	public void setNewsModel(FacebookNewsModel newsModel) {
		this.commentsCount = newsModel.commentsCount;
		this.createdTime = newsModel.createdTime;
		this.fromId = newsModel.fromId;
		this.id = newsModel.id;
		this.likesCount = newsModel.likesCount;
		this.link = newsModel.link;
		this.message = newsModel.message;
		this.pictureUrl = newsModel.pictureUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here defines the Parcel layout that readFromParcel reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(fromId);
		dest.writeString(fromName);
		dest.writeString(message);
		dest.writeString(pictureUrl);
		dest.writeString(thumbnailPictureUrl);
		dest.writeString(normalPictureUrl);
		dest.writeString(albumPictureUrl);
		dest.writeString(link);
		dest.writeString(linkName);
		dest.writeString(linkDescription);
		dest.writeInt(commentsCount);
		dest.writeInt(likesCount);
		dest.writeLong(createdTime);
		dest.writeString(type);
		dest.writeString(linkCaption);
		dest.writeString(story);
	}

	public static final Parcelable.Creator<FacebookNewsModel> CREATOR = new Parcelable.Creator<FacebookNewsModel>() {
		public FacebookNewsModel createFromParcel(Parcel in) {
			return new FacebookNewsModel(in);
		}

		public FacebookNewsModel[] newArray(int size) {
			return new FacebookNewsModel[size];
		}
	};

	public String getAlbumPictureUrl() {
		return albumPictureUrl;
	}

	/**
	 * Joins the author name and id with an underscore, for example Ann and 42 give Ann_42; a null
	 * field appears as the text null.
	 */
	public String getAvatarHash() {
		return fromName + '_' + fromId;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	/**
	 * Returns raw milliseconds, unlike the comment model, which wraps its time in a Date.
	 */
	public long getCreatedTime() {
		return createdTime;
	}

	public String getFromId() {
		return fromId;
	}

	public String getFromName() {
		return fromName;
	}

	public String getId() {
		return id;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public String getLink() {
		return link;
	}

	public String getLinkCaption() {
		return linkCaption;
	}

	public String getLinkDescription() {
		return linkDescription;
	}

	public String getLinkName() {
		return linkName;
	}

	public String getMessage() {
		return message;
	}

	public String getNormalPictureUrl() {
		return normalPictureUrl;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getStory() {
		return story;
	}

	public String getThumbnailPictureUrl() {
		return thumbnailPictureUrl;
	}

	public String getType() {
		return type;
	}

	public void setAlbumPictureUrl(String albumPictureUrl) {
		this.albumPictureUrl = albumPictureUrl;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setLinkCaption(String linkCaption) {
		this.linkCaption = linkCaption;
	}

	public void setLinkDescription(String linkDescription) {
		this.linkDescription = linkDescription;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNormalPictureUrl(String normalPictureUrl) {
		this.normalPictureUrl = normalPictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public void setStory(String story) {
		this.story = story;
	}

	public void setThumbnailPictureUrl(String thumbnailPictureUrl) {
		this.thumbnailPictureUrl = thumbnailPictureUrl;
	}

	public void setType(String type) {
		this.type = type;
	}
}
