/*
 * Builds a media model for an image chosen for upload. In the background it makes a display-sized
 * preview bitmap, saves it as a PNG in temporary storage and derives a small thumbnail. When steps
 * fail it falls back to decoding the original content URI or to the system micro thumbnail. The
 * callback is marked busy in onPreExecute and freed in onPostExecute, which passes on only results
 * that have a full path. The activity is held weakly and supplies display metrics, the content
 * resolver and the context for saving; a missing or finishing activity yields no result.
 */
package com.galvibex.async;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.galvibex.SendTweet;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.PreviewImageHelper;
import com.galvibex.ui.ImageCache;
import com.solronex.async.AsyncTask;
import com.solronex.helper.ThumbnailUtilsHelper;
import com.solronex.helper.UCLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class GetImagePreviewAsyncTask extends AsyncTask<String, Integer, SendTweet.MediaModel> {
    public static final String TAG = GetImagePreviewAsyncTask.class.getSimpleName();
    /**
     * Held strongly, unlike the activity; setCallback swaps it, and onPostExecute uses whichever
     * callback is set when it runs.
     */
    private GetImagePreviewAsyncTaskCallback callback;
    private WeakReference<Activity> activityReference;

    /**
     * GetImagePreviewAsyncTask constructor
     *
     * @param callback - the callback of the task
     * @param activity - the activity the preview is created for
     */
    public GetImagePreviewAsyncTask(GetImagePreviewAsyncTaskCallback callback, Activity activity) {
        this.callback = callback;
        this.activityReference = new WeakReference<Activity>(activity);
    }

    /**
     * Determines what filter preview dimension to generate, based on the current display density
     *
     * @param activity - the current activity
     * @return - the calculated preview size
     */
    private int determineFilterPreviewSizeForCurrentDisplaySize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int previewSize;
        // Example: a medium-density screen gets 480, a low-density one 320, and every other
        // density, including high and above, 640.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            previewSize = 480;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            previewSize = 320;
        } else {
            previewSize = 640;
        }

        return previewSize;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.setPreviewBusy(true);
        }
    }

    @Override
    protected SendTweet.MediaModel doInBackground(String... image) {
        // Arguments are positional: full image path, orientation, chooser id as a number, and the
        // original image URI string; only the first is required.
        if (image == null || image.length < 1) {
            return null;
        }
        Activity activity = activityReference.get();
        if(activity==null || activity.isFinishing()){
            return null;
        }

        String fullImagePath = (image != null && image.length > 0 && image[0] != null) ? image[0] : null;
        // Non-numeric strings at index 1 or 2 make Integer.valueOf throw NumberFormatException on
        // the background thread.
        Integer imageOrientation = (image != null && image.length > 1 && image[1] != null) ? Integer.valueOf(image[1]) : 0;
        // -1 means no chooser id was given, which later rules out the system thumbnail fallback.
        Integer imageChooserId = (image != null && image.length > 2 && image[2] != null) ? Integer.valueOf(image[2]) : -1;
        String originalImagePath = (image != null && image.length > 3 && image[3] != null) ? image[3] : null;
        Uri uri = null;
        if (originalImagePath != null) {
            uri = Uri.parse(originalImagePath);
        }

        Bitmap filteredBitmap = PreviewImageHelper.getImagePreview(activity, fullImagePath, determineFilterPreviewSizeForCurrentDisplaySize(activity));
        if (filteredBitmap == null) {
            // no preview available, fall back to decoding the original image
            try {
                if (uri != null) {
                    filteredBitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                }
            } catch (FileNotFoundException e) {
                UCLogger.e(TAG, "", e);
            } catch (IOException e) {
                UCLogger.e(TAG, "", e);
            }
            if (filteredBitmap == null) {
                return null;
            }
        }
        boolean createdFilteredPreviewOnTheFly = false;
        // The saved preview is keyed by a hash of the full image path; a null return means saving
        // failed.
        String previewPath = PreviewImageHelper.saveBitmapInTemporaryStorage(filteredBitmap, ImageCache.getStringHash(fullImagePath), Bitmap.CompressFormat.PNG, activity
                .getBaseContext());
        if (previewPath == null) {
            createdFilteredPreviewOnTheFly = true;
        }

        Bitmap smallThumbnail;

        if (createdFilteredPreviewOnTheFly) {
            // saving the preview failed, use the system thumbnail and the full image path instead
            filteredBitmap.recycle();
            // With a chooser id, the micro thumbnail comes from MediaStore and the full image path
            // takes the place of the preview path; without one, both stay null.
            if (imageChooserId != -1) {
                smallThumbnail = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
                        imageChooserId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                previewPath = fullImagePath;
            } else {
                smallThumbnail = null;
                previewPath = null;
            }
        } else {
            // The larger preview is recycled only once a thumbnail exists; if thumbnail creation
            // returns null, the preview bitmap itself serves as the thumbnail and must not be
            // recycled.
            smallThumbnail = ThumbnailUtilsHelper.createProportionalThumbnail(filteredBitmap, 100);
            if (smallThumbnail != null) {
                filteredBitmap.recycle();
            } else {
                smallThumbnail = filteredBitmap;
            }
        }

        // The GIF flag is also set whenever saving the preview failed, not only for paths ending
        // in .gif.
        boolean isGif = (fullImagePath != null && fullImagePath.endsWith(".gif")) || (originalImagePath != null && originalImagePath.endsWith(".gif")) || createdFilteredPreviewOnTheFly;
        SendTweet.MediaModel filteredModel = new SendTweet.MediaModel(uri,//uri
                fullImagePath,//full path
                smallThumbnail, //bitmap or thumbnail
                previewPath, //saved preview path, full path or null
                isGif,//gif
                false);//new

        ImagePreviewHelper.deleteFilteredPreviewFromStorage(filteredModel);

        return filteredModel;
    }

    @Override
    protected void onPostExecute(SendTweet.MediaModel result) {
        super.onPostExecute(result);
        // Busy is cleared even for a null result, so the caller is not left waiting.
        if (callback != null) {
            callback.setPreviewBusy(false);
            // A result without a full path is dropped without any callback.
            if (result != null && result.getFullPath() != null) {
                callback.addPreviewMediaForUpload(result);
            }
        }
    }

    public void setCallback(GetImagePreviewAsyncTaskCallback callback) {
        this.callback = callback;
    }

    public interface GetImagePreviewAsyncTaskCallback {
        void setPreviewBusy(boolean busy);

        void addPreviewMediaForUpload(SendTweet.MediaModel mediaModel);
    }
}
