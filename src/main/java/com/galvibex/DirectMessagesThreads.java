/*
 * Lists direct-message threads from the local "dmmessages" table and lets the user open one
 * thread, compose and send a new direct message, delete every stored message, and attach an
 * uploaded photo or video link. updateTweets, sendTweet, deleteAllDirectMessages and the
 * non-frontend upload path each run their network work on a new worker thread. They post every
 * view change back to the UI thread through mHandler, where showTweets rebuilds the list adapter.
 * layoutAssignments wires the layout and, through assignActionButtons, the compose fields
 * textMessage and textRecipient. It must run before onStart, onResume or any send, which all use
 * those fields. sendTweet is guarded by the busy flag isUpdating and updateTweets by isUpdating2,
 * so a second send or a second refresh is dropped while one is running. Recipient autocomplete
 * comes from FollowersAdapter, which queries the local followers table for the account selected in
 * accountSpinnerView.
 */
package com.galvibex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.PullToRefreshListView;
import com.velratra.android.api.FlurryLogging;
import com.galvibex.misc.TwitterApiWrapper.User;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.image.PhotoProvider;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.misc.ShortenLinks;
import com.galvibex.tasks.UpdateFollowersTask;
import com.galvibex.tasks.base.TaskParams;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.MyEditText;
import com.galvibex.ui.MessageThreadsdapter;
import com.galvibex.video.YFrogVideo;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs as a child activity: dialogs, the account spinner and getContext all use getParent(), and
 * opening a thread swaps the content view of DirectMessageGroup.group.
 */
public class DirectMessagesThreads extends TimelineActivity {

	/**
	 * Chosen anew on each uploadImage call, either a video or a photo provider. The upload worker
	 * thread reads it again after the upload to name the service in the analytics event.
	 */
	PhotoProvider photoapi;


	/**
	 * Inserted at index 0 of the entry box. Its selected account is the one sendTweet and
	 * uploadImage use, and FollowersAdapter reads its current account id for each filter query.
	 */
	protected AccountSpinner accountSpinnerView;

	protected LayoutInflater mInflater;



	/**
	 * Written only by setHasPhoto, which the upload worker's posted runnable calls with null after
	 * appending the URL.
	 */
	@Deprecated String photoFilename;
	/**
	 * Written on the upload worker thread and then read inside a runnable posted to the UI thread.
	 */
	@Deprecated String uploaded_photo_url;

	/**
	 * Null until assignActionButtons runs; every listener and compose method here dereferences it
	 * without a check.
	 */
	MyEditText textMessage;
	AutoCompleteTextView textRecipient;
	
	/**
	 * Follower picked from the autocomplete dropdown. When non-null, its screen name replaces the
	 * typed recipient in sendTweet. It is cleared by any non-Enter key in the recipient field, or
	 * on focus loss when the text no longer matches.
	 */
	User current_user=null;
	/**
	 * Holds the R.id.charsleft view, which assignActionButtons hands to textMessage as its
	 * character counter.
	 */
	TextView version_view;
	
	/**
	 * Replaced by a new instance on every showTweets call, so row lookups in the click listeners
	 * always use the current adapter.
	 */
	MessageThreadsdapter threadlistadapter;

	@Override
	protected TabActivity getGalvibexClient() {

		// Assumes this activity is hosted two levels deep, with a tab host as the grandparent;
		// any other hosting throws ClassCastException here.
		return (TabActivity)this.getParent().getParent();
	}

	/**
	 * Returns the hosting parent activity rather than this child, so callers get the host's window
	 * context.
	 */
	@Override
	public Context getContext() {
		return this.getParent();
	}


	/**
	 * Acts only when the configuration does not report a hardware keyboard as exposed, that is,
	 * when it is hidden or undefined. It then both toggles and requests the soft input for
	 * textMessage.
	 */
	private void showOnScreenKeyboard() {
		
		if(this.getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO)
		{ 

			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			
			if(imm != null){ 
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				imm.showSoftInput(textMessage, 0); 
			}
		}
	}

	/**
	 * layoutAssignments must run before findViewById, since it sets the content view. The empty
	 * view shows the loading text until the first refresh in updateTweets switches it to the
	 * no-messages text.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);


		
		layoutAssignments();
		TextView empty_list = (TextView)findViewById(R.id.empty); 

		empty_list.setText(R.string.info_loading);
		getListView().setEmptyView(empty_list);

		// A network refresh starts here only when the database has no undeleted messages.
		// Otherwise onResume shows the stored threads.
		if(!hasMessages()) updateTweets();
		
	}



	/**
	 * Writes the reset and refreshes the indicators only when the stored direct-message count is
	 * positive. A count of 0 leaves both untouched.
	 */
	@Override
	protected void resetMessageCounterForCurrentTimeline() {
		if(UberSocialPreferences.getDirectCount(getBaseContext())>0){
			application.getPrefs().resetDirectMessageCount(this.getBaseContext());
			updateIndicators();
		}
		
	}



	/**
	 * A null message does nothing. Otherwise the partner's user id, account id and display title
	 * go into the IPC setters before the inbox is started inside the group's LocalActivityManager
	 * under the fixed id "DirectMessageInbox". Its decor view then becomes the group's content.
	 */
	private void showSingleThread(TwitterApiWrapper.DirectMessage msg) {
		if(msg!=null){
			

			Intent conversationIntent = new Intent(getApplicationContext(), DirectMessageInbox.class); 
			conversationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			setIpc_user_id(msg.getFilterUserId());
			setIPCAccountId(msg.account_id);
			setIPCUsername(msg.getDisplayTitle(false));
			
			
			View newView = DirectMessageGroup.group.getLocalActivityManager().startActivity("DirectMessageInbox", conversationIntent).getDecorView();
			
			DirectMessageGroup.group.setContentView(newView);
		}
		
	}

