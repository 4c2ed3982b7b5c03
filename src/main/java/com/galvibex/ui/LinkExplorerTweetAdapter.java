/*
 * Builds each row of a tweet list for a link-browsing view: the tweet text with its URLs stripped,
 * the first web URL shown on its own line, a coloured dot chosen by the tweet's in_cache value, a
 * short relative time, the sender, and an optional avatar. Inflated rows keep a ViewHolder as
 * their tag so recycled rows skip view lookups. A position past the end of the list returns a
 * load-more row and calls fillBuffer when tweets exist. Tapping an avatar reads the tweet id
 * stored on the icon, makes it the current status and opens the profile screen.
 */
package com.galvibex.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.GalvibexActivity;
import com.galvibex.GalvibexPreferences;
import com.galvibex.GalvibexProfile;
import com.solronex.ui.MyLinkify;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;

public class LinkExplorerTweetAdapter extends TweetAdapter {

	/**
	 * Child views of one row, found once when the row is inflated and kept in the row's tag.
	 */
	static class ViewHolder {
		TextView text;
		TextView url;
		TextView source;
		ImageView icon,retweet;
		TextView sender;
		View dot;
		View seperator;
	}
	/**
	 * Holder for the row being bound, overwritten on every getView call.
	 */
	protected ViewHolder holder;
	
	public LinkExplorerTweetAdapter(ListView listview, List<TwitterApiWrapper.Tweet> tweets,
			Handler mHandler, int fontSize, boolean displayScreenNames,
			GalvibexActivity galvibex, boolean enableAvatars,
			boolean invertColors) {
		super(listview, tweets, mHandler, fontSize, displayScreenNames, galvibex,
				enableAvatars, invertColors);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		if (convertView == null || convertView.findViewById(R.id.text)==null) {

			// A recycled view without R.id.text, such as the load-more row returned below, has no
			// usable holder, so it is inflated anew like a null view.
			if(enableAvatars)
				convertView = mInflater.inflate(R.layout.list_item_tweet_explorer, null);
			else
				convertView = mInflater.inflate(R.layout.list_item_tweet_textonly, null);

			// Creates a ViewHolder and stores references to the children views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.url = (TextView) convertView.findViewById(R.id.url);
			holder.seperator = convertView.findViewById(R.id.sep);
			// Font size, colours and avatar visibility are set only at inflation, so a recycled
			// row keeps them from when it was built.
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.sender = (TextView) convertView.findViewById(R.id.sender);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.dot = convertView.findViewById(R.id.dot);
			
			if(invertColors) {
				holder.text.setTextColor(Color.WHITE);
				holder.url.setTextColor(Color.LTGRAY);
				holder.source.setTextColor(Color.LTGRAY);
			}
			
			if(!enableAvatars)
				holder.icon.setVisibility(View.GONE);

			// One listener per inflated row; it reads the tweet id that binding stores in the
			// icon's tag, and a missing or wrong tag falls into the catch, which only logs.
			holder.icon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						galvibex.setCurrentStatus(((Long)v.getTag()));

						Intent intent = new Intent(galvibex, GalvibexProfile.class);
						// The user name and account id are stored as static values before the
						// profile activity starts.
						GalvibexActivity.setIPCUsername(galvibex.currentStatus.user_screenname);
						GalvibexActivity.setIPCAccountId(galvibex.currentStatus.account_id);
						galvibex.startActivity(intent);

					}
					catch(Exception e) {
						Log.i("ImageCache", "Empty Image Tag");
					}
				}
			});

			convertView.setTag(holder);

		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}
		// An index past the tweets throws here; the load-more row is returned instead, and more
		// tweets are requested only when some are already loaded.
		try {
			tweet = (TwitterApiWrapper.Tweet) tweets.get(position);
		}catch (Exception e) {
			if(tweets.size()>0)
				fillBuffer();
			convertView = mInflater.inflate(R.layout.list_item_load_more, null);
			return convertView;
		}
		
		holder.text.setText(tweet.text.replaceAll("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", ""));
		MyLinkify.addCustomLinks(holder.text, "twitter://com.galvibex.twidroidprofile/", null, null);

		try {

			if(enableAvatars) {
	
				// The cached avatar file is named by the avatar hash under the image cache path.
				File f = new File(GalvibexPreferences.imageCachePath + tweet.getAvatarHash());
					if(f.exists()) {
						try {
							holder.icon.setImageURI(Uri.parse(GalvibexPreferences.imageCachePath + f.getName()));

							// When the file is older than CACHE_EXPIRE before systemMillis,
							// getImage is also called with the avatar URL, while the cached image
							// stays shown.
							if(f.lastModified() < systemMillis - ImageCache.CACHE_EXPIRE )
								ImageCache.getImage(this, holder.icon, GalvibexPreferences.imageCachePath + tweet.getAvatarHash(), tweet.user_avatar, mHandler);

						} catch (Exception e) {
							e.printStackTrace();
						}
	
					} else if(enableAvatars) {
						// A false return clears the icon, so a recycled row does not keep the
						// previous sender's avatar.
						if(!ImageCache.getImage(this, holder.icon, GalvibexPreferences.imageCachePath + tweet.getAvatarHash(), tweet.user_avatar , mHandler))
							holder.icon.setImageDrawable(null);
					}
			}

			holder.source.setText(TwitterApiPlus.getCreatedAsDistanceShort(tweet.createdAt));
			
			// in_cache 0 gives yellow, 1 gives green, any other value red.
			switch(tweet.in_cache){
			case 0:
				holder.dot.setBackgroundResource(R.drawable.link_explorer_yellow);
				break;
			case 1:
				holder.dot.setBackgroundResource(R.drawable.link_explorer_green);
				break;
			default:
				holder.dot.setBackgroundResource(R.drawable.link_explorer_red);
			}
			
			Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(tweet.text);
			m.matches();
			// reset drops the state left by matches, so find searches from the start and returns
			// the first web URL.
			m.reset();
			if(m.find()){
				String url = m.group();
				holder.url.setText(url);
			}else{
				holder.url.setText("");
				// Without a URL the dot is removed, so only rows with a link show one.
				holder.dot.setBackgroundDrawable(null);
			}
			// Highlighted tweet wins over read, read over unread, each with an inverted-colour
			// variant.
			if(highLightTweetId==tweet.id){
				convertView.setBackgroundResource(invertColors?R.drawable.link_explorer_selected_inverted:R.drawable.link_explorer_selected);				
			} else if(tweet.readflag){
				convertView.setBackgroundResource(invertColors?R.drawable.link_explorer_read_inverted:R.drawable.link_explorer_read);
			} else {
				convertView.setBackgroundResource(invertColors?R.drawable.link_explorer_unread_inverted:R.drawable.link_explorer_unread);
			}
				
			holder.sender.setText(displayScreenNames ? tweet.user_name : tweet.user_screenname);

			{
				// Stores the tweet id on the icon for the avatar click listener.
				tweetlong=tweet.id;
				holder.icon.setTag( tweetlong );
			}
		} catch (Exception e) {
			// Binding errors are ignored; the row is shown as far as it got.
		}

		return convertView;

	}

}
