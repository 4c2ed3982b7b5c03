package com.galvibex.fragments.base;

/**
 * Where a timeline was left: the time of its first visible item and how far that row was
 * scrolled off the top (its top in pixels, zero or negative).
 */
public class TimelineState {

    private final long timestamp;
    private final int yPos;

    public TimelineState(long timestamp, int yPos) {
        this.timestamp = timestamp;
        this.yPos = yPos;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getyPos() {
        return yPos;
    }
}
