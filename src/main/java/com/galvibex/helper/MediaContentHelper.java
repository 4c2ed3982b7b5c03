/*
 * Works with media that arrives as Android content or file URIs. It derives a file name, an
 * extension and a MIME type, decides whether a URI holds a picture, copies the bytes into a new
 * timestamped file on external storage, and shows short error toasts. createMediaFile is the main
 * path: it calls getFileName, then getFileExtension, then streams the content into the new file.
 * The methods keep no state of their own, and resolver access goes through the object returned by
 * UberSocialApplication.getApp().
 */
package com.galvibex.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.galvibex.UberSocialApplication;
import com.solronex.helper.UCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.jsoup.helper.StringUtil;

public class MediaContentHelper
{
    private static final String PIC_PREFIX = "pic_shot_";
    private static final String VIDEO_PREFIX = "video_shot_";

    private static final String PIC_FILE_EXTENSION_JPG = ".jpg";
    private static final String PIC_FILE_EXTENSION_PNG = ".png";
    private static final String PIC_FILE_EXTENSION_WEBP = ".webp";
    private static final String PIC_FILE_EXTENSION_GIF = ".gif";
    private static final String VIDEO_FILE_EXTENSION_MP4 = ".mp4";

    private static final String VIDEO_FILE_FORMAT_MP4 = "mp4";
    private static final String VIDEO_FILE_FORMAT_3GP = "3gp";
    private static final String VIDEO_FILE_FORMAT_MKV = "mkv";
    private static final String VIDEO_FILE_FORMAT_GIF = "gif";

    /**
     * Gives one of two forms. It returns the bare "gif" when the URI's mime_type query parameter
     * contains "gif". Otherwise it returns a suffix that keeps its leading dot, taken from the
     * file name or from the media-kind default. For example, a URI with ?mime_type=image/gif gives
     * "gif" whatever the name; with no parameter, isVideo false and "photo.png" give ".png", and a
     * null name gives ".jpg" without logging.
     */
    public static String getFileExtension(Uri uri, boolean isVideo, String filename)
    {
        if (uri != null)
        {
            String isGif = uri.getQueryParameter(MediaStore.MediaColumns.MIME_TYPE);
            if (!StringUtil.isBlank(isGif) && isGif.contains("gif")) return "gif";
        }
        String result = isVideo ? VIDEO_FILE_EXTENSION_MP4 : PIC_FILE_EXTENSION_JPG;
        if (filename == null) return result;
        // Takes everything from the last dot on. For example, "clip.mp4" gives ".mp4". A name
        // without a dot keeps the default for the media kind.
        int index = filename.lastIndexOf(".");
        if (index != -1)
        {
            result = filename.substring(index, filename.length());
        }
        UCLogger.d(MediaContentHelper.class.getSimpleName(), "getFileExtension isVideo: " + isVideo + ", filename: " + filename + ", extension: " + result);
        return result;
    }

    /**
     * Takes DISPLAY_NAME from the first row the content resolver returns for the URI and
     * lowercases it. If there is no row, no such column or a null value, it falls back to the text
     * after the last '/' of the URI path. Returns null for a null URI or when neither source
     * yields a name.
     */
    public static String getFileName(Uri uri)
    {
        UCLogger.d(MediaContentHelper.class.getSimpleName(), "getFileName uri = " + uri);
        if (uri == null) return null;
        String mediaFileName = null;
        Cursor cursor = UberSocialApplication.getApp().getContentResolver().query(uri, null, null, null, null);
        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (index == -1)
                {
                    UCLogger.e(MediaContentHelper.class.getSimpleName(), "Column index of display name is -1.");
                }
                else
                {
                    String displayName = cursor.getString(index);
                    mediaFileName = displayName;
                    if (mediaFileName != null)
                    {
                        mediaFileName = mediaFileName.toLowerCase();
                    }
                }
            }
            else
            {
                UCLogger.e(MediaContentHelper.class.getSimpleName(), "Cursor of content resolver query couldn't move to first. Uri = " + uri);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        if (mediaFileName == null)
        {
            // This fallback name is not lowercased. For example, path "/storage/Pics/IMG_1.JPG"
            // gives "IMG_1.JPG", while a path with no '/' leaves the name null.
            String path = uri.getPath();
            if (path != null)
            {
                int index = path.lastIndexOf('/');
                if (index != -1)
                {
                    mediaFileName = path.substring(index + 1);
                }
            }
        }

        return mediaFileName;
    }

