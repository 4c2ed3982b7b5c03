/*
 * Lets the user send a direct message from the selected account to one recipient, prefilled from
 * the launching intent's MESSAGE and TO extras. Typed text overrides those extras. The send
 * button, the enter key or a SILENTSEND extra in onResume all call SendDirectMessage. That method
 * checks the recipient and message, sets is_sending, and sends through TwitterApiWrapper on a
 * worker thread. Results come back to the UI thread through mHandler, which hides the spinner,
 * clears is_sending, and either finishes with a toast or shows the DIALOG_ERROR popup built from
 * popupMessage.
 */
package com.galvibex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;

public class SendDirect extends Activity  {

	ProgressBar actvitySpinner;
	EditText textMessage;
	AutoCompleteTextView textRecipient;
	AccountSpinner accountSpinner;
	
	/**
	 * Guards against a second send while a worker thread is running; it is set before the thread
	 * starts and cleared only in callbacks posted to mHandler, or when the message is too short.
	 */
	private boolean is_sending=false;

	/**
	 * SendDirectMessage starts the network thread only while this is false; the key listener
	 * clears it whenever the text is under 3 characters.
	 */
	private boolean hasPhoto = false;

	/** Twitter API Wrapper */
	TwitterApiWrapper twitterApi;

	GalvibexPreferences prefs;
	static final String TAG = "com.galvibex.sendDirect";

	/** Handler to use to leverage threading */
	public Handler mHandler;

	TextView version_view;


	/**
	 * recipient_name, message and popupMessage are written on the worker thread or in
	 * SendDirectMessage and read later on the UI thread when the dialog is built or shown.
	 */
	String recipient_name;
	String message = "";
	String popupMessage = "Twitter connection failed";



	/**
	 * Ids passed to myShowDialog; onCreateDialog maps each one to a dialog, and unknown ids yield
	 * null.
	 */
	final static int DIALOG_ERROR = 1;
	final static int DIALOG_PHOTO_PROGRESS = 2;
	final static int DIALOG_PHOTROID_ERROR = 3;
	final static int DIALOG_UPDATE_PROGRESS = 4;
	final static int DIALOG_SETUP_ERROR = 5;

	TwitterApiWrapper.User current_user = null;

	/**
	 * Progress screen when uploading pic
	 */
	ProgressDialog mProgressDialog;

