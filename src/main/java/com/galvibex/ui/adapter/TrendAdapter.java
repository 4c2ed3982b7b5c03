/*
 * Shows tweets as compact text rows, using the entities list and activity from TweetAdapter. In
 * two-column mode each row shows the tweet text over the user name; otherwise it shows one bold,
 * centered line of tweet text. Styling happens only when a row is first created, and recycled rows
 * only receive new text.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.model.twitter.Tweet;

import java.util.List;

public class TrendAdapter extends TweetAdapter {

	/**
	 * Read on every bind: it picks which layout new rows inflate and whether text2 is filled.
	 */
	public boolean use_two_column_view;
	/**
	 * Overwritten on each getView call, so it always refers to the row that was bound last.
	 */
	protected ViewHolder holder;

	protected static class ViewHolder {
		TextView text1;
		TextView text2;
	}

	public TrendAdapter(Activity a_activity, List<? extends Tweet> a_list, boolean a_two_column_view, boolean a_maximize_text) {
        super(a_activity, a_list, a_maximize_text);
		use_two_column_view = a_two_column_view;
        
	}
	
    @Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			holder = new ViewHolder();
			if (use_two_column_view) {
				view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, null);
				holder.text1 = (TextView) view.findViewById(android.R.id.text1);
				holder.text1.setTextColor(activity.getResources().getColor(R.color.text_color));
				holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				holder.text2 = (TextView) view.findViewById(android.R.id.text2);
				holder.text2.setTextColor(activity.getResources().getColor(R.color.text_color));
				holder.text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				holder.text2.setPaddingRelative(0, 0, 0, 8);
			} else {
				view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, null);
				holder.text1 = (TextView) view.findViewById(android.R.id.text1);
				holder.text1.setTypeface(null, Typeface.BOLD);
				holder.text1.setGravity(Gravity.CENTER);
				holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
			RTLModeHelper.setLTRTextDirection(holder.text1);
			RTLModeHelper.setLTRTextDirection(holder.text2);
			// isThreaded comes from TweetAdapter and applies the same bold, centered style to
			// text1 in either layout.
			if (isThreaded) {
				holder.text1.setTypeface(null, Typeface.BOLD);
				holder.text1.setGravity(Gravity.CENTER);
			}
			// Removes the default background of the platform list item layout.
			view.setBackgroundDrawable(null);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The cast requires every element of entities to be a Tweet.
		Tweet tweet = (Tweet) entities.get(pos);

		holder.text1.setText(tweet.getText());
		// text2 exists only in the two-column layout, so it is filled only in that mode.
		if (use_two_column_view) {
			holder.text2.setText(tweet.user_name);
		}

        return view;
    }

	@Override
	public int getCount() {
		return entities.size();
	}
}
