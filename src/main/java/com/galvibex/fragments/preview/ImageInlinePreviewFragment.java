/*
 * Shows a zoomable, rotatable image from Glide's cache in a subsampling image view. loadPreview
 * runs at most once per instance and maps the image-quality preference to an encode quality. On
 * success it hands the bitmap to the view, reapplies any rotation and reports the URL to the
 * listener. On a failed load it shows a placeholder icon, and on an exception it only reports; in
 * both cases the URL given to the listener is null. Taps on the image are forwarded to the
 * listener as onClicked.
 */
package com.galvibex.fragments.preview;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;

public class ImageInlinePreviewFragment extends BasePreviewFragment {

    private Bitmap mBitmap;

    SubsamplingScaleImageView imageView;

    /**
     * Set on the first loadPreview and never reset, so later resumes do not reload.
     */
    private boolean isRendered = false;

    private Handler mHandler = new Handler();

    /**
     * Current orientation in degrees, one of 0, 90, 180 or 270. It is kept so that a rotation
     * chosen before the image arrives is applied once the image does arrive.
     */
    private int rotation = 0;

    /**
     * Drops the bitmap reference and requests a collection, but only if a bitmap is held.
     */
    private void clear() {
        if (mBitmap != null) {
            mBitmap = null;
            System.gc();
        }
    }

    private void didPictureDownloadFailAndShowPlaceHolderIcon() {
        // Skipped when the fragment is detached; otherwise the view update and the listener call
        // run on the UI thread.
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImage(ImageSource.resource(R.drawable.ic_avatar_loading));
                    // Caps zoom at 1x so that the placeholder icon is not magnified.
                    imageView.setMaxScale(1f);
                    if (getOnStateChangedListener() != null) {
                        getOnStateChangedListener().onPreviewLoadFinished(ImageInlinePreviewFragment.this, null);
                    }
                }
            });
        }
    }

    public static BasePreviewFragment instantiate(OnStateChangedListener stateListener) {
        ImageInlinePreviewFragment fragment = new ImageInlinePreviewFragment();
        fragment.setOnStateChangedListener(stateListener);
        return fragment;
    }

    @Override
    public void loadPreview(String url) {
        try {
            // onResume calls this every time a url is set, so this flag keeps it to a single
            // request.
            if (isRendered) {
                return;
            }
            isRendered = true;
            // imageView is assigned in onCreateView; if this runs before that, the exception is
            // caught below and a null URL is reported.
            imageView.setVisibility(View.VISIBLE);
            int quality = UberSocialApplication.getApp().getPrefs().getImageQuality(getActivity());
            // map the image quality preference to an encode quality
            int cleanQuality = 90;
            // Example: preference 3 gives 70, 5 gives 40, and any other value, such as 1, keeps
            // 90.
            switch (quality){
                case 3:
                    cleanQuality = 70;
                    break;
                case 5:
                    cleanQuality = 40;
                    break;
            }
            GlideTools.getGlide();
            // onlyRetrieveFromCache makes the request fail, instead of fetching from the network,
            // when the image is not already cached.
            Glide.with(this)
                    .applyDefaultRequestOptions(new RequestOptions().onlyRetrieveFromCache(true))
                    .load(url).apply(new RequestOptions().fitCenter().encodeQuality(cleanQuality).centerCrop()).into(new SimpleTarget<Drawable>() {
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    didPictureDownloadFailAndShowPlaceHolderIcon();
                }

                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    // The cast requires the cached resource to be a BitmapDrawable.
                    imageView.setImage(ImageSource.bitmap(((BitmapDrawable) resource).getBitmap()));
                    // 0 is the default orientation, so the view's orientation is set only when the
                    // user rotated first.
                    if (rotation != 0) {
                        imageView.setOrientation(rotation);
                    }
                    imageView.invalidate();
                    if (stateListener != null)
                        stateListener.onPreviewLoadFinished(ImageInlinePreviewFragment.this, url);
                }
            });
        } catch (Exception e) {
            // Any exception during setup is reported as a finished load with a null URL.
            if (getOnStateChangedListener() != null) {
                getOnStateChangedListener().onPreviewLoadFinished(this, null);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.preview_image_inline, container, false);
        imageView = v.findViewById(R.id.inline_picture);
        // Zoom ranges from 1x to 5x, and a double tap jumps straight to 5x.
        imageView.setMinScale(1f);
        imageView.setMaxScale(5f);
        imageView.setDoubleTapZoomScale(5f);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stateListener != null) {
                    stateListener.onClicked();
                }
            }
        });
        return v;
    }


    @Override
    public void onDestroy() {
        // Drops the bitmap reference before the fragment is destroyed.
        clear();
        super.onDestroy();
    }

    /**
     * direction is a view id: rotate_cw steps through 0, 90, 180, 270 and back to 0, and
     * rotate_ccw steps the other way, so 90 counter-clockwise becomes 0. Any other id does
     * nothing. A rotation outside those four values stays unchanged but is still reapplied.
     */
    public void rotate(int direction) {
        switch (direction) {
            case R.id.rotate_cw:
                switch (rotation) {
                    case 0:
                        rotation = 90;
                        break;
                    case 90:
                        rotation = 180;
                        break;
                    case 180:
                        rotation = 270;
                        break;
                    case 270:
                        rotation = 0;
                        break;
                }
                // The new orientation is applied through the handler rather than immediately.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setOrientation(rotation);
                    }
                });
                break;
            case R.id.rotate_ccw:
                switch (rotation) {
                    case 0:
                        rotation = 270;
                        break;
                    case 270:
                        rotation = 180;
                        break;
                    case 180:
                        rotation = 90;
                        break;
                    case 90:
                        rotation = 0;
                        break;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setOrientation(rotation);
                    }
                });
                break;

        }
    }


}
