/*
 * Holds the paging state for one gap entry in a timeline: a cursor string, a max id and a loading
 * flag, on top of the id and timestamp kept by the base entity. The cursor and the loading flag
 * can be changed after construction, so a list can mark the gap busy and update where to resume.
 */
package com.galvibex.fragments.base;

import android.os.Parcel;

import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.ui.StringUrlSpan;

/**
 * Entry marking a gap in a timeline.
 */
public class TimelineGap extends CommunicationEntity {

    private String cursor;

    private long   maxId;

    private boolean loading = false;

    public TimelineGap(long tweetId, String cursor, long timestamp, long normalizedValue) {
        super(tweetId, timestamp, new StringUrlSpan("", null));
        this.maxId = normalizedValue;
        this.cursor = cursor;
    }

    /**
     * Reads the base fields and then maxId, in the order writeToParcel writes them. The cursor is
     * not read, so a gap rebuilt from a parcel has a null cursor and loading set to false.
     */
    public TimelineGap(Parcel parcel) {
        super(parcel);
        maxId = parcel.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(maxId);
    }

    public long getMaxId() {
        return maxId;
    }

    public void setMaxId(long maxId) {
        this.maxId = maxId;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public String getCursor() {
        return cursor;
    }
}
