/*
 * Shows the favorites timeline in a list screen wired to the inherited activity's widgets: list,
 * tweet box, account spinner and progress views. onResume loads preferences and the cached API,
 * then showTweets reads favorites from the local database on a worker thread and posts them to the
 * adapter through mHandler. updateTweets first fetches favorites from the server, guarded by the
 * shared isUpdating flag, and then reloads the list. Tapping a row or pressing the D-pad centre
 * stores the chosen tweet in currentStatus before dialog 30 is shown.
 */
package com.torviren;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;
import com.torviren.ui.AccountSpinner;
import com.torviren.ui.MyEditText;

public class Favorites extends GalvibexActivity {
	String TAG="Favorites";
	
	private static final int NEW_TWEET_MENU_ID = 41;
    private final int REFRESH_MENU_ID = 61;
    public void onCreate(Bundle icicle) {
      super.onCreate(icicle); 
	  requestWindowFeature(Window.FEATURE_NO_TITLE);	  
      setContentView(R.layout.main_mentions);
      // Binding the empty view here makes the list show that view instead of rows whenever the
      // adapter reports no tweets.
      getListView().setEmptyView(findViewById(R.id.empty));
		
	getListView().setOnKeyListener(new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {       	

        	// Only the key-down half of a centre press acts, so one press opens the dialog once
        	// rather than on both down and up; returning false leaves the key unconsumed.
        	if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
        		Log.i(TAG, "KeyDown");
	        	// The selected position is used as the adapter index; when it is invalid,
	        	// setCurrentStatus returns false and no dialog opens.
	        	if (setCurrentStatus(getListView().getSelectedItemPosition())){
					myShowDialog(30);
	        	}    
        	}		
        	return false;
        }
      });
      
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				Log.i(TAG, "ItemOnClick");
				if(setCurrentStatus(position)) {
					myShowDialog(30);
				}
			}});
      
      actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
      activityText=(TextView) findViewById(R.id.progresstext);
		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getText(R.string.activity_title_favorites).toString());	
		   
		   version_view = (TextView) findViewById(R.id.charsleft);
		   textMessage = (MyEditText)findViewById(R.id.updateText);
		   // The edit text writes its remaining character count into version_view as the user
		   // types.
		   textMessage.setCharCounterText(version_view);
		   accountSpinner = (AccountSpinner)findViewById(R.id.account_spinner);
		   
			textMessage.setOnKeyListener(new CharKeyCounterListener());
      
		assignActionLayouts();
		showTweetBox(false);
		assignDockLayouts(-1);
		assignHoverButtonLayouts(accountSpinner);
      
    }
  
  @Override
	protected void onResume() {		
		super.onResume();
		loadprefs(true);
		getCachedApi();
		// The local list is shown first so stored favorites appear at once; a network refresh
		// follows only when the always-refresh preference is set.
		showTweets(true);
		
		if (prefs.isAlwaysRefresh()) updateTweets();
	}
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent kEvent) {
  	boolean ret=false;
          // Back finishes the activity and consumes the key; every other key returns false without
          // calling the inherited handler.
          if (keyCode == KeyEvent.KEYCODE_BACK) {
        	  Log.i(TAG, "Back pressed");
        	  finish();
        	  ret=true;
          	}
        	return ret;
      }
  
  //show timeline FAVORITES, not everything!
  public void showTweets(boolean jump_to_timeline){
		new Thread(new Runnable() {
			public void run() {
				try {
					// A selected column of -1 takes the call without an account id; any other
					// value limits the read to the spinner's current account.
					if (accountSpinner.getSelectedColumn()==-1) tweetlists=capi.DBgetFavorites();
					else tweetlists=capi.DBgetFavorites(accountSpinner.getCurrentAccountId());
                    
					Log.i(TAG, "selectedcol: "+accountSpinner.getSelectedColumn()+" listl:"+tweetlists.size());
					
    					// The adapter is changed only on the UI thread via mHandler, because views
    					// must not be touched from this worker thread.
    					mHandler.post(new Runnable() {
    						    public void run() {
    						    	try{
    						    		listadapter.setTweets(tweetlists);
    						    	}
    						    	catch (Exception e){
    						    	}
    						        }
    					});
				} catch (TwitterException e1) {
					// The error text is kept in popupMessage, and dialog 1 is then shown on the UI
					// thread.
					popupMessage=e1.toString();
					mHandler.post(new Runnable() {
						public void run() {
							try{
								myShowDialog(1);
							} catch(Exception e) {
							}
						}	
					});	
				}
			}
		}).start();
	
	}
  
  //Override this because, well, updating this timeline is now equivalent to updating favorites
  protected void updateTweets()
	{
		if (getCachedApi()==null) {
			Log.i(TAG,"Favourites::updateTweets capi is null?");	
		}
		else if (isUpdating && capi!=null) {
			Log.i(TAG,"::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
		} else {
			isUpdating=true;
			setProgressAndMessage(4,getText(R.string.info_updating_favs));
			showSpinner(true);
			new Thread(
				new Runnable() {
					public void run() {
						try {
							// When the server returns at least one favorite, the local list is
							// reloaded through showTweets; with an empty result only the spinner
							// is hidden and the list stays as it was.
							if (capi.updateAllFavorites().size()>0){
								capi.DBgetFavorites();
								showTweets(true);

									mHandler.post(new Runnable() {
									    public void run() {
									    	showSpinner(false);	
									    }
									});
							}
							else {mHandler.post(new Runnable() {
							    public void run() {
							    	showSpinner(false);								    	
							    }});
							}
								
						} catch (TwitterException e1) {
							handleTwitterException_is_recoverable(e1,1);
						} catch (Exception e) {
						Log.i(TAG,": "+e.toString());	
							setPopUpMessage(e.toString());
							mHandler.post(new Runnable() {
							    public void run() {
							    	showSpinner(false);
							    	myShowDialog(1);
							    	}
							});
						}
						isUpdating=false;
					}
				}).start();
		}
	}
  
  //Just an alias, far more natural to use setRecipient
  public void setRecipient(String recipient) {
		sendDirectMessage(recipient);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
       	super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * This class adds no menu items itself, so items with these ids come from the inherited menu;
	 * refresh runs updateTweets and new tweet toggles the tweet box.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case REFRESH_MENU_ID:
			updateTweets();
			ret = true;
			break;
		case NEW_TWEET_MENU_ID:
			toggleTweetbox();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
       
  public boolean setCurrentStatus(long id) {
	  TwitterApiWrapper.Tweet item;
	  boolean res=true;	
	  try {
		  // The id is narrowed to int to index the adapter; any failure, such as a bad index or an
		  // item of another type, is caught, returns false and leaves currentStatus unchanged.
		  int selectedColumn= new Long(id).intValue();
		  Log.i(TAG, "Position: "+id );
		  item =((TwitterApiWrapper.Tweet)listadapter.getItem(selectedColumn));
		  currentStatus=item;
	  }
	  catch (Exception e){	  e.printStackTrace(); res=false;}
	  return res;
  }
 	

}
