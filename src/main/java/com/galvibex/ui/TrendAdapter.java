/*
 * Shows each tweet of a list as one line of text in the platform's one-line list row, with an
 * 18dip font. The list handling, loading and colour settings come from TweetAdapter; this class
 * changes only how a row is built. Only text1 is filled, with the tweet's text.
 */
package com.galvibex.ui;

import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.GalvibexActivity;
import com.galvibex.UberSocialActivity;
import com.galvibex.UberSocialApplication;
import com.galvibex.misc.TwitterApiWrapper;

import java.util.List;

public class TrendAdapter extends TweetAdapter {
	
	static class ViewHolder {
		TextView text1;
		TextView text2;
	}
	
	protected ViewHolder holder;
	
	public TrendAdapter(List<TwitterApiWrapper.Tweet> tweets, Handler mHandler,int fontSize, GalvibexActivity galvibex, boolean is_avatars_enabled, boolean invertColors) {
		// Passes no list view and displayScreenNames as true; this getView reads neither.
		super(null,tweets,mHandler,fontSize,true,galvibex,is_avatars_enabled,invertColors);
		
	}

	/**
	 * The form the timeline screens use; the other settings come from the application's
	 * preferences.
	 */
	public TrendAdapter(List<TwitterApiWrapper.Tweet> tweets, UberSocialActivity context, UberSocialApplication application, boolean is_avatars_enabled, boolean useThemeBackground) {
		super(tweets, context, application, useThemeBackground);
		// The parent constructor has already set enableAvatars from the preferences; this replaces
		// it with the caller's flag.
		enableAvatars = is_avatars_enabled;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if ( convertView == null )
		{
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
			holder = new ViewHolder();
			
			holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
			
			// The theme's text colour is set first, so an inverted list's white wins.
			holder.text1.setTextColor(convertView.getResources().getColor(R.color.text_color));
			holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
			if (this.invertColors)
			{
				holder.text1.setTextColor(Color.WHITE);
			}
				
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		TwitterApiWrapper.Tweet tweet = (TwitterApiWrapper.Tweet)tweets.get(position);
		
		holder.text1.setText(tweet.text);
		
		return convertView;
	}
	
	

}
