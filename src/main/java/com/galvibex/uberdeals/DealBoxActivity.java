/*
 * Shows the locally stored active deals in a horizontal Gallery, one page per deal, with a dot
 * indicator and prev/next arrows, and marks each deal as read when it is selected. Deals are
 * reloaded from the database in onCreate, in onResume when the list has changed, and when a
 * "galvibex.dealboxupdate" broadcast arrives. UpdateDealsTask fetches new deals over the network
 * into the database, then reloads the list from it. While the activity is resumed, a shared Timer
 * refreshes the expiry text of the selected deal's view; the selection listener stores that view
 * for it.
 */
package com.galvibex.uberdeals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velratra.android.api.DealBoxAPI;
import com.velratra.android.api.FlurryLogging;
import com.velratra.android.models.dealbox.UberDeal;
import com.galvibex.R;
import com.galvibex.TimelineActivity;
import com.galvibex.UberSocialActivity;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.oauth.SolroNexKeys;
import com.galvibex.net.legacytasks.GPSUpdateTask;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DealBoxActivity extends TimelineActivity {
	String TAG = "DealBoxActivity";

	
	UberDealAdapter dealAdapter;
	private static final int NEW_TWEET_MENU_ID = Menu.FIRST + 40;
	private final int REFRESH_MENU_ID = Menu.FIRST + 60;
	private final ForegroundUpdateReceiver mForegroundUpdateReceiver = new ForegroundUpdateReceiver();
	Gallery dealGallery;
	TextView emptyView;
	/**
	 * One Timer for the activity's whole life; onDestroy cancels it, and a cancelled Timer accepts
	 * no new tasks.
	 */
	Timer timer = new Timer();
	/**
	 * The secondTask currently scheduled on timer, or null while no task is scheduled.
	 */
	TimerTask animationTimer;
	/**
	 * The gallery item view last reported by the selection listener; secondTask looks up its
	 * R.id.timer TextView to write the countdown.
	 */
	View currentTimerTextViewParent = null;
	/**
	 * Created in startGPSListener and stopped in onPause.
	 */
	GPSUpdateTask myGPSUpdateTask;

	public void onCreate(android.os.Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.uberdealbox_main);
		assignDockLayouts(-1);
		assignHoverButtonLayouts(accountSpinner);



		dealGallery = (Gallery) findViewById(R.id.gallery);
		emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		dealAdapter = new UberDealAdapter(this, UberDeal.getActiveDeals(TwitterApiPlus.getDB(this)), this.getWindowManager());
		dealGallery.setAdapter(dealAdapter);

		dealGallery.setSpacing(200);

		assignArrowFunctions();
		setupDealChangeListener();
		// Reloads the deal list and then builds one dot per deal, so the indicator count matches
		// the adapter.
		dealAdapter.setallDeals(UberDeal.getActiveDeals(TwitterApiPlus.getDB(this)));
		setUpDotIndicator(dealAdapter.getCount());
		startGPSListener();
		selectAndJumpToLatestItem();
	}

	/**
	 * Reloads active deals from the database, rebuilds the dots and jumps back to the first deal;
	 * used by the broadcast receiver and by onResume when a change is detected.
	 */
	public void updateUI(){
		dealAdapter.setallDeals(UberDeal.getActiveDeals(TwitterApiPlus.getDB(this)));
		setUpDotIndicator(dealAdapter.getCount());
		selectAndJumpToLatestItem();
	}

	/**
	 * Selects the first deal and marks it as read.
	 */
	private void selectAndJumpToLatestItem(){
		int itemPosition = 0;
		int count = dealAdapter.getCount();
		// With no deals, selection and getItem(0) are skipped, since getItem on an empty list
		// would throw.
		if(count>0){

			dealGallery.setSelection(itemPosition, true);
			selectDotIndicator(0);

			((UberDeal) dealAdapter.getItem(itemPosition)).setReadFlag(TwitterApiPlus.getDB(this));
		}

	}

	/**
	 * Nulling the field lets startAnimation tell that no task is scheduled.
	 */
	public void stopAnimation(){
		if (animationTimer!=null){
			animationTimer.cancel();
		}
		animationTimer =null;
	}

	public void startAnimation(){
		if (animationTimer!=null){
			stopAnimation();
		}
		// A new task is made each time, because a TimerTask instance can be scheduled only once.
		animationTimer = new secondTask();
		// First run is immediate, then every 400 ms on the Timer's own thread.
		timer.scheduleAtFixedRate(animationTimer, 0,400);
	}

	private void assignArrowFunctions() {
		findViewById(R.id.next_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Moves forward only when not on the last deal; with 3 deals and position 2 the
				// tap does nothing.
				if (dealGallery.getSelectedItemPosition() < dealAdapter.getCount() - 1) {
					dealGallery.setSelection(dealGallery.getSelectedItemPosition() + 1, true);
				}
			}
		});


		findViewById(R.id.prev_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dealGallery.getSelectedItemPosition() > 0) {
					dealGallery.setSelection(dealGallery.getSelectedItemPosition() - 1, true);
				}
			}
		});

	}

	/**
	 * On each selection, this stores the item view, highlights its dot, marks the deal read, logs
	 * the event, sends a "galvibex.broadcast" intent and updates the arrows. With 3 deals, i=0
	 * hides prev, i=2 hides next, and i=1 shows both.
	 */
	public void setupDealChangeListener(){
		dealGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView adapterView, View v, int i, long l) {
				Log.i(TAG, "Selected item: " + i);
				// Set before the try so the countdown follows the new view even if a later step
				// throws.
				currentTimerTextViewParent = v;
				try {
					UberDeal selected = (UberDeal) dealAdapter.getItem(i);
					if (selected != null){
						selectDotIndicator(i);
						selected.setReadFlag(TwitterApiPlus.getDB(DealBoxActivity.this));
						//Internal Metrics - select single deal and deal id
						FlurryLogging.trackEvent("dealbox", "select_deal_detail", String.valueOf(TwitterApiPlus.getInstance().getDefaultAccount().getUser_id()), selected.id);


						Intent intent = new Intent("galvibex.broadcast");
						sendBroadcast(intent);
						if (i>0){
							mPrevImageView.setVisibility(View.VISIBLE);
						}
						else{
							mPrevImageView.setVisibility(View.GONE);
						}

						if (i<dealAdapter.getCount()-1){
							mNextImageView.setVisibility(View.VISIBLE);
						}
						else{
							mNextImageView.setVisibility(View.GONE);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			public void onNothingSelected(AdapterView adapterView) {
			}
		});
	}

	public void onStart() {
		super.onStart();

		// Fetches from the server only when the local database gave no deals.
		if (dealAdapter.getCount() ==0){
			new UpdateDealsTask().execute();
		}

		// Removes any pending auto-hide so the arrows stay on screen, then updates them.
		showOnFixedScreenControls();

		Log.i(TAG, "::onStart");
		registerSNSUpdateReceiver();

	}
	
	@Override
    public void populateTitleBarDescription()
    {
    	this.setTitle(R.string.activity_title_dealbox);
    	this.setColumnTitle("");
    }

	/**
	 * Listens only for the deal-box update action; onStop unregisters the same receiver instance.
	 */
	@Override
	protected void registerSNSUpdateReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("galvibex.dealboxupdate");
		registerReceiver(mForegroundUpdateReceiver, filter);

	}

	@Override
	protected void unRegisterSNSUpdateReceiver() {
		unregisterReceiver(mForegroundUpdateReceiver);

	}

	/**
	 * Logs the unread deals (under a different event name when the intent carries data), then
	 * compares the database with what is shown. It reloads the UI if the count differs, or if the
	 * first deal's id differs; for example, shown [A,B] and stored [C,B] triggers a reload.
	 */
	protected void onResume() {
		super.onResume();

		ArrayList<UberDeal> notYetReadDeals = UberDeal.getUnreadDeals(TwitterApiPlus.getDB(this));

		if (getIntent().getData()!= null){
			FlurryLogging.trackEvent("dealbox", "select_deals_on_notify", String.valueOf(TwitterApiPlus.getInstance().getDefaultAccount().getUser_id()),UberDeal.getFlurryArray(notYetReadDeals));
			Log.i(TAG, "triggered from background notification");
		}
		else{
			FlurryLogging.trackEvent("dealbox", "select_deals", String.valueOf(TwitterApiPlus.getInstance().getDefaultAccount().getUser_id()),UberDeal.getFlurryArray(notYetReadDeals));
		}
		ArrayList<UberDeal> newdeals = UberDeal.getActiveDeals(TwitterApiPlus.getDB(this)); 
		
		//check if we have a change in deals.
		
		try {
			if (newdeals.size()!=dealAdapter.getCount()){
				updateUI();
			}
			else if (newdeals.size()>0 && dealAdapter.getCount()>0){
				UberDeal firstDeal = (UberDeal)dealAdapter.getItem(0);
				if (!firstDeal.id.equals(newdeals.get(0).id)){
					updateUI();
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "Error while detecting deal change since last visit");
			e.printStackTrace();
		}
		
		// Restarted on every resume because onPause stops it.
		startAnimation();

		
	};

	protected void onPause() {
		super.onPause();
		stopAnimation();
		stopGPSListener();
		

	};

	public void onStop() {
		super.onStop();
		unRegisterSNSUpdateReceiver();

	}

	public void onDestroy() {
		super.onDestroy();
		// Stops the timer thread and drops any task still scheduled.
		timer.cancel();
	}


	@Override
	public void showTweets(boolean jump_to_timeline) {
		//No-Op
	}



	@Override
	public void updateTweets() {
		new UpdateDealsTask().execute();

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(dealGallery!=null)
			dealGallery.invalidate();
		if(dealAdapter!=null)
			dealAdapter.notifyDataSetChanged();	
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0,REFRESH_MENU_ID, 6, getText(R.string.alert_dialog_refreshlists)).setIcon(R.drawable.ic_menu_refresh);

		return true;
	}

	/**
	 * Refresh runs a server fetch, the new-tweet id toggles the tweet box, and every other item
	 * goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case REFRESH_MENU_ID:
			updateTweets();
			break;

		case NEW_TWEET_MENU_ID:
			toggleTweetbox();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	protected void showOnScreenControls() {
		//its overridden so it can be called without worry from the app
	}
	protected void showOnFixedScreenControls() {
		mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
		updateNextPrevControls();
	}
	/**
	 * Replaces all dots with one 10x10 px view per deal, all inactive; call selectDotIndicator
	 * afterwards to highlight one.
	 */
	public void setUpDotIndicator(int size){
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dot_indicator);
		linearLayout.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10,10);
		params.setMargins(4, 4, 2, 2);
		for(int i=0;i<size;i++){
			View v = new View(this);
			v.setBackgroundResource(R.drawable.dotindicator_inactive);
			linearLayout.addView(v,params);

		}
	}
	/**
	 * An index outside the children leaves every dot inactive.
	 */
	public void selectDotIndicator(int selectedposition){
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dot_indicator);

		for(int i=0;i<linearLayout.getChildCount();i++){
			if(i==selectedposition)
				linearLayout.getChildAt(i).setBackgroundResource(R.drawable.dotindicator_active);
			else
				linearLayout.getChildAt(i).setBackgroundResource(R.drawable.dotindicator_inactive);
		}
	}

	/**
	 * Location lookup is best effort: a fix stops the task, a failure shows dialog 34 through
	 * mHandler, and exceptions from setup or the dialog are swallowed.
	 */
	public void startGPSListener(){
		try {
			myGPSUpdateTask = new GPSUpdateTask(this, "wps", new GPSUpdateTask.OnLocationFixListener() {



				@Override
				public void onLocationFix(GPSUpdateTask mGPSupdateTask, Address address) {
					mGPSupdateTask.stopService();
				}

				@Override
				public void onLocationFailed(GPSUpdateTask mGPSupdateTask,CharSequence errorMsg) {
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							try{		
								myShowDialog(34);

							}
							catch(Exception e){

							}
						}

					});

				}

				@Override
				public void onApproxLocationFix(GPSUpdateTask mGPSupdateTask,Address address) {
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public void stopGPSListener(){
		if (myGPSUpdateTask!=null){
			myGPSUpdateTask.stopService();
		}
	}
	@Override
	public void onNewThemeLoadedDuringRuntime() {
		
	}

	/**
	 * Any matching broadcast reloads the list from the database; it does not fetch from the
	 * server.
	 */
	private class ForegroundUpdateReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			Log.i(TAG, "::dealbox foreground update broadcast received");
			updateUI();

		}

	}



	/**
	 * Fetches new deals into the database off the UI thread. doInBackground returns null on
	 * success or the exception text on failure.
	 */
	private class UpdateDealsTask extends AsyncTask<Void, Void, String> {


		@Override
		protected String doInBackground(Void... params) {


			String error = null;

			try {

				DealBoxAPI.getNewDeals(DealBoxActivity.this, TwitterApiPlus
						.getInstance().getDefaultAccount(),
						new SolroNexKeys(DealBoxActivity.this),
						TwitterApiPlus.getDB(DealBoxActivity.this));

			} catch (Exception e) {

				Log.i(TAG, "Dealbox Update  Exception");
				// Cancelling from the background makes AsyncTask call onCancelled instead of
				// onPostExecute, so a failed fetch shows the error dialog.
				cancel(true);
				e.printStackTrace();
				error = e.toString();
			}

			return error;
		}

		protected void onPreExecute() {
			showSpinner(true);
			showLoadingDialog(getText(R.string.info_loading_deals).toString());
			// Cancel the update if it has not finished after 24 seconds
			Thread mThread = new Thread(){
				public void run(){
					try {
						sleep(24000);
						UpdateDealsTask.this.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			mThread.start();
		}

		protected void onCancelled(){
			// Sets the message before dialog 1 is shown.
			DealBoxActivity.this.popupMessage = "Server connection failed";
			Log.i(TAG, "::Dealbox Update Cancelled");
			showSpinner(false);
			hideLoadingDialog();
			myShowDialog(1);

		}

		
		protected void onPostExecute(String result) {
			showSpinner(false);
			hideLoadingDialog(); 
			// Only a successful fetch reloads the list; the empty view is set from the count
			// either way.
			if (result==null){
				dealAdapter.setallDeals(UberDeal.getActiveDeals(TwitterApiPlus.getDB(DealBoxActivity.this)));
				setUpDotIndicator(dealAdapter.getCount());
				selectAndJumpToLatestItem();
			}
			if (dealAdapter.getCount()==0){
				emptyView.setVisibility(View.VISIBLE);
			}
			else{
				emptyView.setVisibility(View.GONE);
			}
		}



	}



	class secondTask extends TimerTask {
		public void run() {
			try{
				if (dealAdapter.getCount()>0){
					// If nothing is selected, the position is -1, so getItem throws and the outer
					// catch absorbs it.
					UberDeal selected = (UberDeal) dealAdapter.getItem(dealGallery.getSelectedItemPosition());
					if (currentTimerTextViewParent !=null){
						final TextView v = (TextView)currentTimerTextViewParent.findViewById(R.id.timer);
						if (selected!=null && v!=null){
							final UberDeal t = selected;

							// The TimerTask runs on the Timer thread, so the text change is posted
							// to the UI thread through mHandler.
							mHandler.post(new Runnable() {
								public void run() {
									try{
										v.setText(t.getExpiryAsText());
									} catch (Exception er){

									}
								}
							});							
						}
					}
				}
			}catch (Exception er){
				er.printStackTrace();
			}
		}
	}





}
