/*
 * Shows the pending incoming follow requests of the account picked in an account spinner, and
 * gives each requester an options dialog. Loading starts in onCreate and again on each spinner or
 * account-dialog choice through updateTweets. Each load runs a ShowFollowerRequestsTask: it points
 * the shared API at the spinner's account, fetches in the background, then installs a fresh
 * UsersAdapter or shows an error dialog. A watchdog thread cancels the task after 12 seconds. The
 * currentRequestsTask field makes sure only the newest load touches the screen. Approving or
 * denying only shows an alert that offers to open the requests web page.
 */
package com.galvibex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.ImageCache;

import java.util.ArrayList;
import java.util.List;

public class FollowerRequests extends GalvibexActivity {
	com.galvibex.ui.FollowersAdapter listadapter;
	/**
	 * Holds the most recently started load. Callbacks from any other ShowFollowerRequestsTask
	 * return early, so a slower, older load can never overwrite the list of a newer one.
	 */
	private ShowFollowerRequestsTask currentRequestsTask;
	protected LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		assignLayout();
		// The spinner reports only later selections, so the requests of the account shown first
		// are loaded here.
		updateTweets();

		isFollowing = true;
	}
	
	@Override
	protected void toggleTweetbox() {
		// Toggling the tweet box here simply closes this screen.
		finish();
	}

	public void assignLayout(){
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_followers_requests);

		TextView title_text = (TextView) findViewById(R.id.title_text);
		TextView empty_list = (TextView) findViewById(R.id.empty);
		empty_list.setText(R.string.info_no_pending_requests);
		// With the inverted background, the list's parent turns black and the empty-list text
		// turns white so that it stays readable.
		if(prefs.isInvertBackground()){
			((FrameLayout) getListView().getParent()).setBackgroundResource(R.drawable.black);
			empty_list.setTextColor(Color.WHITE);
		}

		title_text.setText(getText(R.string.menu_follower_requests));

		assignDockLayouts(-1);

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);

		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		// The account picker is shown only when there is more than one account to choose from.
		if(accountSpinner.isMultiAccount())
			findViewById(R.id.account_spinner_holder).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.account_spinner_holder).setVisibility(View.GONE);
		accountSpinner.setEnableMergedView(false);
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				// Starts a new load without cancelling the previous one. The older task's results
				// are dropped by the currentRequestsTask check.
				updateTweets();	
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		
		// A ListView shows its empty view while the adapter is null or empty. The "no pending
		// requests" text is therefore visible until a load installs a non-empty adapter.
		getListView().setEmptyView(empty_list);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				try {
					// The screen name is also kept in current_username so that setReply can hand
					// it on later. Any exception, such as a failed cast, is only printed.
					current_username = ((TwitterApiWrapper.User)getListView().getAdapter().getItem(position)).screenName;
					FollowerRequesterDialog d = new FollowerRequesterDialog(FollowerRequests.this, ((TwitterApiWrapper.User)getListView().getAdapter().getItem(position)).screenName);
					d.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		trackPageView("/followers");
	}

	/**
	 * Options dialog for one requester. It offers the requester's profile plus approve and deny
	 * buttons, and its layout is set in onCreate.
	 */
	public class FollowerRequesterDialog extends Dialog {

		String username;
		public FollowerRequesterDialog(Context context,String username) {
			super(context);
			this.username = username;
		}

		@Override
		public void onStart() {

			// findViewById works here because onCreate has already set the layout before the
			// dialog first starts. The listeners are attached again on every start.
			Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
			buttonProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the requester's profile in the context of the account the API is
					// currently set to.
					showProfile(username, getCachedApi().getTwitterApi().getAcount().getAccount_id());
					dismiss();					
				}
			});

			Button approve_follower = (Button) findViewById(R.id.approve_follower);
			approve_follower.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Not possible through the API, so offer to open the requests page in the browser
					AlertDialog d = new AlertDialog.Builder(FollowerRequests.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_title_twitter_api_limitation)
					.setMessage(R.string.approve_follower_api_limitation)
					.setPositiveButton(R.string.general_ok, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Opens the requests page in a browser. EXTRA_APPLICATION_ID lets the
							// browser reuse one window for this app instead of opening a new one
							// each time.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/friend_requests"));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

							startActivity(intent);
						}
					})
					.setNegativeButton(R.string.general_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
					d.show();
					// The options dialog closes, while the alert stays up as a dialog of its own.
					dismiss();					
				}
			});

			// Deny shows the same alert and message as approve, because both actions end on the
			// same web page.
			Button deny_follower = (Button) findViewById(R.id.deny_follower);
			deny_follower.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Not possible through the API, so offer to open the requests page in the browser
					AlertDialog d = new AlertDialog.Builder(FollowerRequests.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_title_twitter_api_limitation)
					.setMessage(R.string.approve_follower_api_limitation)
					.setPositiveButton(R.string.general_ok, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/friend_requests"));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

							startActivity(intent);
						}
					})
					.setNegativeButton(R.string.general_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
					d.show();

					dismiss();					
				}
			});
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_requesting_user);
			this.setTitle(getText(R.string.dialogtitle_user_options));
		}
		
		

	}

	/**
	 * Points the API at the spinner's account and starts a ShowFollowerRequestsTask, which fills
	 * the list.
	 */
	public void showTweets(boolean jump_to_timeline){
		// Also called from the account dialog after it changes the spinner and the API account.
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		updateTweets();

	}

	/**
	 * Fetches the incoming requests for the selected account. A null result means the fetch
	 * failed.
	 */
	private class ShowFollowerRequestsTask extends AsyncTask<Void, Void, List> {
		@Override 
		protected List doInBackground(Void... params) {

			List<TwitterApiWrapper.User> usernames = null;
			try {
				// A TwitterException leaves usernames null, and onPostExecute then reports a
				// connection failure.
				usernames = getCachedApi().getTwitterApi().getIncomingFriendRequests();
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return usernames;
		}

		protected void onPreExecute() {
			showSpinner(true);
			// This runs on the UI thread before doInBackground, so the background fetch uses the
			// account shown in the spinner.
			getCachedApi().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
			// Cancel the task if it takes too long
			new Thread(){ public void run(){
				try {
					// The thread always sleeps the full 12 seconds. If the task has already
					// completed, cancel(true) has no effect and no callback fires. If the task is
					// still running, onCancelled runs instead of onPostExecute.
					Thread.sleep(12000L);
					ShowFollowerRequestsTask.this.cancel(true);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}}.start();
		}

		protected void onCancelled() {
			Log.i(TAG,  "::ShowFollowerRequestsTask Cancelled");
			// A stale task that was cancelled must not hide the spinner or show an error for a
			// newer load.
			if (this != currentRequestsTask) return;
			showSpinner(false);
			setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
			myShowDialog(DIALOG_ERROR);
		}

		protected void onPostExecute(List result) {
			if (this != currentRequestsTask) return;
			showSpinner(false);
			if (result != null) {
				// Each successful load replaces the whole adapter rather than updating the old
				// one.
				getListView().setAdapter(new UsersAdapter(result));
			} else {

				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
		}
	}


	@Override
	public void setReply() {

		Intent intent = new Intent(this, GalvibexClient.class);
		// The chosen screen name is handed over before GalvibexClient starts, and this screen then
		// closes.
		setIPCUsername(current_username);
		startActivity(intent);

		finish();
	}

	/**
	 * Each AsyncTask instance can execute only once, so every load creates a new task. Replacing
	 * the field is what turns older, still-running tasks stale.
	 */
	void updateTweets(){
		currentRequestsTask = new ShowFollowerRequestsTask();
		currentRequestsTask.execute();
	}

	/**
	 * Binds users into the tweet row layout: the name goes in the sender field, the screen name in
	 * the date field, and the description and counts in the text.
	 */
	public class UsersAdapter extends BaseAdapter {
		protected List<TwitterApiWrapper.User> users = new ArrayList<TwitterApiWrapper.User>();
		protected ViewHolder holder;
		protected LayoutInflater mInflater;
		TwitterApiWrapper.User tweet;
		private int fontSize = 12;
		protected boolean invertColors;

		public UsersAdapter(List<TwitterApiWrapper.User> users) {
			invertColors = true;
			mInflater = LayoutInflater.from(FollowerRequests.this);
			this.users = users;
		}
		@Override
		public int getCount() {
			return users.size();
		}

		public Object getItem(int position) {
			return users.get(position);
		}

		/**
		 * Uses the user's id and falls back to the position when the index is out of range.
		 */
		public long getItemId(int position) {
			try {          
				return users.get(position).id;
			} catch (IndexOutOfBoundsException e) {
				return position;
			}    
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A ViewHolder keeps references to children views to avoid unnecessary calls
			// to findViewById() on each row.

			if (convertView == null || convertView.findViewById(R.id.text) == null) {
				convertView = mInflater.inflate(R.layout.list_item_tweet, null); 

				// Creates a ViewHolder and store references to the children views
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				if(prefs.isInvertBackground())
					holder.text.setTextColor(Color.WHITE);
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				holder.sender  = (TextView) convertView.findViewById(R.id.sender);
				holder.source  = (TextView) convertView.findViewById(R.id.source);
				holder.date  = (TextView) convertView.findViewById(R.id.date);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews
				holder = (ViewHolder) convertView.getTag();
			}
			// This shared field is overwritten on every call, so it only holds the row currently
			// being bound.
			tweet = users.get(position);

			if (tweet != null){

				// The icon carries its current screen name, so a recycled row's click listener
				// opens the right profile.
				holder.icon.setTag(tweet.screenName);

				// String.valueOf turns a null description into the text "null". For example, a
				// description "Hi", 10 followers and 5 friends give "Hi\n\nFollowers: 10 /
				// Following: 5\n" followed by the website.
				StringBuilder txt = new StringBuilder(String.valueOf(tweet.getDescription()));
				txt.append("\n\nFollowers: "+tweet.followers_count+" / Following: "+tweet.friends_count+"\n");
				txt.append(tweet.website.toString());


				holder.text.setText(txt.toString());

				holder.icon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(FollowerRequests.this,GalvibexProfile.class);
						// The screen name must be handed over before the profile activity starts.
						setIPCUsername((String)arg0.getTag());
						startActivity(intent);					
					}
				});

				try{

					holder.sender.setText(tweet.getName());
					holder.date.setText(tweet.getScreenName());

					// When the cache cannot supply the image right away, the icon is cleared so
					// that a recycled row does not show the previous user's avatar. Exceptions
					// from this block are ignored.
					if (!ImageCache.getImage(this,holder.icon,GalvibexPreferences.imageCachePath+tweet.getAvatarHash(),
							tweet.getProfileImageUrl().toString(),mHandler))
					{
						holder.icon.setImageDrawable(null);
					}
				} catch (Exception e){}


			}
			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
			TextView sender;
			TextView source;
			TextView date;
		}
	}
	/**
	 * Id of the account-choice dialog built in onCreateDialog and titled in onPrepareDialog.
	 */
	final static int DIALOG_MY_PROFILES = 704;

	/**
	 * Id of the account-list menu item, added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int MY_PROFILES = Menu.FIRST + 12;

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "TwitterSearch.onCreateDialog: "+id);

		//Let the super class handle its dialogs first, handle ours only if it returned nothing
		  Dialog d = super.onCreateDialog(id);
      	
		  if (d == null) {
			switch(id) {
			case DIALOG_MY_PROFILES:
				d = new AccountDialog(FollowerRequests.this){

					@Override
					public void onSelectListener(int account_id) {

						// The account's position in the list serves both as the index for the
						// account lookup and as the spinner position. Changing the spinner can
						// also fire its listener and start another load, and only the last started
						// task updates the list.
						TwitterAccount acc = getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(account_id));
						accountSpinner.setSelection(getCachedApi().getAccountOrderIdFromAccountId(account_id));
						getCachedApi().getTwitterApi().setAccount(acc);
						showTweets(true);
						dismiss();
					}};
					break;
			default:
				d = null; }
		}
		return d;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_MY_PROFILES:
			// The title is set every time the dialog is shown, not only when it is first created.
			dialog.setTitle(getText(R.string.dialog_complete_action_using));
			break; }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean handled = false;
		switch (item.getItemId()) {
		case MY_PROFILES:
			myShowDialog(DIALOG_MY_PROFILES);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The account-list item appears only in the premium build and only when there is more than
		// one account.
		if(GalvibexCustomization.PREMIUM_ENABLE && getCachedApi().getAccounts().size()>1)
			menu.add(0, MY_PROFILES, 6, getText(R.string.menu_profile_myprofiles)).setIcon(R.drawable.icon_account_list);

		return true;
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			startSearch();
		}

		// Back always closes this screen. No key is passed to super.onKeyDown, and false is
		// returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}    

	/**
	 * Accepts one follower, named by the first parameter, and then reloads the list. Unlike
	 * ShowFollowerRequestsTask it has no stale check, so its results always replace the list.
	 */
	private class ApproveFollowerRequestsTask extends AsyncTask<String, Void, List> {
		@Override 
		protected List doInBackground(String... params) {

			List<TwitterApiWrapper.User> usernames = null;
			try {
				// The accept call comes first, so the reloaded list already reflects it. An
				// exception in either call leaves the result null.
				getCachedApi().getTwitterApi().acceptFollower(params[0]);
				usernames = getCachedApi().getTwitterApi().getIncomingFriendRequests();
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return usernames;
		}

		protected void onPreExecute() {
			showSpinner(true);
			getCachedApi().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
			// Cancel the task if it takes too long
			new Thread(){ public void run(){
				try {
					Thread.sleep(12000L);
					ApproveFollowerRequestsTask.this.cancel(true);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}}.start();
		}

		protected void onCancelled() {
			Log.i(TAG,  "::ShowFollowerRequestsTask Cancelled");
			showSpinner(false);
			setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
			myShowDialog(DIALOG_ERROR);
		}

		protected void onPostExecute(List result) {
			showSpinner(false);
			if (result != null) {
				getListView().setAdapter(new UsersAdapter(result));
			} else {

				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
		}
	}
}
