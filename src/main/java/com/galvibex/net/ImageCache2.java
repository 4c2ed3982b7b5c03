/*
 * Keeps a disk directory for cached images, empties it at most once per day when init runs, and
 * turns image paths into MD5 hash strings. init sets the static application and path fields, and
 * stores the last wipe time in default shared preferences so the daily limit holds across
 * restarts.
 */
package com.galvibex.net;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.galvibex.net.image.ImageCache;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;

import java.io.File;

public class ImageCache2 {
    private static final String TAG = "WaaxImageCache";

    private static Application context;
    public static String IMAGE_CACHE_PATH = ImageCache.getDiskCacheDir(ImageCache2.context,"ImageCache2").getPath() + "/";


    private static final int LOAD_TRYOUTS = 2;
    /**
     * One day in milliseconds (86,400,000), the minimum gap between two wipes.
     */
    private static final long CLEANUP_PERIOD = DateUtils.DAY_IN_MILLIS; //ms
    private static long fileCacheLastCleanupTime = 0;

    /**
     * Exceptions thrown while deleting are caught and ignored so init goes on.
     */
    private static void deleteCache(Context context) {
        try {
            File f2 = new File(IMAGE_CACHE_PATH);
            if (f2.isDirectory())
                deleteDir(f2);

        } catch (Exception e) {
            
        }
    }

    /**
     * Deletes children before their parent, since File.delete only removes empty directories;
     * stops and returns false at the first entry it cannot delete.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    public static String getStringHash(String imagePath) {
        if (null == imagePath) {
            UCLogger.e(TAG, "imagePath is null, this is abnormal.");
            // A null path maps to this fixed name instead of a hash.
            return "FALLBACK_FILE";
        }

        return SimpleMD5.MD5(imagePath);
    }
    
    /**
     * Prepares image cache
     * 
     */
    public static void init(Application context) {
        if (context == null)
            throw new IllegalArgumentException("Context must not be null.");
        
        ImageCache2.context = context;
        IMAGE_CACHE_PATH = ImageCache.getDiskCacheDir(context,"ImageCache2").getPath() + "/";

        UCLogger.d(TAG, "Cache dir: " +IMAGE_CACHE_PATH);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();

        fileCacheLastCleanupTime = prefs.getLong("lastFileCacheCleanupTime", 0);

        // With no stored time the value is 0, so the gap equals the current epoch time and the
        // first init wipes the directory.
        if (now - fileCacheLastCleanupTime > CLEANUP_PERIOD) {
            UCLogger.d(TAG, "Cleaning cache...");
            ImageCache2.deleteCache(context);
            UCLogger.d(TAG, "cleanup done!");
            prefs.edit().putLong("lastFileCacheCleanupTime", now).commit();
        } else {
            UCLogger.d(TAG, "No need to clean cache for now.");
        }

    }

    public static String getCachePath() {
        return IMAGE_CACHE_PATH;
    }
}