    /**
     * Maps a URI to a File without touching storage. A file URI becomes its own path, and a
     * content URI becomes parentDir joined with its last path segment. Any other scheme, a missing
     * scheme or a missing segment gives null. For example, a content URI ending in /media/42 with
     * parent /x gives /x/42.
     */
    private static File getMediaFileByUri(Uri uri, File parentDir)
    {
        UCLogger.d(MediaContentHelper.class.getSimpleName(), "getMediaFileByUri uri: " + uri + ", parent dir: " + parentDir);
        if (uri == null || uri.getScheme() == null) return null;

        File mediaFile = null;
        if (uri.getScheme().equals("file"))
        {
            mediaFile = new File(uri.getPath());
        }
        else if (uri.getScheme().equals("content"))
        {
            String filename = uri.getLastPathSegment();

            if (filename != null)
            {
                if (parentDir == null) return null;
                mediaFile = new File(parentDir, filename);
            }
        }
        UCLogger.d(MediaContentHelper.class.getSimpleName(), "getMediaFileByUri URI: " + uri + ", FILE: " + (mediaFile != null ? mediaFile.getAbsolutePath() : null));
        return mediaFile;
    }

    public static String getMimeType(Uri uri)
    {
        UCLogger.d(MediaContentHelper.class.getSimpleName(), "getMimeType uri: " + uri);
        if (uri == null) return null;
        String mimeType;
        if (uri.getScheme().equals("content"))
        {
            mimeType = UberSocialApplication.getApp().getBaseContext().getContentResolver().getType(uri);
        }
        else
        {
            String files = uri.toString();
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(files.toLowerCase());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Decides in two stages. First the lowercased last path segment is searched anywhere for the
     * picture prefix or a picture extension, so "pic_shot_9.jpg" is accepted without reading the
     * cursor. Otherwise the MIME type in the first cursor row must begin with "image/": a segment
     * "42" whose row holds "image/png" gives true, while "video/mp4" or an empty cursor gives
     * false. The query runs before both stages, so each exit closes the cursor.
     */
    public static boolean isPhotoFormat(Activity activity, Uri contentUri)
    {
        boolean result = false;
        String[] projection = { MediaStore.Images.Media.MIME_TYPE };
        Cursor cursor = activity.getContentResolver().query(contentUri, projection, null, null, null);

        String path = null;
        if (contentUri != null)
        {
            path = contentUri.getLastPathSegment();
            if ((path != null) && (path.length() > 0))
            {
                String lowerPath = path.toLowerCase();
                if (lowerPath.contains(PIC_PREFIX) || lowerPath.contains(PIC_FILE_EXTENSION_JPG) || lowerPath.contains(PIC_FILE_EXTENSION_PNG) || lowerPath.contains(PIC_FILE_EXTENSION_GIF) || lowerPath.contains(PIC_FILE_EXTENSION_WEBP)) result = true;
            }
        }

        UCLogger.d(MediaContentHelper.class.getSimpleName(), "===> isPhotoFormat: result = " + result + ", path = " + path + ", contentUri = " + contentUri + ", cursor = " + cursor);
        if (result)
        {
            if (cursor != null) cursor.close();
            return result;
        }
        String mimeType = null;
        if (cursor != null)
        {
            final int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(projection[0]) : -1;
            if (columnIndex >= 0)
            {
                mimeType = cursor.getString(columnIndex);
            }
            cursor.close();
            result = (mimeType != null) && (mimeType.startsWith("image/"));
        }
        UCLogger.d(MediaContentHelper.class.getSimpleName(), "===> isPhotoFormat: result = " + result + ", mimeType = " + mimeType);
        return result;
    }


    public static void showFileFormatError()
    {
        showFileFormatError(null);
    }

    /**
     * A null message falls back to the generic text. The toast uses the application's base
     * context, so no Activity is needed.
     */
    public static void showFileFormatError(String errorMessage)
    {
        String error = errorMessage == null ? "file not supported" : errorMessage;
        Toast.makeText(UberSocialApplication.getApp().getBaseContext(), error, Toast.LENGTH_SHORT).show();
    }


    /**
     * Copies the URI's content into a new file in the Pictures/Ubersocial folder under external
     * storage and returns that file, already flushed and closed. The name joins the media-kind
     * prefix, the current time in milliseconds and the derived extension. A SecurityException is
     * logged and rethrown; any other failure is logged and ends in a null result.
     */
    public static File createMediaFile(Uri uri, boolean isVideoMedia) throws SecurityException
    {
        UCLogger.d(MediaContentHelper.class.getSimpleName(), "createMediaFile Uri: " + uri + ", isVideo: " + isVideoMedia);
        if (uri == null) return null;
        String mediaFileName = getFileName(uri);
        UCLogger.d(MediaContentHelper.class.getSimpleName(), "createMediaFile mediaFileName: " + mediaFileName);

        InputStream is = null;
        OutputStream out = null;
        try
        {
            ContentResolver resolver = UberSocialApplication.getApp().getContentResolver();
            is = resolver.openInputStream(uri);

            String prefix = isVideoMedia ? VIDEO_PREFIX : PIC_PREFIX;
            String extension = getFileExtension(uri, isVideoMedia, mediaFileName);
            // Removing the dot lets both extension forms join the same way. For example, at time
            // 1234 a video named "clip.mkv" gives "video_shot_1234.mkv", and a gif URI picked as a
            // picture gives "pic_shot_1234.gif".
            String filename = prefix + String.valueOf(System.currentTimeMillis()) + "." + extension.replace(".", "");
            // When getExternalStorageDirectory returns null, the DIRECTORY_DOWNLOADS name string
            // is used instead, giving a relative path.
            final String mediaDirName = (Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory() :
                Environment.DIRECTORY_DOWNLOADS) + "/Pictures/Ubersocial/";
            File mediaDirectory = new File(mediaDirName);
            // The mkdirs result is ignored. If the folder still doesn't exist, opening the output
            // stream throws and the method returns null.
            if (!mediaDirectory.exists())
            {
                mediaDirectory.mkdirs();
            }
            File file = new File(mediaDirectory, filename);
            UCLogger.d(MediaContentHelper.class.getSimpleName(), "A temporary media file is created: " + file.getAbsolutePath());
            out = new FileOutputStream(file);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Each pass writes only the len bytes just read, so a short final read adds no stale
            // buffer bytes. A return of -1 marks the end of the input.
            while ((len =is.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
            UCLogger.d(MediaContentHelper.class.getSimpleName(), "A temporary file '" + file.getAbsolutePath() + "' is created.");

            // The finally block runs before the caller receives this File, so the copy is complete
            // on return.
            return file;
        }
        catch (Exception e)
        {
            UCLogger.e(MediaContentHelper.class.getSimpleName(), e.getMessage(), e);
            if (e instanceof SecurityException)
            {
                throw (SecurityException)e;
            }
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (out != null)
                {
                    out.flush();
                    out.close();
                }
            }
            catch (Exception e)
            {
                UCLogger.e(MediaContentHelper.class.getSimpleName(), e.getMessage(), e);
            }
        }
        return null;
    }


    /**
     * Resolves against the Ubersocial folder inside the public Pictures directory. A content URI
     * then maps to a file named by its last path segment there, whether or not that file exists.
     */
    public static File getMediaFileByUri(Uri uri)
    {
        UCLogger.d(MediaContentHelper.class.getSimpleName(), "getMediaFileByUri " + " uri: " + uri);
        if (uri == null) return null;
        return getMediaFileByUri(uri, new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Ubersocial"));
    }


    /**
     * Returns only a file name with no directory: the picture prefix, the current time in
     * milliseconds and ".jpg".
     */
    public static String getImageFilePath()
    {
        return PIC_PREFIX + System.currentTimeMillis() + PIC_FILE_EXTENSION_JPG;
    }

    public static String getVideoFilePath()
    {
        return VIDEO_PREFIX + System.currentTimeMillis() + VIDEO_FILE_EXTENSION_MP4;
    }

    public static void showAttachFileError()
    {
        String error = "video error";
        Toast.makeText(UberSocialApplication.getApp().getBaseContext(), error, Toast.LENGTH_SHORT).show();
    }

    public static void showTwitterVideoFormatError()
    {
        String error = "video format error";
        Toast.makeText(UberSocialApplication.getApp().getBaseContext(), error, Toast.LENGTH_LONG).show();
    }

    public static void showVideoGifError()
    {
        String error = "gif error";
        Toast.makeText(UberSocialApplication.getApp().getBaseContext(), error, Toast.LENGTH_LONG).show();
    }

}
