/*
 * Loads a remote image into an ImageView as a bitmap with Glide and keeps only the newest request.
 * downloadFromUrl stores its url in imageUrl, and a result is applied only if imageUrl still holds
 * that url. Any direct setImage call clears imageUrl, which cancels delivery of a download that is
 * still pending. Results arriving off the main thread are reposted through the view's Handler, and
 * the optional listener is told once the bitmap is shown.
 */
package com.galvibex.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.GlideTools;
import com.solronex.helper.UCLogger;

/**
 * This view downloads its image from a url.
 */
public class CachedImageView extends ImageView {

    /**
     * Callback invoked after a downloaded bitmap has been set on the view.
     */
    public interface ImageDownloadListener {
        public void imageDownloaded(CachedImageView aView);
    }
    private static final String TAG = "CachedImageView";

    /**
     * Url of the download whose result may still be applied; null means no result is awaited.
     */
    String imageUrl = null;
    ImageDownloadListener listener;
    /**
     * Created in every constructor, so it posts to the looper of the thread that built the view.
     */
    private Handler mHandler;

    public CachedImageView(Context context) {
        super(context);

        initHandler();
    }

    public void downloadFromUrl(final String url, ImageDownloadListener aListener){
        // Null or empty urls return early and leave the previous request, listener and image
        // untouched.
        if (TextUtils.isEmpty(url)) {
            Log.w( TAG, "Image url is null or empty" );
            return;
        }

        UCLogger.i( TAG, "Attempt to assign: "+url);

        listener = aListener;
        imageUrl = url;

        // Deferred with post so the load starts on the UI thread, and skipped if the hosting
        // activity is finishing or destroyed.
        post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if( context instanceof Activity ) {
                    Activity activity = (Activity) context;
                    if( activity == null || activity.isFinishing() || activity.isDestroyed() ) {
                        return;
                    }
                }
                GlideTools.getGlide();
                Glide.with(getContext()).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                        // Example: load A, then load B before A finishes; A's result sees imageUrl
                        // equal to B and is dropped.
                        if( false == url.equals( imageUrl ) ) {
                            // imageUrl was changed by another triggers to load. No need execute image.
                            return;
                        }
                        // On the main thread the bitmap is applied at once; setImageBitmap itself
                        // also clears imageUrl.
                        if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
                            setImageBitmap(bitmap);
                            if( listener instanceof ImageDownloadListener ) {
                                listener.imageDownloaded( CachedImageView.this );
                            }
                            imageUrl = null;
                            return;
                        }
                        final Runnable operation = new Runnable() {
                            public void run() {
                                UCLogger.i( TAG, "Image downloaded: ");

                                setImageBitmap(bitmap);
                                if( listener instanceof ImageDownloadListener ) {
                                    listener.imageDownloaded( CachedImageView.this );
                                }
                                imageUrl = null;
                            }
                        };
                        // Falls back to the view's own post queue when no Handler exists.
                        if( handlerOf( CachedImageView.this ) == null ) {
                            post(operation);
                        } else {
                            handlerOf( CachedImageView.this ).post(operation);
                        }
                    }
                });

            }
        });

    }


    /**
     * Each overridden setter clears imageUrl, so an image set by other code is not overwritten by
     * a download still in flight.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        imageUrl = null;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        imageUrl = null;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        imageUrl = null;
    }


    public CachedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initHandler();
    }

    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initHandler();
    }

    /**
     * Static accessor that the inner callbacks use to reach the view's Handler.
     */
    static Handler handlerOf(CachedImageView aView) 
    {
        return aView.mHandler;
    }

    private void initHandler()
    {
        mHandler = new Handler();
    }
}
