package com.galvibex;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterApiWrapper;
import com.velratra.android.ui.TwoColorDividerLine;
import com.galvibex.FollowerRequests;
import com.galvibex.activity.UberBarMaintenance;
import com.galvibex.activity.GalvibexAccounts;
import com.galvibex.activity.UberSocialSettings20;
import com.galvibex.ui.themes.ApkTheme;
import com.galvibex.misc.TwitterApiPlus;

import java.util.ArrayList;

/**
 * Base for the timeline list screens. It listens for theme changes for the whole activity lifetime
 * and wires up dividers, colors, pull to refresh, unread marking and the shared options menu.
 * Subclasses react to a theme change in onNewThemeLoadedDuringRuntime.
 */
public abstract class TimelineActivity extends UberSocialActivity {
    static final int M_UBER_BAR_MAINTAINANCE = 50018;
    static final int M_PROFILE = 50023;
    static final int M_FOLLOW_REQUESTS = 50024;
    static final int M_OUTBOX = 50025;
    static final int M_SUGGEST = 50026;
    static final int M_OPEN_USER = 50027;
    static final int M_ACCOUNTS = 50028;
    static final int M_SETTINGS = 50029;
    static final int M_EXIT = 50030;
    static final int M_NEW_TWEET= 50032;
    static final int M_REFRESH = 50033;
    static final int M_SUGGEST_A_FEATURE  = 50031;
    protected static final int MENU_ITEM_MARK_TWEETS_READ = 50034;


    
    BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG,	 "in Main - RECEIVED BROADCAST - str");
			onNewThemeLoadedDuringRuntime();
		}
    };
    
    
    
    
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Registered here and unregistered in onDestroy. Keep the two paired, since Android throws
		// when unregistering a receiver that was never registered.
		IntentFilter f = new IntentFilter();
		f.addAction(GalvibexClient.UBERSOCIAL_BROADCAST_NEWTHEMELOADED);
		this.registerReceiver(receiver, f);		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		this.unregisterReceiver(receiver); 
	}
	
    /**
     * Called from the receiver's onReceive, which runs on the main thread, so implementations may
     * touch views directly.
     */
    abstract public void onNewThemeLoadedDuringRuntime(); 
    
    
	
	/**
	 * Overrides defaults function, calls superclass, then sets up the themed list,
	 * pull to refresh and the scroll listener.
	 * 
	 * @param activityId - the dock id of this activity
	 */
	 @Override
	protected void assignDockLayouts(int activityId)
	{
		super.assignDockLayouts(activityId);
		
		themedListSetup();

		getListView().setSmoothScrollbarEnabled(false);

		if (getListView() instanceof PullToRefreshListView)
		{
			// if pulltorefresh do stuff
			((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					updateTweets();
				}
			});
		}
		
		// add on scroll listener that resets notification counters
		getListView().setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// This fires on every scroll frame, so it only records the top position. The heavier
			// work waits for the idle state below.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				last_visibleItem_position = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Only SCROLL_STATE_IDLE is handled, so counters and read marks are updated once
				// per finished scroll, not during touch or fling.
				switch (scrollState)
				{
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					{
						// -1 clears any pending jump target once the user has scrolled by hand.
						jump_to_tweet_id = -1;
						
						if (listadapter != null) 
						{
							if (!listadapter.isLoadMore())
								listadapter.setLoadMore(true);
						}
						
						// we have scrolled, re-set the counter. 
						resetMessageCounterForCurrentTimeline();
						
						// mark tweets behind the scroll line as read		
						handleUnreadMarks(view.getFirstVisiblePosition(), view.getLastVisiblePosition());
						no_user_scroll_interaction = false; // reset this since a scroll change happened
					} break;
				}
			}

		});
		
	}
	
	 /**
	  * resetMessageCounterForCurrentTimeline - gets called when scroll action has happend in the listview
	  * that's linked to this Activity
	  */
	protected void resetMessageCounterForCurrentTimeline()
	{
		// derived classes override this call 
	}
	
	/**
	 * Needs an important_message view in the layout, a stored message longer than 5 characters,
	 * and permission from the prefs. The message is recorded as shown before dialog 4540 opens, so
	 * the dialog is not offered again.
	 */
	public void checkForAlertMessage()
	{
		TextView important_message = (TextView) findViewById(R.id.important_message);

		// is there such an TextView in the layout? if not bail we don't have a important_message layout in the activity layout.
		if (important_message != null 
				&& application.getPrefs().getImportantMessage().length() > 5
				&& application.getPrefs().canShowImportantMessageDialog())
		{
			application.getPrefs().setShowImportantMessageShown();
			myShowDialog(DIALOG_ERROR_MESSAGE); 
		}
	}
	
	/**
	 * Bubble layouts draw their own separators, so only DirectMessagesThreads keeps the 2px
	 * two-color divider there. Every other layout always gets it.
	 */
	protected void assignListDivider() {
		getListView().setFooterDividersEnabled(true);
		getListView().setFooterDividersEnabled(true);		
		if (application.getUberSocialTheme().isBubbleLayout()){
			/* For bubble layouts dont add a divider to the listview
			 * the divider is in the layout of each bubble */
			if (this instanceof DirectMessagesThreads){
				TwoColorDividerLine divider  =new TwoColorDividerLine(application.getUberSocialTheme().linePairs);
				getListView().setDivider(divider);
				getListView().setDividerHeight(2);
			}else{
				getListView().setDivider(null);
				getListView().setDividerHeight(0);				
			}
		}else{
			TwoColorDividerLine divider  =new TwoColorDividerLine(application.getUberSocialTheme().linePairs);
			getListView().setDivider(divider);
			getListView().setDividerHeight(2);
		}
	}
	
	/**
	 * Always uses the 2px two-color divider and disables footer dividers, whatever the bubble
	 * setting.
	 */
	protected void assignPlainListDivider() {
			TwoColorDividerLine divider  =new TwoColorDividerLine(application.getUberSocialTheme().linePairs);
			getListView().setDivider(divider);
			getListView().setDividerHeight(2);		
			getListView().setFooterDividersEnabled(false);
			getListView().setFooterDividersEnabled(false);
	}
	
	
	/**
	 * The cache color hint matches the list background in each branch. Android paints the
	 * scrolling cache with the hint, so a mismatch shows as flicker while scrolling.
	 */
	public void themedListSetup() {
		assignListDivider();
		
		// if the current is theme is an apk theme, which is seperate from the user skin theme
		// don't set background on list.. 
		
		// NOTE: Must be made more robust so all activities can know 
		//       if a theme is a bubble theme or not.
		
		if (application.getUberSocialTheme() instanceof ApkTheme && application.getUberSocialTheme() != null)
		{
			getListView().setCacheColorHint(Color.TRANSPARENT);
			getListView().setBackgroundDrawable(null);
		}
		else
		{
			// if a theme has a remote background
			if (application.getPrefs().hasRemoteBackground())
			{
				getListView().setBackgroundColor(Color.TRANSPARENT);
				getListView().setCacheColorHint(Color.TRANSPARENT);
				getListView().setBackgroundDrawable(null);
			}
			else
			{
				if (this instanceof DirectMessagesThreads){
					getListView().setCacheColorHint(application.getUberSocialTheme().bodyBackgroundColor);
					getListView().setBackgroundColor(application.getUberSocialTheme().bodyBackgroundColor);
				}else{
					getListView().setCacheColorHint(application.getUberSocialTheme().getBackgroundColor());
					getListView().setBackgroundColor(application.getUberSocialTheme().getBackgroundColor());
				}
			}	
		}

		// Applied in every branch, after the background choice.
		getListView().setSelector(application.getUberSocialTheme().getSelectorDrawable());
	
		// setup our pull to refresh text view colors
		if (findViewById(R.id.pull_to_refresh_text) != null)
		{
			if (application.getUberSocialTheme() instanceof ApkTheme)
				((TextView) findViewById(R.id.pull_to_refresh_text)).setTextColor(application.getUberSocialTheme().getTweetPlainTextColor());
			else
				((TextView) findViewById(R.id.pull_to_refresh_text)).setTextColor(application.getUberSocialTheme().txtColor);
		}

	}
	
	
	/**
	 * Assumes this activity is embedded in a tab host. The cast fails for any other parent; a
	 * screen started on its own has no parent.
	 */
	protected TabActivity getGalvibexClient()
	{
		return (TabActivity) getParent();
	}
	
	
	/**
	 * Order matters. An anonymous user always leaves to the splash screen first. Only then is an
	 * open live preview closed, and otherwise the tab history is walked.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK && application.isAnonymousUser())
		{
			// if this is the anonymous user and we hit back.. we should bail to the splash screen
			Intent intent1 = new Intent("Twidroyd.Tabswitch");
			intent1.putExtra("Action", "splashscreen");
			sendBroadcast(intent1); 
			handled = true;
			return handled;
		}
		
		// check for LIVE Preview Active Window on Back Key and close it
		 if (keyCode == KeyEvent.KEYCODE_BACK && isLivePreviewWindowOpen())
		 {
			 showLivePreviewWindow(false);
			 handled = true;
		 }
		 else
		 {
			 // go back to the previous tab from the history stack
			 try {
				 // Example: history holds "home" under "mentions" and the current tab is
				 // "mentions". The top entry is popped as the current tab, then "home" is popped
				 // and broadcast as the tab to switch to.
				 if (keyCode == KeyEvent.KEYCODE_BACK && application.history.empty() == false) 
				 { 
					 // already on the same tab... just pop it off the history stack and continue
					 if (this.getGalvibexClient().getTabHost() != null && this.getGalvibexClient().getTabHost().getCurrentTabTag() != null && this.getGalvibexClient().getTabHost().getCurrentTabTag().equals(application.history.peek()))
					 	application.history.pop();	
					 
					 if (application.history.empty() == false)
					 {
						 Intent intent = new Intent("Twidroyd.Tabswitch");
						 intent.putExtra("TabName", application.history.pop());
						 sendBroadcast(intent); 
						 handled = true;
					 }
				 	
				 }
			 }
			 catch (Exception ex)
			 {
				 
			 }

			 // Reached when the history is empty or an exception was swallowed above.
			 if (!handled)
			 	handled = super.onKeyDown(keyCode, event);
		 }

		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case M_PROFILE:
			{
				showProfile(accountSpinner.getSelectedAccount().getUsername(), -1);
				handled = true;
			} break;


			case M_FOLLOW_REQUESTS:
			{
				startActivity(new Intent(getApplicationContext(), FollowerRequests.class));
				handled = true;
			} break;

			case M_OUTBOX:
			{
				openTab("outbox", null);
				handled = true;
			} break;

			case M_SUGGEST:
			case M_SUGGEST_A_FEATURE:
			{
				openTab(null, "action_suggest_a_feature");
				handled = true;
			} break;

			case M_OPEN_USER:
			{
				openTab(null, "openuserprofile");
				handled = true;
			} break;

			case M_ACCOUNTS:
			{
				startActivity(new Intent(getApplicationContext(), GalvibexAccounts.class));
				handled = true;
			} break;

			case M_SETTINGS:
			{
				startActivity(new Intent(getApplicationContext(), UberSocialSettings20.class));
				handled = true;
			} break;

			case M_EXIT:
			{
				exitApplication();
				handled = true;
			} break;

			case M_NEW_TWEET:
			{
				openTab(null, "newtweet");
				handled = true;
			} break;

			case M_REFRESH:
			{
				updateTweets();
				handled = true;
			} break;
            
			case M_UBER_BAR_MAINTAINANCE:
			{
				Intent i = new Intent(this, UberBarMaintenance.class);
				startActivity(i);
				handled = true;
			} break;
			case MENU_ITEM_MARK_TWEETS_READ:
			{
				markAllTweetsRead();
				handled = true; 
			} break;
			default:
			{
				handled = super.onOptionsItemSelected(item);
			} break;
		}
		
		return handled;
	}
	
	
	
	/**
	 * exitApplication - exit the application by opening the exit tab action on the galvibex client.
	 */
	protected void exitApplication()
	{
		openTab(null, "exit");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Refresh is only offered when pull to refresh is turned off, so exactly one refresh path
		// is available.
		super.onCreateOptionsMenu(menu);

		// BEGIN Menu Region

		menu.add(0, M_NEW_TWEET, 1, R.string.menu_new_tweet)
			.setIcon(R.drawable.gridmenu_new_tweet);

		// only show the refresh option if pull to refresh is disabled
		if (application.getPrefs().isPullToRefreshDisabled())
		{
			menu.add(1, M_REFRESH, 2, R.string.general_reload)
				.setIcon(R.drawable.gridmenu_refresh);
		}
		
		menu.add(1, M_UBER_BAR_MAINTAINANCE, 7, R.string.customize_twidroyd_bar)
			.setIcon(R.drawable.gridmenu_settings);
		
		menu.add(0, M_PROFILE, 8, R.string.menu_profile)
			.setIcon(R.drawable.gridmenu_profile);

		menu.add(0, M_SUGGEST, 8, R.string.menu_suggest_feature)
			.setIcon(R.drawable.gridmenu_suggest_a_feature);

		menu.add(0, M_OPEN_USER, 8, R.string.menu_search_user)
			.setIcon(R.drawable.gridmenu_show_user);

		menu.add(0, M_FOLLOW_REQUESTS, 8, R.string.menu_follower_requests)
			.setIcon(R.drawable.gridmenu_follower_requests);
		
		menu.add(0, M_ACCOUNTS, 8, R.string.menu_accounts)
			.setIcon(R.drawable.gridmenu_accounts);
		
		menu.add(0, M_SETTINGS, 8, R.string.menu_settings)
			.setIcon(R.drawable.gridmenu_settings);

		menu.add(0, M_EXIT, 7, R.string.menu_exit)
			.setIcon(R.drawable.gridmenu_exit_application);
		// END Menu Region

		return true;
	}
	

	
	/**
	 * Subclasses call this from their own onCreateOptionsMenu. The selection is handled in
	 * onOptionsItemSelected here.
	 */
	protected void addUnreadHandlingOptions(final Menu menu)
	{
		menu.add(0, MENU_ITEM_MARK_TWEETS_READ, 2, "Mark all Tweets read")
		.setIcon(android.R.drawable.ic_menu_set_as);
	}
	
	public void reloadAdapter(){};
	/**
	 * Every non-Tweet item is cast to DirectMessage, so the adapter must hold only these two
	 * types. Null items are skipped. Only items that were unread are sent to the cached API, but
	 * all are flagged read locally. The lists sent may be empty.
	 */
	protected void markAllTweetsRead()
	{
		if (listadapter != null)
		{
			ArrayList<Long> bulkmarklist = new ArrayList<Long>(); 
			ArrayList<Long> bulkdmlist = new ArrayList<Long>(); 
			for (int i = 0; i < listadapter.getCount(); i++)
			{
				if (listadapter.getItem(i) instanceof Tweet)
				{
					Tweet t = (Tweet) listadapter.getItem(i);
					if (t != null)
					{
						if (!t.readflag)
							bulkmarklist.add(t.id); 
						t.readflag = true;
					}
				}
				else
				{
					TwitterApiWrapper.DirectMessage dm = (TwitterApiWrapper.DirectMessage) listadapter.getItem(i);
					if (dm != null)
					{
						if (!dm.readflag)
							bulkdmlist.add(dm.getId()); 
						dm.readflag = true; 
					}
				}
			}

			// final reload and keep position
			listadapter.notifyDataSetChanged();

			TwitterApiPlus.getInstance().setTweetRead(bulkmarklist);
			TwitterApiPlus.getInstance().setDirectsRead(bulkdmlist);
		}
	}

	/**
	 * Marks adapter positions from visibleItem_first up to, but not including, visibleItem_last.
	 * Example: 3 and 7 mark items 3 to 6. Tweets are sent even when already read. A null non-Tweet
	 * item ends the method: nothing collected is sent and the adapter is not notified.
	 */
	private void handleUnreadMarks(int visibleItem_first, int visibleItem_last)
	{
		// don't mark tweets as read unless the user has it enabled
		if (!application.getPrefs().isUnreadAutomanaged())
			return;

		if (listadapter == null)
			return;

		ArrayList<Long> bulkmarklist = new ArrayList<Long>(); 
		ArrayList<Long> bulkdmlist = new ArrayList<Long>(); 


		for (int itemID = visibleItem_first; itemID < visibleItem_last; itemID++)
		{
			if (listadapter.getItem(itemID) instanceof Tweet)
			{
				bulkmarklist.add( ((Tweet)listadapter.getItem(itemID)).id );
				((Tweet)listadapter.getItem(itemID)).readflag = true; 
			}
			else
			{
				// the list view may report more items than the adapter holds; bail out in that case
				if (listadapter.getItem(itemID) == null) 
					return; 
				
				bulkdmlist.add( ((TwitterApiWrapper.DirectMessage)listadapter.getItem(itemID)).getId() );
				((TwitterApiWrapper.DirectMessage)listadapter.getItem(itemID)).readflag = true; 
			}
		}

		// final reload and keep position
		listadapter.notifyDataSetChanged();

		TwitterApiPlus.getInstance().setTweetRead(bulkmarklist);
		TwitterApiPlus.getInstance().setDirectsRead(bulkdmlist);

	}
}
