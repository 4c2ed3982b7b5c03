/*
 * Uploads a photo to Twitter's media endpoint through the app's signed API client and returns the
 * media_id from the JSON reply. Images other than .gif files are decoded and saved as a temporary
 * JPEG, raising the sample size step by step until the file fits the maximum size set in
 * preferences. A .gif path is sent as the original file. The progress callback divides by the
 * totalSize field, which uploadPhoto sets before the request starts, and any temporary JPEG is
 * deleted after the request whether or not it succeeded.
 */
package com.galvibex.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.galvibex.image.PhotoProvider;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class NativeImage extends PhotoProvider
{

    public static final String NATIVE_UPLOAD_URL = "https://upload.twitter.com/1.1/media/upload.json";
    private static final String OLD_API_URL = "upload.twitter.com/1";
    private static final String POST_URL = "/media/upload";

    private static String TAG = "NativeImage";

    /**
     * Byte length of the file being sent; it starts at 1 and is replaced by the chosen file's
     * length before the upload.
     */
    long totalSize = 1;

    public NativeImage(TwitterAccount acc, int size)
    {

        super(acc, size);

    }

    /**
     * Returns the media_id field as a string; invalid JSON or a missing field becomes a
     * TwitterException that wraps the cause.
     */
    @Override
    public String parseResponse(String response) throws TwitterException
    {
        try
        {
            JSONObject jsonObj = new JSONObject(response);
            return jsonObj.getString("media_id");
        }
        catch (Exception e)
        {
            throw new TwitterException(e);
        }
    }

    /**
     * Delegates with geotagging off, zero coordinates, an empty provider and an accuracy of -1.
     */
    @Override
    public String uploadPhoto(TwitterAccount twitterAcct, String photoPath, Activity callingActivity, UberSocialPreferences prefs, Handler innerHandler,
            String status, Map<String, String> paramStatus, OnPhotoUploadListener onPhotoUploadListener) throws TwitterException, IOException
    {
        return this.uploadPhoto(twitterAcct, photoPath, callingActivity, prefs, innerHandler, status, paramStatus, onPhotoUploadListener, false, 0, 0, "", -1);
    }

    @Override
    public String uploadPhoto(TwitterAccount twitterAcct, String photoPath, Activity callingActivity, UberSocialPreferences prefs, Handler innerHandler,
            String status, Map<String, String> paramStatus, OnPhotoUploadListener onPhotoUploadListener, boolean shouldAttachGeo, double lat, double lon,
            String provider, long accuracy) throws TwitterException, IOException
    {

        File f = null;
        if (onPhotoUploadListener != null)
        {
            onPhotoUploadListener.onProgress(0);
        }

        UberSocialApplication app = (UberSocialApplication) callingActivity.getApplication();
        UberSocialPreferences mPrefs = app.getPrefs();

        // A value of 0 or less turns off the size check in the loop below.
        long maxSize = mPrefs.getMaximumNativeImageUploadSize();

        boolean needsCompress = true;
        long oldByteCount = 0;
        int sampleSize = sampleMode;
        // the file that is sent: the compressed temporary file, or the original gif
        File uploadFile = null;
        // Each pass decodes the photo again at sampleSize and saves a new JPEG; continue skips the
        // exit flag while the file is still too large. Example with a 3,000,000-byte limit: a
        // 5,000,000-byte file raises sampleSize by one, and a 2,500,000-byte retry is accepted. If
        // two passes in a row produce the same byte count, the loop ends even when the file is
        // still over the limit.
        while (needsCompress)
        {
            if (!photoPath.endsWith(".gif"))
            {
                try
                {
                    Bitmap bm = PhotoProvider.getBitmapToPost(callingActivity, photoPath, sampleSize);
                    UCLogger.d(TAG, "compressing image...");

                    if (bm == null)
                    {
                        throw new TwitterException("Image preprocessing failed.");
                    }
                    f = PhotoProvider.saveBitmapToTemporaryJPGFile(callingActivity, bm);

                    long fByteCount = f.length();
                    if (maxSize > 0 && fByteCount > maxSize && oldByteCount != fByteCount)
                    {
                        oldByteCount = fByteCount;
                        sampleSize += 1;
                        continue;
                    }
                    uploadFile = f;
                }
                catch (OutOfMemoryError e)
                {
                    UCLogger.e(TAG, "", e);
                    throw new TwitterException(e.getMessage());
                }
            }
            else
            {
                uploadFile = new File(photoPath.replace("file://", ""));
            }
            needsCompress = false;
        }

        totalSize = uploadFile.length();
        UCLogger.d(TAG, "Total Size determined: " + totalSize);
        String response;
        HttpTransport.HttpReturnCode mCode = new HttpTransport.HttpReturnCode();
        ProgressListener pl = new ProgressListener()
        {

            @Override
            public void transferred(long num)
            {

                if (onPhotoUploadListener != null)
                {
                    // Percent of totalSize sent so far: 1,000 of 4,000 bytes gives 25.
                    onPhotoUploadListener.onProgress((int) ((float) num / (float) totalSize * 100));
                }
            }

        };

        try
        {
            // The cached client sends the signed multipart POST with the file in the media part,
            // and mCode receives the return code.
            response = UberSocialApplication.getApp().getCachedApi().getTwitterApi()
                    .signedHttpPostFileMultipart(NativeImage.NATIVE_UPLOAD_URL, null, null, uploadFile, "media", "image/jpeg", mCode, pl);

            if (onPhotoUploadListener != null)
            {
                onPhotoUploadListener.onProgress(100);
                onPhotoUploadListener.onPhotoUploadComplete("");
            }
        }
        finally
        {
            // Only a temporary JPEG is deleted; an exception from the request still propagates
            // after this cleanup.
            if (f != null)
                f.delete();
        }

        return parseResponse(response);
    }

    @Override
    public String getServiceDomainName()
    {
        return "pic.twitter.com";
    }

    @Override
    public String getServiceName()
    {
        return "twitter";
    }

    /**
     * OAuth replies are parsed the same way as plain ones.
     */
    @Override
    public String parseResponseOAUTH(String response) throws TwitterException
    {

        return this.parseResponse(response);
    }
}
