/*
 * Shows the mentions timeline for one account or for all accounts. showTweets reads cached
 * mentions on a worker thread and posts list updates back through mHandler. updateTweets fetches
 * mentions from the network on its own thread, then calls showTweets to redisplay the store. Two
 * flags are shared between these paths: forceRefresh gives one automatic fetch when the store is
 * empty, and isUpdating keeps fetches from overlapping. The account spinner chooses which slice of
 * the store is shown, and the list adapter's load-more hook pages older mentions for the selected
 * account.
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
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratra.android.api.FlurryLogging;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterException;
import com.galvibex.misc.TwitterAccountManager;
import com.galvibex.ui.TweetAdapter;
import com.galvibex.misc.TwitterApiPlus;

import java.util.List;

public class GalvibexMentions extends TimelineActivity {
	/**
	 * onResume sets this when the store holds no mentions, and showTweets clears it as soon as it
	 * schedules the automatic update, so an empty store triggers only one network fetch.
	 */
	boolean forceRefresh = false;//true when no mentions are cached yet
	String TAG = "TwidroydMentions";
	
	@Override
	public void onCreate(Bundle icicle) {
			super.onCreate(icicle);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.main_mentions);

			actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
			activityText = (TextView) findViewById(R.id.progresstext);
			
			getListView().setEmptyView(findViewById(R.id.empty));
			
			/*
			 * D-pad center on the header refreshes the mentions,
			 * on an item it opens the tweet dialog.
			 */
			getListView().setOnKeyListener(
					new View.OnKeyListener() {
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							switch (keyCode) {
								case KeyEvent.KEYCODE_DPAD_CENTER :
									// The key is consumed and acts on its first key down only.
									if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0)
										return true;
									// With exactly one header view, position 0 is the header
									// itself, so D-pad center on it refreshes instead of opening a
									// tweet.
									if(getListView().getHeaderViewsCount() == 1 && getListView().getSelectedItemPosition() == 0){
										updateTweets();
										return true;
									}
									
									// The dialog opens only if setCurrentStatus resolved the
									// selected row's id to a status.
									setCurrentStatus(getListView().getAdapter().getItemId(getListView().getSelectedItemPosition()));
							
									if (currentStatus != null) {
										// The dialog is posted through mHandler, so it is shown
										// after the key callback has returned.
										mHandler.post(new Runnable() {
											public void run() {
												myShowDialog(DIALOG_TWEET);
											}
										});
										
									}
									return true;
								}
							// Other keys get the list's default handling.
							return false;
						}
					});
			
			TextView empty_list = (TextView) findViewById(R.id.empty);
			empty_list.setText(R.string.info_loading);
			getListView().setEmptyView(empty_list);

			isLivePreviewEnabled = true; 
			

			accountSpinner.setOnChangeListener(new TwitterAccountManager.OnChangeListener() {
				@Override
				public void onAccountChanges(int position, TwitterAccount account,
									boolean showAllAccounts, boolean showTabBar) 
				{
					// The combined view of all accounts turns load-more on; a single-account view
					// leaves the adapter's setting as it was.
					if(showAllAccounts){
						setColumnTitle(getText(R.string.all_accounts));
						setLoadMore(true);
					}else{
						setColumnTitle(account.toString());
					}
					
					showTweets(true);
				}				
			});

					
			getListView().setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							
							setCurrentStatus(id);
							position -= getListView().getHeaderViewsCount();
							
							
							
							if (currentStatus != null) {
								myShowDialog(DIALOG_TWEET);
							}
						}
					});
			
			assignDockLayouts(2);
			
			assignHoverButtonLayouts(accountSpinner);

			listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter){
				@Override
				public List<Tweet> loadmore() {
					// The API object comes from a shared instance, so the selected account must be
					// set on it before paging older mentions with MAX_LOAD_MORE and the id from
					// getMaxId().
					TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
					return TwitterApiPlus.getInstance().getTwitterApi().getMentionsBefore(MAX_LOAD_MORE, getMaxId());
				}			
			});
			
			showSpinner(false);
			initLivePreview();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The update receiver is registered only while the screen is started, paired with the
		// unregister call in onStop.
		registerSNSUpdateReceiver();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		unRegisterSNSUpdateReceiver();
	}
	
	@Override
	public void selectItem(int position){
		// The base selection runs only when setCurrentStatus accepts the tweet at that position.
		if(setCurrentStatus(((Tweet)listadapter.getItem(position)).id)){
			super.selectItem(position);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//for the first start or the db is deleted
		if (TwitterApiPlus.getInstance().DBMentions().size() == 0)
			forceRefresh = true;
		showTweets(true);
		// With the always-refresh preference on, every resume also fetches from the network, on
		// top of the cached display above.
		if (application.getPrefs().isAlwaysRefresh())
			updateTweets();
		FlurryLogging.trackPageView("/mentions");
	}

	@Override
	public void populateTitleBarDescription() {
		setTitle(R.string.activity_title_mentions);
		setColumnTitle(accountSpinner.toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first closes an open live preview and consumes the key; only otherwise does it
		// reach the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && isLivePreviewWindowOpen()) {
			showLivePreviewWindow(false);
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void showTweets(final boolean jump_to_timeline) {
		
		new Thread(new Runnable() {
			public void run() {
				try{
					// -1 means all accounts are selected
					if(accountSpinner.getSelectedColumn() == -1)
						tweetlists = TwitterApiPlus.getInstance().DBMentions();
					else{
						tweetlists = TwitterApiPlus.getInstance().DBMentions(accountSpinner.getCurrentAccountId());
					}

					//updateTweets for the first start or the db is deleted
					if (tweetlists.size() == 0 && !isUpdating && forceRefresh) {
						forceRefresh = false;
						mHandler.post(new Runnable() {
							public void run() {
								updateTweets();
								listadapter.setLoadMore(false);
							}
						});
						
					} else {
					mHandler.post(new Runnable() {
						public void run() {
							try{
								listadapter.setTweets(tweetlists);
								// The adapter is re-attached to the list while forceRefresh is
								// still set.
								if(forceRefresh)
									setListAdapter(listadapter);
	
								if(tweetlists.size() == 0)
									listadapter.setLoadMore(false);
								
								showSpinner(false);
								// Mention counters are reset only after the list has been filled
								// on the UI thread.
								application.getPrefs().resetMentionCounters(GalvibexMentions.this);
								notifyGalvibexUpdates();
							}catch(Exception e){
								Log.e(TAG, "Exception while showing mentions", e);
								showSpinner(false);
							}
						}
					});
					}
				} catch (TwitterException e) {
					handleTwitterException_is_recoverable(e, 1);
				}
			}
		}).start();
	}

	@Override
	public void updateTweets() {
		
		// A second call while a fetch is running returns at once, so only one network update runs
		// at a time.
		if (isUpdating){
			Log.i(TAG,"Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
			return;
		}
		
		isUpdating = true;
		
		showSpinner(true);
		
		new Thread(new Runnable() {
			public void run() {
					try {
						// A progress message goes to the handler before the blocking network call
						// starts.
						Message msg = new Message();
						msg.what = 18888;
						msg.arg1 = 4;
						msg.obj = getText(R.string.info_updating_mentions);
						mHandler.sendMessage(msg);
						
						TwitterApiPlus.getInstance().updateAllMentions(false);
						
						// After the fetch, the store is redisplayed and the empty-list text
						// changes from the loading message to the no-mentions message.
						mHandler.post(new Runnable() {
							public void run() {
								showTweets(true);
								checkMessageIndicators();
								showSpinner(false);
								
								notifyGalvibexUpdates();
								
								((TextView) findViewById(R.id.empty)).setText(R.string.no_mentions);
							}
						});

						isUpdating = false;

					} catch (NullPointerException e) {						
						// An error dialog is shown only if the application is not already in an
						// error state; the progress text is then set to the service name plus the
						// connection-failed message. Any failure while doing this is only logged.
						try{
							if(checkApplicationStatusIsError() == false){
								mHandler.post(new Runnable() {
									public void run() {
										myShowDialog(DIALOG_ERROR);
									}
								});
							}
							isUpdating = false;
							setProgressAndMessage(100, TwitterApiPlus.getInstance()
									.getTwitterApi().getAcount().serviceName()
									+ " " 
									+ getText(R.string.alert_connection_failed));
						}catch(Exception s){Log.i(TAG,"Exception " + e.toString() + " / " + s.toString());}

					} catch (TwitterException e) {
						// The same error-state check decides whether the TwitterException is
						// passed to the recoverable handler.
						if(checkApplicationStatusIsError() == false){
							handleTwitterException_is_recoverable(e, 1);
						}
						isUpdating = false;
					}
			}
		}).start();		
	}

	
	@Override
	protected void exitApplication() {
		saveTimelineposition();
		openTab(null, "exit");
	}
	
	private static final int JUMP_TO_TOP_MENU_ID = Menu.FIRST + 18;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);	
		menu.add(Menu.NONE,JUMP_TO_TOP_MENU_ID, 6, getText(R.string.menu_jump_to_top)).setIcon(R.drawable.icon_jump_to_top);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case JUMP_TO_TOP_MENU_ID:
				jump_to_top();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onNewThemeLoadedDuringRuntime() {
		// A fresh adapter is built over the current tweetlists and attached, so its rows pick up
		// the newly loaded theme before the list is reloaded.
		listadapter = new TweetAdapter(tweetlists, this, application,true);
		setListAdapter(listadapter);
		showTweets(true);
		themedListSetup();
	}
}
