/*
 * Shows trending topics for one location, picked by a WOEID that is read from preferences on
 * attach and changed through an options-menu dialog. onRefresh starts an UpdateTrends task unless
 * one is still running. The task fetches the trends and the list of available trend locations in
 * the background, then installs a new TrendAdapter on the UI thread. The locations from the first
 * non-empty result are kept and feed the location picker. Opening a trend runs a search for its
 * text, showItemDialog copies it to the clipboard, and onPause cancels an unfinished update.
 */
package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galvibex.R;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.adapter.TrendAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.TrendingLocation;

import java.util.List;

/**
 * @description: Fragment showing trending topics for a location
 */
public class TrendingTopicsFragment extends BaseTweetTimelineFragment {

	/**
	 * Menu item id that onOptionsItemSelected uses to recognise the location picker.
	 */
	private static final int SELECT_LOCATION_MENU_ITEM = 200;

	public static final String TAG = TrendingTopicsFragment.class.getName();

	private UpdateTrends updateTrendsAsyncTask;

	/**
	 * Stays null until a fetch returns locations; while null, choosing the picker menu item opens
	 * nothing.
	 */
	private List<TrendingLocation> locations = null;
	/**
	 * Starting value that onAttach replaces with the stored preference.
	 */
	private long currentWoeid = 1; 

	/**
	 * Lets one task return both fetches; if getTrends throws both fields stay null, if only the
	 * locations call throws the tweets are kept.
	 */
	private static class RetVal {
		List<Tweet> tweets;
		List<TrendingLocation> locations;
	}


	/**
	 * Static nested class with an explicit owner reference; onPostExecute checks
	 * owner.getActivity() because the fragment may be detached when the task ends.
	 */
	private static class UpdateTrends extends AsyncTask<Long, Void, RetVal> {

		private final TrendingTopicsFragment owner;

		public UpdateTrends(final TrendingTopicsFragment owner) {
			this.owner = owner;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar shows only over an existing, empty adapter, so refreshing over
			// visible trends does not cover them.
			if(owner.getListAdapter() != null && owner.getListAdapter().getCount() == 0) {
				owner.showProgressBar();
			}
		}

		@Override
		protected RetVal doInBackground(Long ... woeid) {
			RetVal retVal = new RetVal();

			try {
				retVal.tweets = owner.app.getTwitterApi().getTrends(woeid[0]);
				retVal.locations = owner.app.getTwitterApi().getLocationsForTrends();
			} catch (Exception e) {
				// Errors are broadcast and logged, but the task still returns retVal, so
				// onPostExecute runs with whatever was filled in.
				NetworkManager.broadcastError(owner, e, owner.getActivity(), owner.isRefreshing());
				UCLogger.e(TAG, "Update Tends failed " + e.getMessage());
			}

			// The page view is tracked on every run, whether or not the fetch succeeded.
			AnalyticsHelper.trackPageView("/twittertrends");
			return retVal;
		}

		@Override
		protected void onPostExecute(RetVal result) {
			super.onPostExecute(result);
			
			if (owner.getActivity() == null) {
				// we have lost owner, we should just do nothing
				return;
			}
			
			owner.setRefreshCompleted();
			owner.setEmptyText(R.string.no_trending_topics_found);
			
			// Locations are taken only while none are stored, so once a non-empty list arrives the
			// picker keeps it for the fragment's lifetime.
			if(owner.locations==null || owner.locations.isEmpty())
				owner.locations = result.locations;
			
			// A fresh adapter replaces the old one on every refresh instead of merging rows.
			TrendAdapter adapter = new TrendAdapter(owner.getActivity(), result.tweets, false, false);
			owner.setListAdapter(adapter);
			owner.hideProgressBar();
			
			if(result.tweets == null || result.tweets.isEmpty()) {
				owner.showEmptyViews();
			}
		}

	}

	@Override
	protected void openItem(Object tweet) {
		if (tweet instanceof Tweet) {
			showTweetDialog((Tweet) tweet);
        }
	}

