/*
 * Shows a gesture-zoomable image taken only from Glide's cache. loadPreview asks
 * ImagePreviewHelper for a remote image sized to the screen width and loads its full-size URL. If
 * that misses and an alternate URL exists, it tries the alternate; otherwise it switches to a
 * centered placeholder state. Every outcome notifies the listener with a null URL, and a load
 * starts at most once per instance.
 */
package com.galvibex.fragments.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.ui.widgets.gesture.GestureImageView;

public class ImagePreviewFragment extends BasePreviewFragment {

    GestureImageView imageView;

	private Bitmap mBitmap;

	/**
	 * Set on the first load attempt and never cleared, so repeated resumes do not reload.
	 */
	private boolean isRendered = false;

	private void clear() {
        if (mBitmap != null) {
            mBitmap = null;
            System.gc();
        }
    }

    private void didPictureDownloadFailAndShowPlaceHolderIcon() {
	    // Skipped if the fragment is detached from its activity; otherwise the view change runs on
	    // the UI thread.
	    if(getActivity()!=null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// No image is set here; the view only switches to centered display with zoom
                	// capped at 1x.
                	imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setMaxScale(1f);
                    if(getOnStateChangedListener()!=null){
                        getOnStateChangedListener().onPreviewLoadFinished(ImagePreviewFragment.this, null);
                    }
                }
            });
        }
	}
	
	public static BasePreviewFragment instantiate(Context context, String url, OnStateChangedListener stateListener) {
		ImagePreviewFragment fragment = new ImagePreviewFragment();
		fragment.setOnStateChangedListener(stateListener);
		return fragment;
    }

	@Override
	public void loadPreview(final String url) {
		try {
			// Throws if the fragment is detached, since getActivity is then null, and the catch
			// reports a null URL.
			int screenWidth = getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
			getActivity().getWindow().getWindowManager().getDefaultDisplay().getHeight();

			// Resolved before the isRendered check, so this lookup runs on every call even when
			// the method then returns.
			final ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage(url, screenWidth);
			
			if (isRendered) {
				return;
			}
			isRendered = true;
			imageView.setVisibility(View.VISIBLE);
			GlideTools.getGlide();
			// Cache-only: an image not already in Glide's cache fails and goes to onLoadFailed
			// instead of being downloaded.
			Glide.with(this)
					.applyDefaultRequestOptions(new RequestOptions().onlyRetrieveFromCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
					.load(remoteImage.getFullImageUrl()).into(new SimpleTarget<Drawable>() {
				@Override
				public void onLoadFailed(@Nullable Drawable errorDrawable) {
					// Fallback to a second cache-only request for the alternate URL; if that also
					// fails, the listener is told but no placeholder state is applied.
					if(remoteImage.getAlternateFullImageUrl()!=null) {
						GlideTools.getGlide();
						Glide.with(ImagePreviewFragment.this)
								.applyDefaultRequestOptions(new RequestOptions().onlyRetrieveFromCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
								.load(remoteImage.getAlternateFullImageUrl()).into(new SimpleTarget<Drawable>() {
							@Override
							public void onLoadFailed(@Nullable Drawable errorDrawable) {
								super.onLoadFailed(errorDrawable);
								if (getOnStateChangedListener() != null) {
									getOnStateChangedListener().onPreviewLoadFinished(ImagePreviewFragment.this, null);
								}
							}

							@Override
							public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
								// The listener is notified before the bitmap is set, here and in
								// the primary path alike.
								if (getOnStateChangedListener() != null) {
									getOnStateChangedListener().onPreviewLoadFinished(ImagePreviewFragment.this, null);
								}
								// The cast requires the cached resource to be a BitmapDrawable.
								imageView.setImageBitmap(((BitmapDrawable) resource).getBitmap());
							}
						});
					} else {
						didPictureDownloadFailAndShowPlaceHolderIcon();
					}
				}

				@Override
				public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
					if(getOnStateChangedListener() != null) {
						getOnStateChangedListener().onPreviewLoadFinished(ImagePreviewFragment.this, null);
					}
					imageView.setImageBitmap(((BitmapDrawable) resource).getBitmap());
				}
			});
		} catch (Exception e) {
            if (getOnStateChangedListener() != null) {
                getOnStateChangedListener().onPreviewLoadFinished(this, null);
            }
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with no parent, so the layout root's layout parameters are not resolved against
		// a container.
		View v = inflater.inflate(R.layout.preview_image, null);
		imageView = (GestureImageView) v.findViewById(R.id.lp_imgpreview);
		return v;
	}

	@Override
	public void onDestroy() {
		// Clears the displayed image before the bitmap reference is dropped.
		imageView.setImageURI(null);
		clear();
		super.onDestroy();
	}

}