	/**
	 * Order matters here. The window feature must be requested before setContentView, views are
	 * looked up only after it, and assignActionButtons must set textMessage before the
	 * editor-action listener at the end is attached.
	 */
	public void layoutAssignments(){
		
		
		 TAG = "DirectMessagesThreads";
		 // Android throws if a window feature is requested after the content view is set, so this
		 // line must stay above setContentView.
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 this.setContentView(R.layout.main_directmessages);
		 version_view = (TextView) findViewById(R.id.charsleft);
		  
		 mInflater = LayoutInflater.from(this);
		 actvitySpinner = (ProgressBar)findViewById(R.id.activityspinner);
		 activityText = (TextView)findViewById(R.id.progresstext);

		 
		 // Built with the parent activity as context, then placed first in the inner entry box so
		 // it sits before the compose fields.
		 accountSpinnerView = new AccountSpinner(this.getParent());
			final LinearLayout tweetEntryBox = (LinearLayout) findViewById(R.id.tweetentrybox_inner);
			tweetEntryBox.addView(accountSpinnerView, 0);

		 threadlistadapter = new MessageThreadsdapter(this, application);
		 setListAdapter(threadlistadapter);
		 
		getListView().setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {

	        	if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
	            	// Position 0 is the list header, so only positions above it map to adapter
	            	// items. For example, selected position 3 is item 2. A handled key down is
	            	// consumed, so the list does not also click the row.
	            	if(event.getAction()==KeyEvent.ACTION_DOWN && getListView().getSelectedItemPosition()>0){
	            		TwitterApiWrapper.DirectMessage msg = (TwitterApiWrapper.DirectMessage)threadlistadapter.getItem(getListView().getSelectedItemPosition()-1);
	            		showSingleThread(msg);
			    		return true;
		    		}
	   
	            }


	            return false;
	        }
	    });
		
		
		

		

		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView parent, View v, int position, long id) { 	
				// Header views shift list positions relative to adapter items. With one header,
				// clicked position 1 maps to adapter item 0.
				TwitterApiWrapper.DirectMessage msg = (TwitterApiWrapper.DirectMessage)threadlistadapter.getItem(position-getListView().getHeaderViewsCount());
				showSingleThread(msg);

			} 
		});
		
		
		assignDockLayouts(3);
		showSpinner(false);
		// Must come before the editor-action listener below, because it is what assigns
		// textMessage.
		assignActionButtons();
			
			
		// Only the IME "send" action sends, using the account selected in the spinner. Any other
		// action returns false so the default handling still runs.
		textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							
				boolean handled = false;
			    if (actionId == EditorInfo.IME_ACTION_SEND) {
			    	sendTweet(accountSpinnerView.getSelectedAccount());
			        handled = true;
			    }
			    return handled;
			}
       });			
			
			
	}

	/**
	 * A pending username set through setIPCUsername pre-fills the recipient and opens the compose
	 * box. It is then cleared, so the next start shows the box closed.
	 */
	@Override
	public void onStart() {
		if(getIPCUsername()!=null){
			textRecipient.setText(getIPCUsername());
			textMessage.requestFocus();
			showTweetBox(true);
			setIPCUsername(null);

		}
		else {
			showTweetBox(false);	
		}
		super.onStart();
	}

	/** Sets the title bar to the direct messages title with an empty column title */
	@Override
	public void populateTitleBarDescription(){
		this.setTitle(R.string.activity_title_dm);

		this.setColumnTitle("");
	}

	/**
	 * The list is rebuilt from storage on every resume. DirectMessageGroup.extraUsername is
	 * consumed once: recipient filled, box opened, keyboard shown, then cleared. A network refresh
	 * also runs when the always-refresh preference is set.
	 */
	@Override
	public void onResume(){
		super.onResume();	
		showTweets(true);
		checkMessageIndicators();
		
		if(DirectMessageGroup.extraUsername !=null){
			textRecipient.setText(DirectMessageGroup.extraUsername);
			showTweetBox(true);
			textMessage.requestFocus();
			this.showOnScreenKeyboard();
			
			DirectMessageGroup.extraUsername = null;
		}
		
		if(application.getPrefs().isAlwaysRefresh()) updateTweets();
		

	}

	/**
	 * Menu.FIRST is 1, so these ids are 41, 11 and 61. They only need to stay distinct from each
	 * other and from ids the superclass uses.
	 */
	private static final int NEW_DIRECT_MENU_ID = Menu.FIRST+40;
	private static final int DELETE_ALL_DM = Menu.FIRST+10;
	private final int REFRESH_MENU_ID = Menu.FIRST + 60;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items share group 0 and order 1. The superclass call afterwards adds its own items
		// to the same menu.
		menu.add(0, NEW_DIRECT_MENU_ID, 1, this.getText(R.string.title_sendtweet)).setIcon(R.drawable.icon_direct_new);
		menu.add(0, DELETE_ALL_DM, 1, this.getText(R.string.menu_delete_allhreads)).setIcon(R.drawable.icon_trash);
		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * jump_to_top is not read. The list gets a fresh adapter, then the pull-to-refresh header is
	 * told the refresh finished. This needs the list view to be a PullToRefreshListView, and it
	 * must run on the UI thread, which is why worker threads post it through mHandler.
	 */
	@Override
	public void showTweets(boolean jump_to_top) {
				
		threadlistadapter = new MessageThreadsdapter(this, application);
        setListAdapter(threadlistadapter);
     
      
		((PullToRefreshListView)getListView()).onRefreshComplete();
		}

	/**
	 * Only the row count of non-deleted messages matters. The column list and ordering do not
	 * change the result, and the cursor is closed on both branches.
	 */
	private boolean hasMessages(){
		
		Cursor cu = TwitterApiPlus.getDB(this).query("dmmessages",
				new String[]{"id", "sender_id", "message", "created_at", "is_outbox", "user_name", "user_screenname",  "user_avatar", "account", "readflag1", "recipient_userscreenname", "recipient_id", "recipient_username", "recipient_avatar"}, "deleted=0", null, null, null, "id desc");

		int count = cu.getCount();
		if(count ==0)
		{ 
			cu.close();
			return false;
		}

		else{ 
			cu.close();
			return true;
		}
	}
	
	
	/**
	 * Ids not matched here fall through to the superclass handler.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) { switch (item.getItemId()) {

		case DELETE_ALL_DM: 
			this.deleteAllDirectMessages();
			return true;

		case NEW_DIRECT_MENU_ID:

			this.toggleTweetbox();

			return true;			
			
		     case REFRESH_MENU_ID:
			      this.updateTweets();

			return true;
		

		



		}

		return super.onOptionsItemSelected(item);

	}
	


	/**Show or hide the Tweet box.*/
	@Override
	public void toggleTweetbox(){
		
		Log.i(TAG, "toggle Tweetbox");
		
		View tb =this.findViewById(R.id.tweetentrybox);


		// Visibility is read once to pick the new state, then read again to see what showTweetBox
		// actually set.
		showTweetBox(tb.getVisibility() != View.VISIBLE);
		if(tb.getVisibility() == View.VISIBLE){
			if(textMessage != null) {
				try{

					textMessage.setEnabled(true);
					textMessage.requestFocus();
					// Places the cursor at the end so typing appends. For example, existing text
					// "hi" (length 2) gets selection (2,2). Any exception in this focus handling
					// is only printed.
					if(textMessage.getText().length()>0)
						textMessage.setSelection(textMessage.getText().length(), textMessage.getText().length());
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		}
		else {
			if(textMessage != null) {


			}
		}
	}


	


	/**
	 * Enter is consumed on both key down and key up, even when send-on-Enter is disabled. Sending
	 * happens only on ACTION_DOWN, so one press sends at most once.
	 */
	public class CharKeyCounterListener implements View.OnKeyListener  {
		
		 public boolean onKey(View v, int keyCode, KeyEvent event) {
	            boolean handled = false;
	            if (keyCode == KeyEvent.KEYCODE_ENTER) {
	            	if(event.getAction() == KeyEvent.ACTION_DOWN && !application.getPrefs().isDisableSendOnEnter()) 	sendTweet(accountSpinnerView.getSelectedAccount());
		            handled = true;
	            }

	            return handled;
	        }

	}



	 
	 /**
	  * Local dialog ids for myShowDialog. They appear as case labels next to the inherited ids in
	  * onCreateDialog, so their values must differ from those.
	  */
	 private static final int NO_FREE_SMS = 378;
	 private static final int NO_NETWORK_ERROR = 377;


	 /**
	  * One-based counter of messages deleted in the current delete-all run, reset at its start. It
	  * feeds the progress text and arg1.
	  */
	 int dm_no = 1;

		/**
		 * Every dialog uses the parent activity as its context. Both error ids share one factory
		 * dialog built from popupMessage and popupMessageTitle, which must be set before the
		 * dialog is requested. An unknown id is logged and yields null.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog;
			switch(id) {
			case DIALOG_ERROR:
			case DIALOG_PHOTROID_ERROR:

				dialog = DialogFactory.createErrorDialog(this.getParent(), this.popupMessage, popupMessageTitle);
				break;

			case DIALOG_PHOTO_PROGRESS:
				// The progress dialog is kept in mProgressDialog so uploadImage can attach a
				// cancel listener, set progress and dismiss it. Max is 100, so onProgress values
				// are read on a 0 to 100 scale.
				mProgressDialog = new ProgressDialog(this.getParent());

				mProgressDialog.setIcon(R.drawable.appicon_ut);
				mProgressDialog.setTitle(this.customDialogTitle);
				mProgressDialog.setMessage(this.getText(R.string.info_uploading));
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgress(0);
				mProgressDialog.setButton2(this.getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {


						// cancel() fires the OnCancelListener that uploadImage installs, which
						// marks the upload listener as cancelled.
						mProgressDialog.cancel();

					}
				});
				dialog = mProgressDialog;
				break;

			case NO_FREE_SMS:
				dialog = DialogFactory.createMsgTooLongDialog(this.getParent());
				break;

			
			case NO_NETWORK_ERROR:

				Log.i(TAG, "Recoverable sending error");


				// Offered when sendTweet judges a failure recoverable. The compose text is still
				// in the field at that point, so "send later" can queue it.
				dialog = new AlertDialog.Builder(this.getParent())
				.setIcon(R.drawable.appicon_ut)
				.setMessage(R.string.dialog_no_connection_error)
				.setTitle(this.getText(R.string.dialogtitle_error))
				.setPositiveButton(R.string.general_send_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						/* Queue the message to be sent later */
						try{
			
							// Reads the recipient and message fields at click time, plus the
							// inherited accountSpinner's account id and location fields. The
							// message field is cleared only if queuing returns normally. Any
							// exception is ignored and the text kept.
							TwitterApiPlus.getInstance().sendDeferred(getBaseContext(), 1L, accountSpinner.getCurrentAccountId(), textMessage.getText().toString(), postLocation, current_latitude, current_longitude, textRecipient.getText().toString());
							textMessage.setText("");
						}
						catch(Exception e){ 

						}
						


						dialog.dismiss();
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						dialog.dismiss();
					}
				}).create();


				break;


			default: Log.i(TAG, "DirectMessagesThreads.onCreateDialog failed : "+id);
			dialog = null;
			}
			return dialog;
		}


	
	/**Delete all direct messages*/
	
		public void deleteAllDirectMessages(){
		showSpinner(true);
		dm_no = 1;
		// Deletion works off the UI thread. Messages come from the local database, each one is
		// removed remotely and then locally, and progress and list refreshes are posted back one
		// message at a time.
		new Thread(new Runnable() {
			public void run() {

				
					

					try {
						long start = System.currentTimeMillis();
						tweetlists = TwitterApiPlus.getInstance().DBgetAllDirectMessages();
						Log.i("Timer", "showTweets.GetDirectsfromDB duration: "+ ((System.currentTimeMillis()-start))+"ms");
	

						// With nothing stored, a network refresh starts instead, unless the
						// customization flag is set. The return still runs the finally block,
						// which hides the spinner.
						if(tweetlists.size() == 0) {

							if(!GalvibexCustomization.IS_SAMSUNG_CUSTOM){
								updateTweets();
							}
							return;
						}
						for(TwitterApiWrapper.DirectMessage message : (List<TwitterApiWrapper.DirectMessage>) tweetlists){ 

							// The account is set from each message before its remote call, so
							// messages of several accounts are handled in one pass.
							TwitterApiPlus.getInstance().setAccountById(message.account_id);
							TwitterApiPlus.getInstance().getTwitterApi().destroyDirectMessage(message.getId());
							// The local row is removed only after the remote call returns. If that
							// call throws, the row stays, the loop ends, and messages already
							// deleted remain deleted.
							TwitterApiPlus.getInstance().deleteMessage(new Long(message.getId()));


							Message msg = new Message();
							msg.what = 18888;
							// arg1 grows with the counter. For example, the third message gives
							// 4+3=7 and the text "...3".
							msg.arg1 = 4+dm_no;
							msg.obj = getText(R.string.info_deleting_mesage)+" " + dm_no;
							mHandler.sendMessage(msg);
							// The list is rebuilt after each deletion, so rows disappear one by
							// one as the loop runs.
							mHandler.post(new Runnable() {
								public void run() {
									DirectMessagesThreads.this.showTweets(true);

								}
							});
							dm_no++;
						}
						
						// After every message is gone, the stored direct-message count is reset
						// and a "galvibex.broadcast" intent goes to any receivers registered for
						// that action.
						UberSocialActivity.application.getPrefs().resetDirectMessageCount(DirectMessagesThreads.this);
						
						Intent broadCastIntent = new Intent("galvibex.broadcast");
						DirectMessagesThreads.this.sendBroadcast(broadCastIntent);

						mHandler.post(new Runnable() {
							public void run() {


								// The inner post queues the spinner hide behind runnables already
								// waiting, including the per-message list rebuilds.
								mHandler.post(new Runnable() {
									public void run() {

										showSpinner(false);
									}
								});

							}
						});

					} catch (Exception ioe) {
						Log.i(TAG, ": delete DM "+ioe.toString());
						// The popup text is set on the worker thread before the error dialog is
						// posted, so the dialog shows it when created.
						setPopUpMessage("Delete DMs failed");
						mHandler.post(new Runnable() {
							public void run() {
								myShowDialog(DIALOG_ERROR);
								showSpinner(false);

							}
						});
						ioe.printStackTrace();
					}

					finally{

						// Posted on every path, including the empty-list return and failures, so
						// the spinner is hidden in each case.
						mHandler.post(new Runnable() {
							public void run() {

								try
								{

									Log.i(TAG,"finalizer called");

									showSpinner(false);

								}
								catch(Exception e){};
							}});
					}


				

				isUpdating=false;


			}
		}).start();
	}

		/**
		 * Guards updateTweets only. It is separate from isUpdating, so sendTweet can start a
		 * refresh while its own send flag is still set.
		 */
		boolean isUpdating2=false;
	/**
	 * The 140-character check runs on the calling thread before anything else. If a send is
	 * already in progress, this call only logs and returns. Otherwise the worker sends to the
	 * chosen or typed recipient, clears the fields on success, and on a recoverable error offers
	 * to queue the message.
	 */
	public void sendTweet(final TwitterAccount acc)
	{

		// A 141-character text opens the too-long dialog and stops here. 140 characters pass.
		if(textMessage.getText().toString().length()> 140){
			myShowDialog(NO_FREE_SMS);
			return;
		}

		setProgressAndMessage(4, this.getText(R.string.info_sending));
		
		if(isUpdating) Log.i(TAG, "::sendTweet  -Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");

		else {
			isUpdating=true;

			showSpinner(true);
			new Thread(new Runnable() { 
				public void run() {

					try {	


						// Needs a picked follower or typed recipient text of at least two
						// characters. For example, "a" alone sends nothing, and an empty message
						// is skipped silently too.
						if(current_user != null||(textRecipient.getText().toString().length()>1)) { 
							String screen_name = textRecipient.getText().toString();
							if(current_user != null) screen_name = current_user.screenName;

							Log.i(TAG, "::sendTweet User selected: " + screen_name);
							if(textMessage.getText().toString().length()> 0) {
								try{

									showSpinner(true);
									// The API account is set to the selected account before the
									// send call.
									TwitterApiPlus.getInstance().getTwitterApi().setAccount(acc);
									TwitterApiPlus.getInstance().getTwitterApi().sendMessage(acc, screen_name, textMessage.getText().toString());
									FlurryLogging.trackEvent("directmessage", "send");

									
									
									// Hashtags from the sent text are recorded only after the send
									// call returns without throwing.
									TwitterApiPlus.getInstance().parseAndInsertHashTags(textMessage.getText().toString());
									
									

									mHandler.post(new Runnable() {
										public void run() {

											
											
											textMessage.setText(""); 
											textRecipient.setText("");
											Toast.makeText(DirectMessagesThreads.this, getText(R.string.info_direct_sent), Toast.LENGTH_LONG).show();
										
											showTweetBox(false);

										}
									});

								
									
									// updateTweets starts its own thread. The second call returns
									// at once with a log line if the first refresh is still
									// running, because isUpdating2 is then still set.
									updateTweets();
									
									isUpdating = false;
									updateTweets();


								} catch (TwitterException e) {
									Log.i(TAG, "::sendTweet DM messag failed reason: " + e.getReason() + " Exception:  "+e);
									mHandler.post(new Runnable() {
										public void run() {
											showTweetBox(false);

										}
									});
									// The compose box is hidden first, but the text is kept. When
									// the error counts as recoverable, the send-later dialog can
									// queue that same text.
									if(handleTwitterException_is_recoverable(e, 1)){
										mHandler.post(new Runnable() {
											public void run() {
												myShowDialog(NO_NETWORK_ERROR);
											}
										});
									}


								}
							}
						}



					} catch (TwitterException e) {
						Log.i(TAG, "::sendTweet : " +e.toString());

						e.printStackTrace();

						// Errors reaching this outer catch get the generic error dialog. A failure
						// to show it, when no view is active, is only logged.
						mHandler.post(new Runnable() {
							public void run() {


								try
								{
									myShowDialog(DIALOG_ERROR);
									is_sending=false;
								}
								catch(Exception e)
								{
									Log.i(TAG,"::sendTweet Cant show dialog[2] - no active view found");
								}

							}});
					}



					// Posted after either outcome, so the spinner hides once the send attempt
					// ends.
					mHandler.post(new Runnable() {


						public void run() {
							showSpinner(false);

							is_sending=false;
						}
					});



					// Cleared from the worker thread after success or failure, which allows the
					// next send.
					isUpdating=false;


				}
			}).start();

		}}

	/**
	 * A second call while a refresh is running only logs. Otherwise a worker fetches direct
	 * messages using the last-check value stored in the database, then rebuilds the list on the UI
	 * thread. If autocomplete is on and followers are due, it also starts a followers update.
	 */
	@Override
	public void updateTweets()
	{

		if(isUpdating2) Log.i(TAG, "::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");

		else {
			isUpdating2=true;

			showSpinner(true);
			// Only posts when both the handler and the progress bar exist. It sets the bar to 1 on
			// the UI thread.
			if(mHandler!= null && actvitySpinner != null) mHandler.post(new Runnable() {
				public void run() {
					actvitySpinner.setProgress(1);
					actvitySpinner.invalidate();
				}
			});
			new Thread(new Runnable() { 
				public void run() {

					try {	
						Message msg = new Message();
						msg.what = 18888;
						msg.arg1 = 4;
						msg.obj = getText(R.string.info_updating_dms);
						mHandler.sendMessage(msg);

						TwitterApiPlus.getInstance().UpdateAllDirectMessages(UberSocialActivity.application.getPrefs().getLastDirectMessageCheck(TwitterApiPlus.getDB(DirectMessagesThreads.this)));


						mHandler.post(new Runnable() {
							public void run() {
								// The empty view switches from "loading" to "no direct messages"
								// only after a fetch succeeds. Until then an empty list reads as
								// loading.
								TextView text = (TextView)findViewById(R.id.empty);
							    text.setText(R.string.no_direct_messages);
							    
								showTweets(true);
								((PullToRefreshListView) DirectMessagesThreads.this.getListView()).onRefreshComplete();
							}
						});

						
						

						if(UberSocialActivity.application.getPrefs().isEnableAutocomplete() && UberSocialActivity.application.getPrefs().isUpdateFollowers(TwitterApiPlus.getDB(DirectMessagesThreads.this))){
							
							msg = new Message();
							msg.what = 18888;
							msg.arg1 = 1;
							msg.obj = getText(R.string.updating_list_of_followers);
							mHandler.sendMessage(msg);
							
							
							mHandler.post(new Runnable() {
								public void run() {
									// The task is started from a posted runnable, because an
									// AsyncTask must be executed on the UI thread.
									new UpdateFollowersTask().execute(uiInteractionListener, new TaskParams[]{new TaskParams(application)});
								}
							});
						}
						else
							Log.i(TAG, "Autocomplete disabled");
						

						
						mHandler.post(new Runnable() {
							public void run() {

								showSpinner(false);
							}
						});
					} catch (TwitterException e) {
						// The recoverable flag returned here is ignored. The refresh ends, and the
						// busy flag is still cleared below.
						handleTwitterException_is_recoverable(e, 1);
					}



					isUpdating2=false;


				}
			}).start();

		}
	}


	/**
	 * Does nothing if the entry box is absent. Showing it hides the live preview, focuses the
	 * message field and opens the soft keyboard unless isKeyBoardOpen is set. Hiding it closes the
	 * keyboard through the message field's window token, so textMessage must already be assigned.
	 */
	public void showTweetBox(boolean visible){

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		View tb =this.findViewById(R.id.tweetentrybox);
		if(tb != null)
			if(visible){
				
				showLivePreviewWindow(false);
				tb.setVisibility(View.VISIBLE);
				textMessage.requestFocus();
				if(!this.isKeyBoardOpen) imm.showSoftInput(textMessage,0, null);
			
				
			} 
			else{
				tb.setVisibility(View.GONE);
				IBinder mBinder = textMessage.getWindowToken();
			imm.hideSoftInputFromWindow(mBinder, 0);
			}
	}

	/**
	 * Binds the compose widgets. In the message field, Enter sends unless disabled. In the
	 * recipient field, Enter moves focus to the message. With autocomplete on, the "@" key opens
	 * the autocomplete dialog and the recipient field gets a FollowersAdapter.
	 */
	protected void assignActionButtons()
	{

		textMessage = (MyEditText) findViewById(R.id.updateText);
		textMessage.setCharCounterText(version_view);
		
		textMessage.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				Log.i(TAG, "textMessage "+keyCode);
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if(event.getAction() == KeyEvent.ACTION_DOWN && !application.getPrefs().isDisableSendOnEnter()) 	sendTweet(accountSpinnerView.getSelectedAccount());
					handled = true;
				}


				return handled;

			}
		});

		textRecipient = (AutoCompleteTextView)findViewById(R.id.recipient); 

		if(application.getPrefs().isEnableAutocomplete())
		{
			textMessage.setATKeyListener(new MyEditText.OnATButtonListener() {
				@Override
				public void buttonPress(String at) {
					myShowDialog(DIALOG_AUTOCOMPLETE_REPLY);
				}
			});
		}



		  if(application.getPrefs().isEnableAutocomplete()){
			  final FollowersAdapter followersAdapter = new FollowersAdapter(this, accountSpinnerView, application.getPrefs());
			  textRecipient.setAdapter(followersAdapter);
			  textRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView parent, View v, int position, long id) { 

					current_user = (User) followersAdapter.getItem(position);
				}
			});
			  
			  textRecipient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The chosen follower is dropped on focus loss only if the text no longer
					// equals its screen name. For example, picking "ann" and then editing to
					// "anna" clears it.
					if(!hasFocus && current_user != null && !current_user.getScreenName().equals(textRecipient.getText().toString())){
						current_user = null;
					}
					
				}
			});
			  
		  }
		
		textRecipient.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					textMessage.requestFocus();
					return true;
				}
				// Reached for every key except Enter, on both down and up. Typing therefore drops
				// any picked follower, so the typed text becomes the recipient.
				current_user = null;
				return false;
			}
		});



		ImageButton button1 = (ImageButton)findViewById(R.id.update);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				sendTweet(accountSpinnerView.getSelectedAccount());
			}
		});

		ImageButton shortenButton = (ImageButton)findViewById(R.id.shorten);
		shortenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getBaseContext(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();

				// The shortening task gets the message field itself plus the URL service and
				// credentials from preferences, and runs asynchronously.
				ShortenLinks.ShortenTweetParams myTask = ShortenLinks.getInstance(DirectMessagesThreads.this, application.getPrefs().getUrlService(), textMessage, application.getPrefs().getBitLyUsername(), application.getPrefs().getBitLyPassword());
				new ShortenLinks.ShortenLinksTask().execute(new ShortenLinks.ShortenTweetParams[]{myTask});
			}
		});

	}

	/**
	 * Appends without adding a separator. Callers in onActivityResult add their own trailing
	 * space.
	 */
	public void addTweetText(String tweet){

		textMessage.setText(textMessage.getText()+tweet);		
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		Log.i(TAG, "TwidroydActivity.onActivityResult: " + requestCode+" / "+resultCode);

		// Only request code 84 is handled here. A non-OK result returns before the superclass sees
		// it.
		if(requestCode==84){
			if (resultCode != Activity.RESULT_OK) {

				return;
			}

			// Location extras set postLocation and the coordinates that sendDeferred later passes
			// along. A place id sets postLocation as well.
			if(data.hasExtra("latitude") && data.hasExtra("longitude")){

				postLocation = true; 
				current_latitude = data.getDoubleExtra("latitude", 0); 

				current_longitude = data.getDoubleExtra("longitude", 0); 
				Toast.makeText(this, R.string.info_location_added_to_tweet, Toast.LENGTH_LONG).show();
			}
			if(data.hasExtra("place_id")){
				postLocation = true; 
				current_place_id = data.getLongExtra("place_id", 0L);
			}
			try { 
				Uri returnUri = data.getData();
				// Title, subject and text extras are appended in that order, each followed by a
				// space.
				if(data.hasExtra(Intent.EXTRA_TITLE))  this.addTweetText(data.getStringExtra(Intent.EXTRA_TITLE) +" ");
				if(data.hasExtra(Intent.EXTRA_SUBJECT))  this.addTweetText(data.getStringExtra(Intent.EXTRA_SUBJECT)+" ");  

				if(data.hasExtra(Intent.EXTRA_TEXT))  this.addTweetText(data.getStringExtra(Intent.EXTRA_TEXT) +" "); 
				// Scheme "http" appends the URI and returns without calling super. "content"
				// starts an upload. Any other scheme, such as "https", matches neither branch. A
				// null URI throws here, and the catch below ignores it.
				if(returnUri.getScheme().equals("http")) {
					this.addTweetText(returnUri.toString());
					return;
				} 
				else if(returnUri.getScheme().equals("content")) { 

					this.uploadImage(accountSpinnerView.getSelectedAccount(), returnUri.toString(),"");
					textMessage.requestFocus();
				} 
			}
			catch(Exception e) {

			}

		}
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivity Result called");


	}



	/**
	 * Only stores the path. The hasphoto argument is not read.
	 */
	@Deprecated
	protected void setHasPhoto(String sdcardpath, boolean hasphoto) {

		photoFilename = sdcardpath;
		return;
	}

	/**
	 * If the selected account is not a Twitter account, the default Twitter account from the
	 * database is used instead. If there is none, an error dialog is shown and nothing is
	 * uploaded. The provider is then chosen from preferences, video or photo, and the progress
	 * dialog is shown before the upload starts.
	 */
	@Deprecated
	public void uploadImage(final TwitterAccount selected_account, final String photoFilename, final String caption)
	{
		
		TwitterApiPlus.getInstance().getTwitterApi().setAccount(selected_account);
		TwitterAccount upload_account_candidate = selected_account;


				
		

		if(!TwitterApiPlus.getInstance().getTwitterApi().getAcount().isTwitter()){
			Log.i(TAG, "Current account is no twitter account");
			TwitterAccount acc = TwitterAccount.getDefaultTwitterAccount(TwitterApiPlus.getDB(getBaseContext()));

			if(acc == null ){
				Log.i(TAG, getText(R.string.twitter_account_needed).toString());
				this.popupMessage = getText(R.string.twitter_account_needed).toString();
				myShowDialog(DIALOG_ERROR);
				return;
			}
			else{
				Log.i(TAG, "Using existing Twitter Account");
				TwitterApiPlus.getInstance().getTwitterApi().setAccount(acc);
				upload_account_candidate = acc;
			}

		}

		// A final copy, so the listener and the worker thread can capture the account actually
		// used.
		final TwitterAccount upload_account = upload_account_candidate;

		if(YFrogVideo.isVideo(photoFilename)){

			Log.i(TAG, "Video found");
			photoapi = YFrogVideo.getInstance(upload_account, application.getPrefs().getStringPref("video_provider", "yfrogvideo"));
		}
		else{ 
			Log.i(TAG, "photo provider: "+application.getPrefs().getStringPref("image_provider3", "mypictme"));

			photoapi = PhotoProvider.getInstance(upload_account, application.getPrefs().getStringPref("image_provider3", "mypictme"), application.getPrefs().getImageQuality(this));
		}

		// The service name becomes the progress dialog's title. It is set before the dialog is
		// requested, since onCreateDialog reads customDialogTitle.
		customDialogTitle = photoapi.getServiceName();

		myShowDialog(DIALOG_PHOTO_PROGRESS);

		// The callbacks drive the progress dialog. On completion, the URL is appended after a
		// space and the compose box is reopened. An error shows the provider error dialog and
		// dismisses progress.
		final PhotoProvider.OnPhotoUploadListener listener = new PhotoProvider.OnPhotoUploadListener(getBaseContext()) { 
			@Override
			public void onError(String errResid, Exception e) { 

				myShowDialog(DIALOG_PHOTROID_ERROR); 
				DirectMessagesThreads.this.mProgressDialog.dismiss(); 
				is_sending=false;
			}

			@Override 
			public void onPhotoUploadComplete(String photoUrl) { 
				textMessage.setText(textMessage.getText()+" "+ photoUrl); 
				showTweetBox(true);
				mProgressDialog.dismiss(); 
			}

			@Override public void onProgress(int progress) { 
				Log.i(TAG, "Upload progress: "+progress); 
				mProgressDialog.setProgress(progress); 
			}
		};
		
		// This uses mProgressDialog as created by onCreateDialog for the progress id, so it relies
		// on myShowDialog having created it. Cancelling marks the listener as cancelled.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				
				Log.i(TAG, "Dialog Cancel Pressed");
				listener.setCancelled();
				
			}
		});
		// Providers that need the front end are called on the current thread, and their result
		// arrives only through the listener. Others run on a worker thread, and their returned URL
		// is used directly.
		if(photoapi.requireFrontendTask()){
			try {
				// OAuth accounts pass signature headers from the API, in XML form when the
				// provider asks for it. Other accounts pass null.
				if(upload_account.isOAUTH())	photoapi.uploadPhoto(upload_account, photoFilename, this, application.getPrefs(), mHandler, caption, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(upload_account, photoapi.needXMLSignature()), listener);
				else photoapi.uploadPhoto(upload_account, photoFilename, this, application.getPrefs(), mHandler, caption, null, listener);
			} catch (TwitterException | IOException e) {
				e.printStackTrace();
				popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
				mProgressDialog.dismiss();
				myShowDialog(DIALOG_PHOTROID_ERROR);
			}

		}
		else{

			mProgressDialog.setProgress(0); 
			new Thread( new Runnable(){ 
				public void run() { 
					try { 
						if(upload_account.isOAUTH()) DirectMessagesThreads.this.uploaded_photo_url = photoapi.uploadPhoto(upload_account, photoFilename, DirectMessagesThreads.this, application.getPrefs(), mHandler, caption, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(upload_account, photoapi.needXMLSignature()), listener); 
						else DirectMessagesThreads.this.uploaded_photo_url = photoapi.uploadPhoto(upload_account, photoFilename, DirectMessagesThreads.this, application.getPrefs(), mHandler, caption, null, listener);
						is_sending=false;

						// A null return appends nothing. A URL turns text "look" into "look <url>"
						// on the UI thread, then clears the stored path.
						if( DirectMessagesThreads.this.uploaded_photo_url != null) {
							mHandler.post( new Runnable(){
								public void run() {
									textMessage.setText(textMessage.getText()+" "+DirectMessagesThreads.this.uploaded_photo_url);
									DirectMessagesThreads.this.setHasPhoto(null,false);

									Toast.makeText(DirectMessagesThreads.this, DirectMessagesThreads.this.getText(R.string.photo_uploaded), Toast.LENGTH_LONG).show();

								}
							}); 
						} 
					} catch (TwitterException e) { 
						Log.i(TAG, ": " + e.toString()); 
						popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
						e.printStackTrace(); 
						mHandler.post(new Runnable(){ 
							public void run() { myShowDialog(DIALOG_PHOTROID_ERROR); 
							is_sending=false;
							} 
						});   
					} catch (SocketTimeoutException e) {

						Log.i(TAG, ": " + e.toString());
						e.printStackTrace();
						popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
						mHandler.post(new Runnable(){
							public void run() { 
								myShowDialog(DIALOG_PHOTROID_ERROR); 
								is_sending=false;
							}
						});

					}catch (IOException e) {
						Log.i(TAG, ": " + e.toString());
						e.printStackTrace();
						popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
						mHandler.post(new Runnable(){
							public void run() {
								myShowDialog(DIALOG_PHOTROID_ERROR); 
								is_sending=false;
							}
						});
					} 

					// Posted after every outcome, so the spinner and progress dialog close even
					// after an error dialog was posted.
					mHandler.post( new Runnable() { 
						public void run() { 
							showSpinner(false);
							mProgressDialog.dismiss();
							is_sending=false;
						} 
					});


					// The analytics event is recorded after each worker upload attempt, success or
					// failure, with the provider's service name.
					FlurryAgent.onEvent("attach", HttpTransport.asMap("service", DirectMessagesThreads.this.photoapi.getServiceName())); 
				} 
			} ).start();
		} 
	}

	
	/**
	 * Supplies follower suggestions to the recipient field. Items live in filter.followers, which
	 * the filter replaces on each publish, and every filter query is scoped to the account
	 * currently selected in the spinner.
	 */
	public static class FollowersAdapter extends BaseAdapter implements ListAdapter, Filterable 
	{

		private Context mContext;
		AccountSpinner accountSpinner;
		UberSocialPreferences prefs;
		FollowersFilter filter;
		

		public FollowersAdapter(Context c, AccountSpinner accountSpinner, UberSocialPreferences prefs) {
			mContext = c;
			this.accountSpinner = accountSpinner;
			this.prefs = prefs;
			this.filter = new FollowersFilter();
		}

		public class  FollowersFilter extends Filter{
			/**
			 * The list the adapter reads. It is replaced only in publishResults, which Filter runs
			 * on the UI thread.
			 */
			ArrayList<User> followers = new ArrayList<User>(); 

		    @Override
		    protected FilterResults performFiltering(CharSequence constraint) {
		        FilterResults filterResults = new FilterResults();
		        if (constraint != null) {
		        	 
		        	ArrayList<User> followers = new ArrayList<User>();

		        	// The search text is placed inside a quoted SQL literal, so single quotes
		        	// become spaces. For example, "o'neil" is searched as "o neil".
		        	final String search = constraint.toString().replaceAll("'", " ");
		        	followers.clear();
				    // Prefix match on screen name or display name for the current account, sorted
				    // by name.
				    Cursor cu = TwitterApiPlus.getDB(mContext).query("followers",
						new String[]{"_id", "name", "screenname", "location", "profileimageurl", "url", "lastupdate", "dirty"}, 
						"(screenname LIKE '"+search+"%'"+" or name LIKE '"+search+"%')"+" and account="+accountSpinner.getCurrentAccountId(), null, null, null, "name asc"); 

				int count = cu.getCount();
				cu.moveToFirst();
				for(int i=0; i<count;i++) {
		// Columns 0 to 6 map in order to the constructor arguments; both flags are false.
		User user = new User(cu.getInt(0),cu.getString(1),cu.getString(2),cu.getString(3),cu.getString(4),cu.getString(5),cu.getString(6), false,false);
					followers.add(user);
					cu.moveToNext();
				}
				cu.close();

		            filterResults.values = followers;
		            filterResults.count = followers.size();
		        }
		        return filterResults;
		    }

		    @Override
		    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
		        if (filterResults != null && filterResults.values != null) {
		          followers = ((ArrayList<User>) filterResults.values);
		        } else {
		        	followers = new ArrayList<User>();
		        }
		        notifyDataSetChanged();
		    }
		}

		
		
		public int getCount() {
			return filter.followers.size();
		}

		public Object getItem(int position) {
			return filter.followers.get(position);
		}

		public long getItemId(int position) {
			return filter.followers.get(position).getId();
		}

		/**
		 * convertView is ignored, and each row gets a new TextView. It shows the real name or the
		 * screen name depending on the preference. Errors are logged, and a blank row is returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = new TextView(mContext);
			v.setPadding(5, 15, 5, 5);
			v.setHeight(50);
			v.setTextSize(16);
			v.setTextColor(mContext.getResources().getColor(R.color.listview_background));


			try {
				User user = (User) getItem(position);
				v.setText(UberSocialActivity.application.getPrefs().isEnableRealNames()? user.name:user.screenName);
			} catch (Exception e) {
				Log.i("FollowersAdapter", "::getView Autocomplete error: "+e);
			}
			return v;
		}

		public Filter getFilter() {
			return filter;
		}
	}

	/**
	 * Nothing here depends on the theme, so a runtime theme change needs no handling.
	 */
	@Override
	 public void onNewThemeLoadedDuringRuntime() {
		 
	 }

}
