/*
 * Binds a grid of tweet media entries to a reusable item layout, where each entry pairs a remote
 * image with its tweet. Views are recycled through a ViewHolder. Its click listener is attached
 * once and reads the holder's current entry, so a tap reports the tweet bound last. updateUrls
 * replaces the whole entry list and triggers a redraw, and thumbnails load asynchronously through
 * Glide.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.model.twitter.Tweet;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends BaseAdapter {
    private static final String TAG = "MediaAdapter";

    public static class Entry {
        public ImagePreviewHelper.RemoteImage image;
        public Tweet tweet;

        public Entry(ImagePreviewHelper.RemoteImage image, Tweet tweet) {
            this.image = image;
            this.tweet = tweet;
        }
    }

    /**
     * Created once per inflated view and stored as its tag; currentEntry is reassigned on every
     * bind.
     */
    private static class ViewHolder {
        public Entry currentEntry;

        public ImageView thumbnail;
        public ImageView separator;
        public ImageView playBtn;
        public TextView username;
    }

    public interface MediaClickListener {
        void onMediaClicked(Tweet tweet);
    }

    private LayoutInflater layoutInflater;
    private List<Entry> entries = new ArrayList<Entry>();
    private MediaClickListener linksListener;
    private Activity activity;

    public MediaAdapter(final Activity activity, MediaClickListener listener) {
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        this.linksListener = listener;
    }

    private ViewHolder initHolder(View v) {
        final ViewHolder holder = new ViewHolder();

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null only before the first bind; afterwards this reports whichever tweet the
                // recycled view currently shows.
                if (holder.currentEntry != null) {
                    linksListener.onMediaClicked(holder.currentEntry.tweet);
                }
            }
        });

        holder.username = (TextView) v.findViewById(R.id.video_grid_username);
        // The caption band and username are hidden once at inflation, and getView does not show
        // them again.
        v.findViewById(R.id.video_grid_text_background).setVisibility(View.GONE);
        holder.username.setVisibility(View.GONE);

        holder.thumbnail = (ImageView) v.findViewById(R.id.video_grid_thumbnail);
        holder.separator = (ImageView) v.findViewById(R.id.video_grid_separator);
        holder.playBtn = (ImageView) v.findViewById(R.id.video_grid_play);

        return holder;
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        Entry entry = getItem(position);
        ViewHolder holder;

        // Using a view holder for better performance
        if (v == null) {
            v = layoutInflater.inflate(R.layout.list_item_video_item, null);
            holder = initHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Store entry
        holder.currentEntry = entry;
        // Check if entry is video
        boolean isVideo = (ImagePreviewHelper.isVideo(entry.image.getSourceUrl()) || entry.image.isVideo());
        // Set play icon visible iff entry is video
        holder.playBtn.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        // Make the text background translucent
        v.findViewById(R.id.video_grid_text_background).setAlpha(0.3f);

        // Set thumbnail
        try {
            // The placeholder is set first so a recycled view does not keep showing the previous
            // entry's image while Glide loads the full image URL.
            holder.thumbnail.setImageResource(R.drawable.photoframe);
            UCLogger.d(TAG, "Using ImageFetcher for preview.");

            GlideTools.getGlide();
            Glide.with(activity).load(entry.image.getFullImageUrl()).transition(new DrawableTransitionOptions().crossFade()).into(holder.thumbnail);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError is only logged; the view is still returned, showing the
            // placeholder frame.
            UCLogger.e(TAG, "OOM in video gallery adapter", e);
        }

        // Harvest the success
        return v;
    }

    public void updateUrls(List<Entry> images) {
        // Null or empty input is ignored, leaving the previous entries on screen, so the list
        // cannot be emptied through this method.
        if (images == null || images.isEmpty()) {
            return;
        }
        entries.clear();
        entries.addAll(images);
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        // Entry does not override hashCode, so the id follows object identity: the same Entry
        // object keeps its id, while a new Entry for the same image gets a different one.
        return getItem(position).hashCode();
    }

    @Override
    public Entry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One layout is used for every item, so all recycled views are interchangeable.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

}
