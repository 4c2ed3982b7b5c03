/*
 * Shows the tweet timeline of one Twitter list, identified by its URI, and pages it towards newer
 * and older tweets. onRefresh reads the newest or oldest tweet id from the TweetAdapter and packs
 * it, with the list and the direction, into RequestParams. LoadMoreItemsAsyncTask fetches that
 * page off the UI thread and merges the returned ResponseParams back into the adapter. A local
 * broadcast receiver, registered in onAttach and removed in onDetach, marks the list for a full
 * reload when its members change, and that reload waits for onResume. The list URI survives
 * recreation through the saved state under the key mListUri.
 */
package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.R;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @description: Fragment showing single list timeline
 */
public class SingleListFragment extends BaseTweetTimelineFragment {

	/**
	 * Local broadcast action meaning a list's member set changed; senders put the list URI under
	 * EXTRA_LIST_URI so only the fragment showing that list reacts.
	 */
	public static final String BROADCAST_LIST_USERS_MODIFIED = "BROADCAST_LIST_USERS_MODIFIED";
	public static final String EXTRA_LIST_URI = "EXTRA_LIST_URI";
	private static final String TAG = "SingleListFragment";
	/**
	 * Set by the receiver and consumed by onResume, so a membership change while the fragment is
	 * in the background leads to one clear-and-reload when it comes back.
	 */
	private boolean mWillUpdateOnResume;

