package com.solronex.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.galvibex.UberSocialApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds the file, media store id and rotation behind an image or video the user picked, and
 * checks videos against Twitter's upload limits.
 */
public class MediaContentHelper {

    /** Codes given to MediaHandlerListener.fail. */
    private static final int ERROR_VIDEO_RESOLUTION = 1;
    private static final int ERROR_VIDEO_SIZE = 2;
    private static final int ERROR_VIDEO_DURATION = 3;
    private static final int ERROR_UNREADABLE = 4;
    private static final int ERROR_VIDEO_MINIMUM_RESOLUTION = 5;

    public interface MediaHandlerListener {
        /**
         * @param id       the media store id, -1 when there is none
         * @param rotation degrees to turn the image upright, 0 when unknown
         */
        void result(Uri uri, String path, int id, int rotation, boolean isVideo);

        void fail(int cause);
    }

    /**
     * Length in milliseconds, size in pixels and bytes.
     */
    public static class VideoInfo {
        private final long duration;
        private final long width;
        private final long height;
        private final long size;

        VideoInfo(long duration, long width, long height, long size) {
            this.duration = duration;
            this.width = width;
            this.height = height;
            this.size = size;
        }

        public long getDuration() {
            return duration;
        }

        public long getWidth() {
            return width;
        }

        public long getHeight() {
            return height;
        }

        public long getSize() {
            return size;
        }
    }

    public static void handleMediaSelection(Uri uri, String[] projection, boolean isVideo, Context context, MediaHandlerListener listener) {
        handleMediaSelection(uri, projection, isVideo, context, listener, null);
    }

    /**
     * Reports the picked media to listener.result, or the reason it cannot be used to
     * listener.fail. projection names the column holding the file path first; the MIME type, id
     * and orientation columns are read when it names them. A file: uri is its own path. When the
     * provider gives no path, the content is copied into the cache directory under a name ending
     * in fileSuffix (".gif" keeps a GIF a GIF; null gives ".mp4" for videos, ".jpg" otherwise).
     * The media counts as a video when isVideo is set or its MIME type is video/*. A video must be
     * under 30 s (else fail 3), under 15 MB (else 2), at most 1280x1024 (else 1) and at least
     * 32x32 (else 5, which wins over the others); one whose size cannot be read passes. Media
     * that cannot be read fails with 4.
     */
    public static void handleMediaSelection(Uri uri, String[] projection, boolean isVideo, Context context,
                                            MediaHandlerListener listener, String fileSuffix) {
        String path = null;
        String mimeType = null;
        int id = -1;
        int rotation = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                path = uri.getPath();
            } else {
                Cursor cursor = resolver.query(uri, projection, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int pathColumn = cursor.getColumnIndex(projection[0]);
                            int mimeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                            int idColumn = cursor.getColumnIndex(BaseColumns._ID);
                            int orientationColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                            if (pathColumn != -1) path = cursor.getString(pathColumn);
                            if (mimeColumn != -1) mimeType = cursor.getString(mimeColumn);
                            if (idColumn != -1 && !cursor.isNull(idColumn)) id = cursor.getInt(idColumn);
                            if (orientationColumn != -1) rotation = cursor.getInt(orientationColumn);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            if (mimeType == null) mimeType = getMimeType(context, uri);
            boolean video = isVideo || (mimeType != null && mimeType.startsWith("video/"));

            if (path == null) {
                String suffix = fileSuffix != null ? fileSuffix : (video ? ".mp4" : ".jpg");
                path = copyToCache(context, uri, suffix);
            }

            if (video) {
                VideoInfo info = null;
                try {
                    info = retriveVideoDurationFromVideo(path);
                } catch (Exception e) {
                    UCLogger.e("MediaContentHelper", "cannot read video " + path, e);
                }
                int error = info == null ? -1 : checkVideoLimits(info);
                if (error != -1) {
                    listener.fail(error);
                    return;
                }
            }
            listener.result(uri, path, id, rotation, video);
        } catch (Exception e) {
            UCLogger.e("MediaContentHelper", "cannot read " + uri, e);
            listener.fail(ERROR_UNREADABLE);
        }
    }

    private static int checkVideoLimits(VideoInfo info) {
        if (info.getWidth() < 32 || info.getHeight() < 32) return ERROR_VIDEO_MINIMUM_RESOLUTION;
        if (info.getSize() >= 15728640) return ERROR_VIDEO_SIZE;
        if (info.getWidth() > 1280 || info.getHeight() > 1024) return ERROR_VIDEO_RESOLUTION;
        if (info.getDuration() >= 30000) return ERROR_VIDEO_DURATION;
        return -1;
    }

    private static String copyToCache(Context context, Uri uri, String suffix) throws Exception {
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + suffix);
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException(uri.toString());
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * The length, size in pixels and bytes of a video given by file path or content: uri.
     */
    public static VideoInfo retriveVideoDurationFromVideo(String video) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            long size;
            Uri uri = Uri.parse(video);
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                Context context = UberSocialApplication.getApp();
                retriever.setDataSource(context, uri);
                AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                size = descriptor.getLength();
                descriptor.close();
            } else {
                retriever.setDataSource(video);
                size = new File(video).length();
            }
            return new VideoInfo(
                    Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)),
                    Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                    Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)),
                    size);
        } finally {
            retriever.release();
        }
    }

    /**
     * Whether the document comes from Dropbox's document provider.
     */
    public static boolean isDropBoxDriveDocument(Uri uri) {
        String authority = uri.getAuthority();
        return authority != null && authority.contains("dropbox");
    }

    public static boolean isVideo(Context context, Uri uri) {
        String mimeType = getMimeType(context, uri);
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * From the content provider, or from the file name's extension.
     */
    private static String getMimeType(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType;
    }
}
