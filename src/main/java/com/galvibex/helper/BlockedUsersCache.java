/*
 * Keeps one process-wide sorted array of blocked user ids fetched through TwitterApiWrapper and
 * answers membership checks from it. It refetches once the cache is older than ten minutes, or
 * after invalidate.
 */
package com.galvibex.helper;

import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.Arrays;

public class BlockedUsersCache {
    private static final String TAG = "BlockedUsersCache";
    /**
     * 1000 * 60 * 10 = 600000 ms, ten minutes.
     */
    private static final long CACHE_LIFETIME = 1000 * 60 * 10;

    private static long[] userCache;
    private static long lastCheck;

    public static boolean isBlocked(long user, TwitterApiWrapper twitter) {
        long currentTime = System.currentTimeMillis();
        boolean cacheExpired = (currentTime - lastCheck) > CACHE_LIFETIME;

        if (cacheExpired) {
            UCLogger.i(TAG, "Blocked user cache expired. Will update from server");
        }

        // lastCheck moves forward only when the fetched list is non-empty, so an empty list is
        // fetched again on every call.
        if (userCache == null || cacheExpired) {
            try {
                userCache = twitter.getBlocksIds(-1, true).getAllIds();
                if (userCache != null && userCache.length > 0) {
                    Arrays.sort(userCache);
                    lastCheck = System.currentTimeMillis();
                }
                UCLogger.i(TAG, "Got " + (userCache != null ? userCache.length : 0) + " ids!");
            } catch (TwitterException e) {
                UCLogger.e(TAG, "Can't update ids!");
                return false;
            }
        }
        if (userCache != null) {
            UCLogger.i(TAG, "Using cached ids.");
            // binarySearch needs a sorted array, which the refresh step provides.
            boolean blocked = Arrays.binarySearch(userCache, user) >= 0;
            UCLogger.i(TAG, "User blocked? " + blocked);
            return blocked;
        } else {
            return false;
        }
    }

    /**
     * With lastCheck at 0 the age check passes on the next isBlocked call, which forces a refetch.
     */
    public static void invalidate() {
        lastCheck = 0;
    }
}
