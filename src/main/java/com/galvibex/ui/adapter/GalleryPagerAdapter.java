package com.galvibex.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.GlideTools;
import com.galvibex.ui.widgets.gesture.GestureImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page per image URL. Each page is a GestureImageView that fills the pager's height, and
 * the neighbouring page stays partly visible.
 */
public class GalleryPagerAdapter extends PagerAdapter {

    protected Activity activity;
    protected List<View> pageViews = new ArrayList<View>();
    protected ArrayList<String> imageUrls;

    public GalleryPagerAdapter(Activity activity, @NonNull ArrayList<String> imageUrls) {
        this.activity = activity;
        this.imageUrls = imageUrls;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so this cast holds and
        // isViewFromObject can compare by identity.
        GestureImageView view = (GestureImageView) object;
        container.removeView(view);
        pageViews.remove(object);

        // The drawable is read before it is cleared, so the bitmap is only handed back to Glide
        // once the view no longer displays it. Glide owns the bitmap and may hand it to the page
        // again, so it is not recycled here.
        Drawable d = view.getDrawable();
        view.setImageBitmap(null);

        if (d instanceof BitmapDrawable) {
            Glide.with(activity).clear((Target<?>) view.getTag());
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String url = imageUrls.get(position);
        final GestureImageView imageView = new GestureImageView(activity);

        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        GlideTools.getGlide();
        // The bitmap is applied whenever Glide delivers it, even if the page has already been
        // destroyed. The target is kept on the view so that destroyItem can hand the bitmap back.
        imageView.setTag(Glide.with(activity).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                imageView.setImageBitmap(resource);
            }
        }));

        // Live pages are kept here so that notifyDataSetChanged can re-initialise them.
        // destroyItem removes them again.
        pageViews.add(imageView);

        container.addView(imageView);

        return imageView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (pageViews != null) {
            for (int i = 0; i < pageViews.size(); i++) {
                View v = pageViews.get(i);
                if (v instanceof GestureImageView) {
                    GestureImageView giv = (GestureImageView) v;
                    // Re-initialises each live page and forces a new layout after the data
                    // changes.
                    giv.init();
                    v.requestLayout();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 90% of the pager width, so part of the next page shows.
        return 0.9f;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
