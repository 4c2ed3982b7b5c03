/*
 * Builds a grid of video thumbnails from two sections. Positions first cover the sorted timeline
 * tweets, then one empty stub cell when the timeline count is odd, then the inherited search
 * entities. getItem and getCount share this position mapping, and isStubView and needsSeparator
 * use it to blank the stub and mark the cells at the end of the timeline. Each bound row looks
 * through the tweet's URL spans for the first video link with a preview image and loads that
 * thumbnail with Glide; if there is none, it clears the image.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.solronex.helper.UCLogger;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoGridAdapter extends TweetAdapter {
	private static final String TAG = "VideoGridAdapter";
	/**
	 * Holds a sorted copy of the timeline tweets, filled only by setTimelineTweets.
	 */
	private List<Tweet> timelineItems = new ArrayList<Tweet>();
	/**
	 * True when the timeline has an odd number of tweets, so one extra stub cell follows them.
	 */
	private boolean timelineStubView = false;
	private boolean oneColumnMode = false;

	private class ViewHolder {
		public ImageView thumbnail;
		public TextView username;
		public ImageView separator;
		public ImageView playBtn;
	}

	public VideoGridAdapter(Activity a_context, List<? extends CommunicationEntity> a_results, boolean a_maximize_text) {
		super(a_context, a_results, a_maximize_text);

	}

	private ViewHolder initHolder(View inFragment) {
		ViewHolder holder = new ViewHolder();

		holder.username = (TextView) inFragment.findViewById(R.id.video_grid_username);
		holder.thumbnail = (ImageView) inFragment.findViewById(R.id.video_grid_thumbnail);
		holder.separator = (ImageView) inFragment.findViewById(R.id.video_grid_separator);
		holder.playBtn = (ImageView) inFragment.findViewById(R.id.video_grid_play);

		return holder;
	}

	/**
	 * The stub sits exactly at index timelineItems.size(); an empty timeline never has a stub.
	 */
	private boolean isStubView(int position) {
		if (timelineItems.size() == 0) return false;
		return (timelineStubView && position == timelineItems.size());
	}

	/**
	 * Marks the last two cells of the timeline section: with 3 tweets and a stub, positions 2 and
	 * 3; with 4 tweets and no stub, positions 2 and 3.
	 */
	private boolean needsSeparator(int position) {
		if (timelineItems.size() == 0) return false;

		if (timelineStubView) {
			if (position == timelineItems.size() || position == timelineItems.size() - 1) return true;
		} else {
			if (position == timelineItems.size() - 1 || position == timelineItems.size() - 2) return true;
		}
		return false;
	}

	public Object getItem(int position) {
		// The stub position has no tweet, so it returns null.
		if (timelineStubView && isStubView(position)) return null;
		// Example with 3 timeline tweets and a stub: positions 0 to 2 are tweets, 3 is the stub,
		// and position 4 maps to entities index 4 - 3 - 1 = 0.
		return position < timelineItems.size() ? timelineItems.get(position) : entities.get(position - timelineItems.size() - (timelineStubView ? 1 : 0));
	}

	public long getItemId(int position) {
		// The stub gets id 0; every other position uses its tweet's id.
		Object item = getItem(position);
		if (item == null) return 0;
		return ((Tweet) item).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View row = convertView;
		// tweet is null for the stub, but it is only used after the stub case has returned.
		Tweet tweet = (Tweet) getItem(position);

		// Recycle existing view if passed in or inflate a new one
		if (row == null) {
			row = inflater.inflate(R.layout.list_item_video_item, null);
			holder = initHolder(row);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		if (isStubView(position)) {
			if (oneColumnMode) {
				// Zero-by-zero layout params collapse the stub cell in one-column mode.
				row.setLayoutParams(new AbsListView.LayoutParams(0,0));
			} else {
				holder.separator.setVisibility(View.VISIBLE);
				// In grid mode the stub stays as a blank cell that shows only the separator.
				holder.thumbnail.setImageBitmap(null);
				holder.username.setVisibility(View.INVISIBLE);
				holder.playBtn.setVisibility(View.INVISIBLE);
				row.findViewById(R.id.video_grid_text_background).setVisibility(View.INVISIBLE);
			}
			
			return row;
		}
		
		// This restores views that a stub binding may have hidden or collapsed on this recycled row.
		ViewGroup.LayoutParams rowParams = row.getLayoutParams();
		if (rowParams != null && rowParams.width == 0 && rowParams.height == 0) {
			row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		holder.username.setVisibility(View.VISIBLE);
		holder.playBtn.setVisibility(View.VISIBLE);
		row.findViewById(R.id.video_grid_text_background).setVisibility(View.VISIBLE);

		if (needsSeparator(position)) {
			if (oneColumnMode) {
				// In landscape, the separator is hidden when the next position also needs one and
				// is not the stub.
				if (needsSeparator(position + 1) && needsSeparator(position + 1) && !isStubView(position + 1)
						&& activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					holder.separator.setVisibility(View.GONE);
				else 
					holder.separator.setVisibility(View.VISIBLE);
			} else {
				holder.separator.setVisibility(View.VISIBLE);
			}
		} else {
			holder.separator.setVisibility(View.GONE);
		}

		// Replaces the inherited highlight span with white for the name text shown over the
		// thumbnail.
		appHighlightColor = new ForegroundColorSpan(Color.WHITE);
		row.findViewById(R.id.video_grid_text_background).setAlpha(0.3f);
		String user_name;

		// The assignment inside the condition captures user_name; with real names enabled, the
		// name leads and the screen name follows, otherwise the screen name leads.
		if (realNamesEnabled && (user_name = tweet.user_name) != null) {
			holder.username.setText(getSpannable(user_name, '@' + tweet.user_screenname, textStyle, appHighlightColor, plainStyleSpan));
		} else {
			holder.username.setText(getSpannable('@' + tweet.user_screenname, tweet.user_name, textStyle, appHighlightColor, plainStyleSpan));
		}

		holder.username.setTextColor(Color.WHITE);

		// iterate over all URLs and defer to image fetcher if we can
		String vidUrl = null;
		ImagePreviewHelper.RemoteImage previewImage = null;
        // The loop stops at the first span that has a preview and is a video, so previewImage
        // belongs to vidUrl whenever vidUrl is set.
        for (URLSpan item : tweet.getDisplayText().getSpans()){
            if (item instanceof StringSpanInfo) {
            	previewImage = ImagePreviewHelper.getPreviewImage(item.getURL(), 200);
				// we have one, load it and then stop
				if (previewImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && ImagePreviewHelper.isVideo(item.getURL())) {
					vidUrl = item.getURL();
					break;
				}
			}
        }

		if (vidUrl != null) {
			try {
				// set a loading placeholder
				holder.thumbnail.setImageResource(R.drawable.photoframe);

				// load the real thumbnail
				UCLogger.d(TAG, "Using ImageFetcher for preview.");

				GlideTools.getGlide();
				Glide.with(activity) // pass context or fragment containing ImageView to get RequestManager
	                .load(previewImage.getFullImageUrl())                    // pass image URL
	                .transition(new DrawableTransitionOptions().crossFade())
	                .into(holder.thumbnail);                    // pass destination ImageView
			} catch (OutOfMemoryError e) {
				UCLogger.e(TAG, "OOM in video gallery adapter", e);
			}
		} else {
			// Clearing cancels any pending Glide load into this recycled view, so an older
			// thumbnail cannot arrive after this bind.
			Glide.with(activity).clear(holder.thumbnail);
			holder.thumbnail.setImageBitmap(null);
		}

		return row;
	}

	public void setTimelineTweets(List<Tweet> timelineTweets) {
		// The stub flag comes from the new list's size before it is copied in.
		timelineStubView = (timelineTweets.size() % 2 != 0);
		timelineItems.clear();
		timelineItems.addAll(timelineTweets);

		// Uses Tweet's natural ordering, so Tweet must be Comparable.
		Collections.sort(timelineItems);
	}

	public int getCount() {
		// Example: 3 timeline tweets with a stub plus 5 entities gives 5 + 4 = 9.
		return entities.size() + (timelineStubView ? timelineItems.size() + 1 : timelineItems.size());
	}

	public Tweet getFirstItemFromSearch() {
		Tweet result = null;
		// Returns null when entities is null or empty.
		if (entities != null && entities.size() >= 1) {
			result = (Tweet) entities.get(0);
		}

		return result;
	}

	@Override
	public int getItemViewType(int arg0) {
		// The stub reuses the video item layout, so a single view type covers every position.
		return 0;
	}

	public Tweet getLastItemFromSearch() {
		Tweet result = null;
		if (entities != null && entities.size() >= 1) {
			result = (Tweet) entities.get(entities.size() - 1);
		}

		return result;
	}

	public int getTimelineCount() {
		// The count includes the stub cell, so it matches the index where entities begin.
		return timelineStubView ? timelineItems.size() + 1 : timelineItems.size();
	}

	public int getViewTypeCount() {
		return 1; // only one type
	}
	
	public void setOneColumnMode(boolean state) {
		this.oneColumnMode = state;
	}
}