	/**
	 * Kept so that onResume and SendDirectMessage can reread the extras after onCreate.
	 */
	Intent intent;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		intent = getIntent();

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.senddirect);


		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.senddirect_title);

		mHandler = new Handler();
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		actvitySpinner.setVisibility(View.INVISIBLE);
		textRecipient = (AutoCompleteTextView) findViewById(R.id.recipient);
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);

		textMessage = (EditText) findViewById(R.id.updateText);
		textMessage.setGravity(Gravity.TOP);
		// Enforces the length limit, updates the remaining-character label and sends on enter; the
		// count uses the text as it stands when the listener runs.
		textMessage.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			int count;
				// At 141 characters, every key except delete returns true, so further typing is
				// swallowed until the text is shortened.
				if (textMessage.getText().toString().length() > 140 && keyCode != KeyEvent.KEYCODE_DEL) {
					// Message too long: consume every key but delete
					return true;
				}
				if (textMessage.getText().toString().length() < 3) {
					hasPhoto = false;
				}
				if (keyCode != KeyEvent.KEYCODE_ENTER) {
					// Remaining characters are 139 minus the current length, e.g. 20 characters
					// shows "119 chars left".
					count = new Integer(139-textMessage.getText().toString().length());
					version_view.setText(count+" chars left");
					return false;
				

				} else {
					// If user submits with enter, submit
					if (event.getAction() == KeyEvent.ACTION_DOWN && !prefs.isDisableSendOnEnter()) {
						SendDirectMessage();
					}
					return true;
				}

			}

		});

		version_view = (TextView) findViewById(R.id.statusmessage);

		// Prefills the message from the MESSAGE extra; any failure is ignored so the screen still
		// opens.
		try {
			textMessage.setText(intent.getStringExtra("com.galvibex.extra.MESSAGE"));
			int count;
			count = new Integer(139-textMessage.getText().toString().length());
			version_view.setText(count+" chars left");
		} catch (Exception e) {

		}

		// Recomputes the counter even if the prefill above failed, so an empty field shows "139
		// chars left".
		try {
			int count;
			count = new Integer(139-textMessage.getText().toString().length());
			version_view.setText(count+" chars left");
		} catch (Exception e) {

		}


		try {
			// Prefills the recipient field from the TO extra; SendDirectMessage prefers the field
			// text over the extra.
			textRecipient.setText(intent.getStringExtra("com.galvibex.extra.TO"));

		} catch (Exception e) {

		}
		textMessage.requestFocus();
		Button checkButton = (Button) findViewById(R.id.send);
		checkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SendDirectMessage();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}	

		});


		// Get and configure preferences

		prefs = new GalvibexPreferences(this);

		// Default failure text for the error dialog; it is replaced below when the selected
		// account lacks credentials.
		popupMessage = accountSpinner.getSelectedAccount().serviceName() + getText(R.string.alert_connection_failed);

		// Without credentials the setup dialog is shown, and its OK button finishes the activity.
		if (!accountSpinner.getSelectedAccount().has_credentials()) {
			popupMessage = "Twidroyd not set-up properly. Please start Galvibex and enter your Twitter account info";
			myShowDialog(DIALOG_SETUP_ERROR);
		}
	}

	public void onResume() {
		super.onResume();
		// A silent send starts the send and finishes at once; the worker thread keeps running and
		// reports through mHandler afterwards.
		if (intent.getBooleanExtra("com.galvibex.extra.SILENTSEND",false)){
			is_sending=false; 	// just in case
			Log.i(TAG, "Sending in Background");
			SendDirectMessage();
			finish();	

		}
	}


	protected void onDestroy() {		
		super.onDestroy();
	}


	public void SendDirectMessage() {

		try {
			// The recipient comes from the TO extra unless the recipient field has text, which
			// wins.
			recipient_name = intent.getStringExtra("com.galvibex.extra.TO");
		} catch (Exception e) {
			Log.i(TAG, "Recipient "+recipient_name);	
		}
		
		// If added recipient by hand, override
		if (textRecipient.getText().toString().length() > 0) {
			recipient_name=textRecipient.getText().toString();
		}
		// With no recipient, the status line turns red and a toast appears; nothing is sent and
		// is_sending is left unchanged.
		if (recipient_name == null || recipient_name.length()==0) {
			version_view.setText(R.string.send_direct_recipient_needed);
			version_view.setTextColor(getResources().getColor(R.color.solid_red));
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getWindow().getContext(), R.string.send_direct_recipient_info_not_set, Toast.LENGTH_SHORT).show();
				}
			});
		}
		else {
			// Continue and Send Direct
			Log.i(TAG,"Final Recipient "+recipient_name);
			// If already sending, don't start again
			if (!is_sending) {
				// Set before any work so repeated enter presses or clicks cannot start parallel
				// sends.
				is_sending=true;

				final TwitterAccount account = this.accountSpinner.getSelectedAccount();
				// A new wrapper is built for each send, bound to the account selected at this
				// moment.
				twitterApi = new TwitterApiWrapper(account);
				
				
				try {
					message = intent.getStringExtra("com.galvibex.extra.MESSAGE");
				} catch (Exception e) {
				}
				Log.i(TAG, "Message"+message);

				// Field text overrides the MESSAGE extra; a null or one-character message skips
				// sending.
				if (textMessage.getText().toString().length() > 0) {
					message=textMessage.getText().toString();
				}

				// Only proceed if we have a message
				if (message != null && message.length()>1) {

					showSpinner(true);
					version_view.setText(R.string.send_direct_info_sending);

					try {
						if (!hasPhoto) {
							// The network call runs off the UI thread; every UI change from here
							// is posted to mHandler.
							new Thread(new Runnable() {
								public void run() {
									try {
										twitterApi.sendMessage(account, recipient_name, message);
										// On success the UI thread clears the text, resets the
										// guard, finishes and shows a confirmation toast.
										mHandler.post(new Runnable() {
											public void run() {
												textMessage.setText("");
												is_sending=false;
												showSpinner(false);	
												finish();
												Toast.makeText(getWindow().getContext(), getText(R.string.dm_message_sent), Toast.LENGTH_SHORT).show();
												return;
											}
										});

									} catch (TwitterException e) {
										try {
											Log.i(TAG,"update message throws twitterexception: " + e.toString());
											// popupMessage is set on the worker thread before the
											// dialog is posted, so onPrepareDialog picks up the
											// new text.
											popupMessage = accountSpinner.getSelectedAccount().serviceName()+" " + getText(R.string.alert_connection_failed)+".";
											// unknown recipient
											if( e.getReason()== 3){
												popupMessage = getText(R.string.send_direct_error_unknown_recipient).toString();
											}
											
											Log.i(TAG,"Exception: "+e.getReason());
											mHandler.post(new Runnable() {
												public void run() {
													showSpinner(false);
													version_view.setText("");
													myShowDialog(DIALOG_ERROR);
													is_sending = false;
												}
											});


										} catch (TwitterException e2) {
											Log.i(TAG,": " + e2.toString());
											if( e2.getReason()== 3){
												popupMessage = getText(R.string.send_direct_error_unknown_recipient).toString();
											}

											e2.printStackTrace();
											mHandler.post(new Runnable() {
												public void run() {
													myShowDialog(DIALOG_ERROR);
													is_sending = false;
												}
											});
										}

									}

									// Posted after either outcome, so the spinner and status line
									// are always cleared and is_sending reset once the thread
									// ends.
									mHandler.post(new Runnable() {
										public void run() {
											showSpinner(false);
												version_view.setText("");
												is_sending = false;
										}
									});

								}
							}).start();
						}

					} catch (TwitterException e1) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(getWindow().getContext(), R.string.send_direct_error_direct_message_failed, Toast.LENGTH_SHORT).show();
							}
						});
					}



				} else {
					// No send was started, so the guard is released here or later sends would be
					// blocked.
					is_sending = false;
				}

			}

		}
	}

	/**
	 * Called once per id by showDialog; the dialog is then reused, which is why onPrepareDialog
	 * refreshes the error text.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {

		case DIALOG_PHOTROID_ERROR:
			// This is the popup for when the photo service can't be reached
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle("Phodroid Error").setMessage("Can't connect to photos.example").setPositiveButton(
			 R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
			break;

		case DIALOG_ERROR:
			// This is the popup for when sending fails
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(accountSpinner.getSelectedAccount().serviceName()).setMessage(popupMessage).setPositiveButton(
					R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;
		// The setup error text is fixed when the dialog is first built; OK closes the activity
		// since sending cannot work.
		case DIALOG_SETUP_ERROR:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(accountSpinner.getSelectedAccount().serviceName()).setMessage(popupMessage).setPositiveButton(
					R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).create();
			break;
		// The progress bar is indeterminate, so the max of 100 and progress of 1 are not shown
		// until that flag is cleared.
		case DIALOG_PHOTO_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(getText(R.string.info_uploading));

			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(1);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setButton2(getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			dialog = mProgressDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Reapplies the latest popupMessage each time the cached error dialog is shown, e.g. an
		// unknown-recipient message after a generic one.
		if (id == DIALOG_ERROR) {
			((AlertDialog) dialog).setMessage(popupMessage);
		}
	}

	/**
	 * Show/hide the activity spinner at the top
	 * 
	 * @param visible
	 *            true means spinner is visible, false means not
	 */
	public void showSpinner(boolean visible) {
		// Toggles both the window progress bar and the title spinner; any exception is swallowed
		// so callbacks posted to mHandler still reset state.
		try {
			if (visible) {
				this.setProgressBarVisibility(true);
				actvitySpinner.setVisibility(View.VISIBLE);
			} else {
				this.setProgressBarVisibility(false);
				actvitySpinner.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Wraps showDialog so a failure is only logged instead of propagating into the posted
	 * callbacks.
	 */
	public void myShowDialog(int i){
		try {
			showDialog(i);
		} catch (Exception e) {
			Log.i(TAG, "Show dialog failed "+i);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();		
		// Starts an analytics session that onStop ends, so the two calls stay paired with the
		// activity's visible lifetime.
		FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);		 
	}

	@Override
	public void onStop()   {
		super.onStop();
		FlurryAgent.onEndSession(this);		 
	}
}
