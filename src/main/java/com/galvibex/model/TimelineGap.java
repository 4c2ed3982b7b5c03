/*
 * Timeline entry built on CommunicationEntity that stands for a gap, carrying an account id, a tag
 * and a loading flag. Its Parcel round trip writes and reads the superclass data and then
 * accountId only, so an instance rebuilt from a Parcel has a null tag and isLoading false.
 */
package com.galvibex.model;

import android.os.Parcel;

import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.ui.StringUrlSpan;

public class TimelineGap extends CommunicationEntity {

	private long accountId;
	private String tag;
	private boolean isLoading = false;

	public TimelineGap(long id, String tag, long position, long accountId) {
		// The superclass gets a StringUrlSpan made from an empty string and null as its content.
		super(id, position, new StringUrlSpan("", null));
		this.accountId = accountId;
		this.tag = tag;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(accountId);
	}

	/**
	 * Reads in the same order writeToParcel writes: the superclass fields first, then accountId.
	 */
	public TimelineGap(Parcel source) {
		super(source);
		accountId = source.readLong();
	}

	public long getAccountId() {
		return accountId;
	}

	public String getTag() {
		return tag;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void setLoading(boolean loading) {
		isLoading = loading;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
