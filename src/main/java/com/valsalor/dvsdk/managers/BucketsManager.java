package com.valsalor.dvsdk.managers;

/**
 * Interface for buckets manager
 */
public interface BucketsManager {

    /**The buckets types*/
    enum BucketsType {
        /**The display buckets type*/DisplayBuckets,
        /**The first quartile video buckets type*/FirstQuartileVideoBuckets,
        /**The middle quartile video buckets type*/MidQuartileVideoBuckets,
        /**The third quartile video buckets type*/ThirdQuartileVideoBuckets,
        /**The complete video buckets type*/CompleteVideoBuckets,
        /**The volume changed buckets type*/VolumeChangedBuckets,
        /**The duration changed buckets type*/DurationChangedBuckets;

        /**
         * Maps 0 to 6 to the constants in declaration order. The switch is explicit, so reordering
         * the constants changes ordinal() but not this mapping.
         */
        public static BucketsType fromInteger(int x) {
            switch(x) {
                case 0:
                    return DisplayBuckets;
                case 1:
                    return FirstQuartileVideoBuckets;
                case 2:
                    return MidQuartileVideoBuckets;
                case 3:
                    return ThirdQuartileVideoBuckets;
                case 4:
                    return CompleteVideoBuckets;
                case 5:
                    return VolumeChangedBuckets;
                case 6:
                    return DurationChangedBuckets;
            }
            // Any other value, including negatives, falls back to DisplayBuckets rather than
            // throwing, so an unknown code is treated as display buckets.
            return DisplayBuckets;
        }
    }

    /**The minimum viewability percentage of the ad area (IAB)*/
    float IAB_MINIMUM_VIEWABILITY_PERCENTAGE = 50f;

    /**
     * Send buckets entry.
     * @param viewId The view id.
     * @param type The buckets type.
     * @param _viewabilityPercentage The viewability percentage.
     */
    public void sendBuckets(int viewId, BucketsType type, String _viewabilityPercentage);

    /**
     * Inserts the specified bucket to the appropriate bucketed dataset.
     * @return true iff the specified duration has been successfully inserted into the respected bucket entry, and false otherwise.
     */
    public boolean recordBuckets(float measuredTime, boolean isVisible, int minimumViewabilityPercentage);

    /**
     * Calculates total accumulation for landscape orientation.
     * @return totalLandscapeAccumulation
     */
    public long getTotalLandscapeAccumulation();

    /**
     * Calculates total accumulation for portrait orientation.
     * @return totalPortraitAccumulation
     */
    public long getTotalPortraitAccumulation();

    /**
     * Calculates viewable accumulation for landscape orientation.
     * @return viewableLandscapeAccumulation
     */
    public long getViewableLandscapeAccumulation();

    /**
     * Calculates viewable accumulation for portrait orientation.
     * @return viewablePortraitAccumulation
     */
    public long getViewablePortraitAccumulation();
}
