package com.valsalor.dvsdk.utils;

/**
 * Maps a viewability percentage to the index of its bucket.
 */
public interface BucketsSelector {
    int getBucket(float percents);
}
