package com.galvibex.ui;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.misc.TwitterApiWrapper.TwitterList;
import com.galvibex.misc.TwitterListArray;
import com.galvibex.misc.TwitterApiPlus;

/**
 * Twitter lists for the timeline screens: label rows head sections, the other rows name a list.
 * Given a user name, it fetches that user's lists in the background and tells the listener.
 */
public class TwitterListAdapter extends BaseAdapter {

	public interface OnListLoadedListener {
		public void listLoadFinished(TwitterListArray list);
	}

	final UberSocialApplication application;
	final boolean useThemeBackground;
	final Handler mHandler = new Handler();
	TwitterListArray listArray = new TwitterListArray();
	OnListLoadedListener listLoadedListener;

	public TwitterListAdapter(UberSocialApplication application, boolean useThemeBackground) {
		this.application = application;
		this.useThemeBackground = useThemeBackground;
	}

	public TwitterListAdapter(UberSocialApplication application, final String username, boolean useThemeBackground) {
		this(application, useThemeBackground);
		new Thread(new Runnable() {
			public void run() {
				try {
					final TwitterListArray lists = new TwitterListArray();
					lists.addAll(TwitterApiPlus.getInstance().getTwitterApi().getUserLists(username));
					mHandler.post(new Runnable() {
						public void run() {
							setTwitterListArray(lists);
							if (listLoadedListener != null)
								listLoadedListener.listLoadFinished(lists);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							if (listLoadedListener != null)
								listLoadedListener.listLoadFinished(new TwitterListArray());
						}
					});
				}
			}
		}).start();
	}

	public void setOnListLoadListener(OnListLoadedListener listener) {
		listLoadedListener = listener;
	}

	public void setTwitterListArray(TwitterListArray lists) {
		listArray = lists;
		notifyDataSetChanged();
	}

	public int getCount() {
		return listArray.size();
	}

	public Object getItem(int position) {
		return listArray.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return listArray.get(position).isLabel ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TwitterList list = listArray.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					list.isLabel ? R.layout.list_item_twitter_list_divider : R.layout.list_item_twitterlist, null);
			View button = convertView.findViewById(R.id.add_remove_button);
			if (button != null)
				button.setVisibility(View.GONE);
		}
		TextView text = (TextView) convertView.findViewById(R.id.text1);
		text.setText(list.getListname());
		text.setTypeface(null, list.isLabel ? Typeface.BOLD : Typeface.NORMAL);
		if (useThemeBackground)
			text.setTextColor(list.isLabel ? application.getUberSocialTheme().getMainColor() : application.getUberSocialTheme().getGlobalTextColor());
		return convertView;
	}
}
