/*
 * Base for tweet text entities: it holds start and end offsets and writes them first in a parcel.
 * Each subclass's parcel constructor must therefore call super(parcel) before reading its own
 * fields, and each subclass's writeToParcel must call super first.
 */
package com.galvibex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class TweetEntity implements Parcelable {
    protected int start;
    protected int end;

    public TweetEntity() {
    }

    protected TweetEntity(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public TweetEntity(Parcel parcel) {
        start = parcel.readInt();
        end = parcel.readInt();
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.start);
        out.writeInt(this.end);
    }

    /**
     * Returns 0 because no entity writes file descriptors into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
