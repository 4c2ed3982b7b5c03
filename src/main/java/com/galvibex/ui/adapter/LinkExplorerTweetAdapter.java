/*
 * Builds link-explorer rows for tweets. Each row shows the tweet text with URLs removed, the first
 * URL shown apart, a colored dot from the tweet's cache state, an optional avatar, a relative time
 * and the sender. Rows reuse a ViewHolder stored in the row's tag. A position past the end of the
 * list asks the inherited fillBuffer for more and shows a load-more row.
 */
package com.galvibex.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velratra.android.models.Tweet;
import com.velratra.android.ui.ImageCache;
import com.solronex.ui.MyLinkify;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.helper.UberSocialPreferences;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;

public class LinkExplorerTweetAdapter extends TweetAdapter {
	
	/**
	 * Shared by all getView calls; it points at the holder of the row bound most recently.
	 */
	protected ViewHolder holder;

	

	public LinkExplorerTweetAdapter(List<Tweet> tweets, Context context, UberSocialApplication activity) {
		super(tweets, context, activity,false);
	}

	
	public View getView(int position, View convertView,final ViewGroup parent) {

		// A recycled view without the text child is not a tweet row, so a new one is inflated
		// instead of reusing it.
		if (convertView == null || convertView.findViewById(R.id.text) == null) {
			if (enableAvatars) convertView = mInflater.inflate(R.layout.list_item_tweet_explorer, null);
			else convertView = mInflater.inflate(R.layout.list_item_tweet_explorer_textonly_url, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.url = (TextView) convertView.findViewById(R.id.url);
			holder.seperator = convertView.findViewById(R.id.sep);
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.sender = (TextView) convertView.findViewById(R.id.sender);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.dot = convertView.findViewById(R.id.dot);
			
			if (!enableAvatars) holder.icon.setVisibility(View.GONE);

			// The screen name is read from the icon's tag at click time, and each bind refreshes
			// that tag, so recycled rows open the right profile.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Log.i("TweetAdapter"," User icon clicked");
						Intent i = new Intent("Twidroyd.Tabswitch");
						i.putExtra("TabName", "profile");
						i.putExtra("Action", v.getTag().toString());
						parent.getContext().sendBroadcast(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Fails past the end of the list; with an empty list only the load-more row is shown, with
		// no fetch.
		try {
			tweet = tweets.get(position);
		} catch (Exception e) {
			if (tweets.size() > 0) {
				fillBuffer();
			}
			convertView = mInflater.inflate(R.layout.list_item_load_more, null);
			return convertView;
		}

		
    	if (holder.icon != null) holder.icon.setTag(tweet.user_screenname);
		
		holder.text.setText(tweet.text.replaceAll("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", ""));
		MyLinkify.addCustomLinks(holder.text, "twitter://com.galvibex.twidroidprofile/", null, null);

		
		// A failure while binding leaves the row partly filled, and the row is still returned.
		try {

			if (enableAvatars) {
				f = new File(UberSocialPreferences.imageCachePath + tweet.getAvatarHash());
				if (f.exists()) {

					try {
						holder.icon.setImageURI(Uri.parse(UberSocialPreferences.imageCachePath + f.getName()));
						// A cached avatar is shown at once and fetched again when its file is more
						// than 10200000 ms (170 minutes) older than systemMillis.
						if (f.lastModified() < systemMillis - 10200000) {
							ImageCache.getImage(this, holder.icon, UberSocialPreferences.imageCachePath + tweet.getAvatarHash(), tweet.user_avatar,
									mHandler, avatar_image_size,use_high_res_avatars);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					if (enableAvatars) {
						if (!ImageCache.getImage(this, holder.icon, UberSocialPreferences.imageCachePath + tweet.getAvatarHash(), tweet.user_avatar,
								mHandler, avatar_image_size,use_high_res_avatars) )
						{
							// Cleared when getImage returns false, so a recycled row doesn't keep
							// the previous user's avatar.
							holder.icon.setImageDrawable(null);
						}
					}
				}
			}


			holder.source.setText(TwitterApiPlus.getCreatedAsDistanceShort(tweet.createdAt));

			
			// in_cache 1 gives green, 0 gives yellow and any other value gives red.
			switch (tweet.in_cache) {
			case 1:
				holder.dot.setBackgroundResource(R.drawable.link_explorer_green);
				break;
			case 0:
				holder.dot.setBackgroundResource(R.drawable.link_explorer_yellow);
				break;
			default:
				holder.dot.setBackgroundResource(R.drawable.link_explorer_red);
			}
			
			Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(tweet.text);
			// Only the first URL is shown; with none, the dot is removed, overriding the color set
			// above.
			if (m.find()) {
				holder.url.setText(m.group());
			} else {
				holder.url.setText("");
				holder.dot.setBackgroundDrawable(null);
			}

			
			// The highlighted tweet takes precedence over the read state.
			if (highLightTweetId == tweet.id) {
				convertView.setBackgroundResource(R.drawable.link_explorer_selected);
			} else if (tweet.readflag){
				convertView.setBackgroundResource(R.drawable.link_explorer_read);
			} else {
				convertView.setBackgroundResource(R.drawable.link_explorer_unread);
			}

			holder.sender.setText((displayScreenNames) ? tweet.user_name : tweet.user_screenname);
			tweetlong = tweet.id;
		} catch (Exception e) {

		}
		return convertView;
	}
	
	static class ViewHolder {
		TextView text;
		TextView url;
		View seperator;
		TextView sender;
		TextView source;
		ImageView icon;
		ImageView retweet;
		View dot;
	}
	
}
