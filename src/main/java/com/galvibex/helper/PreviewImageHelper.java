/*
 * Turns links from several image-hosting services into pairs of thumbnail and full-size URLs,
 * tests whether a link points at a supported image, and prepares local images by decoding them
 * down-sampled, rotating them per EXIF and saving bitmaps into the app's external cache.
 * getImagePreview reads the EXIF rotation first, computes a power-of-two sample size from a
 * bounds-only decode, decodes, then hands the bitmap to correctOrientation. The methods are static
 * and share no mutable state; the only shared object is the empty RemoteImage returned when no
 * host matches.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Helper class dealing with image handling
 */
public class PreviewImageHelper {

    /**
     * Returned for a null link, a non-positive size or a link no branch rewrites; both its URLs
     * are empty strings rather than null.
     */
    public static final RemoteImage EMPTY_REMOTE_IMAGE = new RemoteImage("", "");

    /* Checks if external storage is available for read and write */
    public static boolean externalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        // Only MEDIA_MOUNTED sets both flags; a read-only mount sets just the readable one and any
        // other state leaves both false, so a true result means writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        return (mExternalStorageAvailable) && (mExternalStorageWriteable);
    }

    /**
     * The first matching prefix branch wins and returns at once; prefixes are compared exactly, so
     * another scheme or host spelling falls through to the empty image. size must be positive even
     * though only one branch puts it into a URL.
     */
    public static RemoteImage getPreviewImage(String message, int size) {
        if (message == null)
            return EMPTY_REMOTE_IMAGE;
        if (size <= 0)
            return EMPTY_REMOTE_IMAGE;

        String imageUrl = null;
        if (message.startsWith("http://twitpic.com/")) {
            // 19 is the length of the matched prefix, so imageUrl is the id after the host, and
            // both URLs are rebuilt from that id.
            imageUrl = message.substring(19);
            message = "http://twitpic.com/show/mini/" + imageUrl;

            String originalMessage = "http://twitpic.com/show/large/" + imageUrl;
            return new RemoteImage(message, originalMessage);
        } else if (message.startsWith("http://www.twitpic.com/")) {
            // 23 is the length of the longer www prefix; the same rewrite as the branch above
            // follows.
            imageUrl = message.substring(23);
            message = "http://twitpic.com/show/mini/" + imageUrl;

            String originalMessage = "http://twitpic.com/show/large/" + imageUrl;
            return new RemoteImage(message, originalMessage);
        } else if (message.startsWith("http://mypict.me/")) {
            imageUrl = message.substring(29);
            message = "http://mypict.me/getthumb.php?id=" + imageUrl;

            // Only this branch uses size, passing it as a query parameter of the full-size URL.
            String originalMessage = "http://mypict.me/getthumb.php?id=" + imageUrl + "&size=" + size;
            return new RemoteImage(message, originalMessage);
        } else if (message.startsWith("http://yfrog.com/")) {
            message += ".th.jpg";

            // The suffix added above is seven characters long, so cutting seven from the end
            // restores the original link before the full-size suffix is appended.
            String originalMessage = message.substring(0, (message.length() - 7)) + ":iphone";
            return new RemoteImage(message, originalMessage);
        } else if (message.startsWith("http://twitvid.com/")) {
            message += ":thumb";

            // Preview and full image share one URL.
            return new RemoteImage(message, message);
        } else if (message.startsWith("http://mobypicture.com/") || message.startsWith("http://moby.to/")) {
            // The whole link is URL-encoded into a query parameter; the two requests differ only
            // in the requested size.
            String thumb = "http://api.mobypicture.com?t=" + URLEncoder.encode(message) + "&s=thumbnail&k=YOUR_MOBYPICTURE_API_KEY&format=plain";

            String originalMessage = "http://api.mobypicture.com?t=" + URLEncoder.encode(message) + "&s=medium&k=YOUR_MOBYPICTURE_API_KEY&format=plain";
            return new RemoteImage(thumb, originalMessage);
        } else if (message.startsWith("http://tweetpho.to/ ")) {
            // Built before message is reassigned, otherwise the full-size URL would be appended to
            // the thumbnail URL.
            String orginalImage = message + "/medium";
            message = message + "/thumb";

            return new RemoteImage(message, orginalImage);
        } else if (message.startsWith("http://pic.gd/") ||
                message.startsWith("http://www.pic.gd/") ||
                message.startsWith("http://tweetphoto.com/") ||
                message.startsWith("http://dev.tweetphoto.com/") ||
                message.startsWith("http://plixi.com/p/ ") ||
                message.startsWith("http://lockerz.com/s/ ") ||
                message.startsWith("http://uat.nonprodlockerz.com/s/")
                ) {

            // The original link is appended as is; only the size parameter differs between the two
            // URLs.
            String thumb = "http://pic.gd//imagefromurl?size=thumbnail& url=" + message;

            String orginalImage = "http://pic.gd//imagefromurl?size=mobile& url=" + message;
            return new RemoteImage(thumb, orginalImage);
        } else if (message.startsWith("http://flic.kr/p/")) {
            // 17 is the prefix length; the id gets an _s suffix for the preview and an _m suffix
            // for the full image.
            imageUrl = message.substring(17);
            message = "http://flic.kr/p/img/" + imageUrl + "_s.jpg";

            String originalMessage = "http://flic.kr/p/img/" + imageUrl + "_m.jpg";
            return new RemoteImage(message, originalMessage);
        } else if (message.startsWith("http://twitgoo.com/")) {
            // Computed before message is reassigned, so both URLs extend the original link.
            String originalMessage = message + "/img";
            message = message + "/thumb";

            return new RemoteImage(message, originalMessage);
        } else if (message.startsWith("http://twitsnap.com/")) {
            // 20 is the prefix length; the id goes under different path segments for preview and
            // full image.
            imageUrl = message.substring(20);
            message = "http://twitsnap.com/mini/" + imageUrl;
            String originalMessage = "http://twitsnap.com/snap/" + imageUrl;
            return new RemoteImage(message, originalMessage);
        } else if (message.startsWith("http://i.imgur.com/")) {
            imageUrl = message.substring(19);
            // Requires a dot after the first character, otherwise this branch falls through to the
            // empty image; lastIndexOf splits at the final dot.
            if (imageUrl != null && imageUrl.length() > 0 && imageUrl.lastIndexOf('.') > 0) {
                int startPosition = imageUrl.lastIndexOf('.');
                String name = imageUrl.substring(0, startPosition);
                String ext = imageUrl.substring(startPosition);
                // For the id abc.png, name is abc and ext is .png, giving abcs.png for the preview
                // and abcm.png for the full image.
                message = "http://i.imgur.com/" + name + "s" + ext;

                String originalMessage = "http://i.imgur.com/" + name + "m" + ext;
                return new RemoteImage(message, originalMessage);
            }
        } else if (message.startsWith("http://instagr.am/p/")) {
            // Computed before message is reassigned, so both query strings are appended to the
            // original link.
            String originalMessage = message + "media/?size=l";
            message = message + "media/?size=t";

            return new RemoteImage(message, originalMessage);
        }
        // Reached when no prefix matches or the id branch finds no usable dot.
        return EMPTY_REMOTE_IMAGE;
    }

    /*
     * Check if url is a link to a picture
     */
    public static boolean isPicture(String url) {
        // url must be non-null since startsWith is called on it directly. The prefix set differs
        // from getPreviewImage's, so true here does not promise a non-empty RemoteImage.
        if (url.startsWith("http://twitpic.com/")) return true;
        if (url.startsWith("http://mypict.me/")) return true;
        if (url.startsWith("http://yfrog.com/")) return true;
        if (url.startsWith("http://api.mobypicture.com")) return true;
        if (url.startsWith("http://twitvid.com/")) return true;
        if (url.startsWith("http://pic.gd/") ||
                url.startsWith("http://www.pic.gd/") ||
                url.startsWith("http://tweetphoto.com/") ||
                url.startsWith("http://tweetpho.to/ ") ||
                url.startsWith("http://dev.tweetphoto.com/") ||
                url.startsWith("http://plixi.com/p/ ") ||
                url.startsWith("http://lockerz.com/s/ ") ||
                url.startsWith("http://uat.nonprodlockerz.com/s/")
                ) {
            return true;
        }
        if (url.startsWith("http://twitsnap.com/")) return true;
        if (url.startsWith("http://flic.kr/p/")) return true;
        if (url.startsWith("http://twitgoo.com/")) return true;
        if (url.startsWith("http://i.imgur.com/")) return true;
        if (url.startsWith("http://instagr.am/p/")) return true;

        return false;
    }

    /**
     * Tests the same prefix group that isPicture accepts as one block; url must be non-null.
     */
    public static boolean isPlixi(String url) {
        return url.startsWith("http://pic.gd/") ||
                url.startsWith("http://www.pic.gd/") ||
                url.startsWith("http://tweetphoto.com/") ||
                url.startsWith("http://tweetpho.to/ ") ||
                url.startsWith("http://dev.tweetphoto.com/") ||
                url.startsWith("http://plixi.com/p/ ") ||
                url.startsWith("http://lockerz.com/s/ ") ||
                url.startsWith("http://uat.nonprodlockerz.com/s/");
    }

    /**
     * Returns null for a null path, a file that cannot be opened, an I/O failure or running out of
     * memory; once the descriptor is open it is closed on every path.
     */
    public static Bitmap getImagePreview(Activity context, String filePath, int maxsize) {
        try {
            // EXIF is read through the path string itself, so a path the EXIF reader cannot open
            // yields 0 and no rotation.
            int orientation = filePath != null ? getImageOrientation(filePath) : 0;

            ParcelFileDescriptor pFileDesc = null;
            if (filePath != null) {
                try {
                    if (context != null && context.getContentResolver() != null) {
                        // The path is first treated as a URI for the content resolver; a missing
                        // file there is not fatal and leads to the plain-file fallback below.
                        pFileDesc = context.getContentResolver().openFileDescriptor(Uri.parse(filePath), "r");
                    }

                } catch (FileNotFoundException e) {
                    pFileDesc = null;
                }

                if (pFileDesc == null) {
                    File file = new File(filePath);
                    // Opening as a plain file can throw FileNotFoundException, which the outer
                    // IOException handler turns into null.
                    pFileDesc = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The sample size comes from a bounds-only decode of the same descriptor; an
                    // inSampleSize of 4 decodes about 1/16 of the pixels.
                    options.inSampleSize = getSampleSize(pFileDesc, maxsize);
                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pFileDesc.getFileDescriptor(), null, options);
                    if (bitmap != null) {
                        if (orientation != 0) {
                            // correctOrientation may recycle the decoded bitmap, so only the
                            // bitmap it returns is kept.
                            bitmap = correctOrientation(bitmap, orientation);
                        }
                    }
                    return bitmap;
                } finally {
                    try {
                        pFileDesc.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException e) {
            return null;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so decode or rotation running out of
            // memory needs this separate catch.
            return null;
        }
        return null;
    }

    /**
     * Returns 0 for a null URL or a null or empty cursor, otherwise the orientation column of the
     * first row; the cursor is closed in the catch and again in finally, each guarded by isClosed.
     */
    @SuppressWarnings("deprecation")
    private static int getRotation(Activity context, String sUrl) {
        int rotation = 0;
        if (sUrl != null) {
            Cursor cursor = context.managedQuery(Uri.parse(sUrl), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    cursor.moveToFirst();
                    rotation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                } catch (IllegalStateException e) {
                    if (!cursor.isClosed()) {
                        try {
                            cursor.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } finally {
                    if (!cursor.isClosed()) {
                        try {
                            cursor.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return rotation;
    }

    /**
     * Reads the rotation in degrees from the image's EXIF orientation tag
     */
    public static int getImageOrientation(String filePath) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotation values map to degrees; normal, flipped, transposed or
            // missing tags and any read failure give 0.
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return orientation;
    }

    /**
     * Rotates the bitmap, recycling the original if a new one was created
     *
     * @param bmp         - image bitmap
     * @param orientation - to rotate it properly
     * @return - the rotated bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap correctOrientation(Bitmap bmp, int orientation) throws OutOfMemoryError {
        // Zero needs no work, and returning early keeps the caller's bitmap from being recycled.
        if (orientation == 0) {
            return bmp;
        }
        Matrix m = new Matrix();

        m.postRotate(orientation);

        // createBitmap can return the source itself, so the original is recycled only when a
        // distinct bitmap came back; callers must then stop using bmp.
        Bitmap nBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        if (nBmp != bmp) {
            bmp.recycle();
        }

        return nBmp;
    }

    /**
     * Get sample size for decoding the image
     *
     * @param pDesc   - descriptor of the image
     * @param maxSize - of image
     * @return sample size
     * @throws IOException IOException
     */
    public static int getSampleSize(ParcelFileDescriptor pDesc, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(pDesc.getFileDescriptor(), null, options);


        int o = options.outWidth;
        if (options.outHeight > o) {
            o = options.outHeight;
        }

        int scale = 1;
        if (maxSize > 0) {
            // Halves the longer side until it fits while doubling the scale, so the result is a
            // power of two: 3000x2000 with maxSize 800 goes 3000 to 1500 (2) to 750 (4), giving 4.
            // A non-positive maxSize or unreadable bounds give 1.
            while (o > maxSize) {
                o /= 2;
                scale *= 2;
            }
        }
        return scale;
    }

    /**
     * Holds a preview URL and a full-size URL; with private constructors and no setters, only the
     * outer class builds instances and they do not change afterwards.
     */
    public static class RemoteImage {
        private String previewUrl;
        private String fullImageUrl;

        /**
         * Leaves both URLs null.
         */
        private RemoteImage() {
        }

        private RemoteImage(String previewUrl, String fullImageUrl) {
            this.previewUrl = previewUrl;
            this.fullImageUrl = fullImageUrl;
        }

        public String getFullImageUrl() {
            return fullImageUrl;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }
    }

    /**
     * Save bitmap as temporary image to be used as the app's attachment
     * @param image Bitmap to save
     * @param fileName (with or without extension) of the file that will be saved
     * @param format JPEG or PNG. Without an extension, JPEG adds .jpg and anything else adds .png
     * @param context Context used to get the temporary storage
     * @return the file's path. If a problem occurred, null is returned.
     */
    public static String saveBitmapInTemporaryStorage(Bitmap image, String fileName, Bitmap.CompressFormat format, @NonNull Context context ){
        // Stays null unless compression reports success, so any failed precondition or exception
        // returns null.
        String status = null;
        FileOutputStream fos = null;

        // Nothing is written without a bitmap, a format, a non-empty name and writable external
        // storage.
        if(image != null && format != null &&
                fileName != null && !fileName.equals("") &&
                externalStorageAvailable()){

            fileName = fileName.toLowerCase();
            // The name is lowercased first and the test looks for .jpg or .png anywhere in it, not
            // only at the end; Shot with PNG becomes shot.png.
            if( fileName.indexOf(".jpg") == -1 &&
                fileName.indexOf(".png") == -1){
                String ext = (format == Bitmap.CompressFormat.JPEG) ? ".jpg" : ".png";
                fileName += ext;
            }

            File folder = context.getExternalCacheDir();
            // Goes into the app's external cache directory under the given name, replacing any
            // file already there.
            File attachment = new File(folder, fileName);
            try{
                fos = new FileOutputStream(attachment);
                // Quality 100 asks for maximum JPEG quality; PNG is lossless and ignores it.
                if (image.compress(format, 100, fos)) {
                    status = attachment.getPath();
                }
            }
            catch(Exception e){
            }
            finally {
                // Closed in finally so the stream is released whether compression succeeded,
                // failed or threw.
                if(fos != null){
                    try {
                        fos.close();
                        fos = null;
                    } catch (IOException e) {
                    }
                }
            }
        }

        return status;
    }
}
