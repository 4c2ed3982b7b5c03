/*
 * Shows Twitter lists, mixing section label rows with list rows that each have an add/remove
 * button. A button click toggles the list's URI in checkedItems and sends a broadcast with that
 * URI. The list data comes from one of three sources: an array passed in, an empty array filled
 * later through setTwitterListArray, or an async fetch by user name. The fetch replaces the
 * array's contents, refreshes the views and calls the OnListLoadedListener. Label rows and list
 * rows are reported as two view types so that recycled views match their layout. setCheckedItems
 * must be called before any list row is bound, because button state reads checkedItems.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.model.twitter.TwitterListArray;
import com.galvibex.ui.themes.UberSocialTheme;
import com.solronex.async.AsyncTask;

import java.util.List;

public class TwitterListAdapter extends BaseAdapter {

	protected static final String TAG = TwitterListAdapter.class.getName();

	/**
	 * addRemoveButton stays null for label rows, whose layout has no button.
	 */
	private static class ViewHolder {
		public TextView text1;
		public Button addRemoveButton;
	}

	public interface OnListLoadedListener {
		/**
		 * Called from onPostExecute after a successful fetch, with the array already refilled.
		 */
		public void listLoadFinished(TwitterListArray list);
	}

	private LayoutInflater inflater;
	private UberSocialTheme theme;
	private TwitterApiPlus twApi;
	private boolean useThemeBackground;
	private TwitterListArray listArray;
	/**
	 * The caller's list is held by reference, so adds and removes made by the buttons show up in
	 * the caller's list too.
	 */
	private List<String> checkedItems;
	private OnListLoadedListener listLoadedListener;
	private Activity activity;

	public TwitterListAdapter(final Activity a_activity, TwitterListArray a_listArray, final boolean a_useThemeBackground) {
		init(a_activity);
		this.listArray = a_listArray;
		this.useThemeBackground = a_useThemeBackground;
	}

	public TwitterListAdapter(final Activity a_activity, boolean a_useThemeBackground) {
		init(a_activity);
		this.listArray = new TwitterListArray();
		this.useThemeBackground = a_useThemeBackground;
	}

	/**
	 * Starts the fetch at once; until it finishes, the adapter shows an empty array.
	 */
	public TwitterListAdapter(final Activity a_activity, final String userName, final boolean a_useThemeBackground) {
		init(a_activity);
		this.listArray = new TwitterListArray();
		this.useThemeBackground = a_useThemeBackground;

		new AsyncTask<Void, Void, List<TwitterList>>() {
			@Override
			protected List<TwitterList> doInBackground(final Void... params) {
				try {
					// twApi was set by init before this task started; any exception is logged and
					// turned into a null result.
					return twApi.getTwitterApi().getUserLists(userName);
				} catch (final Exception e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(final List<TwitterList> a_result) {
				// On a failed fetch the array stays as it was and the listener is not called.
				if (a_result == null) return;

				// Refills the same array object instead of replacing it, so anyone holding a
				// reference sees the new contents.
				listArray.clear();
				for (final TwitterList list : a_result) {
					listArray.add(list);
				}

				notifyDataSetChanged();

				if (listLoadedListener != null) {
					listLoadedListener.listLoadFinished(listArray);
				}
			}
		}.execute();
	}

	/**
	 * Caches the theme and API from the application, so the application must be an
	 * UberSocialApplication or the cast fails.
	 */
	private void init(final Activity a_activity) {
		activity = a_activity;
		final UberSocialApplication app = (UberSocialApplication) activity.getApplication();
		theme = app.getUberSocialTheme();
		twApi = app.getCachedApi();
	}

	private boolean isChecked(final String uri) {
		return checkedItems.contains(uri);
	}

	/**
	 * Sets both background and text from the flag instead of toggling them, so a recycled button
	 * always shows the right state.
	 */
	private void restoreButtonState(final Button btn, final boolean checked) {
		btn.setBackgroundResource(checked ? R.drawable.button_red : R.drawable.button_green);
		btn.setText(checked ? R.string.channel_remove_from_uberbar : R.string.channel_add_to_uberbar);
	}

	private void updateAllButtonStatesAfterRemoval(final TwitterList a_removedList) {
		/* simply remove this from the list, view refresh will handle the button text
		 * as we always set button text instead only toggling it
		 */
		checkedItems.remove(a_removedList.getUri());
		notifyDataSetChanged();
	}

	public int getCount() {
		return listArray.size();
	}

	public TwitterList getItem(final int position) {
		return listArray.get(position);
	}

	public long getItemId(final int position) {
		return position;
	}

	@Override
	public int getItemViewType(final int position) {
		// Label rows are type 1 and list rows type 0; every value must stay below
		// getViewTypeCount, which is 2.
		return listArray.get(position).isLabel ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2; // 2 kinds of views
	}

	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// The inflater is created lazily from the parent's context on the first bind.
		if (inflater == null) {
			inflater = LayoutInflater.from(parent.getContext());
		}

		View currentView = convertView;
		final TwitterList currentList = listArray.get(position);
		ViewHolder holder;

		// Because the view types are split, a recycled convertView always has the same layout kind
		// as currentList.
		if (currentView == null) {
			holder = new ViewHolder();

			if (currentList.isLabel) {
				currentView = inflater.inflate(R.layout.list_item_twitter_list_divider, null);
			} else {
				currentView = inflater.inflate(R.layout.list_item_twitterlist, null);
				holder.addRemoveButton = (Button) currentView.findViewById(R.id.add_remove_button);
			}

			holder.text1 = (TextView) currentView.findViewById(R.id.text1);
			// Text colors set here apply only at creation; label rows override the color again on
			// every bind below.
			if (useThemeBackground) {
				holder.text1.setLinkTextColor(theme.getLinkColor());
				holder.text1.setTextColor(theme.getGlobalTextColor());
			} else {
				holder.text1.setTextColor(activity.getResources().getColor(R.color.text_color));
			}

			currentView.setTag(holder);
		} else {
			holder = (ViewHolder) currentView.getTag();
		}

		holder.text1.setText(currentList.getListname());

		if (currentList.isLabel) {
			// it's a section, so set the theme colors
			currentView.findViewById(R.id.divider1).setBackgroundColor(theme.getMainColor());
			holder.text1.setTypeface(null, Typeface.BOLD);
			holder.text1.setTextColor(theme.getMainColor());
		} else {
			// A new listener is attached on every bind, capturing this position's list and
			// replacing the listener left from the row's earlier list.
			holder.addRemoveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// The checked state is read at click time, so it reflects changes made since
					// the row was bound.
					final boolean currentState = isChecked(currentList.getUri());

					if (currentState) {
						// remove from list
						checkedItems.remove(currentList.getUri());

						final Intent intent = new Intent();
						intent.setAction("ubersocial.broadcast.uberbar.removelist");
						intent.putExtra("EXTRA_LIST_URI", currentList.getUri());

						// This also calls notifyDataSetChanged, which rebinds every visible row
						// from checkedItems.
						updateAllButtonStatesAfterRemoval(currentList);

						activity.sendBroadcast(intent);
					} else {

						checkedItems.add(currentList.getUri());

						final Intent intent = new Intent();
						intent.setAction("ubersocial.broadcast.uberbar.addlist");
						intent.putExtra("EXTRA_LIST_URI", currentList.getUri());
						activity.sendBroadcast(intent);
					}

					// Updates the clicked button right away to the flipped state, without waiting
					// for a rebind.
					restoreButtonState((Button) v, !currentState);
				}
			});

			restoreButtonState(holder.addRemoveButton, isChecked(currentList.getUri()));

			currentView.setBackgroundColor(theme.getBackgroundColor());
			holder.text1.setTypeface(null, Typeface.NORMAL);
			// Forces the button visible on every bind so that a recycled list row always shows it.
			holder.addRemoveButton.setVisibility(Button.VISIBLE);
		}

		return currentView;
	}

	public void setCheckedItems(final List<String> checkedItems) {
		this.checkedItems = checkedItems;
	}

	public void setOnListLoadListener(final OnListLoadedListener listener) {
		this.listLoadedListener = listener;
	}

	/**
	 * Replaces the reference, so changes made later to the old array no longer reach this adapter.
	 */
	public void setTwitterListArray(TwitterListArray twitterListArray) {
		this.listArray = twitterListArray;
		this.notifyDataSetChanged();
	}
}
