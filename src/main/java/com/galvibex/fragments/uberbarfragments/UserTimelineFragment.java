/*
 * Shows the tweets of one user, identified by screen name, paging towards newer and older tweets.
 * onRefresh reads the newest or oldest id from the adapter and passes the screen name, that id and
 * the direction to UpdateContentAsyncTask. The task first picks the account to request with, then
 * calls the matching timeline API. That choice prefers an app account that has the user among its
 * stored followers and otherwise falls back to the current account; it is redone while
 * mUpdateRequestAccount is set or when no account has been picked. Results are merged with
 * addThreadedList, and the screen name is kept across recreation under the key screenname.
 */
package com.galvibex.fragments.uberbarfragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.List;

public class UserTimelineFragment extends BaseTweetTimelineFragment {

	private static final String TAG = "UserTimelineFragment";
    /**
     * Page size passed to both timeline calls.
     */
    private static final int MAX_TWEETS_COUNT = UberSocialBaseActivity.MAX_LOAD_MORE;

    public static final String EXTRA_USER = "EXTRA_USER";
	public static final String EXTRA_USERNAME = "EXTRA_USERNAME";

    /**
     * Created once in setupAdapter and reused across re-attachment; onRefresh reads it, so
     * setupAdapter has to run before any refresh.
     */
    private TweetAdapter adapter;
	
	private String screenname = "";

	private TwitterAccount mRequestAccount;
	/**
	 * When true the request account is looked up again on each load; set by the explicit
	 * constructor and by handleArgs.
	 */
	private boolean mUpdateRequestAccount;
	
        
    private class UpdateContentAsyncTask extends AsyncTask<Object, Void, List<Tweet>> {
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

    	@Override
    	protected List<Tweet> doInBackground(Object... params) {
    		try {
    			// A null screen name ends the task with no result.
    			if (params[0] == null) 
    				return null;
    			
    			String username = params[0].toString();

				// Starts from the active account and switches only if a stored follower with this
				// screen name, compared ignoring case, belongs to a known account id.
				if (mUpdateRequestAccount || mRequestAccount == null) {
					// store current account
					mRequestAccount = app.getAccount();

					// update account with account which is friend with this user
					if (!TextUtils.isEmpty(username)) {
	                    List<User> followers = app.DBgetFollowers();
	                    if (followers != null) {
	                        for (User user : followers) {
								// Followers without a positive owning account id or a screen name
								// cannot pick an account and are skipped.
								if(user == null || user.belongsToAccountId() <= 0 || TextUtils.isEmpty(user.getScreenName())) {
									continue;
								}

								if(user.getScreenName().equalsIgnoreCase(username)) {
									// The first matching follower decides the account.
									mRequestAccount = app.getAccountsByAccountId(user.belongsToAccountId());
									break;
								}
							}
	                    }
					}
				}


    			// Arguments arrive in the order onRefresh passes them: screen name, cursor id,
    			// direction.
    			Long cursorId = (Long) params[1]; // from_id / cursor
                
                Boolean loadOlder = (Boolean)params[2];
                
                List<Tweet> tweets = null;
                
                // Older pages use the before-profile call with the oldest id, newer pages the
                // other call with the newest id.
                if(loadOlder)
                	tweets = app.getTwitterApi().getUserTimelineBeforeProfile(mRequestAccount, username, MAX_TWEETS_COUNT, cursorId);
                else
                	tweets = app.getTwitterApi().getUserTimelineforProfile(mRequestAccount, username, MAX_TWEETS_COUNT, cursorId);
    			
    			return tweets;
                
     		} catch(TwitterException e) {
     			// Reason 3 shows the fixed protected-user empty state on the UI thread and hides
     			// the retry button instead of broadcasting the error.
     			if (e.getReason() == 3) {
     				UserTimelineFragment.this.runOnUiThreadSafely(new Runnable() {
                         
                         @Override
                         public void run() {
                        	 setEmptyText("User is protected");
                             showEmptyViews();
                             hideRetryButton();
                         }
                     });
     			} else {
     				// getActivity() is checked because the fragment may have been detached while
     				// the request ran.
     				if (getActivity() != null) {
     					NetworkManager.broadcastError(UserTimelineFragment.this, e, getActivity(), isRefreshing());
     				}
     			}
     		} catch(Exception e) {
     			e.printStackTrace();
     			if (getActivity() != null) {
 					NetworkManager.broadcastError(UserTimelineFragment.this, e, getActivity(), isRefreshing());
 				}
     		}
    		return null;
    	}
    	
    	
        @Override
        protected void onPostExecute(List<Tweet> tweets) {
            super.onPostExecute(tweets);
            // Null means nothing to add or a failure already handled; only the loading indicators
            // are reset then.
            if (tweets != null) {
            	adapter.addThreadedList(tweets);
                adapter.notifyDataSetChanged();
            }

            hideProgressBar();
        	setRefreshCompleted();
        }
    	
    }



	public UserTimelineFragment() {
	}

	/**
	 * An explicit screen name makes the task search again for a matching account on the next load.
	 */
	public UserTimelineFragment(final TwitterAccount account, final String screenname) {
		this.twitterAccount = account;
		this.screenname = screenname;

		// here the user is requested explicitly
		mUpdateRequestAccount = true;
		UCLogger.i(TAG, "ACCOUNT: " + (account == null ? "" : account.getUsername()) + " , SCREENNAME: " + (TextUtils.isEmpty(screenname) ? "" : screenname));
	}

    @Override
    protected void setupAdapter() {
		if(adapter == null) {
			adapter = new TweetAdapter(getActivity(), items, true);
			adapter.init();
		}
    	setListAdapter(adapter);

    	// if there's no data, update
    	if (adapter.getCount() == 0) {
			// Only an empty adapter triggers a first load, so coming back with rows kept does not
			// refetch.
			onRefresh(false);
			showProgressBar();
		}
    }

    @Override
    protected void showContent() {
        updateContent();
    }

    @Override
    public void updateContent() {
    	// content is loaded through onRefresh
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Saved state wins over arguments; either one resets screenname and turns on
    	// mUpdateRequestAccount through handleArgs.
    	Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;
		handleArgs(arguments);
    }

	@Override
	public void onRefresh(boolean loadOlder) {
		super.onRefresh(loadOlder);
		
		// Missing ids default to 0, so an empty adapter sends cursor 0 for a newer load.
		Long newest_id = 0l;
    	Long oldest_id = 0l;
    	
    	if(adapter.getOldestId() != null) {
    		oldest_id = adapter.getOldestId();
    	}
    	
        if(adapter.getNewestId() != null) {
        	newest_id = adapter.getNewestId();
        }
    	
    	UCLogger.i(TAG, "USERNAME FOR UPDATE: " + (screenname != null ? screenname : ""));
        
        // The order of these arguments must match the casts in doInBackground.
        new UpdateContentAsyncTask().execute(screenname, loadOlder ?  oldest_id : newest_id, loadOlder);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (screenname != null) {
			outState.putString("screenname", screenname);
		}
	}


	private void handleArgs(Bundle args) {
		if (args!= null) {
			// getString returns null when the key is absent, and the task then returns without
			// loading.
			screenname = args.getString("screenname");
			mUpdateRequestAccount = true;
		}
	}
    
}
