/*
 * Pages a user's followers, 100 per request, into a list view. While hasMoreUsers is set, getCount
 * reports one extra trailing row, and getView answers it with a load-more row and a call to
 * fillBuffer. fillBuffer fetches on a background thread and posts the merge, the flag changes and
 * the change notices to mHandler, so the list changes on the handler's thread. isFillBuffer allows
 * one fetch at a time, and reload sets reloadPending so that a fetch already running is followed
 * by a clear and a fresh fetch. Tapping an avatar opens that user's profile screen.
 */
package com.galvibex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.GalvibexActivity;
import com.galvibex.GalvibexPreferences;
import com.galvibex.GalvibexProfile;
import com.galvibex.UberSocialActivity;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class FollowersAdapter extends BaseAdapter {

	/**
	 * Stored in each row's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView text;
		ImageView icon;
		TextView sender;
		TextView source;
		TextView date;
	}

	/**
	 * The next page number is this list's size divided by 100, e.g. 250 users gives page 2.
	 */
	protected List<TwitterApiWrapper.User> users = new ArrayList<TwitterApiWrapper.User>();
	String username;

	private int fontSize = 12;
	protected boolean invertColors= true;
	/**
	 * Drops the first character of each trimmed mention match before it is appended to the profile
	 * URI.
	 */
	private Linkify.TransformFilter transformFilter;
	protected LayoutInflater mInflater;
	TwitterApiWrapper api;
	Handler mHandler;
	GalvibexActivity ctx;
	/**
	 * Set instead of ctx when a timeline screen built the adapter.
	 */
	UberSocialActivity timeline;
	protected ViewHolder holder;
	/**
	 * While true, getCount adds the trailing load-more row.
	 */
	boolean hasMoreUsers = true;
	/**
	 * Set on the calling thread and cleared only in a post to mHandler after the fetch ends, so
	 * later calls are ignored until then.
	 */
	boolean isFillBuffer = false ;
	boolean reloadPending = false;

	TwitterApiWrapper.User tweet;

	/**
	 * The form the timeline screens use: the application's API, font size and colours.
	 */
	public FollowersAdapter(UberSocialActivity context, String nick) {
		this(context, new Handler(), UberSocialActivity.application.getPrefs().getFontSize(),
				TwitterApiPlus.getInstance().getTwitterApi(), nick, UberSocialActivity.application.getPrefs().isInvertBackground());
	}

	/**
	 * The context is the screen: a GalvibexActivity or a timeline screen.
	 */
	public FollowersAdapter(Activity context, Handler mHandler, int fontSize, TwitterApiWrapper api, String nick,boolean invertColors) {
		mInflater = LayoutInflater.from(context);
		this.api = api;
		this.fontSize  = fontSize;
		this.mHandler  = mHandler;
		// Both stay null if the activity is neither type; onUserSelected tries ctx first,
		// showError tries timeline first.
		this.ctx = context instanceof GalvibexActivity ? (GalvibexActivity) context : null;
		this.timeline = context instanceof UberSocialActivity ? (UberSocialActivity) context : null;
		this.invertColors = invertColors;
		this.username = nick;
		transformFilter = new Linkify.TransformFilter() {
			public final String transformUrl(final Matcher match, String url) {
				return url.trim().substring(1);
			}
		};
		this.hasMoreUsers = true;
	}

	public void addThreadedList(final List newusers){
		// add new info on the upper thread
		mHandler.post(new Runnable() {
			public void run() {
				users.addAll(newusers);
				// A full page of 100 or more keeps the load-more row; a page of 37 removes it.
				hasMoreUsers = newusers.size()>99?true:false;
				notifyDataSetChanged();
			}
		});

	}

	public void fillBuffer() {
		if(!isFillBuffer){
			Log.i("TweetAdapter", "++++>>::Fillbuffer");
			isFillBuffer = true;
			Thread thread = new Thread( new Runnable() {
				public void run() {
					try {
						// The size is read on the worker thread: 0 users asks for page 0, 200
						// users asks for page 2.
						List<TwitterApiWrapper.User> newusers = api.getFollowers((users.size()/100), username);
						addThreadedList(newusers);
					}catch(Exception e){
						// Removing the load-more row stops getView from starting the failed fetch
						// again.
						mHandler.post(new Runnable() {
							public void run() {
								hasMoreUsers = false;
								notifyDataSetChanged();
							}
						});
						showError(R.string.alert_connection_failed);
					} finally{
						// Posted after addThreadedList's post, so a page that arrives after reload
						// is cleared before the fresh fetch starts.
						mHandler.post(new Runnable() {
							public void run() {
								isFillBuffer = false;
								if (reloadPending) {
									reloadPending = false;
									users.clear();
									hasMoreUsers = true;
									notifyDataSetChanged();
									fillBuffer();
								}
							}
						});
					}
					mHandler.post(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			});
			thread.start();
		}
	}

	public int getCount() {
		// The extra row sits past the last user and exists only while more pages may follow.
		return this.hasMoreUsers?users.size()+1:users.size();
	}

	public Object getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		try {
			return users.get(position).id;
		} catch (IndexOutOfBoundsException e) {
			// The trailing row has no user, so its position serves as its id.
			return position;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// Load-more rows have no text view and are not reused; a tweet row is inflated in their
		// place.
		if(convertView == null || convertView.findViewById(R.id.text)==null ){

			convertView = mInflater.inflate(R.layout.list_item_tweet, null);
			holder = new ViewHolder();

			holder.text  = (TextView) convertView.findViewById(R.id.text);
			if(invertColors) holder.text.setTextColor(Color.WHITE);
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			holder.icon  = (ImageView) convertView.findViewById(R.id.icon);
			holder.sender = (TextView) convertView.findViewById(R.id.sender);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.date = (TextView) convertView.findViewById(R.id.date);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			this.tweet = users.get(position);
		} catch(Exception e) {
			// A position past the list is the trailing row, so it starts a fetch, which is ignored
			// if one is already running.
			this.fillBuffer();
			convertView = mInflater.inflate(R.layout.list_item_load_more, null);
			return convertView;
		}

		tweet = users.get(position);
		if(tweet!=null){
			// The click listener reads this tag to learn which profile to open.
			holder.icon.setTag(tweet.screenName);

			holder.text.setText(tweet.getDescription() + "\n\nFollowers: "+ tweet.followers_count + " / Following: "+tweet.friends_count + "\n" +tweet.website.toString() );
			Linkify.addLinks(holder.text, Linkify.WEB_URLS);
			Linkify.addLinks(holder.text, TwitterApiPlus.USER_MATCHER, "twitter://com.galvibex.twidroidprofile/", null, transformFilter);

			holder.icon.setOnClickListener( new View.OnClickListener() {
				public void onClick(View view) {
					onUserSelected((String) view.getTag());
				}
			});

			// fills view
			holder.sender.setText(tweet.name);
			holder.date.setText(tweet.screenName);

			try {
				// When getImage reports false, the icon is cleared so a recycled row keeps no
				// earlier avatar.
				if ( !ImageCache.getImage(this, holder.icon, GalvibexPreferences.imageCachePath+tweet.getAvatarHash(), tweet.getProfileImageUrl().toString(), mHandler) ) {
					holder.icon.setImageDrawable(null);
				}
			} catch (Exception e) {
				holder.icon.setImageDrawable(null);
				Log.w("TweetAdapter", "avatar load failed", e);
			}
		}

		return convertView;
	}

	/**
	 * A tapped avatar opens that user's profile; screens may do otherwise.
	 */
	public void onUserSelected(String username) {
		Activity screen = ctx != null ? ctx : timeline;
		Intent in = new Intent(screen, GalvibexProfile.class);
		// The screen name is handed over through the static setter before the profile screen
		// starts.
		GalvibexActivity.setIPCUsername(username);
		screen.startActivity(in);
	}

	/**
	 * Shows the message in the screen's error dialog; callable from the fetch thread.
	 */
	protected void showError(int message) {
		if (timeline != null) {
			// The message is set on the calling thread, which may be the fetch thread; only
			// showing the dialog is posted to mHandler.
			timeline.setPopUpMessage(timeline.getText(message).toString());
			mHandler.post(new Runnable() {
				public void run() {
					timeline.myShowDialog(1);
				}
			});
			return;
		}
		ctx.setPopUpMessage(ctx.getText(message).toString());
		mHandler.post(new Runnable() {
			public void run() {
				ctx.myShowDialog(1);
			}
		});
	}

	public void reload() {
		users.clear();
		hasMoreUsers = true;
		notifyDataSetChanged();
		// A page still in flight belongs to the old list, so the list is cleared again when it ends.
		reloadPending = isFillBuffer;
		fillBuffer();
	}	

}
