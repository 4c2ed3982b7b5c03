/*
 * Shows the members of a Twitter list named by the launching intent's data URI. onCreate builds a
 * TwitterList from that URI, records whether the list belongs to one of the user's accounts, then
 * calls assignLayout and layoutAssignment, which ListSubscribers overrides. layoutAssignment
 * points the API at the account spinner's selection and attaches an adapter whose onUserSelected
 * opens the chosen profile and closes this screen. Row taps open the tapped user's profile.
 */
package com.galvibex;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velratra.android.api.FlurryLogging;
import com.galvibex.misc.TwitterApiWrapper.TwitterList;
import com.galvibex.misc.TwitterApiWrapper.User;
import com.solronex.helper.util.StringUtils;
import com.galvibex.ui.FollowersAdapter;
import com.galvibex.ui.ListMembersAdapter;
import com.galvibex.misc.TwitterApiPlus;

public class ListMembers extends UberSocialActivity {
	
	FollowersAdapter listadapter;
	TwitterList mList;

	@Override
	public void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		  
		// Without a URI there is no list to show, so the activity finishes and returns before any
		// layout code runs; assignLayout reads mList and would fail on null.
		if(getIntent().getData()!=null){
			mList = new TwitterList(getIntent().getData().toString(), true);
			/* reverse account check on list owner */	
			mList.isMyList = TwitterApiPlus.getInstance().setAccountByUserName(mList.getListowner());
			TwitterList l = mList;
			Log.i(TAG,"::getAllMyLists(): Twitter URI: "+l.getUri()+" listname:"+l.listname+"  :  listowner:"+l.listowner+" account_id: "+l.getAccountId()+" subscribers: "+l.getSubscriber_count()+" / members: "+l.getMember_count()+" // // is MY LIST: "+l.isMyList);
		}else{
			finish();
			return;
		}
		// assignLayout must run first, because requestWindowFeature is accepted only before
		// setContentView and the adapter needs the list view that the content view provides.
		assignLayout();		
		layoutAssignment();			
		
		initLivePreview();	
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {               		
	               // Header rows are subtracted so the list position matches the adapter index;
	               // the item is cast to User.
	               User u = (User)getListAdapter().getItem(position-getListView().getHeaderViewsCount());
	               showProfile(u.getScreenName(), -1);
	  	        }
	     });
	}
	
	public void assignLayout(){
		requestWindowFeature(Window.FEATURE_NO_TITLE); 		
		setContentView(R.layout.main_followers);
   	 	assignDockLayouts(-1);
   	 	accountSpinner.setEnableMergedView(false);
   	 	setColumnTitle(mList.getListname());
   	 	FlurryLogging.trackPageView("/list.members");
	}
	
	/**
	 * Builds a new adapter each call, like layoutAssignment, but also shows the spinner and sets
	 * the title, cut to MAX_TITLE_CHARS.
	 */
	public void showTweets(){
		showSpinner(true);
		Log.i(TAG,"::showFollowers: "+mList);
		TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		setTitle(StringUtils.cutString(mList.toString(), ListTimeline.MAX_TITLE_CHARS));
		// The API account is set just before, so the adapter loads with the spinner's selected
		// account.
		listadapter = new ListMembersAdapter(this, mHandler, application.getPrefs().getFontSize(), TwitterApiPlus.getInstance().getTwitterApi(), mList, false){
			public void onUserSelected(String username){
				showProfile(username, -1);
				finish();
          	}
		};
      	setListAdapter(listadapter);
	}
	
	public void layoutAssignment(){	
		TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());		
		listadapter = new ListMembersAdapter(this, mHandler, application.getPrefs().getFontSize(), TwitterApiPlus.getInstance().getTwitterApi(), mList, false){
			public void onUserSelected(String username){		            	
				showProfile(username, -1);
				finish();
          	}
		};
      	setListAdapter(listadapter);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
    	// The superclass is not called, so this screen adds no options menu items.
    	return true;
    }
    
    @Override
    public void populateTitleBarDescription(){
    	
    	// The layout may lack a tabname view, so the tab text is set only when it is found.
    	TextView title_text = (TextView) findViewById(R.id.tabname);
	    if(title_text != null){
	    	title_text.setText(getText(R.string.activity_title_listmembers));
	    }
    	setTitle(R.string.activity_title_listmembers);
    	setColumnTitle(accountSpinner.toString());
    }

}
