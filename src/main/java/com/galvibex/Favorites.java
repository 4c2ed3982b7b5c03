/*
 * Shows the user's favorite tweets in a pull-to-refresh list. Stored favorites are read from the
 * local store, and new ones are fetched from the network on background threads. onResume shows any
 * stored favorites at once and fetches only when there are none or the always-refresh preference
 * is set. updateTweets runs updateAllFavorites off the UI thread and, when it returns entries,
 * posts showTweets to the handler. showTweets reloads from the store, filtered by the account
 * spinner, and posts the result to the adapter. Row taps and the D-pad center key both pick the
 * tweet through setCurrentStatus before opening the tweet dialog.
 */
package com.galvibex;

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

import com.markupartist.android.widget.PullToRefreshListView;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterException;
import com.galvibex.misc.TwitterApiPlus;

public class Favorites extends TimelineActivity {
	 
	 /**
	  * Menu id that onOptionsItemSelected maps to a network refresh through updateTweets.
	  */
	 private final int REFRESH_MENU_ID = 61;
	 private static final int NEW_TWEET_MENU_ID = 41;
	 
	 String TAG = "Favorites";
	 
	 @Override
	 public void onCreate(Bundle icicle) {   	    	
	    	super.onCreate(icicle);    	    	
	    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    	setContentView(R.layout.main_mentions);	   	    	
	   	 	getListView().setEmptyView(findViewById(R.id.empty)); 	
	   	 	
	   	 	getListView().setOnKeyListener(new View.OnKeyListener() {					
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {				
					if(keyCode ==KeyEvent.KEYCODE_DPAD_CENTER){					
						Log.i(TAG, "KeyDown");
						// The selected row position includes the list's header rows, so they are
						// subtracted to get the adapter index: with one header, row 3 is adapter
						// item 2. The dialog opens only on the first key-down, not on repeats, and
						// only if setCurrentStatus found a tweet.
						if(event.getAction()==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0
								&& Favorites.this.setCurrentStatus(getListView().getSelectedItemPosition()-getListView().getHeaderViewsCount()))
							myShowDialog(DIALOG_TWEET);
						// D-pad center is consumed here, so the list does not also click the row.
						return true;
					}
					// Other keys are not consumed, so the list still handles them itself.
					return false;
				}});			
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					Log.i(TAG, "ItemOnClick");
					// Same header offset as the key handler, so taps and D-pad presses pick the
					// same tweet.
					if(Favorites.this.setCurrentStatus(position-getListView().getHeaderViewsCount()))
						myShowDialog(DIALOG_TWEET);
				}
		    });
			
			actvitySpinner = (ProgressBar) findViewById (R.id.activityspinner);							
			activityText = (TextView)findViewById(R.id.progresstext);
			
			/* Build Button Dock, We assign layouts to it*/									
			assignDockLayouts(-1);			
			assignHoverButtonLayouts(accountSpinner);
	 }  
	 
	@Override
	public void  populateTitleBarDescription(){
		setTitle(R.string.activity_title_favorites);
		setColumnTitle(accountSpinner.toString());
	}
	 
	 @Override
	 protected void onResume() {
		 super.onResume();		
		 // list<tweet> results would reflect the timeline we are on => transfered anyway to the radapters 
		 tweetlists = TwitterApiPlus.getInstance().DBgetFavorites();
		 // Stored favorites are drawn first so the screen is not empty while a network update
		 // runs; with none stored, an update is always started.
		 if(tweetlists.size()>0){
			 showTweets(true);
			 if(application.getPrefs().isAlwaysRefresh()){
				 updateTweets();
			 }
		 }else{
			 updateTweets();
		 }
	 } 	
	 
		@Override
		public void onTweetUpdated() {
			super.onTweetUpdated();
			showTweets(true);
		}	 		
		 
	 @Override
		public void showTweets(boolean jump_to_timeline) {
			populateTitleBarDescription();
	    	new Thread(new Runnable() {
				public void run(){
					try {		
						// A selected column of -1 loads the unfiltered favorites; any other value
						// loads only those of the current account id.
						if(accountSpinner.getSelectedColumn()==-1)
							tweetlists = TwitterApiPlus.getInstance().DBgetFavorites();
						else
							tweetlists = TwitterApiPlus.getInstance().DBgetFavorites(accountSpinner.getCurrentAccountId());
						Log.i(TAG,"selectedcol: "+accountSpinner.getSelectedColumn()+" listl:"+tweetlists.size());
						// The adapter and list views are changed only on the UI thread, so the
						// result is posted through mHandler; onRefreshComplete ends the
						// pull-to-refresh indicator.
						mHandler.post(new Runnable(){
							public void run(){
								try{									
									listadapter.setTweets(tweetlists);
									((PullToRefreshListView)getListView()).onRefreshComplete();
								}catch(Exception e){}							
                        	}
                 		});
					} catch (TwitterException e) {
						// The message is stored before the dialog is posted, so the error dialog
						// can read it when it is built.
						popupMessage = e.toString();
						mHandler.post(new Runnable(){
							public void run(){
								try{								
		                   			myShowDialog(DIALOG_ERROR);
		                   			((PullToRefreshListView)getListView()).onRefreshComplete();
		                   		 }catch(Exception e){}	                               		
		                     }
		               	});
					}	
				}
	    	}).start();	
	 }	 
	 
	 @Override
	 public void updateTweets()
		{   
			if(TwitterApiPlus.getInstance()==null){
				Log.i(TAG,"Favourites::updateTweets capi is null?");
			}else{
				// isUpdating stays true for the whole background run and is cleared at the end,
				// after both the success path and either catch block.
				isUpdating =true;
				setProgressAndMessage(4, getText(R.string.info_updating_favs));
				showSpinner(true);
				new Thread(new Runnable() {
					public void run() { 
						 
						try{ 						
							// The list is redrawn only when the update returned entries; an empty
							// result just hides the spinner.
							if(TwitterApiPlus.getInstance().updateAllFavorites().size()>0){							
								TwitterApiPlus.getInstance().DBgetFavorites();
								// showTweets sets the title before it starts its own thread, so it
								// is posted to the UI thread.
								mHandler.post(new Runnable(){
		                         public void run(){	
		             	        	showTweets(true);
		             	        	showSpinner(false);                   	        	 
		                         }
		                   	});
							}else{
								mHandler.post(new Runnable(){
		                         public void run(){	
		             	        	showSpinner(false);                   	        	 
		                         }
		                   	});
							}	
						} catch (TwitterException e) {						 
							handleTwitterException_is_recoverable(e, 1);						
						} catch(Exception e){
							Log.i(TAG,": "+e.toString());
							setPopUpMessage(e.toString());
							// Spinner and dialog are UI work, so they are posted instead of run on
							// this worker thread.
							mHandler.post(new Runnable(){
								public void run(){								
		                   			showSpinner(false);
		                   			myShowDialog(DIALOG_ERROR);
		                   		 }		                               		
		                     });
						}
						 
						isUpdating =false;
					}
				}).start();
			}	
		}	
	 
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 19 is not matched in this class's onOptionsItemSelected, so its selection
		// reaches the superclass through the default branch.
		menu.add(0, 19,6, getText(R.string.menu_jump_to_top)).setIcon(R.drawable.icon_jump_to_top);
        return true;        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled=false;
        switch (item.getItemId()) {
        case REFRESH_MENU_ID:
				updateTweets();
			handled= true;
			break;
		case NEW_TWEET_MENU_ID:
				toggleTweetbox();
			handled=true;
			break;
		default:
			handled= super.onOptionsItemSelected(item);
		}
		return handled;
    }
	
    @Override
	public void onNewThemeLoadedDuringRuntime() {
		
	}
   
    @Override
   	public boolean setCurrentStatus(long position){   	    	
       	boolean is_set = false;   	    	
       	try{
       		// The long position is narrowed to an int for getItem. Any exception from the lookup,
       		// such as a rejected index or a failed cast, is caught and makes the method return
       		// false, so callers open no dialog.
       		Integer pos =  new Long(position).intValue(); 
       		Log.i(TAG,"Position: "+position);
       		currentStatus = (Tweet) listadapter.getItem((int)pos);			
   			is_set = true;
       	} catch(Exception e){
       		e.printStackTrace();			
   		} 
       	return is_set;	
   	}	

	
}
