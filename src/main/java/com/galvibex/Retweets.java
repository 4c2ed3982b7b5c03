/*
 * Shows retweets in a pull-to-refresh list, with a spinner to pick among three filters: of me, to
 * me and by me. assignLayout, run from onCreate, sets the API account and builds one
 * RetweetAdapter, starting on the first filter. Spinner changes switch the adapter's filter.
 * updateTweets, which showTweets also calls, sets the account, refreshes the title and reloads the
 * adapter; the adapter's load callback ends the pull-to-refresh indicator. Tapping a row opens the
 * tweet whose id matches. With more than one account, the options menu offers an account picker
 * that switches accounts and reloads.
 */
package com.galvibex;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;
import com.velratra.android.api.FlurryLogging;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.RetweetAdapter;
import com.galvibex.misc.TwitterApiPlus;

import java.util.ArrayList;

public class Retweets extends TimelineActivity {
	
	/**
	 * Dialog id built by onCreateDialog only when the superclass returns no dialog for it.
	 */
	static final int DIALOG_MY_PROFILES = 704;
	/**
	 * Menu.FIRST is 1, so this menu id is 13.
	 */
	private static final int MY_PROFILES = Menu.FIRST+12;
	
	/**
	 * Created once in assignLayout; filter changes and reloads all go through this instance.
	 */
	RetweetAdapter listadapter;
	
	protected LayoutInflater mInflater;
	
	protected AccountSpinner accountSpinnerView;
 
	 
	 @Override
	 public void onCreate(Bundle icicle) {   
		super.onCreate(icicle); 
	    assignLayout();          
	 }
	 
	 @Override
	 public void toggleTweetbox() {
		 finish();			
	 } 	
	 
	 public void assignLayout(){
	    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
	   	 	setContentView(R.layout.main_retweets);
	   	 	assignDockLayouts(-1);	
	   	 	
	   	 	accountSpinnerView = (AccountSpinner) findViewById (R.id.account_spinner);   	 		
	 		// The view is hidden, but its selected account is still read below to set the API
	 		// account.
	 		accountSpinnerView.setVisibility(View.GONE);
	   	 	accountSpinner.setEnableMergedView(false);
	   		TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinnerView.getSelectedAccount());
	   		
	   		getListView().setEmptyView(findViewById(R.id.empty)); 
	   		
	   		// The order of these labels must match the positions 0, 1 and 2 in the spinner
	   		// listener below.
	   		String[] sRetweetFilter = {getText(R.string.retweets_title_of_me).toString(), getText(R.string.retweets_title_to_me).toString(),
	   				getText(R.string.retweets_title_by_me).toString()};
	   		
	   		ArrayAdapter<String> myAdaptor = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, sRetweetFilter);
	    	myAdaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	
	    	Spinner mySpinner = (Spinner) findViewById(R.id.selection_spinner);
	    	mySpinner.setAdapter(myAdaptor);   
			
			assignHoverButtonLayouts(accountSpinner);
			
			// The starting filter matches the spinner's first label, the one shown before any
			// selection.
			listadapter = new RetweetAdapter(this, application, current_username, RetweetAdapter.RETWEET_FILTER.RETWEETS_OF_ME, true){				
				@Override
				public void onLoadingCompleted(RetweetAdapter rta) {
					((PullToRefreshListView)getListView()).onRefreshComplete();
				}
				
			};
			setListAdapter(listadapter);
	 		
	 		mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {                	
                	// A position outside 0 to 2 leaves the current filter unchanged.
                	switch(position){
                	case 0:
                		listadapter.setFilter(RetweetAdapter.RETWEET_FILTER.RETWEETS_OF_ME);
                		break;
                	case 1:
                		listadapter.setFilter(RetweetAdapter.RETWEET_FILTER.RETWEETS_TO_ME);
                		break;
                	case 2:
                		listadapter.setFilter(RetweetAdapter.RETWEET_FILTER.RETWEETS_BY_ME);
                		break;
                	}
                } 
                public void onNothingSelected(AdapterView<?> parent) {
                } 
            });
	 		
	 		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   			@Override
	   			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) { 
	   				try{
		   				// The tweet is found by comparing the row id with each tweet's id, not by
		   				// position, so header rows need no offset. Without a match nothing opens,
		   				// and any exception is only printed.
		   				for(Tweet status:(ArrayList<Tweet>)listadapter.getTweets()){
		   					if(status.id==id){
		   						currentStatus = status;
		   						myShowDialog(DIALOG_TWEET);
		   						showLivePreviewWindow(false);
		   						break;
		   					}
		   				}  
	   				}catch(Exception e){
						e.printStackTrace();
					}
	   	        }
	   	    });
	   		
	   		((TextView)findViewById(R.id.empty)).setText(R.string.empty_list);
	   		
	   		FlurryLogging.trackPageView("/retweets");
	 }
	 
	 	@Override
		public void showTweets(boolean jump_to_timeline) {
			// The jump flag is ignored; showing always means a full reload.
			updateTweets();	
		}
		
		@Override
		public void onStart() {  	
	    	super.onStart();
	    	// The on-screen controls are shown on every start and scheduled to hide again.
	    	showOnScreenControls();
	    	scheduleDismissOnScreenControls();
		}	
		
		@Override
		protected void onResume() {
			super.onResume();
			setupDismissOnScreenControlRunnable();
		}
	 
		@Override
		public void updateTweets() {
			showSpinner(true);
			// The account is set before reload so the adapter loads data for the selected account.
			TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
			populateTitleBarDescription();
			listadapter.reload();
		}
    
    @Override
    protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "TwitterSearch.onCreateDialog: " + id);
		Dialog d = super.onCreateDialog(id);
		if (d == null) {
			switch (id) {
				case DIALOG_MY_PROFILES:
					d = new AccountDialog(this) {
						@Override
						public void onSelectListener(int account_id) {
							// The account id is turned into an order index, which is used both to
							// fetch the account and to set the spinner, so the spinner and the API
							// account match.
							TwitterAccount acc = TwitterApiPlus.getInstance().getAccounts().get(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(account_id));											
							accountSpinner.setSelection(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(account_id));
							TwitterApiPlus.getInstance().getTwitterApi().setAccount(acc);										
							showTweets(true);
							dismiss();													
						}
					};
					break;
		
				default:
					d = null;
					break;
			}
		}
		return d;
    }
    
    @Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_MY_PROFILES:
				// The title is set each time the dialog is shown, not only when it is created.
				dialog.setTitle(getText(R.string.dialog_complete_action_using));
				break;
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled=false;
        switch (item.getItemId()) {
			case MY_PROFILES:
					myShowDialog(DIALOG_MY_PROFILES);
				handled= true;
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
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// The account picker is offered only when there is more than one account to switch to.
    	if(TwitterApiPlus.getInstance().getAccounts().size()>1)
    		menu.add(0, MY_PROFILES,6, getText(R.string.menu_profile_myprofiles)).setIcon(R.drawable.icon_account_list);
        return true;        
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back closes the screen. The method always returns false and never calls the superclass,
		// so every key is reported as not handled.
		if (keyCode==KeyEvent.KEYCODE_BACK){			
			finish();
		}
		return false;
	}	
    
    @Override
    public void populateTitleBarDescription(){
    	// The title is the by-me string for every filter.
    	setTitle(R.string.retweets_title_by_me);
    	setColumnTitle(accountSpinner.toString());
    }
}
