/*
 * Reuses the list-members screen for a list's subscribers. It overrides the layout, adapter and
 * title hooks that ListMembers.onCreate calls, so everything else, including URI parsing and row
 * taps, comes from the parent. The adapter here is a ListSubscribersAdapter.
 */
package com.galvibex;

import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import com.velratra.android.api.FlurryLogging;
import com.solronex.helper.util.StringUtils;
import com.galvibex.ui.ListSubscribersAdapter;
import com.galvibex.misc.TwitterApiPlus;

public class ListSubscribers extends ListMembers {
	
	@Override
	public void assignLayout(){
		requestWindowFeature(Window.FEATURE_NO_TITLE); 		
		setContentView(R.layout.main_followers);
		// This resource title is replaced a few lines below by the list's own name.
		setTitle(R.string.activity_title_listsubscribers);
   	 	assignDockLayouts(-1);
   	 	accountSpinner.setEnableMergedView(false);
   	 	setTitle(StringUtils.cutString(mList.toString(), ListTimeline.MAX_TITLE_CHARS));
   	 	FlurryLogging.trackPageView("/list.subscribers");
	}
	
	@Override
	public void showTweets(){
		showSpinner(true);
		Log.i(TAG,"::showFollowers: "+mList);
		TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		// Same pattern as the parent, but with a subscribers adapter and a final flag of true.
		listadapter = new ListSubscribersAdapter(this, mHandler, application.getPrefs().getFontSize(), TwitterApiPlus.getInstance().getTwitterApi(), mList, true){
			public void onUserSelected(String username){
				showProfile(username, -1);
				finish();
          	}
		};
      	setListAdapter(listadapter);
	}
	
	@Override
	public void layoutAssignment(){	
		TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());		
		// Called once from the parent's onCreate; the selected account is set on the API before
		// the adapter is built.
		listadapter = new ListSubscribersAdapter(this, mHandler, application.getPrefs().getFontSize(), TwitterApiPlus.getInstance().getTwitterApi(), mList, true){
			public void onUserSelected(String username){ 
            	showProfile(username, -1);
            	finish();
          	}
		};
      	setListAdapter(listadapter);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
    	// The superclass is not called, so no options menu items are added.
    	return true;
    }
	
	@Override
    public void populateTitleBarDescription(){
    	// The tab text is set only when the layout has a tabname view.
    	TextView title_text = (TextView) findViewById(R.id.tabname);
	    if(title_text != null){
	    	title_text.setText(getText(R.string.activity_title_listsubscribers));
	    }
    	setTitle(R.string.activity_title_listsubscribers);
    	setColumnTitle(accountSpinner.toString());
    }

}
