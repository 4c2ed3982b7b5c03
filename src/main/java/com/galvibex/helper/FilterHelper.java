package com.galvibex.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.peldaro.android.library.image.filtering.FilterTemplate;
import com.peldaro.android.library.image.filtering.SuperFilter;
import com.galvibex.image.PhotoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FilterHelper {

    /**
     * Apply a filter effect to an image and write the result to a temp file.
     * 
     * @param act
     * @param fileOrUrl
     *            Path of the source image
     * @param filter
     *            Filter to apply
     * @param scale
     *            Passed to PhotoProvider.getSampleSize to pick the sample size
     * @param retryOnError
     *            If true, an out of memory error causes one retry with scale 6. Boolean flag used to prevent infinite
     *            loop when used recursively
     * @return File URI of the temp file containing the filtered image, or of the source file on failure
     */
    public static String applyFilterToGeTJPEGImagePath(Activity act, String fileOrUrl, int filter, int scale,
            boolean retryOnError) {
        Bitmap bitmap = null;
        OutputStream fos = null;
        String path = null;

        // Rotation is read from the source file, because the decoded bitmap is not oriented. It is
        // applied after filtering.
        int rotation = PhotoProvider.getRotation(act, fileOrUrl);

        File source = new File(fileOrUrl);
        try {
            // The output is written as PNG, so the quality value of 100 has no effect on size.
            final File tempFile = File.createTempFile("temp_image", ".png");

            int sampleSize = PhotoProvider.getSampleSize(source, scale);
            // Load the bitmap using the sample size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size above 1 shrinks both sides. For example, 4 turns a 4000x3000 image
            // into about 1000x750, which is 1/16 of the pixels.
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);

            SuperFilter mFilterBitmap = new SuperFilter(bitmap);

            mFilterBitmap = FilterTemplate.effection(mFilterBitmap, filter);
            Bitmap filtered = mFilterBitmap.getBitmap();

            boolean written = false;
            try {
                fos = new FileOutputStream(tempFile);

                if (filtered != null && rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    Bitmap old = filtered;
                    // createBitmap may return the same instance. The source is recycled only when
                    // a new bitmap was made.
                    filtered = Bitmap.createBitmap(filtered, 0, 0, filtered.getWidth(), filtered.getHeight(), matrix, true);
                    if (filtered != old) {
                        old.recycle();
                    }
                }

                written = filtered.compress(Bitmap.CompressFormat.PNG, 100, fos);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // The isRecycled checks avoid recycling twice if filtered and bitmap refer to the same
            // object.
            if (null != filtered && !filtered.isRecycled()) {
                filtered.recycle();
            }

            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            // If writing inside the inner try failed, the temp file is removed and the fallback is used.
            if (!written) {
                tempFile.delete();
                return "file://" + fileOrUrl;
            }
            path = "file://" + tempFile.getAbsolutePath();

            return path;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            System.gc();
            if (retryOnError)
                return applyFilterToGeTJPEGImagePath(act, fileOrUrl, filter, 6, false);
        }
        // Fallback: the unfiltered source file is returned as a file URI.
        return "file://" + fileOrUrl;
    }

}
