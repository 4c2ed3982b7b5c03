/*
 * A Tweet subclass with no state or behavior of its own: both constructors hand everything to
 * Tweet, so its fields and parceling come entirely from Tweet.
 */
package com.galvibex.model.twitter;

import android.os.Parcel;

import com.galvibex.ui.StringUrlSpan;

public class SavedSearchCompat extends Tweet
{
	public SavedSearchCompat(long id, long created_at, StringUrlSpan text, long sender_id, boolean is_read,
							 String user_name, boolean is_inner_circle_flag, String user_screenname, String user_avatar,
							 String reply_to_screenname, String reply_to_avatar, int account_username, boolean is_retweet,
							 boolean is_reply, long reply_to_id, String reply_to_username, float lat, float lon, long place_id,
							 boolean is_geo, boolean is_retweeted, int retweet_cnt, String source)
	{
		// Forwards the arguments unchanged and in order, passing null in the Tweet parameter
		// between retweet_cnt and source.
		super(id, created_at, text, sender_id, is_read, user_name, is_inner_circle_flag, user_screenname, user_avatar, reply_to_screenname,
				reply_to_avatar, account_username, is_retweet, is_reply, reply_to_id, reply_to_username, lat, lon, place_id, is_geo,
				is_retweeted, retweet_cnt, null, source);
	}
	
	public SavedSearchCompat(Parcel source)
	{
		super(source);
	}
}
