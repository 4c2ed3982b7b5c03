package com.solronex.model;

/**
 * A stretch of an account's timeline that has not been loaded, as stored between the tweets that
 * border it: prev is the side loaded last (the newer tweets, moved down as the gap is filled),
 * next the older tweets below it. timeline is the tag the gap is stored and shown under.
 */
public class Gap {

    private final long accountId;
    private String timeline;
    private long prevId;
    private long prevTimestamp;
    private final long nextId;
    private final long nextTimestamp;

    public Gap(long accountId, String timeline, long prevId, long prevTimestamp, long nextId, long nextTimestamp) {
        this.accountId = accountId;
        this.timeline = timeline;
        this.prevId = prevId;
        this.prevTimestamp = prevTimestamp;
        this.nextId = nextId;
        this.nextTimestamp = nextTimestamp;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getTimeline() {
        return timeline;
    }

    public void setTimeline(String timeline) {
        this.timeline = timeline;
    }

    public long getPrevId() {
        return prevId;
    }

    public void setPrevId(long prevId) {
        this.prevId = prevId;
    }

    public long getPrevTimestamp() {
        return prevTimestamp;
    }

    public void setPrevTimestamp(long prevTimestamp) {
        this.prevTimestamp = prevTimestamp;
    }

    public long getNextId() {
        return nextId;
    }

    public long getNextTimestamp() {
        return nextTimestamp;
    }
}