	@Override
	protected void showItemDialog(Object tweet) {
		if (tweet instanceof Tweet) {
			Tweet t = (Tweet) tweet;
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(t.getText());
			Toast.makeText(getActivity(), getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();
		}
	}


	public TrendingTopicsFragment() {
		setHasOptionsMenu(true);
	}


	public TrendingTopicsFragment(final TwitterAccount account) {
		setHasOptionsMenu(true);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The stored location replaces the default WOEID each time the fragment attaches.
		currentWoeid = prefs.getTrendingTopicLocation();
	}


	@Override
	protected void setupAdapter() {
		// Setup only starts a load; UpdateTrends installs the adapter when it finishes.
		onRefresh(false);
	}


	/**
	 * Content is shown by UpdateTrends.onPostExecute, so nothing is done here.
	 */
	@Override
	protected void showContent() {
	}

	@Override
	public void updateContent() {
		onRefresh(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setLoadmoreEnabled(false);
		setLoadmoreEnabled(false); // disables lazyload		
	}

	@Override
	public String getCaption() {
		return uiInteractionListener.getTxt(R.string.menu_trends).toString();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, SELECT_LOCATION_MENU_ITEM, 0, R.string.trending_topics_select_location);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == SELECT_LOCATION_MENU_ITEM) {
			if (locations != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				TrendingLocationsAdapter adapter = new TrendingLocationsAdapter(locations, getActivity());
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the clicked row, and TrendingLocationsAdapter maps rows
						// one-to-one onto locations; the choice is saved before reloading so later
						// attaches use it too.
						currentWoeid = locations.get(which).getWoeid();
						prefs.setTrendingTopicLocation(currentWoeid);
						updateContent();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void showTweetDialog(Tweet tweet) {
		ActivityHelper.performSearch(getActivity(), tweet.getText());
	}


	@Override
	public void onRefresh(boolean loadOlder) {
		super.onRefresh(loadOlder);

		// start update task only if no other update task is in the air 
		if (updateTrendsAsyncTask == null || updateTrendsAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			updateTrendsAsyncTask =  new UpdateTrends(this);
			// The task receives the WOEID current at this moment; a later location change needs a
			// new refresh.
			updateTrendsAsyncTask.execute(currentWoeid);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// safe cancelation of update statuses task
		if(updateTrendsAsyncTask != null && updateTrendsAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			// Stops a pending trends update when the fragment leaves the foreground; finished
			// tasks are left alone.
			updateTrendsAsyncTask.cancel(true);
		}
	}

	/**
	 *  This adapter shows trending locations in the alert dialog.
	 */
	private class TrendingLocationsAdapter extends BaseAdapter {

		/**
		 * Holds the list reference passed in, not a copy, so it reflects the fragment's locations
		 * field at creation time.
		 */
		private List<TrendingLocation> locations = null;
		private Context context = null;
		
		public TrendingLocationsAdapter(List<TrendingLocation> lst, Context ctx) {
			super();
			
			locations = lst;
			context = ctx;
		}
		
		@Override
		public int getCount() {
			return locations.size();
		}

		@Override
		public Object getItem(int position) {
			return locations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The WOEID doubles as the row id.
			return locations.get(position).getWoeid();
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if(row == null) {
				// no datview - inflate
				LayoutInflater inflater = LayoutInflater.from(context);
				// The platform's single-line dialog item layout has a TextView as root, which is
				// why row is cast to TextView below.
				row = inflater.inflate(android.R.layout.select_dialog_item, null);
			} 
			
			TrendingLocation tl = (TrendingLocation) getItem(position);
			
			TextView tv = (TextView) row;
			// Text colour comes from the current theme's primary text colour on every bind.
			tv.setTextColor(ThemeHelper.getColorFromTheme(context.getTheme(), android.R.attr.textColorPrimary));
			tv.setText(tl.getName());
			
			return (row);
		}
	}
	
}
