/*
 * Shows a reply conversation as a list, starting from the tweet id handed over by the calling
 * screen and fetching each tweet, then the one it answers, until a tweet answers nothing. onResume
 * calls showTweets, which reuses tweetlists when it already holds entries and otherwise runs
 * updateTweets. The fetching runs on worker threads and reaches the UI through mHandler. Selecting
 * a row stores it as currentStatus and opens dialog 30, and the tweet box is preset to reply to
 * the starting tweet. Fetch failures become a progress message and dialog 1, chosen by the kind of
 * error.
 */
package com.torviren;

import android.database.CursorIndexOutOfBoundsException;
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

import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;
import com.torviren.ui.AccountSpinner;
import com.torviren.ui.MyEditText;

public class ConversationView extends GalvibexActivity{
	
	boolean forceRefresh = false;
	
	long conversation_tweet_id;
	
	String TAG = "ConversationView";
	
	private final int REFRESH_MENU_ID = 61;
	private static final int NEW_TWEET_MENU_ID = 41;
	private static final int JUMP_TO_TOP_MENU_ID = 19;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.main_mentions);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_version );
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);

		activityText = (TextView) findViewById(R.id.progresstext);

		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText( getText(R.string.activity_title_conversations) );
		
		version_view = (TextView) findViewById(R.id.charsleft);
				
		textMessage = (MyEditText) findViewById(R.id.updateText);
		textMessage.setCharCounterText(version_view);
		if(prefs.isEnableAutocomplete()){
			textMessage.setATKeyListener(new MyEditText.OnATButtonListener() {
				@Override
				public void buttonPress(String text) {
					myShowDialog(372);
				}
			});
			}
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		
		
		conversation_tweet_id = getIpc_tweet_id();// by default a conversations takes the last tweet id of the timeline
        setIpc_tweet_id(-1); // reset the tweet_id for not to interfere other activities
        setTweetReplyToId(conversation_tweet_id); // set the tweet_id as reply_to for the tweet box. In case the user wants to reply to conversation.
		
		textMessage.setOnKeyListener(new CharKeyCounterListener());
		
		getListView().setOnKeyListener( new View.OnKeyListener(){

			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					Log.i(TAG, "KeyDown");
					// The dialog opens only when setCurrentStatus found an item at the selected
					// position. Returning false afterwards still lets the list handle the key
					// itself.
					if(setCurrentStatus( getListView().getSelectedItemPosition() ))
						myShowDialog(30);
				}
				return false;
			}

		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "ItemOnClick");
				if(setCurrentStatus(position)) myShowDialog(30);
				
			}});
		
		assignDockLayouts(-1);
		assignActionLayouts();
		assignHoverButtonLayouts(accountSpinner);
		
		// chose the account
		int user_account_id = getIPCAccountId();
    	// A positive account id from the intent switches the API to that account by mapping the id
    	// to its position in the account list. Zero or a negative id keeps the current account.
    	if( user_account_id > 0){
    		// we have an intent with specific account information
    		getCachedApi().getTwitterApi().setAccount( ((TwitterAccount)getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(user_account_id)) ) );
    	}
		
		showSpinner( false );
		
		showTweetBox( false );
		
		// ****** We dont need account spinner here *********
		if (mAccountNameView != null) mAccountNameView.setVisibility(View.GONE);
		
	   }

	@Override
	protected void onResume() 
	{
		// Every time we enter this activity we check for the parameters with loadPrefs
		super.onResume();
		
		loadprefs(true);
		
	    getCachedApi();
	    
		showTweets(true);
		
		trackPageView("/conversations");
	}


	public boolean onKeyDown(int keyCode, KeyEvent msg) {


		boolean handled = false;

		// Back closes the activity. Every other key is reported as not handled and is not passed
		// to the superclass.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			Log.i( TAG, "Back pressed" );
			finish();
			handled = true;
		}
		return handled;
	}
	
	public void showTweets( final boolean jump_to_timeline ){
		
		new Thread(new Runnable()
	       {
	           public void run() 
	           {
					try {
						// An empty list triggers a full fetch. Otherwise the already loaded tweets
						// go to the adapter on the UI thread, and the adapter is reattached only
						// when forceRefresh is set.
						if (tweetlists.size() == 0)
							updateTweets();
						else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										listadapter.setTweets(tweetlists);

										if (forceRefresh) {
											Log.i(TAG, "force move to top");
											setListAdapter(listadapter);
										}

										showSpinner(false);

									} catch (Exception e) {
										return;// stop is the activity itself
												// already killed -
												// ContextNotAvailable exception
									}
								}
							});
						}
					} catch (TwitterException e) {

						// The error text is stored in popupMessage before dialog 1 is shown on the
						// UI thread.
						popupMessage = e.toString();
						Log.i(TAG, "showTweets error is " + e.toString());
						//open a dialog showing an error message, to be better visible
						mHandler.post(new Runnable() {
							public void run() {
								try {
								setProgressAndMessage(100,getText(R.string.alert_connection_failed));
								myShowDialog(1);
								} catch (Exception e) {}
							}
						});
					}

				}
			}
		).start();

		

	}
	
	public void updateTweets() {
		
		// A fetch already in progress makes this call return at once. isUpdating is cleared at the
		// end of the worker below and in each of its error branches.
		if( isUpdating && capi != null) {
			Log.i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
			return;
		}

		Log.i(TAG, "updateInbox");
		isUpdating = true;

		showSpinner(true);

		new Thread(
				new Runnable() 
				{
					public void run() 
					{
						try 
						{
						    // show dialog ...			
							
							Message msg = new Message();
							// The loading text is handed to mHandler before any network call
							// begins.
							msg.what = 18888;
							msg.arg1 = 4;
							msg.obj = getText(R.string.info_loading_conversation);
							mHandler.sendMessage(msg);

							long next_tweet_id = conversation_tweet_id;
							
							// Empty the tweetlist and follow the reply chain back from the starting tweet
							tweetlists.clear();
							
							// Each step follows in_reply_to_status_id back by one tweet, and an id
							// of 1 or less ends the walk. For example, tweet 500 replying to 300,
							// which replies to nothing (id 0), adds 500, then 300, and stops.
							while(next_tweet_id > 1){
								TwitterApiWrapper.Tweet t = getTweet(next_tweet_id);
								listadapter.addTweet(t);
								next_tweet_id = t.in_reply_to_status_id;
							}
							
							
								mHandler.post(new Runnable() {
									public void run() {
										showSpinner(false);
									}
								});
								
								
							
							// End of dialog 
							
						} catch (NullPointerException e) {
							
							try
								{
									// If getTweet returns null, reading its reply id throws
									// NullPointerException. That lands here and is reported as a
									// connection failure of the current account's service.
									isUpdating = false;
                                    setProgressAndMessage(100, getCachedApi().getTwitterApi().getAcount().serviceName() + " " + getText(R.string.alert_connection_failed));
                                    mHandler.post(new Runnable() {
    									public void run() {
    										myShowDialog(1);
    									}
    								});
									

								} catch (Exception e12) // last resort to catch threading issues
								{
									Log.i( TAG, "Exception " + e.toString() + " / " + e12.toString()  );

								}
						} catch (TwitterException e) {
							e.printStackTrace();

							isUpdating = false;

							// The error text is checked first, so an authentication failure shows
							// its own alert whatever the reason code is.
							if( e.toString().contains("Could not authenticate you")){

								setPopUpMessage(getText(R.string.alert_authentication_failed).toString());
								setProgressAndMessage(100, getText(R.string.alert_authentication_failed));
								
								mHandler.post(new Runnable() {
									public void run() {
										myShowDialog(1);
									}
								});
								
								return;
								
							}

							// Reason 1 on the first refresh only updates the progress message. It
							// shows no dialog and falls through to the final isUpdating reset.
							if( firstRefresh &&  e.getReason() == 1 )
							{
								setProgressAndMessage(100, getText(R.string.alert_connection_failed));

							} else if( e.getReason() == 6){
								// Reason 6 is reported with the no-view-permission alert, and the
								// spinner is stopped on the UI thread.
								setPopUpMessage(getText(R.string.alert_no_view_permission).toString());
								mHandler.post(new Runnable() {
									 public void run() {
										 setProgressAndMessage(100, getText(R.string.alert_no_view_permission).toString());
	                                     showSpinner( false );
	                                     myShowDialog(1);
									 }
									});
								isUpdating = false;
								return;
							} else if( e.toString().contains("Twitter is over capacity.")){
								setPopUpMessage(getText(R.string.alert_over_capacity).toString());
								mHandler.post(new Runnable() {
									 public void run() {
										 setProgressAndMessage(100, getText(R.string.alert_over_capacity).toString());
	                                     showSpinner( false );
	                                     myShowDialog(1);
									 }
									});
								
								isUpdating = false;
								return;
							}
							else {
								
								try
								{
									// check the rate limit to pick the right message
									int ratelimit = capi.getTwitterApi().getRateLimitStatus();
									Log.d(TAG, "Rate Limit "+ratelimit);
									// For any other error, the remaining rate limit picks the
									// message: below 1 it is the rate-limit alert, otherwise a
									// connection failure naming the account's service.
									if( ratelimit <1 )
									{
										setPopUpMessage(getText(R.string.alert_rate_limit).toString());
										isUpdating = false;
                                        setProgressAndMessage(100, getText(R.string.alert_rate_limit));
                                        
									}
									else {
										isUpdating = false;
                                        setProgressAndMessage(100, getCachedApi().getTwitterApi().getAcount().serviceName() + " " + getText(R.string.alert_connection_failed));
                                        setPopUpMessage(getCachedApi().getTwitterApi().getAcount().serviceName() + " " + getText(R.string.alert_connection_failed));
									}

								    mHandler.post(new Runnable() {
									public void run() {
                                     showSpinner( false );
                                     myShowDialog(1);
									}
								   });

								} catch (Exception e3) // last resort to catch threading issues
								{
									Log.i( TAG, "Exception " + e.toString() + " / " + e3.toString()  );

								}
								isUpdating = false;
								
							}
						}
						isUpdating = false;
					}
				}
				).start();

	}
	
	@Override
	public void setRecipient( String rec ) 
	{
		sendDirectMessage( rec );
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu( menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;

		switch( item.getItemId() ) 
		{
		
		
			// Menu ids 61, 41 and 19 are handled here, and any other item goes to the superclass
			// handler.
			case REFRESH_MENU_ID:
				updateTweets();
				handled = true;
				break;
		
			case NEW_TWEET_MENU_ID:
				toggleTweetbox();
				handled = true;
				break;
			case JUMP_TO_TOP_MENU_ID:
				jump_to_top();
				handled = true;
				break;
		}

		if( !handled )
			handled = super.onOptionsItemSelected( item );

		return handled;
	}
	
	/**
	 * Reads the tweet from the local database cache and asks the remote API only when the cache
	 * cursor has no row for the id. Other exceptions from the cache reach the caller.
	 */
	public TwitterApiWrapper.Tweet getTweet( long tweetId )
	{
		TwitterApiWrapper.Tweet tweet = null;

		/*
		 * Use the local SQLite database cache if we can. If it's
		 * not available for whatever reason we can query Twitter.
		 */
		try
		{
			tweet = getCachedApi().getTweet( tweetId );
		}
		catch( CursorIndexOutOfBoundsException e )
		{
			tweet = getCachedApi().getTwitterApi().getTweet( tweetId );
		}

		return tweet;
		
	}

	@Override
	public boolean setCurrentStatus( final long  position )
	{
		// If reading the row fails, for example because the position is outside the adapter,
		// currentStatus stays unchanged and the method returns false, so callers do not open
		// dialog 30.
		boolean result = false;
		try
		{
				int pos = new Long(position).intValue();
				
				Log.i(TAG, "Position: " + position);
				
				currentStatus = (TwitterApiWrapper.Tweet)listadapter.getItem(pos);

			result = true;
		}
		catch( Exception e )
		{
			// Don't put up an error for missing status - that's just not helpful
			e.printStackTrace();
		}

		return result;
	}


}
