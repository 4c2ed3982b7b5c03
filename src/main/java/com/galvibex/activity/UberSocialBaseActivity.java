/*
 * Base activity that other screens extend. It provides a shared loading dialog, background follow,
 * unfollow, block, unblock, mute and unmute actions, and a mapping from TwitterException to error
 * popups. Work runs on plain threads and posts its UI updates back through `handler`, which
 * onCreate creates. The `busy` flag stops a second follow, block or unblock from starting while
 * one is running. Error text is placed in errorMessage through setPopUpMessage, and onCreateDialog
 * reads it when it builds DIALOG_ERROR, so the message must be set before the dialog is shown.
 * showSpinner, showTweets and the other empty hooks do nothing here and are overridden to show
 * progress or refresh content.
 */
package com.galvibex.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.snackbar.Snackbar;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.dialog.AccountDialog;
import com.galvibex.dialog.AreYouSureDialog;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.fragments.dialogs.DialogUpdateBio;
import com.galvibex.fragments.uberbarfragments.HomeTimelineFragment;
import com.galvibex.helper.AlarmHelper;
import com.galvibex.helper.BlockedUsersCache;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.BroadcastHelper;
import com.galvibex.net.ErrorTypes;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.legacytasks.UnFollowTask;
import com.galvibex.net.legacytasks.base.TaskParams;
import com.galvibex.net.legacytasks.base.TaskParamsUsername;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.oauth.RequestTokenActivity;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.StringUtils;
import com.solronex.model.twitter.FriendshipStatus;
import com.solronex.net.api.twitter.TwitterException;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Implements UIInteractionListener so legacy tasks such as UnFollowTask can call back into the
 * activity for dialogs, toasts and progress. Implements the bio dialog interface so updateBio
 * receives the edited description.
 */
public class UberSocialBaseActivity extends BaseActionBarActivity implements UIInteractionListener, DialogUpdateBio.UpdateProfileBioInterface {
	/**
	 * app, cachedApi and handler are all assigned in onCreate, so no method that uses them may run
	 * before it.
	 */
	public UberSocialApplication app;
	public TwitterApiPlus cachedApi;
	/**
	 * Created with no arguments in onCreate, so it is bound to the main thread's Looper; worker
	 * threads post UI work through it.
	 */
	public Handler handler;
	private final static String TAG = "UberSocialBaseActivity";	
	/**
	 * These ids are passed to CrashAvoidanceHelper.showDialog. Only DIALOG_ERROR is built by this
	 * class's onCreateDialog; every other id falls through to super.
	 */
	public static final int DIALOG_ERROR = 1;
	public static final int DIALOG_REAUTHORIZE = 17652;	
	public static final int DIALOG_RATELIMIT = 10;
	public static Tweet currentStatus;
	public static int MAX_LOAD_MORE = 50;		
	/**
	 * When false, a reason-1 error skips its retry branch in handleTwitterError and is tested
	 * against the later checks instead.
	 */
	protected static boolean reconnectOnFailure = true;	
	protected TextView statusText;	
	protected ProgressBar progressBar;
	protected String username;
	protected MenuItem menuItem;	
	/**
	 * Mirrors the boolean that handleTwitterError last returned: true for errors worth retrying,
	 * false for final ones.
	 */
	public boolean recoverable_error = true;	
	/**
	 * Set by follow, blockuser and unblockuser when they start and cleared on every exit path, so
	 * a second call made while one is running returns at once.
	 */
	public boolean busy = false;
	/**
	 * At most one progress dialog is referenced at a time; both show methods dismiss the previous
	 * one before creating a new one.
	 */
	private ProgressDialog dialogLoading;
		
