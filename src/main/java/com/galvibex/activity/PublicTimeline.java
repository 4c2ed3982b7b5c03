/*
 * Shows the public timeline as a single page with no load-more. onCreate binds the list, spinner
 * and progress text; onResume, the Refresh menu item and updateTweets all call showTweets. Each
 * showTweets call fetches again on a new worker thread and posts either the tweets or an error
 * dialog back through mHandler.
 */
package com.galvibex.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterException;
import com.galvibex.R;
import com.galvibex.TimelineActivity;

public class PublicTimeline extends TimelineActivity{

	String TAG = "PublicTimeline";
	/**
	 * Menu item id used in both onCreateOptionsMenu and onOptionsItemSelected.
	 */
	public final int MENU_REFRESH = 2;

    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main_mentions);      	
		getListView().setEmptyView(findViewById(R.id.empty));
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);
		initLivePreview();
		assignDockLayouts(-1);
		assignHoverButtonLayouts(accountSpinner);
    }
    
	@Override
	public void showTweets(final boolean jump_to_timeline){
	        	        	
        	showSpinner(true);
			new Thread(new Runnable() {
				public void run() {
					try{
						// Every call fetches again and replaces tweetlists, unlike a list timeline
						// that reuses tweets already loaded.
						tweetlists = TwitterApiPlus.getInstance().getTwitterApi().getPublicTimeline();
						mHandler.post(new Runnable() {
		    				public void run() {	// UI thread
		    					try{
		    						listadapter.setTweets(tweetlists);
		    						// The public timeline is a single page, so load-more is turned
		    						// off.
		    						setLoadMore(false);
		    						showSpinner(false);
		    					}catch(Exception e){
		    						e.printStackTrace();
		    					}
		    				}	    			
		    			});
					} catch (TwitterException te) {
                            // The exception text is kept in popupMessage before the error dialog
                            // is requested.
                            popupMessage = te.toString();
		    				mHandler.post(new Runnable() {
			    				public void run() {	// UI thread
	                                // The spinner is hidden on the error path as well.
	                                showSpinner(false);
	                                try {
										myShowDialog(DIALOG_ERROR);
	                                } catch (Exception e) {
	                                }
			    			    }	    			
			    			 });
					}
				}
			}).start();		
	
	}
	
    //main page update button
    @Override
    public void updateTweets(){
    	showTweets(true);
    }
    
    
    @Override
    protected void onResume() {
    		super.onResume();
            showTweets(true);
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
	  super.onCreateOptionsMenu(menu);
	 menu.add(0, MENU_REFRESH, 0, "Refresh")
	    .setIcon(R.drawable.gridmenu_refresh);

    // Returning true makes the menu, including the added Refresh item, appear.
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case MENU_REFRESH:
    	  updateTweets();
          return true;
      default:
          // Any other item is handled by the superclass.
          return super.onOptionsItemSelected(item);
      }
  }

	@Override
	public void populateTitleBarDescription() {	

			setTitle(R.string.activity_title_publictimeline);

    	setColumnTitle("");
	}

	@Override
	public void onNewThemeLoadedDuringRuntime() {
		
	}
	
}
