/*
 * Parcelable comment record holding an id, the author's id and name, the message text and the
 * creation time in milliseconds. The setters return this so a comment can be built in one chained
 * expression. setCreatedTime(String) uses FacebookNewsModel.stringToDate to parse a timestamp
 * string. Parcel writing and reading go through the same five fields in the same order.
 */
package com.galvibex.model.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FacebookCommentModel implements Parcelable {

	private String id;

	private String fromId;

	private String fromName;

	private String message;

	/**
	 * Milliseconds since the epoch; stays 0 until a setter or a Parcel sets it.
	 */
	private long createdTime;

	public FacebookCommentModel() {

	}

	/**
	 * Used by CREATOR to rebuild a comment from a Parcel.
	 */
	public FacebookCommentModel(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the contract with readFromParcel: four strings, then the long.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(fromId);
		dest.writeString(fromName);
		dest.writeString(message);
		dest.writeLong(createdTime);
	}

	/**
	 * Must read fields in the exact order writeToParcel wrote them, or values land in the wrong
	 * fields.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readString();
		fromId = in.readString();
		fromName = in.readString();
		message = in.readString();
		createdTime = in.readLong();
	}

	public static final Parcelable.Creator<FacebookCommentModel> CREATOR = new Parcelable.Creator<FacebookCommentModel>() {
		public FacebookCommentModel createFromParcel(Parcel in) {
			return new FacebookCommentModel(in);
		}

		public FacebookCommentModel[] newArray(int size) {
			return new FacebookCommentModel[size];
		}
	};

	/**
	 * Builds a new Date on each call from the stored milliseconds, so a comment never given a time
	 * returns the epoch.
	 */
	public Date getCreatedTime() {
		return new Date(createdTime);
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

	public String getMessage() {
		return message;
	}

	public FacebookCommentModel setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
		return this;
	}

	/**
	 * If the string does not match the format, stringToDate returns null and the getTime call
	 * throws NullPointerException, leaving createdTime unchanged.
	 */
	public FacebookCommentModel setCreatedTime(String createdTime) {
		this.createdTime = FacebookNewsModel.stringToDate(createdTime).getTime();
		return this;
	}

	public FacebookCommentModel setFromId(String fromId) {
		this.fromId = fromId;
		return this;
	}

	public FacebookCommentModel setFromName(String fromName) {
		this.fromName = fromName;
		return this;
	}

	public FacebookCommentModel setId(String id) {
		this.id = id;
		return this;
	}

	public FacebookCommentModel setMessage(String message) {
		this.message = message;
		return this;
	}
}
