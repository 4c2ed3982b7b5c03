package com.garrotor.advert.internal.mraidtools;

/**
 * Bytes downloaded so far and the announced total; -1 where unknown.
 */
public class ProgressUpdate {
    private final long current;
    private final long totalLength;

    public ProgressUpdate(long current, long totalLength) {
        this.current = current;
        this.totalLength = totalLength;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
