/*
 * Static helpers around Glide: a lazily created CustomLruCache exposed as the memory cache, a
 * lazily fetched Glide singleton, and downloadMedia, which copies an already-cached image to
 * shared storage. downloadMedia asks Glide for the bitmap from cache only, so nothing is fetched
 * from the network. When the bitmap arrives it is written as a JPEG named after a hash of the URL
 * and handed to the media scanner. The user gets a toast for success, an existing copy or failure.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.net.ImageCache2;

import java.io.File;
import java.io.FileOutputStream;

public class GlideTools {

    /**
     * Created on the first getCache call; both clearCache overloads go through that getter.
     */
    private static CustomLruCache lruCache;
    private static Glide glide;
    private static final int KEY_PADDING = 50;

    public static void clearCache(Context context) {
        // The context argument is unused; this clears the same cache as the no-argument overload.
        getCache().clearMemory();

    }

    public static void clearCache() {
        getCache().clearMemory();
    }

    public static void clear(Uri uri) {

    }


    public static void downloadMedia(final Context context, final String url) {

        glide = getGlide();
        // onlyRetrieveFromCache(true) means an image not already in Glide's caches never reaches
        // onResourceReady.
        Glide.with(context)
                .asBitmap().load(url).apply(new RequestOptions().onlyRetrieveFromCache(true)).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {

                if (resource != null) {

                    // Uses the external storage root when available, otherwise the
                    // DIRECTORY_DOWNLOADS name as the base path.
                    String storage = Environment.getExternalStorageDirectory() != null
                            ? Environment.getExternalStorageDirectory() + "" : Environment.DIRECTORY_DOWNLOADS;

                    String basePictureLocation = storage + "/Pictures/Ubersocial/";
                    File dir = new File(basePictureLocation);

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // Hashing the URL gives the same file name for the same image, which is how a
                    // repeat download is detected.
                    String hash = ImageCache2.getStringHash(url);

                    File copiedPic = new File(basePictureLocation + hash + ".jpg");

                    // A zero-length file left by an earlier failed write is not counted as a copy
                    // and gets written again.
                    if (copiedPic.exists() && copiedPic.length() > 0) {
                        Toast.makeText(context, CrashAvoidanceHelper.getString(context, R.string.dialog_error_already_copied), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        copiedPic.createNewFile();
                        FileOutputStream stream = new FileOutputStream(copiedPic);
                        try {
                            // Quality 85 sets the JPEG compression level.
                            resource.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                            stream.flush();
                        } finally {
                            stream.close();
                        }

                        // Scanning makes the new picture visible to gallery apps; the completion
                        // callback does nothing.
                        MediaScannerConnection.scanFile(context, new String[]{copiedPic.getPath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {

                                    public void onScanCompleted(String path, Uri uri) {

                                    }
                                });

                        Toast.makeText(context, CrashAvoidanceHelper.getString(context, R.string.dialog_copy_ok), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Any error while creating, writing or scanning is logged and reported by
                        // toast rather than thrown.
                        e.printStackTrace();
                        Log.e("GlideTools", "error copying file", e);
                        Toast.makeText(context, CrashAvoidanceHelper.getString(context, R.string.dialog_error_copy), Toast.LENGTH_SHORT).show();
                    }


                }
            }
        });

    }

    public static MemoryCache getCache() {
        if (lruCache == null) {
            // Built with CustomLruCache's context constructor, so its size is 30 MB.
            lruCache = new CustomLruCache(UberSocialApplication.getApp().getApplicationContext());
        }
        return lruCache;
    }

    public static Glide getGlide() {

        if (glide == null) {
            // Double-checked: the lock is taken only while glide is still null, and the second
            // check keeps a thread that waited on the lock from fetching it again.
            synchronized (GlideTools.class) {
                if (glide == null) {
                    glide = Glide.get(UberSocialApplication.getApp().getApplicationContext());
                }
            }
        }

        return glide;

    }

}