	protected void showLoadingDialog(String msg) {
		showLoadingDialogIn(msg, this);
	}
	/**
	 * Dismisses any dialog that is still showing, then builds, configures and shows a fresh
	 * cancelable, indeterminate one. Any exception is only printed.
	 */
	protected void showLoadingDialogIn(String msg, Context ctx) {
		try {
			if( dialogLoading != null && dialogLoading.isShowing()) {
				dialogLoading.dismiss();
				dialogLoading = null;
			}
			dialogLoading = new com.galvibex.ui.widgets.ProgressDialog(ctx);
			dialogLoading.setMessage(msg);
			dialogLoading.setIndeterminate(true);
			dialogLoading.setCancelable(true);			
			dialogLoading.show();				
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the status that results from pressing the follow toggle: your own follow is flipped
	 * and the other side's is kept. For example, FOLLOWED (they follow you) becomes FRIENDS, and
	 * FRIENDS becomes FOLLOWED. A value not listed in the switch yields the default FOLLOWING.
	 */
	protected FriendshipStatus.STATUS getNextFollowStatus(FriendshipStatus.STATUS now) {
		FriendshipStatus.STATUS newStatus = FriendshipStatus.STATUS.FOLLOWING;
		switch(now){
			case FOLLOWING: newStatus = FriendshipStatus.STATUS.NOT_FOLLOWING; break;
			case FOLLOWED: newStatus = FriendshipStatus.STATUS.FRIENDS; break;
			case FRIENDS: newStatus = FriendshipStatus.STATUS.FOLLOWED; break;
			case NOT_FOLLOWING: newStatus = FriendshipStatus.STATUS.FOLLOWING; break;
		}		
		return newStatus;
	}
	/**
	 * Plays the mute sound, then blocks the user on a worker thread and drops that user's cached
	 * tweets. On success it shows a toast and queues onSuccess; on failure it shows DIALOG_ERROR
	 * with a service-named message. The call is ignored while busy.
	 */
	public void blockuser(final String username, final Runnable onSuccess) {			
		if(busy) return;				
		app.getUberSocialTheme().playMuteSound(this);
		showSpinner(true);
		busy = true;
		new Thread(new Runnable(){
			public void run() {	
				try {					
						app.getCachedApi().getTwitterApi().blockUser(username);						
						app.getCachedApi().removeAllTweetsByUsername(username);
						// Clears the cached block list so the next read reflects the new block.
						BlockedUsersCache.invalidate();
						handler.post(new Runnable() {
							public void run() {
								try {
									showSpinner(false);
									busy = false;
									Toast.makeText(UberSocialBaseActivity.this, getTxt(R.string.info_user_blocked_1) + " " + username + " " + getTxt(R.string.info_user_blocked_2), Toast.LENGTH_LONG).show();
									// onSuccess is posted rather than called, so it runs in a
									// later main-thread message after this one returns.
									if (onSuccess!=null)handler.post(onSuccess);
									
								} catch(Exception e) { busy = false; }								
							}
						});								
					} catch (Exception e) {
						UCLogger.i("Block user EXEPTION", ": " + e.toString());
						// errorMessage is assigned before the dialog is posted, so onCreateDialog
						// picks up this text when it builds DIALOG_ERROR.
						errorMessage =  app.getCachedApi().getAccount().serviceName()+" Error. Please try again later.";
						handler.post(new Runnable() {
							public void run() {
							try {
								CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);	
								showSpinner(false);									
							} catch(Exception e) {}								
						}});	
						// On the failure path busy is cleared on the worker thread itself, not
						// inside the posted runnable.
						busy = false;
						e.printStackTrace();
					} 		
			}
		}).start();
			
		
	}
	/**
	 * Tests the exception in a fixed order, and the first match wins. Each branch clears busy,
	 * sets the popup text where it has one, and posts a dialog to the main thread. It returns
	 * true, with recoverable_error true, only for reason 1 when reconnectOnFailure is set, for
	 * over capacity, and for the fallback branch. For example, an exception with reason 14 whose
	 * text also says "Status is a duplicate" takes the reason-14 branch, because that test comes
	 * first.
	 */
	protected boolean handleTwitterError(TwitterException e, final int dialogID ) {
		e.printStackTrace();
		recoverable_error = true;
		busy = false;
		// Signature or OAuth failures show DIALOG_REAUTHORIZE. No popup text is set, because that
		// dialog is not built from errorMessage here.
		if(e.toString().contains("Incorrect signature") || 
				e.toString().contains("Could not authenticate with OAuth")) {
			busy = false;
			handler.post(new Runnable() {
				public void run() {					
					hideLoadingDialog();
					showSpinner(false);
					CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_REAUTHORIZE);						
				}});					
			recoverable_error = false; 
			return false;
		}else if(e.getReason() == 14) {
			// The exception's own message is placed between two resource strings.
			setPopUpMessage(getTxt(R.string.dm_message_cantsend1).toString() + " " +e.getMessage() + " "+ getTxt(R.string.dm_message_cantsend2).toString());
			busy = false;			
			handler.post(new Runnable() {
				public void run() {
					showSpinner(false);
					CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
				}});					
			
			recoverable_error = false; 
			return false;
		}else if(e.toString().contains("Status is a duplicate")){
			setPopUpMessage(getTxt(R.string.alert_duplicate_message).toString());
			busy = false;			
			handler.post(new Runnable() {
				public void run() {
					showSpinner(false);
					CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
				}});
			
			recoverable_error = false; 
			return false;
		}else if(e.toString().contains("There was an error creating your search")){
			setPopUpMessage(getTxt(R.string.alert_cant_create_search).toString());
			busy = false;			
			handler.post(new Runnable() {
				public void run() {
					showSpinner(false);
					CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
				}});
			
			recoverable_error = false; 
			return false;
		}else if(e.getReason() == 5) { // can't find user
			// Uses the username field, not anything from the exception, wrapped at 28 for the HTML
			// message.
			setPopUpMessage(getTxt(R.string.info_user_not_found_1) + " " + StringUtils.wrapHTMLString(username, 28) + " " + getTxt(R.string.info_user_not_found_2));
			busy = false;
			handler.post(new Runnable() {
				public void run() {
					hideLoadingDialog();
					showSpinner(false);
					CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
				}});		
			
			recoverable_error = false; 
			return false;
		}else if (e.toString().contains("Could not authenticate you")) {
			setPopUpMessage(getTxt(R.string.alert_authentication_failed).toString());
			busy = false;
			handler.post(new Runnable() {
				public void run() {					
					setPopUpMessage(getTxt(R.string.alert_authentication_failed).toString());
					hideLoadingDialog();
					CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
				}});			
			
			recoverable_error = false; 
			return false;
		}else if( reconnectOnFailure && e.getReason() == 1) {				
			busy = false;
			handler.post(new Runnable() {
				public void run() {						
					showSpinner(false);
					setPopUpMessage(getTxt(R.string.alert_connection_failed).toString());
					CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, dialogID);	
					hideLoadingDialog();
				}});				
			
			recoverable_error = true; 
			return true;
		}else if(e.toString().contains("Not found")){
			setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
			busy = false;			
			handler.post(new Runnable() {
				public void run() {
					showSpinner(false);
					CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
				}});
			
			recoverable_error = false; 			
			return false;
		}else if(e.toString().contains("Twitter is over capacity.")) {
			busy = false;	
			setPopUpMessage(getTxt(R.string.alert_over_capacity).toString());
			handler.post(new Runnable() {
				public void run() {	
					CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, dialogID);	
				}});				
			
