/*
 * Small working replacement for the uCrop library's crop screen (com.yalantis.ucrop), started by
 * UCrop.start. It shows the source image scaled to fit with a crop frame: drag a corner to resize
 * it, drag inside to move it. The toolbar's OK writes the framed part as PNG to the destination
 * Uri and returns RESULT_OK; its cancel icon returns RESULT_CANCELED; an image that cannot be read
 * or written returns UCrop.RESULT_ERROR with the Throwable.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    private static final int MAX_SIDE = 2048;

    private CropView cropView;
    private Uri outputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras = getIntent().getExtras();
        Uri inputUri = extras.getParcelable(UCrop.EXTRA_INPUT_URI);
        outputUri = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);

        Bitmap bitmap;
        try {
            bitmap = decode(inputUri);
        } catch (Exception e) {
            finishWithError(e);
            return;
        }

        if (extras.containsKey(UCrop.Options.EXTRA_STATUS_BAR_COLOR)) {
            getWindow().setStatusBarColor(extras.getInt(UCrop.Options.EXTRA_STATUS_BAR_COLOR));
        }

        Toolbar toolbar = new Toolbar(this);
        if (extras.containsKey(UCrop.Options.EXTRA_TOOLBAR_COLOR)) {
            toolbar.setBackgroundColor(extras.getInt(UCrop.Options.EXTRA_TOOLBAR_COLOR));
        }
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(extras.getString(UCrop.Options.EXTRA_TOOLBAR_TITLE));
        int cancelIcon = extras.getInt(UCrop.Options.EXTRA_TOOLBAR_CANCEL_DRAWABLE);
        toolbar.setNavigationIcon(cancelIcon != 0 ? cancelIcon : android.R.drawable.ic_menu_close_clear_cancel);
        toolbar.setNavigationContentDescription(android.R.string.cancel);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        toolbar.getMenu().add(android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                cropAndSave();
                return true;
            }
        });

        cropView = new CropView(this, bitmap);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (extras.containsKey(UCrop.Options.EXTRA_ROOT_VIEW_BACKGROUND_COLOR)) {
            root.setBackgroundColor(extras.getInt(UCrop.Options.EXTRA_ROOT_VIEW_BACKGROUND_COLOR));
        }
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    /** Reads the image, halving it until no side exceeds MAX_SIDE. */
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("Bounds for bitmap could not be retrieved from the Uri: " + uri);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Image could not be decoded: " + uri);
        }
        return bitmap;
    }

    private void cropAndSave() {
        try {
            RectF area = cropView.cropInBitmap();
            Bitmap source = cropView.bitmap;
            int left = Math.max(0, Math.round(area.left));
            int top = Math.max(0, Math.round(area.top));
            int width = Math.max(1, Math.min(source.getWidth() - left, Math.round(area.width())));
            int height = Math.max(1, Math.min(source.getHeight() - top, Math.round(area.height())));
            Bitmap cropped = Bitmap.createBitmap(source, left, top, width, height);
            try (OutputStream out = openOutput()) {
                if (out == null || !cropped.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Cropped image could not be written to " + outputUri);
                }
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, outputUri));
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    /** A file Uri is written directly (its folder made first), any other through the resolver. */
    private OutputStream openOutput() throws IOException {
        if ("file".equals(outputUri.getScheme())) {
            File file = new File(outputUri.getPath());
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            return new FileOutputStream(file);
        }
        return getContentResolver().openOutputStream(outputUri);
    }

    private void finishWithError(Throwable error) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, error));
        finish();
    }

    /** The image fitted into the view, and the crop frame over it in view coordinates. */
    static class CropView extends View {

        final Bitmap bitmap;
        private final RectF imageRect = new RectF();
        private final RectF frame = new RectF();
        private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint shadePaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float handleRadius;
        private final float minSide;
        private int dragCorner = -1; // 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, 4 whole frame
        private float lastX, lastY;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            float density = getResources().getDisplayMetrics().density;
            handleRadius = 24 * density;
            minSide = 48 * density;
            shadePaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2 * density);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float iw = bitmap.getWidth() * scale;
            float ih = bitmap.getHeight() * scale;
            imageRect.set((w - iw) / 2f, (h - ih) / 2f, (w + iw) / 2f, (h + ih) / 2f);
            frame.set(imageRect);
            frame.inset(imageRect.width() / 10f, imageRect.height() / 10f);
        }

        /** The frame in the bitmap's pixels. */
        RectF cropInBitmap() {
            if (imageRect.isEmpty()) {
                return new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            float scale = bitmap.getWidth() / imageRect.width();
            return new RectF((frame.left - imageRect.left) * scale, (frame.top - imageRect.top) * scale,
                    (frame.right - imageRect.left) * scale, (frame.bottom - imageRect.top) * scale);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, imageRect, imagePaint);
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
            canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
            canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }

        private int cornerAt(float x, float y) {
            float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top},
                    {frame.right, frame.bottom}, {frame.left, frame.bottom}};
            for (int i = 0; i < corners.length; i++) {
                if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= handleRadius) {
                    return i;
                }
            }
            return frame.contains(x, y) ? 4 : -1;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragCorner = cornerAt(x, y);
                    lastX = x;
                    lastY = y;
                    return dragCorner >= 0;
                case MotionEvent.ACTION_MOVE:
                    if (dragCorner == 4) {
                        float dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, x - lastX));
                        float dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, y - lastY));
                        frame.offset(dx, dy);
                    } else if (dragCorner >= 0) {
                        float cx = Math.max(imageRect.left, Math.min(imageRect.right, x));
                        float cy = Math.max(imageRect.top, Math.min(imageRect.bottom, y));
                        if (dragCorner == 0 || dragCorner == 3) {
                            frame.left = Math.min(cx, frame.right - minSide);
                        } else {
                            frame.right = Math.max(cx, frame.left + minSide);
                        }
                        if (dragCorner == 0 || dragCorner == 1) {
                            frame.top = Math.min(cy, frame.bottom - minSide);
                        } else {
                            frame.bottom = Math.max(cy, frame.top + minSide);
                        }
                    }
                    lastX = x;
                    lastY = y;
                    invalidate();
                    return true;
                default:
                    dragCorner = -1;
                    return true;
            }
        }
    }
}
