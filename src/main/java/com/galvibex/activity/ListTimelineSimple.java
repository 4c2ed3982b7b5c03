/*
 * Shows the tweets of one list, identified by a URI in the EXTRA_LIST_URI intent extra, with
 * page-by-page loading. onCreate requires the extra, builds the TwitterList and wires key and
 * click handlers that open the tweet dialog for the chosen item. onResume calls updateTweets,
 * which runs showTweets: a worker thread fetches page current_page only while tweetlists is empty,
 * then posts to mHandler to fill the adapter and attach a load-more adapter that advances
 * current_page and fetches the next page. tweetlists, current_page and the adapter are shared
 * between that thread, the handler runnables and load-more.
 */
package com.galvibex.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.markupartist.android.widget.PullToRefreshListView;
import com.galvibex.misc.TwitterApiWrapper.TwitterList;
import com.solronex.helper.util.StringUtils;
import com.galvibex.R;
import com.galvibex.TimelineActivity;
import com.galvibex.ui.TweetAdapter;
import com.galvibex.misc.TwitterApiPlus;

import java.util.List;

public class ListTimelineSimple extends TimelineActivity {
	
	/**
	 * Required intent extra; onCreate throws IllegalStateException when it is absent.
	 */
	public static final String EXTRA_LIST_URI = "EXTRA_LIST_URI";
	private static final String TAG = "ListTimeline";
	TwitterList twitterList = null;
	/**
	 * Starts at 1 and is only increased by load-more and never reset, so each load-more requests
	 * the page after the last one fetched.
	 */
	private int current_page = 1;
	String listuri = null;
	/**
	 * List names longer than this are shortened by StringUtils.cutString for the title.
	 */
	public static int MAX_TITLE_CHARS = 20;
	
    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (!getIntent().hasExtra(EXTRA_LIST_URI)){
        	throw new IllegalStateException("No list uri provided.");
        }
        
        listuri = getIntent().getStringExtra(EXTRA_LIST_URI);
    	twitterList  = new TwitterList(listuri, true);
    	
        setContentView(R.layout.main_mentions);
        initLivePreview();
        assignDockLayouts(0);
        listadapter = new TweetAdapter(tweetlists,this,application,true);
        getListView().setOnKeyListener(new View.OnKeyListener(){
          	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		// Reacts only to ACTION_DOWN of the centre key so one press opens one dialog;
        		// returning false lets the event continue to other handlers.
        		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN){
                    setCurrentStatus(getListView().getAdapter().getItemId(getListView().getSelectedItemPosition()));
                    if(currentStatus != null){
                		mHandler.post(new Runnable() {
            				public void run() {                				
                    			myShowDialog(DIALOG_TWEET);                    			
            				}
            			});
                    }
        		}
        		return false;
        	}
        });
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
  		  public void onItemClick(AdapterView parent, View v, int position, long id) {
  	        // The row id resolves the status; the dialog opens only when a status was found.
  	        setCurrentStatus(id);
  	          if(currentStatus != null){
  	                	  myShowDialog(DIALOG_TWEET);
  	          }
  		  }	
  		});        
    }
    

	
	@Override
	public void populateTitleBarDescription() {
		if(twitterList != null){
			setTitle(StringUtils.cutString(twitterList.toString(),MAX_TITLE_CHARS));
		}else
			setTitle(R.string.activity_title_lists);
    	setColumnTitle("");
	}

    @Override
    protected void onResume() {
        super.onResume();
        updateTweets();
    }


	@Override
	public void showTweets(final boolean jump_to_timeline) {
		// Error text is set before loading so it is ready if DIALOG_ERROR is shown.
		setPopUpMessage("Error loading list " + listuri);
		showLoadingDialog(getText(R.string.info_loading).toString());
		new Thread(new Runnable() {
			public void run() {
				try {

					// Only the first load fetches; while tweetlists already holds tweets, later
					// calls such as from onResume reuse them.
					if(tweetlists.size()==0){
						tweetlists = TwitterApiPlus.getInstance().getTwitterApi().getListTimeline(twitterList, current_page);
					}
					mHandler.post(new Runnable() {
						public void run() {
							try {
								
								// The scroll position is saved only while the flag is false, and
								// the flag is then set true.
								if (!no_user_scroll_interaction)
									saveTimelineposition();	
								
								listadapter.setTweets(tweetlists);
								no_user_scroll_interaction = true;
								
								showSpinner(false);						
								isUpdating = false;  //reset block of loadmore activation on the scroll event
								if (application.getPrefs().isEnableRememberTimeline() && tweetlists.size() > 0)
									jump_to_timeline_position();								
	
								((PullToRefreshListView)getListView()).onRefreshComplete();
							} catch (Exception e) {
								// Clearing isUpdating here also lets load-more trigger again after
								// a failure.
								isUpdating = false;
							}
						}
					});

				} catch (Exception te) {
					// On a failed fetch the error dialog is posted, and the load-more setup below
					// still runs afterwards.
					mHandler.post(new Runnable() {
						public void run() {
							myShowDialog(DIALOG_ERROR);
							((PullToRefreshListView)getListView()).onRefreshComplete();
						}
					});
				}
				/*
				 * attach the load-more adapter that fetches the next page
				 * and show the list
				 */
				mHandler.post(new Runnable() {
					// Runs after both the success and the failure path, so the adapter is always
					// attached and the loading dialog closed.
					public void run() {	
						try {
							listadapter.setLoadMore(true);
							// The API cursor is reset before load-more paging starts.
							TwitterApiPlus.getInstance().getTwitterApi().resetCursor();
							listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter){
					 	        @Override
					 	        public List loadmore(){
					 	            Log.i(TAG, "::loadmore$setLoadMoreAdapter");
					 	           // Incremented before the fetch, so the first load-more after
					 	           // page 1 requests page 2.
					 	           current_page++;
					 	           // Completing the pull-to-refresh touches a view, so it is
					 	           // posted to mHandler.
					 	           mHandler.post(new Runnable() {
										public void run() {	
											((PullToRefreshListView)getListView()).onRefreshComplete();
										}
									});
					 	          	return  TwitterApiPlus.getInstance().getTwitterApi().getListTimeline(twitterList, current_page);
					 	        }
					 	      }
						);											
							setListAdapter(listadapter);
						} catch (Exception te) {
							myShowDialog(DIALOG_ERROR);
						}
						// Closes the dialog opened in showTweets even when attaching the adapter
						// threw.
						hideLoadingDialog();
					}
				});
			}
		}).start();

	}


	@Override
	public void onNewThemeLoadedDuringRuntime() {
		
	}	

    
    @Override
    public void updateTweets(){
    	showTweets(true);
    }

}
