package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the entities Twitter marks in a tweet's text: the range start..end it covers, its type
 * (media types are set by MediaEntity) and the id of the tweet or message that owns it.
 * Subclasses call super(parcel) and super.writeToParcel first, since these fields lead the parcel.
 */
public abstract class TweetEntity implements Parcelable {

    protected int start;
    protected int end;
    protected int type;
    private long ownerId;

    protected TweetEntity() {
    }

    protected TweetEntity(int start, int end) {
        this.start = start;
        this.end = end;
    }

    protected TweetEntity(Parcel in) {
        start = in.readInt();
        end = in.readInt();
        type = in.readInt();
        ownerId = in.readLong();
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getType() {
        return type;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(start);
        out.writeInt(end);
        out.writeInt(type);
        out.writeLong(ownerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