	private String mListUri;
	private TwitterList mList;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(BROADCAST_LIST_USERS_MODIFIED.equals(intent.getAction())) {
				UCLogger.d(TAG, "List users modified");
				String uri = intent.hasExtra(EXTRA_LIST_URI) ? intent.getStringExtra(EXTRA_LIST_URI) : "";
				// URIs are compared ignoring case; a missing extra becomes an empty string, and
				// that or an unset mListUri leaves the flag untouched.
				if(!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(mListUri) && mListUri.equalsIgnoreCase(uri)) {
					mWillUpdateOnResume = true;
				}
			}
		}
	};

	
	/**
	 * Default constructor
	 */
	public SingleListFragment() {
	}
	
	
	/**
	 * Main constructor, showing Twitter List with given name
	 * @param account - twitter account
	 * @param listUri - url for twitter list
	 */
	public SingleListFragment(final TwitterAccount account, final String listUri) {
		this.twitterAccount = account;
		// Only this constructor sets mList; after recreation through the no-arg constructor mList
		// stays null and onRefresh builds a TwitterList from the restored URI.
		this.mList = new TwitterList(listUri, true);
		this.mListUri = listUri;
	}



	/* (non-Javadoc)
	 * @see com.galvibex.fragments.base.BaseTweetTimelineFragment#setupAdapter()
	 */
	@Override
	protected void setupAdapter() {
		// The adapter wraps the base class's items list; showContent at the end starts the first
		// newest-side load through updateContent and onRefresh(false).
		TweetAdapter adapter = new TweetAdapter(getActivity(), items, true);
		adapter.init();
		setListAdapter(adapter);
		
		showProgressBar();
		showContent();		
		setLoadmoreEnabled(true);
	}
	
	/**
	 * Removes all data from the adapter.
	 */
	private void clearData() {
		// clear old data if exist
		TweetAdapter adapter = (TweetAdapter) getListAdapter();
		if(adapter != null) {
			try {
				// Failures while clearing are swallowed so the reload in onResume still reaches
				// showContent.
				adapter.clearWithNotify();
			} catch (Exception e) {
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.galvibex.fragments.base.BaseTweetTimelineFragment#showContent()
	 */
	@Override
	protected void showContent() {
		updateContent();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mListUri != null) {
			outState.putString("mListUri", mListUri);
		}
	}
	
	/**
	 * Stores passed arguments if such are passed.
	 */
	private void handleArgs(Bundle args) {
		if(args != null) {
			mListUri = args.getString("mListUri");
		}
	}
	
	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the fragment arguments; both are read with the
		// mListUri key that onSaveInstanceState writes.
		Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;
		handleArgs(arguments);
	}



	/* (non-Javadoc)
	 * @see com.galvibex.fragments.base.BaseTweetTimelineFragment#updateContent()
	 */
	@Override
	public void updateContent() {
		onRefresh(false);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		UCLogger.d(TAG, "Register broadcast receiver for single list");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_LIST_USERS_MODIFIED);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
		// Registration follows attach and detach, not resume and pause, so broadcasts sent while
		// another screen is in front still set mWillUpdateOnResume.
		lbm.registerReceiver(receiver, intentFilter);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		UCLogger.d(TAG, "Unregister broadcast receiver for single list");
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
		lbm.unregisterReceiver(receiver);
	}

	@Override
	public void onRefresh(boolean loadOlder) {
		super.onRefresh(loadOlder);

		TweetAdapter adapter = (TweetAdapter) getListAdapter();

		RequestParams params = new RequestParams();
		
		if(loadOlder) {
			Long oldestId = adapter.getOldestId();
			// A null id means the adapter has no tweets yet, so 0 is sent; an empty adapter
			// loading newer tweets therefore passes cursorId 0.
			params.cursorId = oldestId == null ? 0 : oldestId;
		} else {
			Long newestId = adapter.getNewestId();
			params.cursorId = newestId == null ? 0 : newestId;
		}
		
		try {
			// sometimes mList is null - to prevent crash we create new List object
			params.list = mList == null ? new TwitterList(mListUri, true) : mList;
			params.loadOlder = loadOlder;
			new LoadMoreItemsAsyncTask().execute(params);
		} catch (Exception e) {
			final String msg = e.getMessage();
			if (msg != null) {
				UCLogger.e(TAG, msg);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mWillUpdateOnResume) {
			showProgressBar();
			mWillUpdateOnResume = false;
			// Clearing first makes the adapter count zero, so the load started by showContent
			// sends cursor 0 and onPostExecute replaces rows with setTweets instead of merging.
			clearData();
			showContent(); // reload data
		}
	}
	
	/**
	 * Loads more tweets.
	 */
	private class LoadMoreItemsAsyncTask extends AsyncTask<RequestParams, Void, ResponseParams> {

		@Override
		protected ResponseParams doInBackground(RequestParams... params) {
			if (params == null || params.length == 0) {
				return null;
			}
			try {
				TwitterList tlist = params[0].list;
				boolean loadOlder = params[0].loadOlder;
				// Older pages start one below the oldest known id so that tweet is not fetched
				// twice, e.g. oldest 500 gives from_id 499; newer pages pass the newest id
				// unchanged.
				long from_id = loadOlder ? params[0].cursorId - 1 : params[0].cursorId;
				
				// If the list owner is one of the app's own accounts the timeline is requested as
				// that account, otherwise through the call without an account.
				TwitterAccount account = app.getAccountByUserName(tlist.getListowner());

				ResponseParams result = new ResponseParams(); 
				
				if (account == null) {
					result.tweets = app.getTwitterApi().getListTimeline(tlist, from_id, loadOlder);
				} else {
					result.tweets = app.getTwitterApi().getListTimeline(account, tlist, from_id, loadOlder);
				}
				
				result.loadedOlder = loadOlder;
				return result;
			} catch (Exception e) {
				if (getActivity() != null) {
					Exception refinedError = e;
					// Reason 3 is reported with the localized list-not-found text when that string
					// is available; any other error is broadcast unchanged.
					if (e instanceof TwitterException && ((TwitterException) e).getReason() == 3) {
						String listNotFoundMsg = CrashAvoidanceHelper.getString(getActivity(), R.string.list_not_found_string);
						if (listNotFoundMsg != null) {
							refinedError = new TwitterException(listNotFoundMsg, 3);
						}
					}
					NetworkManager.broadcastError(SingleListFragment.this, refinedError, getActivity(), isRefreshing());
				}
				
				final String msg = e.getMessage();
				if (msg != null) {
					UCLogger.e(TAG, msg);
				}
			}
			// A null result tells onPostExecute to stop right after resetting the loading state.
			return null;
		}

		@Override
		protected void onPostExecute(ResponseParams responseParams) {
			super.onPostExecute(responseParams);
			// Progress bar, refresh state and isLoading are reset before the null check, so a
			// failed load still releases the loading state.
			hideProgressBar();
			setRefreshCompleted();
			isLoading = false;
			if (responseParams == null) {
				return;
			}
			showEmptyViews();
			TweetAdapter adapter = (TweetAdapter) getListAdapter();
			try {
				// An empty adapter takes the page as is; otherwise older pages go to the bottom
				// and newer pages are sorted newest first and inserted at the top.
				if(adapter.getCount() == 0) {
					// clean listview adapter and set data
					adapter.setTweets(responseParams.tweets);
				} else {
					if (responseParams.loadedOlder) {
						adapter.addTweetsToBottom(responseParams.tweets);
					} else {
						
						Collections.sort(responseParams.tweets, new Comparator<Tweet>()  {

							@Override
							public int compare(Tweet first, Tweet second) {
									  // in descending order - newest first
								      if ( first.getCreatedAt() > second.getCreatedAt() ) {
								              // Equal creation times return 0 and Collections.sort
								              // is stable, so tweets created at the same time keep
								              // the order the API returned.
								              return -1;
								      }
								      else if ( first.getCreatedAt() == second.getCreatedAt() ) {
								              return 0;
								      } else {
								          return 1;
								      }
							}
						});
						
						adapter.addTweetsToTop(responseParams.tweets);
					}
				}
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				final String msg = e.getMessage();
				if (msg != null) {
					UCLogger.e(TAG, msg);
				}
			}
		}

	}

	/**
	 * Carries the list, the cursor id and the direction from onRefresh to the background task.
	 */
	private static class RequestParams {
		TwitterList list;
		long cursorId;
		boolean loadOlder;
	}

	/**
	 * loadedOlder echoes the request direction so onPostExecute knows whether to append or
	 * prepend.
	 */
	private static class ResponseParams {
		List<Tweet> tweets;
		boolean loadedOlder;
	}

}
