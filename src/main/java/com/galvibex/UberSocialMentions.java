/*
 * Shows the mentions timeline. onCreate wires the list, its center-key handling, an account-change
 * listener and a load-more callback that fetches older mentions. showTweets reads the stored
 * mentions on a worker thread and posts adapter changes to mHandler. updateTweets is guarded by
 * isUpdating, downloads mentions for all accounts, then calls showTweets again. onResume sets
 * forceRefresh when the store is empty, so showTweets starts a download instead of leaving the
 * list empty; scrolling, pausing and the menu feed read marks and counters through
 * TimelineActivity.
 */
package com.galvibex;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratra.android.api.FlurryLogging;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterException;
import com.galvibex.misc.TwitterAccountManager;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.ui.TweetAdapter;
import com.galvibex.misc.TwitterApiPlus;

import java.util.List;

public class UberSocialMentions extends TimelineActivity{
	private static final int JUMP_TO_TOP_MENU_ID = Menu.FIRST+18;
    /**
     * Milliseconds (30 seconds) a resume must last before onPause marks every loaded item read.
     */
    private static final long TIME_TO_MARK_READ = 30000;
	/**
	 * Static, so the resume timestamp is shared by every instance of this screen.
	 */
	private static long lastResumeTime = 0;
	/**
	 * Set by onResume when the store holds no mentions; showTweets clears it before starting one
	 * download, and while it is still true it also reattaches the adapter.
	 */
	boolean forceRefresh = false;
	String TAG = "TwidroydMentions";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_mentions);

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);

		getListView().setEmptyView(findViewById(R.id.empty));

		// listen for key presses from the listview directly
		getListView().setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// With exactly one header and position 0 selected, the center key refreshes.
				// Otherwise the selected status opens dialog 30. The center key is consumed and
				// acts on its first key down only; other keys are left to the list.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
				{
					if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0)
						return true;
					// if the first item in the list is selected and center is pressed.. assume the user wants to refresh
					if (getListView().getHeaderViewsCount() == 1 && getListView().getSelectedItemPosition() == 0)
					{
						updateTweets();
						return true; 
					}
					    
					
					// Turns the selected row's adapter id into the current status; the dialog is
					// posted only if that leaves currentStatus non-null.
					setCurrentStatus(getListView().getAdapter().getItemId(
							getListView().getSelectedItemPosition()));
					if (currentStatus != null) {
						mHandler.post(new Runnable() {
							public void run() {
								myShowDialog(DIALOG_TWEET);
							}
						});
					}
					return true;
				}
				return false;
			}
		});
		
		
        // The empty view reads "loading" until a finished updateTweets switches it to the
        // no-mentions text.
        TextView empty_list = (TextView)findViewById(R.id.empty);
        empty_list.setText(R.string.info_loading);
        getListView().setEmptyView(empty_list);
        
        // turn on live preview
        isLivePreviewEnabled = true;
        
		accountSpinner.setOnChangeListener(new TwitterAccountManager.OnChangeListener() {
			@Override
			public void onAccountChanges(int selected, TwitterAccount ta, boolean isMergedView, boolean isMultiAccount)
			{
				// The merged view lists all accounts and turns load-more back on; a single account
				// is titled by that account.
				if (isMergedView)
				{
					setColumnTitle(getText(R.string.all_accounts));
					setLoadMore(true);
				}
				else
					setColumnTitle(ta.toString());

				showTweets(true);
			}
		});

		// Dock id 2 selects this screen's dock layout; the base call also applies the themed list,
		// pull-to-refresh and the scroll listener.
		assignDockLayouts(2);
		assignHoverButtonLayouts(accountSpinner);
		
		// turn on load more
		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
			@Override
			public List loadmore() {
				// The shared API object is pointed at the selected account first, then asked for
				// up to MAX_LOAD_MORE mentions older than getMaxId().
				TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());

				return TwitterApiPlus.getInstance().getTwitterApi().getMentionsBefore(MAX_LOAD_MORE, getMaxId());
			}
		});
		
				
		showSpinner(false);
		
		initLivePreview();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		registerSNSUpdateReceiver();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		unRegisterSNSUpdateReceiver();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// only mark all tweets as read if more than 30 seconds have passed since resume.
		if (System.currentTimeMillis() - lastResumeTime > TIME_TO_MARK_READ && application.getPrefs() != null && application.getPrefs().isUnreadAutomanaged())
	    	markAllTweetsRead();  
	}

	/**
	 * selectItem(int position)
	 * 
	 * Sets the current status from the selected tweet and lets the superclass handle the selection. 
	 * 
	 * @param position
	 */
	@Override
	public void selectItem(int position)
	{
		// The item at position is cast to Tweet; the superclass selection runs only when
		// setCurrentStatus accepts its id.
		if (setCurrentStatus(((Tweet)listadapter.getItem(position)).id))
		{
			super.selectItem(position);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		
		// An empty store makes the next showTweets call updateTweets instead of showing nothing.
		if (TwitterApiPlus.getInstance().DBMentions().size() == 0)
		{
			// if we have nothing in the ds go and download
			forceRefresh = true;
		}
		
		showTweets(true);

		if (application.getPrefs().isAlwaysRefresh())
			updateTweets();
		
		// Flurry
		FlurryLogging.trackPageView("/mentions");
		
		// Stamped last, so the 30-second window checked in onPause counts from the end of resume.
		lastResumeTime = System.currentTimeMillis();
	}

    @Override
    public void populateTitleBarDescription()
    {
		setTitle(R.string.activity_title_mentions);
		setColumnTitle(accountSpinner.toString());
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// check for LIVE Preview Active Window on Back Key and close it
		 if (keyCode == KeyEvent.KEYCODE_BACK && isLivePreviewWindowOpen())
		 {
			 showLivePreviewWindow(false);
			 handled = true;
		 }
		 else
			 handled = super.onKeyDown(keyCode, event);

		return handled;
	}
	
	@Override
    public void showTweets(final boolean jump_to_timeline)
    {
		// Reading the store happens off the UI thread; every adapter and view change is posted
		// back through mHandler.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// Column -1 means the merged view, which reads mentions of all accounts; any
					// other column reads only the current account.
					if (accountSpinner.getSelectedColumn() == -1)
						tweetlists = TwitterApiPlus.getInstance().DBMentions();
					else
						tweetlists = TwitterApiPlus.getInstance().DBMentions(accountSpinner.getCurrentAccountId());
					
					// Example: first launch with an empty store and no update running starts
					// exactly one download; clearing forceRefresh first means the showTweets call
					// made after that download takes the else branch.
					if (tweetlists.size() == 0 && !isUpdating && forceRefresh)
					{
						forceRefresh = false;
						updateTweets();
						mHandler.post(new Runnable(){public void run(){	listadapter.setLoadMore(false);	}});
					}
					else
					{
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								try
								{
									listadapter.setTweets(tweetlists);
								
									// Still true here only when the list is non-empty or an update
									// was already running, so the adapter is reattached.
									if (forceRefresh) 
										setListAdapter(listadapter);
									
									if (tweetlists.size()==0) 
										listadapter.setLoadMore(false);
									
									showSpinner(false);
									application.getPrefs().resetMentionCounters(UberSocialMentions.this);	
									notifyGalvibexUpdates();
								}
								catch (Exception ex)
								{
									
								}
							}
						});
					}
				} catch (TwitterException e) {
					handleTwitterException_is_recoverable(e, 1);
				}
			}
		});
		thread.start(); 	
	}

	@Override
	public void updateTweets()
	{
		// The check and set happen under the lock so two callers (pull-to-refresh, menu, resume)
		// cannot both start a download; the worker thread clears the flag after success or a
		// caught error.
		synchronized (this)
		{
			if (isUpdating)
			{
				Log.i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
				return;
			}
			else
			{
				isUpdating = true;
			}
		}
		
		showSpinner(true);

		Thread thread = new Thread(new Runnable(){public void run(){
		try {
			// The progress text goes to mHandler as a message before the blocking download begins.
			Message msg=new Message();
			msg.what=18888;
			msg.arg1=4;
			msg.obj=getText(R.string.info_updating_mentions);
			mHandler.sendMessage(msg);

			// Blocking network update; it runs on this worker so the UI thread stays free.
			TwitterApiPlus.getInstance().updateAllMentions(false);

			// After the download the list is reloaded from the store on the UI thread, and from
			// then on the empty view says there are no mentions.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					showTweets(true);
					checkMessageIndicators();
					showSpinner(false);
					notifyGalvibexUpdates();
					((TextView)findViewById(R.id.empty)).setText(R.string.no_mentions);
				}
			});
			isUpdating = false;
			
		} catch (NullPointerException e)
		{
			try
			{
				if(!checkApplicationStatusIsError())
					mHandler.post(new Runnable(){public void run(){myShowDialog(DIALOG_ERROR);}});
				isUpdating = false;
				// The message joins the account's service name and the connection-failed text,
				// shown at progress 100.
				setProgressAndMessage(100, TwitterApiPlus.getInstance().getTwitterApi().getAcount().serviceName() + ' ' + getText(R.string.alert_connection_failed));				
			} catch (Exception ex)
			{
				Log.i(TAG, "Exception " + e.toString() + " / " + ex.toString());
			}
		} catch (TwitterException e) {
			if(!checkApplicationStatusIsError())
				handleTwitterException_is_recoverable(e, 1);
			isUpdating = false;
		}
		}});
		thread.start();
	}

	@Override
	protected void exitApplication()
	{
		// The timeline position is saved before the exit tab is opened.
		saveTimelineposition();
		openTab(null, "exit");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Order 6 places jump-to-top among the base class items, which use orders 1 to 8.
		menu.add(0, JUMP_TO_TOP_MENU_ID, 6, getText(R.string.menu_jump_to_top)).setIcon(R.drawable.icon_jump_to_top);
		
		// call add unread handling
		addUnreadHandlingOptions(menu);
		
		return (true);
	}
	
	@Override
	protected void resetMessageCounterForCurrentTimeline()
	{
		// Counters are reset and indicators refreshed only when the stored mention count is above
		// zero.
		if (UberSocialPreferences.getMentionsCount(getBaseContext()) > 0)
		{
			application.getPrefs().resetMentionCounters(getBaseContext());
			updateIndicators();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case JUMP_TO_TOP_MENU_ID:
			{
				jump_to_top();
				handled = true;
			} break;
			default:
			{
				handled = super.onOptionsItemSelected(item);
			} break;
		}
		
		return handled;
	}
	
	@Override
	public void onNewThemeLoadedDuringRuntime()
	{		
		// recreate the adapter so the new theme is applied
		listadapter = new TweetAdapter(tweetlists, this, application, true);
		setListAdapter(listadapter);
		showTweets(true);	
		themedListSetup(); 
	}	
}
