/*
 * Maps a percentage to one of thirteen display buckets: exact 0 and exact 100 get their own
 * buckets, each ten-point band between them gets one, and anything else falls into bucket 12.
 */
package com.valsalor.dvsdk.utils;

public class DisplayBucketsSelectorImpl implements BucketsSelector {

    /*
         0 | 1-9 | 10-19 | 20-29 | 30-39 | 40-49 | 50-59 | 60-69 | 70-79 | 80-89 | 90-99 | 100 | not defined
         0      1      2      3       4      5       6       7       8       9       10     11       12
     */
    @Override
    public int getBucket(float percents) {

        // The chain of checks covers every float, so the method always returns a value; -0.0f
        // equals 0 here and also gets bucket 0.
        if (percents == 0) {
            return 0;
        } else if (0 < percents && percents < 10) {
            return 1;
        } else if (10 <= percents && percents < 20) {
            return 2;
        } else if (20 <= percents && percents < 30) {
            return 3;
        } else if (30 <= percents && percents < 40) {
            return 4;
        } else if (40 <= percents && percents < 50) {
            return 5;
        } else if (50 <= percents && percents < 60) {
            return 6;
        } else if (60 <= percents && percents < 70) {
            return 7;
        } else if (70 <= percents && percents < 80) {
            return 8;
        } else if (80 <= percents && percents < 90) {
            return 9;
        } else if (90 <= percents && percents < 100) {
            return 10;
        } else if (percents == 100) {
            return 11;
        } else {
            return 12;
        }

    }
}
