/*
 * An adapter that lists tweets using Android's single-line simple_list_item_1 layout, showing only
 * each tweet's text. It passes null and true to the TweetAdapter constructor, together with the
 * list, handler and display options. Row views are reused through a ViewHolder stored as each
 * view's tag.
 */
package com.torviren.ui;

import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torviren.R;
import com.torviren.GalvibexActivity;
import com.torviren.misc.TwitterApiWrapper;

import java.util.List;

public class TrendAdapter extends TweetAdapter {

	public TrendAdapter(List<TwitterApiWrapper.Tweet> tweets, Handler handler, int fontSize, GalvibexActivity galvibex, boolean is_avatars_enabled, boolean invertColors) {
		super(null, tweets, handler, fontSize, true, galvibex, is_avatars_enabled, invertColors);
	}

	static class ViewHolder {
		TextView text1;
		TextView text2;
	}

	/**
	 * This field is reassigned on every getView call, so it only refers to the row currently being
	 * bound.
	 */
	protected ViewHolder holder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The text color and size are styled only when a row is first inflated; reused rows keep
		// that styling.
		if(convertView == null) {
			convertView = mInflater.inflate(
				android.R.layout.simple_list_item_1, null);
			holder = new ViewHolder();

			holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
			holder.text1.setTextColor(convertView.getContext().getResources().getColor(R.color.text_color));
			holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			if (invertColors) {
				// The inverted-colors option overrides the resource color with opaque white.
				holder.text1.setTextColor(0xFFFFFFFF);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows are recycled, so the text is set on every call, not only when a view is inflated.
		TwitterApiWrapper.Tweet tweet = (TwitterApiWrapper.Tweet) tweets.get(position);
		holder.text1.setText(tweet.text);

		return convertView;
	}

	

}