			recoverable_error = true; 
			return true;
		}else{
			try{
				busy = false;
				this.app.getCachedApi().getTwitterApi();
				
				if(e.getReason() == 2) {
						NetworkManager.broadcastError(null, e, this);					
				} 
			
				if(TwitterApiWrapper.server_rate_limit == 0L) {
					setPopUpMessage(DialogFactory.getRateLimitMessage(this).toString());
					handler.post(new Runnable() {
						public void run() {
							busy = false;
							CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, dialogID);	
						}});	
				}
			}catch(Exception ex) {
				UCLogger.i(TAG, "Exception " + e.toString() + " / " + ex.toString());
			}
			
			recoverable_error = true; 		
			return true;
		}		

	}
	/**
	 * A non-cancelable dialog whose only button finishes the activity, asks AlarmHelper to restart
	 * the app and then ends the process. The restart is requested first, because System.exit stops
	 * everything after it.
	 */
	protected void showApiShutdownDialog() {
		new AlertDialog.Builder(this)		
		.setIcon(R.drawable.appicon_ut)
		.setCancelable(false)
		.setTitle(R.string.info_change_restart_needed_title )
		.setMessage("Twitter has just turned off API v1.")
		.setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
				AlarmHelper.restartApp(UberSocialBaseActivity.this);
				System.exit(0);
			}})
		.create().show();		
	}
	/**
	 * Follows without a success callback.
	 */
	public void follow(final String username) {
		follow(username, null);
	}
	/**
	 * Plays the follow sound and calls befriend on a worker thread. A returned user with a name is
	 * stored as a follower of the current account and reported as followed; a user with a null
	 * name is reported as already followed. Both outcomes clear busy and queue onSuccess. On an
	 * exception, reason 23 shows the exception's own message, and anything else shows the
	 * over-capacity text. The call is ignored while busy.
	 */
	public void follow(final String username, final Runnable onSuccess ) {	
		if(busy) return;		
		showSpinner(true);							
		busy = true;
		app.getUberSocialTheme().playFollowSound(this);
		new Thread(new Runnable(){
			public void run() {
				try {
						final com.galvibex.model.twitter.User user = app.getCachedApi().getTwitterApi().befriend(username);
						if(user.name != null) {	
							 // Uses the cachedApi field, assigned in onCreate from the same
							 // app.getCachedApi() that the line above calls.
							 cachedApi.insertFollower(user, cachedApi.getAccount().getAccountId());
						}
						handler.post(new Runnable() {
							public void run() {								
								if(user.name == null) {
									showSpinner(false);
									busy = false;
									Toast.makeText(UberSocialBaseActivity.this, getTxt(R.string.suggested_users_already_follwing).toString().replaceAll("%s", username), Toast.LENGTH_LONG).show();
									if (onSuccess!=null)handler.post(onSuccess);
								}else{
									try {
										Toast.makeText(UberSocialBaseActivity.this, getTxt(R.string.info_now_following) + " " + username, Toast.LENGTH_LONG).show();
										showSpinner(false);
										busy = false;
										if (onSuccess!=null)handler.post(onSuccess);
									}catch(Exception e) {	busy = false; showSpinner(false);}
								}
							}});	
					} catch (Exception e) {
						UCLogger.i("BeFriend EXEPTION", ": " + e.toString());
						if(e instanceof TwitterException && ((TwitterException)e).getReason() == 23) {
							errorMessage = e.getMessage();	
						} else {
							errorMessage = getTxt(R.string.alert_over_capacity_message).toString();
						}								
						handler.post(new Runnable() {
							public void run() {
							try {									
								CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);	
								showSpinner(false);									
							} catch(Exception e) {}								
						}});	
						busy = false;
						e.printStackTrace();
					}		
			}			
		}).start();
	}
	
	/**
	 * Subclasses can override this to send UnFollowTask callbacks to another listener.
	 */
	protected UIInteractionListener getInteractionListener() {
		return this;
	}
	
	/**
	 * The confirmation label is chosen from isFollowing when the dialog is built. The action reads
	 * isFollowing again when the user confirms: FOLLOWING or FRIENDS leads to unfollow, anything
	 * else to follow. The work is handed to NetworkManager as a Thread, and the spinner is hidden
	 * as soon as it has been submitted.
	 */
	public void handleFollowUnfollow(final com.galvibex.model.twitter.User user) {				
		String message;				
		if( isFollowing == FriendshipStatus.STATUS.FOLLOWING || isFollowing == FriendshipStatus.STATUS.FRIENDS) {
			message = CrashAvoidanceHelper.getString(this, R.string.menu_profile_unfollow);
		} else {
			message = CrashAvoidanceHelper.getString(this, R.string.menu_profile_follow);
		}

		AreYouSureDialog.createAreYouSureDialog(this, message,
				new Runnable() {
					public void run() {
						NetworkManager.getInstance().executeTask(
								new Thread(new Runnable() {
									public void run() {
										try {											
											if(isFollowing == FriendshipStatus.STATUS.FOLLOWING || isFollowing == FriendshipStatus.STATUS.FRIENDS) {
												unfollow(user.screenName, app.getCachedApi().getAccount()); 
											}else{
												follow(user.screenName);
											}
										}catch(Exception e) {
											e.printStackTrace();
										}
									}
								}));

						showSpinner(false);
					}								
				}, 
				null).show();
		
	}
	/**
	 * Plays the sound and runs UnFollowTask with the username and account; results come back
	 * through getInteractionListener(). Unlike follow, it has no busy guard.
	 */
	public void unfollow(String username, TwitterAccount account) {			
		app.getUberSocialTheme().playUnfollowSound(this);
		UnFollowTask followtask = new UnFollowTask();
		followtask.execute(getInteractionListener(), new TaskParams[]{new TaskParamsUsername(app, username, account)});		
	}
	
	/**
	 * Starts as NOT_FOLLOWING; handleFollowUnfollow reads it to choose both its label and its
	 * action.
	 */
	public FriendshipStatus.STATUS isFollowing = FriendshipStatus.STATUS.NOT_FOLLOWING;

	/**
	 * Read by onCreateDialog for DIALOG_ERROR; every error path overwrites it before showing that
	 * dialog.
	 */
	protected String errorMessage = "Connection failed.";
	public void setPopUpMessage(String msg) {
		setPopUpMessage(msg, getTxt(R.string.dialog_title_error).toString());
	}
	
	/**
	 * Only msg is logged and stored; the title argument is not kept.
	 */
	public void setPopUpMessage(String msg, String title) {
		UCLogger.i(TAG, "PopUp Message " + msg );
		errorMessage = msg;
	}
	@Override
	protected Dialog onCreateDialog(int i) {
		switch (i) {
		case DIALOG_ERROR:
			return DialogFactory.createErrorDialog(this, errorMessage, "Error");
		}
		return super.onCreateDialog(i);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (UberSocialApplication)getApplication();
		setTheme(app.getUberSocialTheme().themeId);		
		super.onCreate(savedInstanceState);
		handler = new Handler();
		cachedApi = app.getCachedApi();
	}
	
	/**
	 * Stores source in the field before showing, so dialog-building code can read it.
	 */
	public void myShowDialog(int id, String source) {
		  this.source = source;
		  CrashAvoidanceHelper.showDialog(this, id);
	 }

	String source = "UberSocial";
	/**
	 * Dismisses and forgets the current progress dialog; doing nothing when none exists. Failures
	 * are printed.
	 */
	public void hideLoadingDialog() {
		if( dialogLoading != null ) {
			try{
				dialogLoading.dismiss();
				dialogLoading = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void hideModalLoadingDialog() {
		if( dialogLoading != null ) {
			try{
				dialogLoading.dismiss();
				dialogLoading = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empty hooks that the background flows call; subclasses override them to show progress or
	 * refresh content.
	 */
	protected void showSpinner(boolean b) {}
	protected void showTweets(boolean b) {}
	public void updateTweets() {}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item id 0 is handled like the home button and finishes the activity.
		if (item.getItemId() == android.R.id.home||item.getItemId() == 0) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected boolean muted = false;
	protected void checkMessageIndicators() {}
	@Override
	public void redrawTimeline() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so error bars are updated only while
		// the activity is visible. Four actions are registered, but onReceive acts on only the two
		// ubersocial ones.
		BroadcastHelper.registerReceiver(this, receiver, new String[]{"com.ubersocial.networkerror", "com.ubersocial.info", "com.solronex.wax.action.chime_posted", "com.solronex.wax.action.chime_hidden"});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		BroadcastHelper.unregisterReceiver(this, receiver);
	}
	/**
	 * For networkerror, a string extra is shown as is; otherwise the int code, defaulting to -1,
	 * is mapped through ErrorTypes to a resource string. Errors go to R.id.error_bar, info goes to
	 * R.id.info_bar, and error events are also logged to analytics by type.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if( action == null )
				return;

			if (action.equals("com.ubersocial.networkerror")) {
				if(intent.hasExtra("NETWORK_ERROR_STRING")) {
					showError(intent.getStringExtra("NETWORK_ERROR_STRING"), findViewById(R.id.error_bar));
					AnalyticsHelper.trackEvent("show_error", AnalyticsHelper.asMap(
					"Message", intent.getStringExtra("NETWORK_ERROR_STRING"),
					"Type", "string"));
				}
				else {
					showError(getText(ErrorTypes.getErrorDescription(intent.getIntExtra("NETWORK_ERROR", -1 ))).toString(), findViewById(R.id.error_bar));
					AnalyticsHelper.trackEvent("show_error", AnalyticsHelper.asMap(
							"Message", getText(ErrorTypes.getErrorDescription(intent.getIntExtra("NETWORK_ERROR", -1))).toString(),
							"Type", "code"));
				}
			}
			if (action.equals("com.ubersocial.info")) {					
					showError(getText(ErrorTypes.getErrorDescription(intent.getIntExtra("NETWORK_ERROR", -1 ))).toString(), findViewById(R.id.info_bar));			
			}
		}
	};	
	/**
	 * Runs a mute in the background with the parameters from a MuteUserTaskHolder; its result is
	 * "OK" or null.
	 */
	class MuteUserTask extends AsyncTask<MuteUserTaskHolder, Void, String>{

		private MuteListener listener;
		@Override
		protected String doInBackground(MuteUserTaskHolder...muteUserTaskHolders) {
			int accountId = app.getCachedApi().getTwitterApi().getAccount().getAccountId();
			try {
				app.getSoundThemePlayer().playMute();
				listener = muteUserTaskHolders[0].listener;
				String profile_image_url = "";
				try{
					// Only "@" names are looked up for a profile image. A failed lookup is logged
					// and keeps the empty URL, and keywords keep it as well.
					if (muteUserTaskHolders[0].username.startsWith("@")) profile_image_url = app.getCachedApi().getTwitterApi().show(muteUserTaskHolders[0].username).getProfileImageUrl();
				}catch(Exception e){UCLogger.e(TAG, "cant get user for blocking", e);}
				app.getCachedApi().muteUser(muteUserTaskHolders[0].username, muteUserTaskHolders[0].muted_until,profile_image_url,muteUserTaskHolders[0].username.startsWith("@"),muteUserTaskHolders[0].send_from_account_id);
				if (muteUserTaskHolders[0].send_from_account_id!=-1){
					// The account list is indexed by order position, so the id is first converted
					// to its position.
					final TwitterAccount twitterAccount = app.getCachedApi().getAccounts().get(app.getCachedApi().getAccountOrderIdFromAccountId(muteUserTaskHolders[0].send_from_account_id));
					app.getCachedApi().getTwitterApi().setAccount(twitterAccount);
				}
				// substring(1) drops the leading "@" before the server call, and only when the
				// final interval was chosen.
				if (muteUserTaskHolders[0].postToTwitter&&muteUserTaskHolders[0].username.startsWith("@")) app.getCachedApi().getTwitterApi().muteUser(muteUserTaskHolders[0].username.substring(1),true);
				Date until = new Date(muteUserTaskHolders[0].muted_until);				
				if (muteUserTaskHolders[0].sendNotification){
					// Converts the remaining mute time to seconds and compares it with 26297430.
					// Below that, the tweet names the end date; otherwise it uses the "forever"
					// text. For example, a one-day mute gives 86400, which takes the dated
					// message.
					if (((muteUserTaskHolders[0].muted_until-System.currentTimeMillis())/1000)<26297430) {
						// The "@" is always prepended, and replace("@@", "@") removes the
						// doubling: "@" plus "@bob" gives "@@bob", which becomes "@bob".
						app.getCachedApi().getTwitterApi().sendTweet(app.getCachedApi().getTwitterApi().getAccount(), ("@"+muteUserTaskHolders[0].username+" "+ getTxt(R.string.mute_messsage_to_user1) + " " + DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG).format(until) + " "+ getTxt(R.string.mute_messsage_to_user2)).replace("@@", "@"), false, 0.0, 0.0, 0 );
					}else {
						app.getCachedApi().getTwitterApi().sendTweet(app.getCachedApi().getTwitterApi().getAccount(), ("@"+muteUserTaskHolders[0].username+" "+ getTxt(R.string.mute_messsage_forever)).replace("@@", "@"), false, 0.0, 0.0, 0 );
					}
				}
				return "OK";
			} catch (TwitterException e) {
			} finally {
				// restore the previously active account
				app.getCachedApi().getTwitterApi().setAccount(app.getCachedApi().getAccountsByAccountId(accountId));
				app.getCachedApi().setAccountsByAccountId(accountId);
			}				
			return null;
		}

		@Override
		protected void onPreExecute() {			
			showSpinner(true);
			// cancel the task if it is still running after 12 seconds
			new Thread(){
				public void run(){
					try {
						Thread.sleep(12000);
						MuteUserTask.this.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		@Override
		protected void onCancelled() {
			UCLogger.i(TAG, "::FlagAbuseTask Cancelled");						
			showSpinner(false);
			CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, 391);
		}

		@Override
		protected void onPostExecute(String result) {			
			showSpinner(false);			
			app.getUberSocialTheme().playMuteSound(UberSocialBaseActivity.this);			
			sendBroadcast(new Intent(HomeTimelineFragment.MUTE_BRODCAST_RECEIVER));
			if (result!=null){
				UCLogger.i(TAG, ""+result);
				if (listener!=null) listener.onMuteUnmuteFinished();
			}
			else{					
					setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
					CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
			}
			showTweets(true);
		}
	
	}
	/**
	 * Builds the dialog in code: an interval spinner and a notification checkbox that appears only
	 * for "@" names. On OK it fills a MuteUserTaskHolder. With one account the task starts at
	 * once; with several, AccountDialog first picks the sending account. In both cases the mute
	 * counts are then sent to analytics, while Cancel only notifies the listener.
	 */
	public void showUserToMute(final String username, final String source, final MuteListener muteListener){
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);

		LinearLayout spinnerLayout = new LinearLayout(this);
		spinnerLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout sendNotificationLayout = new LinearLayout(this);
		sendNotificationLayout.setOrientation(LinearLayout.VERTICAL);

		final AppCompatSpinner spinner = new AppCompatSpinner(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		spinnerLayout.addView(spinner, params);
		final AppCompatCheckBox sendNotificationCheckBox = new AppCompatCheckBox(this);
		int padding = (int) getResources().getDimension(R.dimen.dialog_content_padding);
		int paddingCheckBox = (int) getResources().getDimension(R.dimen.dialog_content_padding_checkbox);
		sendNotificationCheckBox.setTextColor(ThemeHelper.getColorFromTheme(getTheme(), android.R.attr.textColorPrimary));
		// A leading "@" marks a user; anything else is muted as a keyword. This choice sets the
		// checkbox visibility, the dialog title and whether the menu item changes.
		final boolean isUser = username.startsWith("@");
		if (isUser) {
			sendNotificationCheckBox.setChecked(false);
			sendNotificationCheckBox.setVisibility(View.VISIBLE);
		}else {
			sendNotificationCheckBox.setChecked(false);
			sendNotificationCheckBox.setVisibility(View.GONE);
		}
		sendNotificationCheckBox.setText(R.string.mute_question_send_notification);
		spinnerLayout.setPaddingRelative(padding, padding,padding, paddingCheckBox);
		sendNotificationLayout.setPaddingRelative(paddingCheckBox, 0, padding, 0);

		RTLModeHelper.setupRTLGravityToTextView(main, sendNotificationCheckBox);
		main.addView(spinnerLayout, params);
		sendNotificationLayout.addView(sendNotificationCheckBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		main.addView(sendNotificationLayout,params);
		// These are parallel arrays indexed by the same spinner position: one holds the shown
		// names, the other the durations in seconds. Their lengths and order must match.
		final String[] muteIntervalsNames = getResources().getStringArray(R.array.mute_interval_list);
		final String[] muteIntervals = getResources().getStringArray(R.array.mute_interval_values);
		ArrayAdapter<String> muteIntervalAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item,
				Arrays.asList(muteIntervalsNames)) {
			// Removes the start padding from the selected-item view and applies RTL-aware gravity
			// to its text.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);

				v.setPaddingRelative(0, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());

				TextView textView = (TextView) v.findViewById(android.R.id.text1);
				RTLModeHelper.setupRTLGravityToTextView(v, textView);
				return v;
			}
		};
		muteIntervalAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner.setGravity(Gravity.CENTER_VERTICAL);
		spinner.setAdapter(muteIntervalAdapter);
		spinner.setPaddingRelative(0, 0, 0, padding);
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.appicon_ut)
				.setTitle(isUser ? R.string.mute_user_dialog_title : R.string.mute_keyword_dialog_title)
				.setMessage(getString(R.string.mute_user_dialog_description) + " " + username + ".").setView(main)
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (muteListener!=null) muteListener.onMuteCancelled();
					}
				}).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isUser) {
					// Only user mutes set muted and retitle the menu item; keyword mutes leave
					// both unchanged.
					muted = true;
					if (menuItem != null) {
						menuItem.setTitle(R.string.mute);
					}
				}
									final MuteUserTaskHolder muteUserTaskHolder = new MuteUserTaskHolder();
				// The end time is now plus the chosen seconds times 1000. For example, "3600"
				// gives now + 3,600,000 ms. A value that is not a number throws
				// NumberFormatException.
				muteUserTaskHolder.muted_until = System.currentTimeMillis() + ((Long.parseLong(muteIntervals[spinner.getSelectedItemPosition()])) * 1000);
				        // Only the last entry of the interval list is sent to the server as a
				        // mute.
				        muteUserTaskHolder.postToTwitter = spinner.getSelectedItemPosition() == muteIntervals.length - 1;
								muteUserTaskHolder.username = username;
								// Defaults to the current account; the multi-account path
								// overwrites it with the user's choice.
								muteUserTaskHolder.send_from_account_id = app.getCachedApi().getAccount().getAccountId();
								    muteUserTaskHolder.sendNotification = sendNotificationCheckBox.isChecked();
								            muteUserTaskHolder.listener = muteListener;
				// With exactly one account there is nothing to choose, so the task runs directly.
				if (app.getCachedApi().getAccounts().size() == 1) {
					        new MuteUserTask().execute(muteUserTaskHolder);
					int totalMutesUsers = app.getCachedApi().getMutesCount(false);
					            int totalMutesHashtags = app.getCachedApi().getMutesCount(true);
							        AnalyticsHelper.trackEvent("Mute", AnalyticsHelper.asMap(
							                    "source", source,
								                    "type", muteUserTaskHolder.username.startsWith("@") ? "user" : "hashtag",
								                            "total mutes", totalMutesUsers + totalMutesHashtags,
								                            "total hashtags", totalMutesHashtags,
								                            "total users", totalMutesUsers
							          ));

				}
							        else {
								            new AccountDialog(UberSocialBaseActivity.this) {
									                @Override
									                public void onSelectListener(int selectedAccountId) {
										                    // The chosen account replaces the default before the
										                    // same holder is passed to a new task.
										                    muteUserTaskHolder.send_from_account_id = selectedAccountId;
										                            new MuteUserTask().execute(muteUserTaskHolder);
										        int totalMutesUsers = app.getCachedApi().getMutesCount(false);
										                    int totalMutesHashtags = app.getCachedApi().getMutesCount(true);
											                                AnalyticsHelper.trackEvent("Mute", AnalyticsHelper.asMap(
											                                        "source", source,
												                                        "type", muteUserTaskHolder.username.startsWith("@") ? "user" : "hashtag",
												                                                "total mutes", totalMutesUsers + totalMutesHashtags,
												                                                "total hashtags", totalMutesHashtags,
												                                                "total users", totalMutesUsers
												                          ));
											                        dismiss();
									                }

									                    @Override
									                    public void onCancelListener() {
										                    }
								            }.show();

							        }
			}

		}).show();
	}

	/**
	 * A negative user_account_id makes it look up the account the name was muted from. The local
	 * unmute, the refresh broadcast and the menu update happen at once on the main thread. Only
	 * "@" names are also unmuted on the server in a worker thread, and only those notify the
	 * listener. showTweets(false) runs unless source is "MutedUsers".
	 */
	public void showUnMuteDialog( final String username, final int user_account_id, final String source, final MuteListener muteListener){
		new AlertDialog.Builder(this)	                    
		.setIcon(R.drawable.appicon_ut)
		.setTitle(R.string.mute_user_dialog_unmute_title)		
		.setMessage(getTxt(R.string.mute_user_dialog_unmute1)+" "+username+getTxt(R.string.mute_user_dialog_ummute2))
		.setNegativeButton(R.string.alert_dialog_cancel, null).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int acc_id = user_account_id;
				if (acc_id<0){
					acc_id = app.getCachedApi().getMutedUserAccountId(username);
				}
				final int account_id = acc_id;
				app.getCachedApi().unMuteUser(username, account_id);
				sendBroadcast(new Intent(HomeTimelineFragment.MUTE_BRODCAST_RECEIVER));				
				muted = false;
				if(menuItem != null) menuItem.setTitle (R.string.mute);
				if (source==null|| !source.equals("MutedUsers")) showTweets(false);
				if (username.startsWith("@")) {
					new Thread(new Runnable(){
						public void run(){

							try {
								TwitterAccount twitterAccount = app.getCachedApi().getAccountsByAccountId(account_id);
								// Inside this branch the name always starts with "@", so the
								// leading character is stripped before the server call.
								app.getCachedApi().getTwitterApi().muteUser(username.startsWith("@")?username.substring(1):username, false, twitterAccount);
							} catch (TwitterException e) {
								UCLogger.e(TAG,"can't mute/unmute user", e);
								// Only reason 22 is shown to the user, as a toast posted to the
								// main thread; other failures are only logged.
								if (e.getReason()== 22) handler.post(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(UberSocialApplication.getApp(), e.getMessage(), Toast.LENGTH_SHORT).show();
									}
								});
								e.printStackTrace();
							}
							// The listener is notified whether or not the server call succeeded.
							if (muteListener!=null) handler.post(new Runnable(){
								public void run(){
									muteListener.onMuteUnmuteFinished();
								}
							});
						}
					}).start();
				}
				// false counts user mutes and true counts hashtag mutes; their sum is reported as
				// total mutes.
				int total1 = app.getCachedApi().getMutesCount(false);
				int total2 = app.getCachedApi().getMutesCount(true);
				AnalyticsHelper.trackEvent("Unmute", AnalyticsHelper.asMap(
						"source", source,
						"type", username.startsWith("@") ? "user" : "hashtag",
						"total mutes", total1+total2,
						"total hashtags", total2,
						"total users", total1
				));



			}
		}).show();
	}

	/**
	 * Parameters for one MuteUserTask: muted_until is an epoch time in milliseconds, and a
	 * send_from_account_id of -1 keeps the current account. postToTwitter and sendNotification
	 * control the server mute and the notice tweet.
	 */
	static class MuteUserTaskHolder {
		public String username;
		public long muted_until;
		public boolean postToTwitter;
		public int send_from_account_id;	
		boolean sendNotification;
		MuteListener listener;
	}

	/**
	 * onMuteUnmuteFinished is called after a successful mute task and after the server unmute
	 * attempt; onMuteCancelled is called when the mute dialog is cancelled.
	 */
	public interface MuteListener{
		public void onMuteUnmuteFinished();
		public void onMuteCancelled();
	}
	/**
	 * Follows the same busy and thread pattern as blockuser, but plays no sound and keeps cached
	 * tweets; only the block cache is invalidated.
	 */
	public void unblockuser(final String username, final Runnable onSuccess) {
		if(busy) return;
			
			showSpinner(true);
			busy = true;
			new Thread(new Runnable(){
				public void run() {
					try {
						
						app.getCachedApi().getTwitterApi().unblockUser(username);
						BlockedUsersCache.invalidate();
						handler.post(new Runnable() {
							public void run() {		
								try {
									showSpinner(false);
									busy = false;
									Toast.makeText(UberSocialBaseActivity.this, getTxt(R.string.info_user_unblocked_1) + " " + username + " " + getTxt(R.string.info_user_unblocked_2), Toast.LENGTH_LONG).show();
									if (onSuccess!=null)handler.post(onSuccess);
								} catch(Exception e) { busy = false; }								
							}
						});								
					} catch (Exception e) {
						UCLogger.i("Unblock EXEPTION", ": " + e.toString());
						errorMessage =  app.getCachedApi().getAccount().serviceName() + " Error. Please try again later.";
						handler.post(new Runnable() {
							public void run() {	
							try {
								CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
								showSpinner(false);											
							} catch(Exception e) {}								
						}});			
						busy = false;
						e.printStackTrace();
						
					} 		
				}
			}).start();
			
	}	

	@Override
	public void showModalLoadingDialog(int msgid, String msg ) {
		
		try {
			if( dialogLoading != null && dialogLoading.isShowing()) {
				dialogLoading.dismiss();
				dialogLoading = null;
			}
			dialogLoading = new com.galvibex.ui.widgets.ProgressDialog(this);
			dialogLoading.setMessage(msg == null ? getTxt(msgid) : msg);
			dialogLoading.setIndeterminate(true);
			dialogLoading.setCancelable(true);
			dialogLoading.show();				
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Saves the new profile description from the bio dialog, then shows the profile again.
	 */
	@Override
	public void updateBio(final String description) {
		Toast.makeText(this, getTxt(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();
		showSpinner(true);
		new Thread(new Runnable() {
			public void run() {
				try {
					app.getCachedApi().getTwitterApi().updateBio(description);
					handler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							showTweets(true);
						}});
				} catch (Exception e) {
					UCLogger.i(TAG, "Bio update failed: " + e.toString());
					// The popup text is set on the worker thread before the dialog is posted, so
					// DIALOG_ERROR is built with this message.
					setPopUpMessage(getTxt(R.string.alert_profile_update_failed).toString());
					handler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							CrashAvoidanceHelper.showDialog(UberSocialBaseActivity.this, DIALOG_ERROR);
						}});
				}
			}
		}).start();
	}

	@Override
	public void updateTimeline() {
		
	}
		
	@Override
	public void updateLoadingBarProgress(int percent) {
		UCLogger.i(TAG, "Progress " + percent );
	}
	
	@Override
	public void showErrorDialog(int title, int error, final String message ) {
		final String text = message == null ? getString(error) : message;
		runOnUiThread(new Runnable() {
			public void run() {		
				try {
					DialogFactory.createErrorDialog(UberSocialBaseActivity.this, text, getString(R.string.dialogtitle_galvibex_error)).show();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}								
		});
		
	}
	
	@Override
	public void showLoadingBar(int title, String text) {
		showSpinner(true);
	}
	
	@Override
	public void hideLoadingBar() {
		showSpinner(false);
	}
	
	@Override
	public void showMessage(final int message, final String text ) {
		runOnUiThread(new Runnable() {
			public void run() {		
				if(text == null) {
					Toast.makeText(UberSocialBaseActivity.this, message, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(UberSocialBaseActivity.this, text, Toast.LENGTH_LONG).show();
				}
			}								
		});
	}

	@Override
	public CharSequence getTxt(int rid) {
		return getText(rid);
	}
	/**
	 * The container must be a TextView; other view types throw ClassCastException at the cast, and
	 * a null container only logs. An OAuth failure replaces the bar text and asks the user to
	 * re-authenticate through RequestTokenActivity, with the default account's username as the
	 * intent action and request code 999.
	 */
	public void showError (final String error, View container) {
		UCLogger.i(TAG,"Show error.");
		if( container == null ) {
			UCLogger.i(TAG,"Error no error view component found");
			return;
		}

		TextView textView = (TextView) container;
		textView.setText(error);
		if(error.contains("Could not authenticate with OAuth")) {
			textView.setText(R.string.alert_authentication_failed);
			handler.post(new Runnable() {
				public void run() {			             
					new AlertDialog.Builder(UberSocialBaseActivity.this)		
					.setIcon(R.drawable.action_about)					
			        .setMessage("Authentication token expired. Please re-authenticate your Twitter account.")
			        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            
							Intent i = new Intent(UberSocialBaseActivity.this, RequestTokenActivity.class);
							i.setAction(app.getCachedApi().getDefaultAccount().getUsername());
							startActivityForResult(i, 999);			            		        		
			            }
			        }).show();	
				}});
		}
		// The snackbar always shows the original error string, even when the bar text was replaced
		// above.
		Snackbar sb = Snackbar.make(container, error, Snackbar.LENGTH_SHORT);
		// R.id.snackbar_text is the Material snackbar's message view; it is restyled in bold red
		// before the snackbar is shown.
		TextView errorText = (TextView) sb.getView().findViewById(R.id.snackbar_text);
		errorText.setTextColor(Color.parseColor("#FF0000"));
		errorText.setTypeface(Typeface.DEFAULT_BOLD);
		sb.show();
		
	} 
}
