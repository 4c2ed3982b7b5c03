/*
 * Shows a profile image from the on-disk image cache and falls back to ImageCache.getImage when
 * the cached file is missing, empty or stale. The loading placeholder is set first and set again
 * whenever display fails.
 */
package com.galvibex.helper;

import android.net.Uri;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvibex.R;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.ImageCache;

import java.io.File;

public class AvatarLoadingHelper {
    private static final String TAG = AvatarLoadingHelper.class.getSimpleName();

    /**
     * localPath is resolved against the image cache directory, and imagePath is passed on to
     * ImageCache as the image's source.
     */
    public static void loadProfileImage(BaseAdapter adapter, ImageView imageView, String localPath, final String imagePath) {

        final NetworkManager mNetworkManager = NetworkManager.getInstance();

        imageView.setImageResource(R.drawable.ic_avatar_loading);

        File f = new File(UberSocialPreferences.getImageCachePath() + localPath);
        if (f.exists() && f.length() > 0) {
            try {
                imageView.setImageURI(Uri.parse(UberSocialPreferences.getImageCachePath() + f.getName()));

                // cached profile images are reloaded once they are older than this
                long refreshInterval = 10200000L;
                // now holds the cutoff, not the current time: 10200000 ms is 170 minutes, so a
                // file last modified more than 2 h 50 min ago is fetched again while the cached
                // copy stays on screen.
                long now = System.currentTimeMillis() - refreshInterval;

                if (f.lastModified() < now) {
                    ImageCache.getImage(adapter, imageView, UberSocialPreferences.getImageCachePath() + localPath, imagePath, 72, false, true, mNetworkManager.isNetworkAvailable());
                }
            } catch (Exception e) {
                System.gc();
                e.printStackTrace();
                imageView.setImageResource(R.drawable.ic_avatar_loading);
            } catch (OutOfMemoryError e) {
                System.gc();
                e.printStackTrace();
                imageView.setImageResource(R.drawable.ic_avatar_loading);
            }
        } else {

            // no usable cached copy, so load the image
            if (!ImageCache.getImage(adapter, imageView, UberSocialPreferences.getImageCachePath() + localPath, imagePath, 72, false, true, mNetworkManager.isNetworkAvailable())) {
                // When getImage returns false, the placeholder is set again.
                imageView.setImageResource(R.drawable.ic_avatar_loading);
            }
        }
    }
}
