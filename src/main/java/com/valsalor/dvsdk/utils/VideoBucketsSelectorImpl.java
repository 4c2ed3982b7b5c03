package com.valsalor.dvsdk.utils;

/**
 * Maps a percentage to one of the 7 video bucket indexes, per the table below.
 */
public class VideoBucketsSelectorImpl implements BucketsSelector {

    /*
         0 | 1-24 | 25-49 | 50-74 | 75-99 | 100 | not defined
         0     1      2       3       4      5        6
     */
    @Override
    public int getBucket(float percents) {
        if (percents == 0) {
            return 0;
        } else if (0 < percents && percents < 25) {
            return 1;
        } else if (25 <= percents && percents < 50) {
            return 2;
        } else if (50 <= percents && percents < 75) {
            return 3;
        } else if (75 <= percents && percents < 100) {
            return 4;
        } else if (percents == 100) {
            return 5;
        } else {
            return 6;
        }
    }
}
