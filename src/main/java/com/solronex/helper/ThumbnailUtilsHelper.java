package com.solronex.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Makes smaller copies of bitmaps. The source is never returned or recycled, so callers may
 * recycle it once they have a thumbnail.
 */
public class ThumbnailUtilsHelper {

    /**
     * A copy scaled to the given height with the source's proportions, e.g. 400x200 to height 100
     * gives 200x100. Null when the source already has that height, or when there is no source or
     * no memory for the copy: callers then show the source itself.
     */
    public static Bitmap createProportionalThumbnail(Bitmap source, int height) {
        if (source == null || height <= 0 || source.getHeight() <= 0 || source.getHeight() == height) return null;
        int width = Math.max(1, Math.round(source.getWidth() * (float) height / source.getHeight()));
        return draw(source, width, height, (float) height / source.getHeight(), 0, 0);
    }

    /**
     * A copy of exactly width x height: the source is scaled to cover that size and the overlap
     * cut off evenly on both sides, e.g. 400x200 to 50x50 shows the middle 200x200. Null when
     * there is no source or no memory.
     */
    public static Bitmap createTumbnail(Bitmap source, int width, int height) {
        if (source == null || width <= 0 || height <= 0 || source.getWidth() <= 0 || source.getHeight() <= 0) return null;
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        return draw(source, width, height, scale, (width - source.getWidth() * scale) / 2, (height - source.getHeight() * scale) / 2);
    }

    private static Bitmap draw(Bitmap source, int width, int height, float scale, float dx, float dy) {
        try {
            Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);
            new Canvas(thumbnail).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            return thumbnail;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
