package com.galvibex.net.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the image caches keep their files on disk.
 */
public class ImageCache {

    /**
     * The folder uniqueName in the app's cache: on external storage when it is mounted, else in
     * the internal cache. Without a context (before the application is up) it is the app's
     * folder on external storage. The folder is created if it is missing.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = null;
        if (context != null) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheDir = context.getExternalCacheDir();
            }
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
        } else {
            cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.galvibex/cache");
        }
        File dir = new File(cacheDir, uniqueName);
        dir.mkdirs();
        return dir;
    }
}
