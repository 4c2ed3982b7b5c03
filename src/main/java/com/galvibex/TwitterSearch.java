/*
 * Runs a search screen with three modes picked by a radio group: tweets, users, or tweets near the
 * device's location. A query in the entry box is run by Enter, the keyboard's Go action or the
 * search button through updateTweets. updateTweets resets paging, calls loadsearchresults on a
 * worker thread and installs a TweetAdapter whose load-more calls loadsearchresults again for the
 * next page. With no search running, the list shows the account's saved searches or the trends,
 * and tapping one of those rows reruns its text as a query. The fields tweetlists, current_page
 * and current_twitter_search_string are shared by the UI thread and these worker threads, and
 * nearby mode reads coordinates that a GPSUpdateTask fills in.
 */
package com.galvibex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.velratra.android.api.FlurryLogging;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterApiWrapper.User;
import com.galvibex.misc.TwitterApiPlus.SavedSearch;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterException;
import com.velratra.android.ui.TwoColorDividerLine;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.net.legacytasks.GPSUpdateTask;
import com.galvibex.ui.MyEditText;
import com.galvibex.ui.SearchUsersAdapter;
import com.galvibex.ui.TrendAdapter;
import com.galvibex.ui.TweetAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TwitterSearch extends TimelineActivity {
	static final String TAG = "TwitterSearch";


    static final String EXTRA_SEARCH_STRING = "ExtraSearchString";

	/**
	 * Query handed in without an intent; onResume runs it once in tweet mode and then sets it back
	 * to null.
	 */
	static String EXTRA_SEARCH_STRING_TEXT;

    /**
     * Used as a dialog id: myShowDialog with this value ends in onCreateDialog, which builds the
     * list for deleting saved searches.
     */
    static final int ACTIVITY_MANAGE_SEARCHES = 78;
    /**
     * Option menu item ids, matched in onOptionsItemSelected.
     */
    private static final int SEARCH_LIST_ID = 5;
    private static final int SEARCH_ADD_ID = 6;
    private static final int SEARCH_ITEM_ID = 7;
    private static final int NEW_SEARCH_ITEM_ID = 9;

    private static final int NEW_TWEET_SEARCHQUERY = 10;
    private final int REFRESHSAVED_MENU_ID = 63;

    MyEditText textMessage;

	SearchUsersAdapter searchuseradapter;    

    GPSUpdateTask myGPSUpdateTask;

    RadioGroup mRadioGroup;
    RadioButton nearbyRadioButton;

    /**
     * Query used by the search calls; updateTweets reloads it from the entry box before each new
     * search.
     */
    String current_twitter_search_string = "";        
    TextView optionLabelView = null;
    /**
     * Passed unchanged to searchTwitterLocation as the radius of a nearby search.
     */
    int searchRadius = 50;
    /**
     * Next result page to fetch. updateTweets sets it to 1 and each loadsearchresults call that
     * does not throw adds one, so the first load fetches page 1 and the first load-more fetches
     * page 2.
     */
    int current_page = 1;

    @Override
    public void onCreate(Bundle icicle) 
    {
    	// Set before super.onCreate, so the base activity already has this value when its own
    	// onCreate runs.
    	activityRequireLogin = false;
    	super.onCreate(icicle);    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_search);   
        actvitySpinner = (ProgressBar) this.findViewById(R.id.activityspinner);    
        activityText = (TextView) this.findViewById(R.id.progresstext);

        nearbyRadioButton = (RadioButton) findViewById(R.id.option_nearby);
                
        isLivePreviewEnabled=true;
        
	    textMessage = (MyEditText) this.findViewById(R.id.updateText);
        
        // Checking the nearby option starts a location task and unchecking it stops it.
        nearbyRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					startGPSListener();
				}
				else {
					stopGPSListener();						
				}
			}
		});

        List<TwitterAccount> accounts = TwitterApiPlus.getInstance().getAccounts();
        for (TwitterAccount account: accounts) {
        	if (account.serviceName().contains("Twitter")) {
        	}
        }
        
        // D-pad center on a row: the selected position minus the header rows gives the adapter
        // index. In user mode it opens the user options for that row; otherwise the index goes to
        // setCurrentStatus, which reads values no larger than the list size as a position.
        getListView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
	    			if (mRadioGroup.getCheckedRadioButtonId()==R.id.option_users) 
	    			{
	    				try {
	        				currentStatus = null;
	        	    		current_username = ((User) searchuseradapter.getItem(getListView().getSelectedItemPosition() - getListView().getHeaderViewsCount())).screenName;
	        	    		myShowDialog(DIALOG_USER_OPTIONS); 
	    				} catch (Exception e) {
							e.printStackTrace();
						}
	    			}
	    			else {
	    				int position = getListView().getSelectedItemPosition() - getListView().getHeaderViewsCount();
	    				setCurrentStatus(position);
	    				// No real tweet at that index (null, or a sender_id of -1): the row may be
	    				// a saved search, whose text is rerun as a query; any other failure is
	    				// ignored.
	    				if (currentStatus == null || currentStatus.sender_id == -1) {		    			
	    					try {
	        					if (((Tweet) tweetlists.get(position)).source.equals("savedsearches")) {
	        						performSearch(((Tweet) tweetlists.get(position)).text);
	        					}	
	    					} catch (Exception e ) {}
	    				}
	    				else {
	    					myShowDialog(DIALOG_TWEET);
	    					
	    				}
	    			}			
	    			// D-pad center is consumed here, so the list does not also click the row.
	    			return true;
	    		}

				return false;
			}
		});

       
        textMessage.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter returns true for both down and up, so the edit box never receives the key,
				// while the search runs only once, on ACTION_DOWN.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Perform action on key press
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						updateTweets();
					return true;
				}
				return false;
			}
		});
        
        assignDockLayouts(4);
	    
	    ImageButton button3 = (ImageButton)this.findViewById(R.id.update);
	    button3.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)  {
			 
			// The button needs at least two characters, except in nearby mode, which can search
			// with an empty query. For example, "a" alone does nothing here, though updateTweets
			// itself would accept it.
			if (textMessage.getText().toString().length() > 1 || 
						mRadioGroup.getCheckedRadioButtonId()==R.id.option_nearby) {
					startSearch();	
				}
			} 
		} 
	    );
	    
	    
	    toggleTweetbox();
                
        // mRadioGroup is assigned only here, after the key and click listeners above that read it;
        // those listeners run later, on user input.
        mRadioGroup = (RadioGroup) findViewById(R.id.my_radio_group);
		optionLabelView = (TextView)findViewById(R.id.tabs_label);
		// Switching mode empties the shared list before loading what the new mode shows. Tweets
		// mode redisplays the saved searches with reload false, so an empty list is shown as is
		// instead of being refreshed.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {				
				switch (checkedId) {				
				case R.id.option_tweets:
					if (tweetlists != null ) {
		    			tweetlists.clear();
		    		}
					
					showSaveSearches(false);
					if (optionLabelView!=null) {
						optionLabelView.setText(R.string.search_tweets);	
					}											
					break;
				case R.id.option_users:
					if (optionLabelView!=null)
						optionLabelView.setText(R.string.search_users);
					// User mode with text in the box builds a SearchUsersAdapter for that text at
					// once; with a blank box it shows saved searches, refreshing them if the list
					// is empty. Nothing happens here while tweetlists is null.
					if (tweetlists != null ) {		    			
		    			tweetlists.clear();	    			
	    		    	if (textMessage.getText().toString().trim().length() > 0) {
	    		    		searchuseradapter = new SearchUsersAdapter(
	    		    				TwitterSearch.this, 
			    		    		mHandler, 
			    		    		UberSocialActivity.application.getPrefs().getFontSize(), 
			    		    		TwitterApiPlus.getInstance().getTwitterApi(),
			    		    		textMessage.getText().toString(),true) {
	    							
	    							@Override
	    							public void onUserSelected(String screenName) {
	    								showProfile(screenName, -1);
	    							}
	    						};
	    						
	    			    	setListAdapter(searchuseradapter);	    		    		
	    			    	showSavedSearchDivider(false);
	    		    	}
	    		    	else {
	    		    		showSaveSearches(true);
	    		    	}		    	
					}
					
					break;
				case R.id.option_nearby:					
					if (optionLabelView!=null)
						optionLabelView.setText(R.string.search_nearby);					
					// Nearby mode shows an empty tweet list until a search is run.
					if (tweetlists != null ) {
		    			tweetlists.clear();
		    			listadapter = new TweetAdapter(tweetlists, TwitterSearch.this, UberSocialActivity.application , true);    			
	    		    	setListAdapter(listadapter);    		    	
	    		    	showSavedSearchDivider(false);
					}
					break;
				}
				
			}
		});
		
		initLivePreview();
		
		
	    // Long click and short click swap roles when the inverted-context-click preference is set:
	    // one opens the tweet dialog, the other the live preview.
	    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				return application.getPrefs().isInvertedContextClick() ? 
					showLivePreview(position,id) : showTweetDialog(position, id);
				
			}
	    	
		});
	    
	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				if (application.getPrefs().isInvertedContextClick())
					showTweetDialog(position, id);
				else showLivePreview(position,id);
			}
	    	
		});
		// An action containing "nearby" starts in nearby mode. Checking the button fires its
		// listener, which calls startGPSListener again; that first stops the task started just
		// above, so only the newer one keeps running.
		if (this.getIntent().getAction()!=null) {
    		Log.i(TAG,"Action: "+this.getIntent().getAction());
    		if (this.getIntent().getAction().toString().contains("nearby")) {
    			startGPSListener();
    			nearbyRadioButton.setChecked(true);
    			updateTweets();
    		}
    	}
		// The grid's trends item sets this flag before it opens the search: the trends are shown
		// once, in place of the saved searches.
		else if (GalvibexActivity.isIpc_showTrends()) {
			GalvibexActivity.setIpc_showTrends(false);
			showTrends();
		}
		else {
			// Otherwise the saved searches are shown, refreshed first if the list comes back
			// empty.
			showSaveSearches(true);
		}
		
		textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// The keyboard's Go action takes the same path as the search button, but without
				// its length check.
				if (actionId == EditorInfo.IME_ACTION_GO) {
		        	startSearch();
		            return true;
		        }
		        return false;
			}
		});
    } // onCreate() ends here
    
    
    /**
     * Handles the tweet-dialog click on a list row and returns true when it used the click.
     * position counts header rows, so the header count is subtracted before indexing an adapter.
     * id is the adapter's row id, which setCurrentStatus reads as either a tweet id or a list
     * index. Rows without a real tweet are rerun as a query only when their source is
     * savedsearches; unlike showLivePreview, trend rows are not handled here.
     */
    private boolean showTweetDialog(int position, long id) {
    	if (getListAdapter() instanceof SearchUsersAdapter) {
			String twitter_account_username=((User)getListAdapter().getItem(position - getListView().getHeaderViewsCount())).getScreenName();
			new TweetUserDialog(this,twitter_account_username).show();			
			return true;						
		}
		else {
            setCurrentStatus(id);                        
            if (currentStatus != null && currentStatus.sender_id != -1) {                            
                myShowDialog(DIALOG_TWEET);
                return true;                
            }
            else
            {
	            try {  
	            	position-=getListView().getHeaderViewsCount();
	            	if (((Tweet) tweetlists.get(position)).source.equals("savedsearches")) {
	            		performSearch(((Tweet) tweetlists.get(position)).text);
	            		return true;
	            	}
	            } catch (Exception e ) {e.printStackTrace();}
            }
		}
    	return false;
    }
    
    
    /**
     * Handles the preview click: a user row opens that profile, a tweet row opens the live preview
     * window and selects the row, and a saved-search or trend row reruns its text as a query. The
     * header count is subtracted once at the start, so every branch works with adapter indexes.
     */
    private boolean showLivePreview(int position, long id) {
    	position-=getListView().getHeaderViewsCount();
		if (getListAdapter() instanceof SearchUsersAdapter) {
			String twitter_account_username=((User)getListAdapter().getItem(position)).getScreenName();
			 showProfile(twitter_account_username,-1);
			 return true;
		}
		else {
			setCurrentStatus(id);                        
            
            if (currentStatus != null && currentStatus.sender_id != -1) {                            
                showLivePreviewWindow(true);
                selectItem(position);	                
                return true;
            }
            else {
            	try {
            		if (((Tweet) tweetlists.get(position)).source.equals("savedsearches") || ((Tweet) tweetlists.get(position)).source.equals("trends")) {
            			performSearch(((Tweet) tweetlists.get(position)).text);
            			return true;
            		}	
            	  }
            	  catch (Exception e ) {
            		e.printStackTrace();
                
            	  } 
	          }
		 }
		return false;
	}
    
    /**
     * Hides the soft keyboard, then runs updateTweets, which reads the box again itself.
     */
    private void startSearch() {
    	InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
    	imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);                        
    	current_twitter_search_string = textMessage.getText().toString();
    	updateTweets();
    }
    
    /**
     * The selection reaches the base class only in tweets or nearby mode, and only when the row's
     * tweet id resolves to a tweet through setCurrentStatus. It indexes listadapter, the last
     * TweetAdapter built, not whatever adapter the list currently shows.
     */
    public void selectItem(int position) {
    	if ((mRadioGroup.getCheckedRadioButtonId()==R.id.option_tweets || 
    			mRadioGroup.getCheckedRadioButtonId()==R.id.option_nearby)) {
    		if (tweetlists != null)
	    		if (listadapter.getItem(position)!=null) {
	    			if (setCurrentStatus(((Tweet)listadapter.getItem(position)).id)) {
	    				super.selectItem(position);
	    			}
	    		}
    	}
    }
    
    @Override
    public void sendDirectMessage(String username ) {
    	// The message threads run inside their group, as from the dock.
    	Intent i = new Intent(this, DirectMessageGroup.class);
    	// The username is handed over through setIPCUsername rather than the intent, and this
    	// screen finishes after starting the group.
    	this.setIPCUsername(username);
    	startActivity(i);
    	finish();
    }
    
    /**
     * Fetches one page of results for the checked mode. It runs off the UI thread, called by
     * updateTweets and by the adapter's load-more, and posts its UI work through mHandler. It
     * returns the tweets, or null in user mode, when nearby has no location, and on any error.
     * current_page advances after each branch that does not throw, so a page that failed is asked
     * for again on the next call.
     */
    public List loadsearchresults()
    {
    	List<Tweet> local_tweetlists = null;
    	try {
    		
        	
    		if (mRadioGroup.getCheckedRadioButtonId()==R.id.option_nearby) {    			
    			
    			// Both coordinates at exactly zero are taken as no location yet: the GPS error
    			// dialog is posted and null is returned, though the event is still logged and the
    			// page still advances.
    			if (current_latitude == 0 && current_longitude == 0 ) {
    				mHandler.post(new Runnable()
					{
						public void run()
						{						
							try {
								myShowDialog(DIALOG_GPS_ERROR);
							} catch (Exception e){}
						}
					});
    			}
    			else {
    				local_tweetlists = TwitterApiPlus.getInstance().getTwitterApi().
    	    			searchTwitterLocation(current_twitter_search_string, 
    	    					current_latitude, 
    	    					current_longitude, 
    	    					searchRadius, current_page);
    			}
    			FlurryLogging.trackEvent("/search", "nearby");
    				
    		}
    		else if (mRadioGroup.getCheckedRadioButtonId()==R.id.option_users) {
    			
    			// User mode fetches no tweets here: a SearchUsersAdapter built on the UI thread
    			// from the box's text replaces the list adapter, and null is returned.
    			mHandler.post(new Runnable()
				{
					public void run()
					{						
						try {
							searchuseradapter = new SearchUsersAdapter(
									TwitterSearch.this, 
									mHandler, 
				    		    		UberSocialActivity.application.getPrefs().getFontSize(), 
				    		    		TwitterApiPlus.getInstance().getTwitterApi(),
				    		    		textMessage.getText().toString(), true) {
										
										@Override
										public void onUserSelected(String screenName) {
											showProfile(screenName, -1);			    							}
				    									    		    	};
				    									    		    	
				    									    		    	
				    		((PullToRefreshListView)getListView()).onRefreshComplete();
							setListAdapter(searchuseradapter);	    		    		
	    			    	showSavedSearchDivider(false);
							
							
						} catch (Exception e){e.printStackTrace();}
					}
				});
    			FlurryLogging.trackEvent("/search", "users");
    			
    			
    		}
    		else {
    			local_tweetlists = TwitterApiPlus.getInstance().getTwitterApi().searchTwitter(
    					current_twitter_search_string,current_page);
    			// The pull-to-refresh header is reset only after the fetch has returned.
    			mHandler.post(new Runnable() {
      		        public void run() {
      		        	 try {
	      		        	((PullToRefreshListView)getListView()).onRefreshComplete();
	      		        } catch (Exception e){}
      		        }
      		   });
    			FlurryLogging.trackEvent("/search", "tweets");

    			
    		}
    		current_page++;
    	}    		
    	catch (Exception e) {
    		e.printStackTrace();
    		// The error text picks the message: a missing query gets its own prompt, and anything
    		// else is reported as a failed connection.
    		if (e.toString().contains("You must enter a query.")) {
    			setPopUpMessage(getText(R.string.info_you_must_enter_a_query).toString());    			
    		}
    		else {
    			setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());	
    		}
    		mHandler.post(new Runnable()
			{
				public void run()
				{
					try {
						myShowDialog(DIALOG_ERROR);
					} catch (Exception e){}
				}
			});
    	} 
    	return local_tweetlists;
    }
    
    /**
     * Starts a fresh search from page 1 with the box's text if that text is non-empty or nearby
     * mode is checked; otherwise nothing happens. The loading dialog stays up until the posted
     * result handler runs.
     */
    public void updateTweets()
    {
    	current_page=1;
    	
    	current_twitter_search_string = textMessage.getText().toString();
    	
		if (current_twitter_search_string.length() != 0 || 
				mRadioGroup.getCheckedRadioButtonId()==R.id.option_nearby) {
			showLoadingDialog(getText(R.string.info_loading).toString());
			new Thread(new Runnable() {
				public void run() {
					
					try
					{
						// tweetlists is replaced from this worker thread; the UI runnable below
						// reads it after the post. In user mode this sets it to null.
						tweetlists = loadsearchresults();
					} catch (TwitterException te) {
						handleTwitterException_is_recoverable(te, 1);
					}

					mHandler.post(new Runnable()
					{
						public void run()
						{
							
							// A null result (error, user mode or no location) leaves the current
							// adapter in place and only hides the dialog.
							if (tweetlists == null) {
								
								hideLoadingDialog();
							}
							else {
								listadapter = new TweetAdapter(tweetlists, 
										TwitterSearch.this, 
										UberSocialActivity.application, true);
								setListAdapter(listadapter);
								showSavedSearchDivider(false);
								
								hideLoadingDialog();
								// Load-more is turned off for a logged-in user whose selected
								// account is not Twitter. Anonymous users and Twitter accounts get
								// further pages from loadsearchresults, which continues from
								// current_page.
								if (!UberSocialActivity.application.isAnonymousUser() && accountSpinner.getSelectedAccount().isNotTwitter()) {
									listadapter.setLoadMore(false);
								}
								else {
									listadapter.setLoadMore(true);
									listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
										
										@Override
										public List loadmore() {
											return loadsearchresults();
										}
									});
								}
							}
								
							
						}
						
				    }
				  
					);
					
				  
				} // run()
			  }).start();
    	}
    }
    
    /**
     * Shows the saved searches in a TrendAdapter, read on a worker thread; anonymous users get
     * nothing. With reload set and an empty list, refreshSavedSearches runs and then calls back
     * here with reload false, so the refresh happens at most once. Any exception in the thread is
     * dropped.
     */
    protected void showSaveSearches(final boolean reload ) {
    	if (application.isAnonymousUser()) return;
    	
    	if (mHandler!=null && TwitterApiPlus.getInstance()!=null) 
    	{
    		
	    	new Thread(new Runnable() {
				public void run() {
					try 
					{
						Log.i(TAG,"getSavedSearches from Search ");
						
						tweetlists = TwitterApiPlus.getInstance().getSavedSearches();
						if (reload && tweetlists.size() == 0) {
							refreshSavedSearches();
						}
						else {
							runOnUiThread ( new Runnable() {
								
								@Override
								public void run() {
									((PullToRefreshListView)getListView()).onRefreshComplete();
									setListAdapter(new TrendAdapter(tweetlists, 
											TwitterSearch.this, 
											application, 
											false, true));
									showSavedSearchDivider(true);
								}
							});
						}
					}    					 
					catch (Exception e ) {}  
				} // run()
			}).start();
    	}
    }

    /**
     * The current trends, loaded on a worker thread; a failure shows the error dialog.
     */
    protected void showTrends() {
    	new Thread(new Runnable() {
			public void run() {
				try {
					// Trends use the same TrendAdapter and divider as saved searches;
					// showLivePreview reruns rows whose source is trends as a query.
					tweetlists = TwitterApiPlus.getInstance().getTrends("/trends.json");
					runOnUiThread(new Runnable() {
						public void run() {
							setListAdapter(new TrendAdapter(tweetlists, TwitterSearch.this, application, false, true));
							showSavedSearchDivider(true);
						}
					});
				}
				catch (TwitterException te) {
					handleTwitterException_is_recoverable(te, 1);
				}
			}
		}).start();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any returning activity hides the progress spinner; the hide is posted to the handler
		// instead of being run directly.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				showSpinner(false);					
			}
		});
		
	}

	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is cleared and rebuilt each time it opens, so the items follow the current
		// login state, saved-search count and box text. Logged-in users get save and refresh, and
		// anonymous users get only new search.
		menu.clear();
		if (!application.isAnonymousUser()) {
			menu.add(0, SEARCH_ADD_ID, 5, 
					getText(R.string.menu_save_search)).setIcon(R.drawable.icon_search_save);  
			
			 menu.add(0, REFRESHSAVED_MENU_ID, 5, 
					 getText(R.string.menu_resfresh_saved_search)).setIcon(R.drawable.ic_menu_refresh);
			
		}
		else {
			menu.add(0, NEW_SEARCH_ITEM_ID, 0, getText(R.string.menu_new_search)).setIcon(R.drawable.icon_search);    			
		}
		Iterator<CharSequence> iter = TwitterApiPlus.getInstance().listSavedSearch().iterator();
		while(iter.hasNext()) {
		    String item = (String) iter.next();
		    if (item.length() > 0) {}
		}
		boolean hasmenu = TwitterApiPlus.getInstance().listSavedSearch().size() > 0;
		
		// Manage searches appears only when at least one saved search is listed.
		if (hasmenu) {
			menu.add(1, SEARCH_LIST_ID, 5, getText(R.string.menu_manage_searches)).setIcon(R.drawable.icon_search_delete);			
		}
		if (textMessage!=null) {
			// Tweeting the query is offered once the box holds non-blank text.
			if (textMessage.getText().toString().trim().length() > 0)
				menu.add(1, NEW_TWEET_SEARCHQUERY, 1, getText(R.string.menu_tweet_searchquery)).setIcon(R.drawable.icon_tweet_new);			
		}
    	 
    	return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
	    // Cases that break instead of returning also reach the base class handler below.
	    switch(item.getItemId()){
	    case SEARCH_LIST_ID:
	    	// Opens the delete list built in onCreateDialog.
	    	myShowDialog(ACTIVITY_MANAGE_SEARCHES);
	        return true;
	    case NEW_TWEET_SEARCHQUERY:
	    	showTweetBox(textMessage.getText().toString(), -1, -1, -1, null);    	
	    	break;
	    case SEARCH_ADD_ID:
	    	// Saving needs at least two non-blank characters. The save runs on a worker thread and
	    	// records whether nearby mode is checked; afterwards the list is emptied and the saved
	    	// searches are reloaded.
	    	if (textMessage.getText().toString().trim().length() > 1) {
	    		new Thread(new Runnable()
	    		{
	    			public void run() { 
	    				try {
	    					SavedSearch.save(
	    							TwitterApiPlus.getInstance(),
	    							textMessage.getText().toString(), 0, 
	    							mRadioGroup.getCheckedRadioButtonId()==R.id.option_nearby);
	    					showToastFromThread(getText(R.string.info_saved), Toast.LENGTH_LONG);
	    					
	    					mHandler.post(new Runnable() {
	    						public void run() { 
						    	 	try {						   									   		
							    		if (tweetlists != null)
							    			tweetlists.clear();					    		
							    		showSaveSearches(true);
							    	} catch (Exception e){}
						        	}
						    	});
	    					
	    				} 
	    				catch (TwitterException te) {
	    					handleTwitterException_is_recoverable(te,1);
	    				}
	    			}
	    		}).start();
	    	}
	    	else {
	    		Toast.makeText(this, 
						getText(R.string.info_empty_search_field),
						Toast.LENGTH_LONG).show();	    	
	    	}
	    	return true;
	    case SEARCH_ITEM_ID:
	    	// Reruns a menu item's title as the query.
	    	textMessage.setText(item.getTitle());
	    	updateTweets();    	
	    	return true;	    
	    case NEW_SEARCH_ITEM_ID:
	    	// Shows the entry box.
	    	showTweetBox(true);
	    	break;
	   case REFRESHSAVED_MENU_ID:
		   Toast.makeText(this, 
				getText(R.string.info_resfresh_saved_search),
				Toast.LENGTH_LONG).show();
		   refreshSavedSearches();
		   return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Calls getAllSavedSearches on a worker thread, then on the UI thread empties the list and
	 * redisplays it with reload false, so an empty result does not start another refresh.
	 */
	private void refreshSavedSearches()
	{
		new Thread(new Runnable()
		{
			public void run() { 
				try {
					 TwitterApiPlus.getInstance().getAllSavedSearches();
					 mHandler.post(new Runnable() {
				    	 public void run() {
						    	 	try {						   	 		
							    		if (tweetlists != null)
							    			tweetlists.clear();					    		
							    		showSaveSearches(false);
							    	} catch (Exception e){}
						        	}
						    	});
				} 
				catch (TwitterException te) {
					handleTwitterException_is_recoverable(te,1);
				}
			}
    	}).start();
	}
	
	/**
	 * Stops any earlier task first, so at most one GPSUpdateTask is held. Exact and approximate
	 * fixes both update the search coordinates. A failed fix leaves the old ones, which stay zero
	 * if none arrived, and a nearby search then shows the GPS error dialog.
	 */
	public void startGPSListener() {
		stopGPSListener();
		myGPSUpdateTask = new GPSUpdateTask(this, application.getPrefs().getLocationProvider(), new GPSUpdateTask.OnLocationFixListener() {
			
			@Override
			public void onLocationFix(GPSUpdateTask myGPSUpdateTask, Address address) {
				setGeoLocation(address.getLatitude(), address.getLongitude());
			}
			@Override
			public void onApproxLocationFix(GPSUpdateTask myGPSUpdateTask,Address address) {
				setGeoLocation(address.getLatitude(), address.getLongitude());
			}
			@Override
			public void onLocationFailed(GPSUpdateTask myGPSUpdateTask,CharSequence errorMessage) {				
			}			
		});
	}
	
	public void stopGPSListener() {
		if (myGPSUpdateTask!=null) {
			myGPSUpdateTask.stopService();
		}
	}
	
	public void setGeoLocation (double latitude, double longitude) {
		FlurryLogging.trackEvent("attach", "geolocation");
		current_longitude = longitude;
 		current_latitude = latitude;
 		current_place_id = 0;
 		postLocation = true;
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// The box's text is stored in the preferences, so a later resume without a handed-in query
		// can restore it.
		if (textMessage != null)
			application.getPrefs().setSearchText(TwitterApiPlus.getDB(this), 
					textMessage.getText().toString());
		
		// Location updates stop while the screen is not in front.
		stopGPSListener();
	}
		
	/**
	 * Decides what to search on return: an intent action of exactly "nearby" comes first, then a
	 * query in the intent extra, then the static EXTRA_SEARCH_STRING_TEXT, and otherwise the text
	 * stored by onPause. The radio group is hidden for anonymous users.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		
		Log.i(TAG,"TwitterSearch onResume: "+this.getIntent().getAction());
		
		if (UberSocialActivity.application.isAnonymousUser()) {
			mRadioGroup.setVisibility(View.GONE);
		}
		else { // user
			mRadioGroup.setVisibility(View.VISIBLE);
		}
				
		// A known last location seeds the nearby coordinates, so a nearby search can run before
		// the GPS task reports.
		Location currentLocation = getLocation();
		if (currentLocation!=null) {
			current_latitude = currentLocation.getLatitude();
		    current_longitude = currentLocation.getLongitude();
		}
		
		
		// The action is cleared after use, so the next resume takes the other branch. onCreate
		// accepts any action containing "nearby", while this check needs the exact string.
		if (this.getIntent().getAction()!=null) {
			if (this.getIntent().getAction().equals("nearby")
				) {
				mRadioGroup.check(R.id.option_nearby);
				textMessage.setText("");
				updateTweets();
				
				if (UberSocialActivity.application.isAnonymousUser())
					FlurryLogging.trackEvent("anonymous", "nearby");
	    	}
			populateTitleBarDescription();
			getIntent().setAction((String) null);			
		}
		else {	
			if (UberSocialActivity.application.isAnonymousUser())
				FlurryLogging.trackEvent("anonymous", "search");
				 
			// With nothing handed in, a stored text longer than one character becomes
			// current_twitter_search_string; the entry box is not changed and no search runs.
			if (!this.getIntent().hasExtra(EXTRA_SEARCH_STRING) && EXTRA_SEARCH_STRING_TEXT==null) 
			{   			
				if (application.getPrefs().getSearchText(TwitterApiPlus.getDB(this))!=null 
						&& application.getPrefs().getSearchText(TwitterApiPlus.getDB(this)).length()>1) 
					{
						current_twitter_search_string = application.getPrefs().getSearchText(TwitterApiPlus.getDB(this));
					}
			}
			else  {
				if (this.getIntent().hasExtra(EXTRA_SEARCH_STRING)) {
					textMessage.setText(this.getIntent().getStringExtra(EXTRA_SEARCH_STRING));    			

					// The extra is removed so its search runs only once; the static text below is
					// likewise set to null after use.
					this.getIntent().removeExtra(EXTRA_SEARCH_STRING);
					
	    			mRadioGroup.check(R.id.option_tweets);
	    			updateTweets();
	    		}
				else if (EXTRA_SEARCH_STRING_TEXT!=null) {
					textMessage.setText(EXTRA_SEARCH_STRING_TEXT);
					current_twitter_search_string = EXTRA_SEARCH_STRING_TEXT;
					EXTRA_SEARCH_STRING_TEXT = null;
					
	    			mRadioGroup.check(R.id.option_tweets);
	    			updateTweets();
				}
				
			}
		}
		FlurryLogging.trackPageView("/search");
	}	

	protected void performSearch(String query) {
		// The query goes into the box because updateTweets reads the box, not the field set next.
		textMessage.setText(query);
		current_twitter_search_string = query;
		updateTweets();	
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	// Only ids the base class does not build are handled here; the manage-searches list is
    	// filled from the saved searches when the dialog is created.
    	Dialog d = super.onCreateDialog(id);
    	if (d==null) {
    		
    	switch (id) {
    		case ACTIVITY_MANAGE_SEARCHES:
	    	    d = new AlertDialog.Builder(this)
	    		.setTitle(R.string.dialog_delete_saved_search_title)
	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                 public void onCancel(DialogInterface dialog) {
	                     // Removing the dialog on cancel and after a delete makes the next open
	                     // rebuild it from the current list instead of reusing old items.
	                     removeDialog(ACTIVITY_MANAGE_SEARCHES);
	                 }
	             })
	    		.setItems(
	    			TwitterApiPlus.arrayList2charsequence(TwitterApiPlus.getInstance().listSavedSearch()), 
	            	new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {
	            			try {
	            				// which indexes the list as it is at the moment of the click; if
	            				// the list has shrunk, the out-of-range index is caught and
	            				// nothing happens.
	            				CharSequence searchstring = TwitterApiPlus.getInstance().listSavedSearch().get(which);
		            			SavedSearch.destroySavedSearch(TwitterApiPlus.getInstance(), 
	            						searchstring.toString());
		            		
		            			Toast.makeText(getBaseContext(), 
		            					"'"+searchstring+"' "+getText(R.string.info_removed1),
		            					Toast.LENGTH_LONG).show();
		            			if (tweetlists != null)
		        	    			tweetlists.clear();
		            			removeDialog(ACTIVITY_MANAGE_SEARCHES);
		            			showSaveSearches(true);
	            			} catch (IndexOutOfBoundsException ie) {}
	            		
	            		}
	            	}).create();
    		   break;
    		default:
    			d =null;
    	}
    	}
		return d;
	}
	
	
	/**
	 * Sets currentStatus from a value that is either a tweet id or a list position, and returns
	 * true only for a found tweet. With 20 tweets, id 5 is read as position 5 and accepted only if
	 * that tweet's sender_id is above zero; id 987654321 is searched as a tweet id and accepted on
	 * a match whatever its sender_id. A missing id or an out-of-range position ends in a caught
	 * exception. Every false return leaves currentStatus null.
	 */
	@Override
	public boolean setCurrentStatus(long id) 
	{
		if (tweetlists!=null) {
			try {
				boolean found = false;
				// a value larger than the list size is a tweet id, otherwise a list position
				if (id > tweetlists.size()) {
					Tweet tweet;
				    for (Iterator<Tweet> it = ((ArrayList<Tweet>) tweetlists).iterator();it.hasNext(); ) {
				    	tweet = it.next();
				    	Log.i(TAG,"Tweet: "+tweet.text);
				    	if (tweet.id == id) {
				    		currentStatus=tweet;
				    		found=true;
				    		break;
				    	}
				    }
				}
				if (!found) {
					int posid=new Long(id).intValue();
					currentStatus=(Tweet) tweetlists.get(posid);
					if (currentStatus.sender_id > 0) return true;
				}
				else return true;
			}
			catch(Exception e) {e.printStackTrace();}
		} 
		currentStatus=null;
		return false;
	}
	
	@Override
	public void populateTitleBarDescription() {
		// The title follows the nearby button, and the column title is always cleared.
		if (this.nearbyRadioButton!=null && nearbyRadioButton.isChecked()) {			
			setTitle(R.string.search_nearby);
		}
		else { 
			setTitle(R.string.title_search);
		}
		setColumnTitle("");
	}
	
	/**
	 * Showing the entry box closes the live preview window; hiding it also stops location updates.
	 */
	public void showTweetBox(boolean show) {
    	
    	InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
    	LinearLayout l =  (LinearLayout)findViewById(R.id.tweetentrybox);
    	if (l!=null) {
    		if (show) {    		
    			showLivePreviewWindow(false);
    			l.setVisibility(View.VISIBLE);    			    		       
    		}
    		else {
    			l.setVisibility(View.GONE);
    			stopGPSListener();
    		}    			    		 
    	}
    }
	
    /**
     * Flips the entry box's visibility; when it ends up visible, the cursor is moved to the end of
     * any text.
     */
    public void toggleTweetbox () {
    	Log.i(TAG,"toggle Tweetbox");
    	LinearLayout l =  (LinearLayout)findViewById(R.id.tweetentrybox);
    	showTweetBox(l.getVisibility() != View.VISIBLE);	        	
        if (l.getVisibility() == View.VISIBLE) {
        	if (textMessage!=null) {
        		try {
	        		if (textMessage.getText().length() > 0)
	        			textMessage.setSelection(textMessage.getText().length(), textMessage.getText().length());
        		}  catch (Exception e ){e.printStackTrace();}
        	}
        }
        else if (textMessage!=null) {
        }
    }
    
    /**
     * Saved-search and trend lists get a two-colour divider 2 pixels high, built from the theme's
     * line pairs; other lists get the base class divider.
     */
    private void showSavedSearchDivider(boolean show)
    {
    	if (show) {
			TwoColorDividerLine dividerLine = new TwoColorDividerLine(application.getUberSocialTheme().linePairs);
			getListView().setDivider(dividerLine);
			getListView().setDividerHeight(2);
		}
		else {
			assignListDivider();
		}
    }

	@Override
	public void onNewThemeLoadedDuringRuntime() {
	}
	
	
}
