/*
 * A compose screen for status updates: onCreate fills the text box from launch extras, a galvibex:
 * or twitter: URI query, or a shared stream, and sendTweet posts the text on a worker thread
 * through the shared TwitterApiPlus from getCachedApi. Worker threads report back by posting
 * runnables to mHandler, which was created on the UI thread, so text, spinner and dialog changes
 * happen there. Photos and videos come from a plugin chooser, the camera or a share. uploadImage
 * sends them through a PhotoProvider or YFrogVideo, sometimes after a caption dialog, and appends
 * the returned URL to the text. Dialogs are built once per id in onCreateDialog from shared fields
 * such as popupMessage and recoverable_error, so those fields must be set before the first
 * showing. Static helpers at the end size filter previews, read video frames and model an attached
 * medium.
 */
package com.galvibex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvibex.image.PhotoProvider;
import com.galvibex.misc.HttpTransport;
import com.galvibex.misc.ShortenLinks;
import com.galvibex.misc.TwitlongerApi;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.MyEditText;
import com.galvibex.video.YFrogVideo;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Between onStart and onStop it holds an analytics session, and all of its UI work goes through
 * the fields below, which both the UI thread and worker threads read.
 */
public class SendTweet extends Activity {

	static final String TAG = "com.galvibex.sendTweet";
	
	// constants
	static final int DIALOG_ERROR = 1;
	/**
	 * Dialog ids passed to myShowDialog and switched on in onCreateDialog; each id builds one kind
	 * of dialog, which showDialog then reuses on later showings.
	 */
	static final int DIALOG_PHOTO_PROGRESS = 2;
	static final int DIALOG_PHOTROID_ERROR = 3;
	static final int DIALOG_UPDATE_PROGRESS = 4;
	static final int DIALOG_SETUP_ERROR = 5;

	/**
	 * More dialog ids for the same switch; the caption dialog uses the literal id 379 rather than
	 * a named constant.
	 */
	static final int DIALOG_AUTOCOMPLETE_REPLY = 372;
	static final int DIALOG_ERROR_SENDING = 375;
	static final int DIALOG_SHORT_WITH_TWITLONGER = 390;


	/**
	 * Request code shared by startcamera and startvideocamera, so onActivityResult handles photo
	 * and video capture in one branch that reads mPhotoVideoUri.
	 */
	static final int ACTIVITY_GET_PICTURE = 7;

	/**
	 * Set when the long-text shortening task finishes; after the next successful send it is linked
	 * to the new tweet's id through TwitlongerApi.set and then cleared.
	 */
	public String twitlonger_id = null;
	
	// objects and forms
	String photoFilename;
	/**
	 * Media store row created before a capture starts; the capture app writes into it, and
	 * onActivityResult uses its string form as the upload path because the result intent is not
	 * read for it.
	 */
	private Uri mPhotoVideoUri;

	/**
	 * Null until the photo progress dialog is first created in onCreateDialog; uploadImage,
	 * mHandler and the upload thread all reach the same instance through this field.
	 */
	ProgressDialog mProgressDialog;

	/**
	 * Static, so every instance of the activity shares one API object; getCachedApi creates it
	 * lazily, and uploadImage uses the field directly only after calling getCachedApi.
	 */
	static TwitterApiPlus capi = null;
	
	
	/**
	 * Service name of the current uploader; it is set before the progress dialog is shown so that
	 * onPrepareDialog can retitle a reused dialog.
	 */
	String customDialogTitle;
	// Application Preferences
	GalvibexPreferences prefs;

	/**
	 * Chosen anew on each upload, as either a video or a photo provider, and read again by the
	 * upload thread for its analytics event.
	 */
	PhotoProvider photoapi;

	/**
	 * Built on the UI thread in onCreate, so runnables posted from worker threads run there;
	 * messages carry upload progress in their what field.
	 */
	public Handler mHandler;
	/**
	 * True once coordinates or a place are known, from GPS, a plugin result or the EXTRA_PLACE_ID
	 * extra; it is passed along with every send.
	 */
	boolean postLocation = false;
	/**
	 * Guards against a second send or upload while one is running; every outcome path resets it on
	 * the UI thread.
	 */
	private boolean is_sending = false;
	
	/**
	 * Records whether a hardware keyboard is exposed, updated on each configuration change.
	 */
	boolean isKeyBoardOpen = false;
	private boolean recoverable_error = true; // whether a failed tweet may be saved to be sent later
	
	String short_url;

	/**
	 * The launch intent, cached once in onCreate.
	 */
	Intent intent;

	/**
	 * Message body used by the error dialogs; each failure path writes it just before asking for a
	 * dialog.
	 */
	String popupMessage = "Twitter connection failed";

	MyEditText textMessage;
	AccountSpinner accountSpinner;

	/**
	 * Shows the characters-left count and, during a send, a sending notice; it is cleared when a
	 * send ends.
	 */
	TextView version_view;

	/**
	 * Written on the upload thread and read in the runnable that thread posts, which appends it to
	 * the text.
	 */
	String uploaded_photo_url;
	/**
	 * Indeterminate spinner shown by showSpinner(true) during a send.
	 */
	ProgressBar actvitySpinner;

	// path of the image waiting for upload
	public String activity_result_upload_image_path;

	/**
	 * When a progress message's what reaches this value, the handler dismisses the progress dialog
	 * instead of setting its bar.
	 */
	int MAX_PROGRESS = 100;
	int mProgress = 0;
	/**
	 * Coordinates sent with the tweet when postLocation is true; they stay 0 until GPS or a plugin
	 * result fills them.
	 */
	double current_latitude;
	double current_longitude;

	/**
	 * 0 means no place; it is filled from the EXTRA_PLACE_ID extra or from a plugin's place_id
	 * extra.
	 */
	long current_place_id = 0L;

	// the status this one replies to (EXTRA_REPLY_STATUS_ID), -1 for none
	long reply_to_status_id = -1;

	
	// styles for marking the part of a tweet beyond 140 characters
	final ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(
            0xFFFF0000);
	
	/**
	 * Both span objects are reused on every call, and setting a span object that is already
	 * attached moves it, so marking the text again does not stack styles.
	 */
	final StyleSpan appWidgetBoldStyle = new StyleSpan(Typeface.BOLD);
	
	
	/**
	 * Asks for a caption and an account before uploading the medium at
	 * activity_result_upload_image_path; it is shown with dialog id 379, and every call site sets
	 * the path first.
	 */
	public class AccountCaptionDialog extends Dialog {

		EditText editText;
		LinearLayout buttonbox;
		AccountSpinner dialogAccountSpinner;

		public AccountCaptionDialog(Context context) {
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The layout supplies the caption field, the account spinner and the OK and Cancel
			// buttons looked up in onStart.
			setContentView(R.layout.dialog_upload_caption_and_account);
			setTitle(getText(R.string.dialog_label_caption));
		}

		@Override
		public void onStart() {
			// onStart runs on every showing of the reused dialog, so the caption is prefilled with
			// the current tweet text and the account list is refreshed each time.
			editText = (EditText) findViewById(R.id.caption);
			if (textMessage != null) {
				editText.setText(textMessage.getText());
			}
			dialogAccountSpinner = (AccountSpinner) findViewById(R.id.dialogAccountSpinner);
			dialogAccountSpinner.updateAccounts();
			// add click handlers
			Button buttonOk = (Button) findViewById(R.id.buttonOk);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The upload uses the account picked in this dialog, which may differ from the
					// main spinner's account; uploadImage may still swap in the default Twitter
					// account.
					uploadImage(dialogAccountSpinner
							.getSelectedAccount(),
							activity_result_upload_image_path, editText
									.getText().toString());
					// dismiss keeps the dialog for reuse, so the next showing goes through onStart
					// again rather than onCreate.
					dismiss();
				}
			});

			Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});

		}

	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle icicle) {
		// Setup runs in this order: preferences and layout, then text sources (extras, URI, share
		// stream), then the account checks that may end the activity or start an upload or a
		// silent send.
		super.onCreate(icicle);

		intent = getIntent();
		prefs = new GalvibexPreferences(this);

		// The window feature has to be requested before setContentView; the platform rejects it
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sendtweet);
		getWindow().setBackgroundDrawableResource(R.drawable.light_filled_box);

		// Upload progress arrives as msg.what: for example, 45 sets the bar to 45, and 100 or more
		// dismisses the dialog; if no progress dialog exists yet, the resulting exception is
		// logged.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				mProgress = msg.what;
				try {

					if (mProgress >= MAX_PROGRESS) {
						mProgressDialog.dismiss();
					} else {
						mProgressDialog.setProgress(mProgress);
					}
				} catch (Exception e) {
					Log
							.i(TAG,
									"TwidroydClient.onCreate mProgressHandler Exception: "
											+ e.toString());
				}
			}
		};

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		// The spinner stays hidden until sendTweet calls showSpinner(true).
		actvitySpinner.setVisibility(View.INVISIBLE);

		version_view = (TextView) findViewById(R.id.statusmessage);
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);

		textMessage = (MyEditText) findViewById(R.id.updateText);
		// The edit text writes its own characters-left note into version_view, set just below.
		textMessage.setAppendCharLeftText(true);
		textMessage.setBackgroundResource(R.drawable.sendtweet_input_box);

		// Only the header logo differs between the premium and free builds here.
		if (GalvibexCustomization.PREMIUM_ENABLE) {
			ImageView logo = (ImageView) findViewById(R.id.logo);
			logo.setImageResource(R.drawable.ui_head_pro);
		} else {
			ImageView logo = (ImageView) findViewById(R.id.logo);
			logo.setImageResource(R.drawable.ui_head_free);
		}

		textMessage.setGravity(Gravity.TOP);
		textMessage.setCharCounterText(version_view);
		
		
		// Both key listeners are installed only when autocomplete is on at creation; the @
		// listener checks the preference again on each press, while the # listener checks the
		// separate hashtag preference.
		if (prefs.isEnableAutocomplete()) {
            textMessage.setATKeyListener(new MyEditText.OnATButtonListener() {
                    @Override
                    public void buttonPress(String text) { 
                            if (prefs.isEnableAutocomplete()) { 
                                    myShowDialog(DIALOG_AUTOCOMPLETE_REPLY);
                            } 
                    } 
            });
		
            textMessage.setHashKeyListener(new MyEditText.OnHashButtonListener() {
		            @Override         
                	public void buttonPress(String text) { 
            			if (prefs.isEnableAutocompleteHashtags()) { 
            			    AutocompleteHashtagsDialog h =  new AutocompleteHashtagsDialog(SendTweet.this) 
            			    {
            					@Override
            					public void onRefreshClick() {}
            			    	@Override
            			    	public void onUserSelect(String screenName) {
            			    		// When the second-to-last character is '#', the last two
            			    		// characters are dropped before the selection is added; for
            			    		// example, "hi #x" becomes "hi " + selection + " ". Otherwise
            			    		// the selection and a space are appended.
            			    		if (textMessage.getText().length() > 1 && textMessage.getText().subSequence(textMessage.getText().length()-2, textMessage.getText().length()-1).toString().equals("#")) {
            			    			textMessage.setText(textMessage.getText().subSequence(0, textMessage.getText().length()-2) + screenName + " ");
            						}
            			    		else {
            			    			addTweetText(screenName+" ");
            			    		}
            					}	                      
	                        };

	                        if (textMessage.getText().length() > 1) {
                            	h.setText(textMessage.getText().subSequence(textMessage.getText().length()-2, textMessage.getText().length()).toString());
	    					}

	                        h.setText(text);
	                        h.show(); 
	                    }
	            }
	        });
		}
		
		try {
			// Each text source sits in its own try block, so a missing or bad extra only skips
			// that source and setup goes on.
			textMessage.setText(intent.getStringExtra("com.galvibex.extra.MESSAGE"));
		} catch (Exception ex) {

		}

		try {
			// Only the first extra present is used, in the order text, subject, quote; for
			// example, a quote of "hello" by bob becomes "RT @bob hello ".
			if (intent.hasExtra(android.content.Intent.EXTRA_TEXT)) {
				addTweetText(intent.getStringExtra(Intent.EXTRA_TEXT) + " ");
			}
			else if (intent.hasExtra(android.content.Intent.EXTRA_SUBJECT)) {
				addTweetText(intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT) + " ");
			}
			// a quote: the tweet is retweeted with a comment, as in the timeline's tweet box
			else if (intent.hasExtra("EXTRA_QUOTE_SCREENNAME")) {
				addTweetText("RT @" + intent.getStringExtra("EXTRA_QUOTE_SCREENNAME") + " " + intent.getStringExtra("EXTRA_QUOTE_TEXT") + " ");
			}
		} catch (Exception ex) {
		}

		try {
			// An intent addressed to e-mail recipients is refused with a toast and the activity is
			// finished.
			if (intent.getStringExtra(Intent.EXTRA_EMAIL) != null
					&& intent.getStringExtra(Intent.EXTRA_EMAIL).length() > 0) {
				Toast
						.makeText(
								this,
								"Twidroyd can not send messages to e-mail recipients.",
								Toast.LENGTH_LONG).show();
				finish();
			}
		} catch (Exception ex) {

		}


		// Set up click handlers
		ImageButton button = (ImageButton) findViewById(R.id.update);
		// The send button runs the same sendTweet path that a silent send uses.
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendTweet();
			}
		});
		
		ImageButton photoButton = (ImageButton) findViewById(R.id.photo);
		photoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Picking an attachment goes through the plugin chooser; its result comes back
				// under request code 84.
				startpluginchooser();
			}
		});

		ImageButton shortenButton = (ImageButton) findViewById(R.id.shorten);
		shortenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				shortenLinks();
			}
		});

		try {
			Uri uri = getIntent().getData();
			// A galvibex: or twitter: URI replaces any text set from extras above with its decoded
			// query; a URI without a scheme throws here, and the exception is caught and printed.
			if (uri != null
					&& (uri.getScheme().equals("galvibex") || uri.getScheme()
							.equals("twitter"))) {
				Log.i(TAG, "Twidroyd:// URI called: "
						+ URLDecoder.decode(uri.getQuery()));
				textMessage.setText(URLDecoder.decode(uri.getQuery()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		

		// The account list must be loaded before an account id can be selected or the selected
		// account read.
		accountSpinner.updateAccounts();
		// the extras of the screens that open this one for a reply, from an account or at a place
		reply_to_status_id = intent.getLongExtra("EXTRA_REPLY_STATUS_ID", -1);
		// Only positive ids are applied; the default of -1 leaves the spinner's own choice in
		// place.
		if (intent.getIntExtra("EXTRA_ACCOUNT_ID", -1) > 0) {
			accountSpinner.setAccountByAccountId(intent.getIntExtra("EXTRA_ACCOUNT_ID", -1));
		}
		// The place id arrives as an int extra and is widened into the long field; values of 0 or
		// less leave location off.
		if (intent.getIntExtra("EXTRA_PLACE_ID", -1) > 0) {
			postLocation = true;
			current_place_id = intent.getIntExtra("EXTRA_PLACE_ID", -1);
		}
		// Default error text, the selected account's service name followed by the
		// connection-failed string, used unless a later failure rewrites it.
		popupMessage = accountSpinner.getSelectedAccount().serviceName()
				+ getText(R.string.alert_connection_failed);

		// Without credentials, the setup error dialog is shown, and both its OK button and
		// cancelling it finish the activity.
		if (!accountSpinner.getSelectedAccount().has_credentials()) {
			popupMessage = getText(R.string.send_tweet_info_no_account)
					.toString();
			myShowDialog(DIALOG_SETUP_ERROR);
		} else { // Maybe the user started send Tweet from Gallery to upload the
					// image
			try {

				// If the intent has no extras or no stream, this line throws, the exception is
				// caught below, and no upload starts.
				photoFilename = intent.getExtras().get(Intent.EXTRA_STREAM).toString();
				Log.i(TAG, "URL: " + photoFilename);

				if ((photoFilename.contains("content://")
						|| photoFilename.contains("file://"))
						&& accountSpinner.getSelectedAccount().has_credentials()) {
					activity_result_upload_image_path = photoFilename;
					if (prefs.isEnableCaptionsForUploads()) {
						myShowDialog(379);
					}
					else {
						
						uploadImage(accountSpinner.getSelectedAccount(), photoFilename, null);
					}
					textMessage.requestFocus();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				// A silent send calls sendTweet and then finishes at once; the post itself runs on
				// sendTweet's thread, so finish() returns before it completes.
				if (intent.getBooleanExtra("com.galvibex.extra.SILENTSEND",
						false)) {
					Log.i(TAG, "Send Background");
					sendTweet();
					finish();
					return;
				}
			} catch (Exception ex) {
				Log.i(TAG, "Send Background failed: " + ex.toString());
			}

			// The counter is 140 minus the text length and can go negative: for example, 150
			// characters shows -10 followed by the chars-left text.
			version_view.setText(140
					- textMessage.getText().length() + " "+ getText(R.string.info_chars_left));
			// check if the tweet is too long
			if (textMessage.getText().toString().length() > 140) {
				markOversizedTweetRed(accountSpinner.getSelectedAccount());
			}
		}

	}

	
	
	/**
	 * Start chooser for galvibex plugins.
	 */
	void startpluginchooser() {
		
		// ACTION_GET_CONTENT with the app's own plugin MIME type, wrapped in a chooser so the user
		// picks which plugin answers; request code 84 routes the result in onActivityResult.
		Intent myIntent = new Intent(Intent.ACTION_GET_CONTENT);
		myIntent.setType("application/galvibex-plugin.get");
		startActivityForResult(Intent.createChooser(myIntent, null), 84);
	}
	
	
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Callers only call this when the text is longer than 140 characters, so the span range from
     * 140 to the end is never empty; for 150 characters it covers indexes 140 to 149.
     */
    public void markOversizedTweetRed(TwitterAccount account) {
    	// TODO: choose right length based on twitter/identi.ca etc
    	Spannable b = textMessage.getText();
    	
        b.setSpan(appWidgetBoldStyle, 140, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setSpan(appWidgfetforegroundColor, 140, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Setting the same editable again refreshes the field with the new spans.
        textMessage.setText(b);
    }

	/**
	 * Text over 140 characters is only marked, and may be offered to the long-text dialog; shorter
	 * text is posted on a worker thread, and the outcome comes back through mHandler.
	 */
	public void sendTweet() {
		TwitterAccount account = accountSpinner.getSelectedAccount();
        if (textMessage.getText().toString().length() > 140) {   
        	markOversizedTweetRed(account);
        	// The long-text offer appears only when the build enables it and the selected account
        	// is a Twitter account; otherwise nothing is sent and the text stays marked.
        	if (GalvibexCustomization.ENABLE_TWITLONGER && account.isTwitter()) {
                	myShowDialog(DIALOG_SHORT_WITH_TWITLONGER);
        	}
          }
        else {
        	
        	// The shared API object is pointed at the selected account before the thread starts,
        	// because other callers may switch it as well.
        	getCachedApi().getTwitterApi().setAccount(account);;
        	
        	// premium feature send deferred
        	recoverable_error = true;
        	
        	// At least two characters are required, and a send already in progress blocks another;
        	// in either case the tap does nothing visible.
        	if (textMessage.getText().toString().length() > 1 && is_sending == false)
        	{
        		// The flag is set on the UI thread before the thread starts, so a second tap
        		// arriving during startup is already blocked.
        		is_sending = true;
        		showSpinner (true);
        		version_view.setText(getText(R.string.info_sending));
	        	try {
	                new Thread(new Runnable() {
	                    public void run() {
	                            try {
	                               // The last known fix from the best enabled provider is used;
	                               // any failure, such as no provider or no known fix, is printed,
	                               // and the send goes on with whatever location state it already
	                               // had.
	                               if (prefs.isEnableGPS() == true) {
	                                    try {
	                                            LocationManager mlocManager=(LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);

	                                            Criteria criteria = new Criteria();

	                                            Location myLocation = mlocManager.getLastKnownLocation(
	                                                            mlocManager.getBestProvider( criteria, true));

	                                            current_latitude = myLocation.getLatitude();
	                                            current_longitude = myLocation.getLongitude();
	                                            postLocation = true;

	                                    }catch (Exception e){
	                                            e.printStackTrace();
	                                    }
	                            }

	                            // The text is read on the worker thread, so it is the text at the
	                            // moment the thread runs.
	                            String tweed_text =  textMessage.getText().toString(); 
	                            
	                            // A positive reply id turns the post into a reply; with the
	                            // default of -1, it is a plain status.
	                            TwitterApiWrapper.Tweet t = reply_to_status_id > 0
	                            		? getCachedApi().getTwitterApi().sendReply(account, tweed_text, reply_to_status_id, postLocation, current_latitude, current_longitude, current_place_id)
	                            		: getCachedApi().getTwitterApi().sendTweet(account, tweed_text, postLocation, current_latitude, current_longitude, current_place_id);
	                             
	                        	// On success, the UI thread clears the text, resets the flag,
	                        	// shows a toast and finishes the activity.
	                        	mHandler.post(new Runnable() { 
	                            	public void run()
	                            	{
	                            		textMessage.setText("");
	                            		is_sending = false;
	                            		try {
	                            			showSpinner(false);
	                            			Toast.makeText(getWindow().getContext(), getText(R.string.info_tweet_sent), Toast.LENGTH_SHORT).show();	                            		}
	                            		catch (Exception ex) { }
	                            		finish();
	                            	}
	                            });
	                        	// check is this tweet is a part of reply_group with twitlonger api. If it is, send the ID's of the message 
	                            if (twitlonger_id != null) { 
	                                try {
	                                    // A failure while linking the long text is only printed;
	                                    // the tweet itself has already been sent.
	                                    TwitlongerApi.set(TwitterApiWrapper.httpClient, twitlonger_id, t.id);
	                                } catch (Exception ex) {
	                                    ex.printStackTrace();

	                                }
	                                // Cleared so that a later send from this instance does not
	                                // link the same long text again.
	                                twitlonger_id = null;
	                            }

	                        } catch (TwitterException e) {                            	
	                            try {
	                            	// these failure reasons cannot be recovered by sending later
	                            	if (e.getReason() == 11 || e.getReason() == 13)
	                            	{
	                            		recoverable_error = false;
	                            	}
	                            	Log.i("SendTweet", "update message throws twitterexception: "+e.toString());
		                            // The message is rewritten before the dialog is requested, but
		                            // an error-sending dialog that was already created keeps the
		                            // message it was built with.
		                            popupMessage = accountSpinner.getSelectedAccount().serviceName() + " " + getText(R.string.alert_connection_failed) + ".";
		                            mHandler.post(new Runnable() {                              
		                    			public void run() {
				                            try{ 
		                    					showSpinner(false);  
		                    					version_view.setText("");
		                    					// Whether this dialog offers a send-later button
		                    					// depends on recoverable_error and the build flags
		                    					// at the moment the dialog is first created.
		                    					myShowDialog(DIALOG_ERROR_SENDING); 
		                    					is_sending = false;
				                            } 
				                            catch (Exception ex) { }
		                    			}
		                            });
		                           } catch (TwitterException e1) {
		                        	   // getReason can itself throw; in that case the error dialog
		                        	   // is still shown, and the flag is reset outside the try so
		                        	   // it always clears.
		                        	   Log.i("SendTweet", ": "+e1.toString());
		                               e1.printStackTrace();
		                               mHandler.post(new Runnable() {                              
		                    			public void run() {
		                    				try  { 
		                    					myShowDialog(DIALOG_ERROR_SENDING); 
		                    				} 
	                                        catch (Exception ex) { }  
		                    				is_sending = false;
		                    			}	                    		  
		                             });

		                       }    
	                    }
		                // Posted after every outcome; because the same handler runs runnables in
		                // order, it runs after the success or error runnable and resets the
		                // spinner, the status text and the flag once more.
		                mHandler.post(new Runnable() {
		                    public void run() {
	                            try  {	
		                    		showSpinner(false);
			                    	version_view.setText("");
	                            }                           
	                            catch (Exception ex) { }
	                            is_sending = false;
                            }
		                });
	                    }
	            }).start();  
	            
	        	} catch (TwitterException e) {
		        }
        	}
        }
	}
		
		
	public void shortenLinks() {
		
		// The toast is shown before the task runs, because the shortening runs asynchronously.
		Toast.makeText(getBaseContext(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();
		ShortenLinks.ShortenTweetParams myTask;
		
		// The service choice and shortener credentials come from preferences, and the task
		// receives textMessage itself as the view to work on.
		myTask = ShortenLinks.getInstance(this, prefs.getUrlService(), textMessage, prefs.getBitLyUsername(),prefs.getBitLyPassword());
		
		new ShortenLinks.ShortenLinksTask().execute(myTask);
	
	}
	

	/**
	 * showDialog calls this only the first time each id is shown and reuses the result afterwards,
	 * so a dialog keeps the message and buttons it was built with.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ERROR_SENDING:
			// The send-later variant is built only in premium builds with the outbox enabled, and
			// only when the failure that first triggered this dialog was recoverable.
			if (GalvibexCustomization.PREMIUM_ENABLE && GalvibexCustomization.ENABLE_OUTBOX && recoverable_error){
	            dialog = new AlertDialog.Builder(this).setIcon(
	                    R.drawable.alert_dialog_icon).setMessage(R.string.dialog_no_connection_error)
	                    .setTitle(getText(R.string.dialogtitle_error) + " " + getText(R.string.while_sending)).setPositiveButton(R.string.general_send_later,
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                                    // save tweet to twidroyd 
	                                    try {
	                                            // The text is cleared only if sendDeferred returns
	                                            // normally; an exception leaves the text in place
	                                            // and is ignored.
	                                            getCachedApi().sendDeferred(getBaseContext(), 0, accountSpinner.getCurrentAccountId(), textMessage.getText().toString(), postLocation,
	                                                current_latitude, current_longitude, null);
	                                            
	                                            textMessage.setText("");
	                                    }
	                                    catch(Exception ex) {
	                                    }
	                                    dialog.dismiss();
	                                }
	                            }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int whichButton) {
	                                            dialog.dismiss();
	                                    }
	                    }).create();
            }
            else {
   			 // Without send-later, the dialog just shows popupMessage, and its OK button closes
   			 // it.
   			 dialog = new AlertDialog.Builder(this).setIcon(
	                    R.drawable.alert_dialog_icon).setMessage(popupMessage)
	                    .setTitle(getText(R.string.dialogtitle) + " " + getText(R.string.while_sending)).setPositiveButton(R.string.alert_dialog_ok,
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                                }
	                            }).create(); 
            }
            break;
		case DIALOG_ERROR:
			 dialog = new AlertDialog.Builder(this).setIcon(
	                    R.drawable.alert_dialog_icon).setMessage(popupMessage)
	                    .setTitle(getText(R.string.dialogtitle)).setPositiveButton(R.string.alert_dialog_ok,
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                                }
	                            }).create();
	            break;
		case DIALOG_PHOTROID_ERROR:
			 // The title uses the image_provider2 preference, with "tweetphoto" as the fallback
			 // name when it is unset.
			 dialog = new AlertDialog.Builder(this).setIcon(
	                    R.drawable.alert_dialog_icon).setMessage(popupMessage)
	                    .setTitle(prefs.getStringPref("image_provider2", "tweetphoto") + " error").setPositiveButton(R.string.alert_dialog_ok,
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                                }
	                            }).create();
	            break;
		case DIALOG_SETUP_ERROR:
			 dialog = new AlertDialog.Builder(this).setIcon(
	                    R.drawable.alert_dialog_icon).setMessage(popupMessage)
	                    .setTitle(getText(R.string.dialogtitle)).setPositiveButton(R.string.alert_dialog_ok,
	                            new DialogInterface.OnClickListener() {
	                                // Setup errors leave nothing usable to do here, so both OK and
	                                // cancelling end the activity.
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                                    finish();
	                                }
	                            })
	                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface arg0) {
										Log.i(TAG, "Dialog was cancelled");
										finish();
									}
								})
	                            .create();
	            break;
		case DIALOG_PHOTO_PROGRESS:
			// The horizontal bar runs from 0 to MAX_PROGRESS and starts at 1; the stored instance
			// is what mHandler and the uploaders update.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(customDialogTitle);
			mProgressDialog.setMessage(getText(R.string.info_uploading));
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(MAX_PROGRESS);
			mProgressDialog.setProgress(1);
			// The cancel button's listener does nothing beyond the dialog closing itself.
			mProgressDialog.setButton2(getText(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			dialog = mProgressDialog;
			break;

		case DIALOG_AUTOCOMPLETE_REPLY:
			AutoCompleteDialog aDialog = new AutoCompleteDialog(this){
				public void onUserSelect(String screenName) {
					// When the second-to-last character is '@', only the last character is dropped
					// before the name is added; for example, "hi @j" becomes "hi @" + name + " ".
					// Otherwise the name and a space are appended.
					if (textMessage.getText().length() > 1 && textMessage.getText().subSequence(textMessage.getText().length()-2, textMessage.getText().length()-1).toString().equals("@")) {
						textMessage.setText(textMessage.getText().subSequence(0, textMessage.getText().length()-1) + screenName +" ");
					}
					else {
						addTweetText(screenName+" ");
					}
				}
				@Override
				public void onRefreshClick() {
				}
			};
			aDialog.setShowRealName(prefs.isEnableRealNames());
			aDialog.disableUpdateFollowers();
			// The filter text is taken from the last character only once, when the dialog is first
			// created, because later showings reuse it.
			if (textMessage.getText().length() > 1) {
				aDialog.setText(textMessage.getText().subSequence(textMessage.getText().length()-1, textMessage.getText().length()).toString());
			}
			dialog = aDialog; 
    	    break; 

		case 379:
			// The caption dialog reads activity_result_upload_image_path when OK is pressed, not
			// when it is created.
			dialog = new AccountCaptionDialog(this);
			break;
      
	    case DIALOG_SHORT_WITH_TWITLONGER:
         dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.twitlonger_shorten_text_title)
            .setMessage(R.string.twitlonger_shorten_text)
            .setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                        // Cleared before the task runs, so a failed shortening cannot leave an id
                        // from an earlier one.
                        twitlonger_id = null;
                        TwitlongerApi.TwitLonger t = TwitlongerApi.getInstance(SendTweet.this, textMessage, accountSpinner.getSelectedAccount(), -1, null);
                        
                                
						new TwitlongerApi.TwitLongerShortenTask(){ 
                      		@Override
                      		public void onTwitLongerTaskFinished(TwitlongerApi.TwitLonger task) {
                      			// The id is kept until sendTweet's next successful post, which
                      			// links it to the new tweet.
                      			twitlonger_id = task.message_id;
                      		}

                      		@Override
                      		public void onTwitLongerTaskError(TwitlongerApi.TwitLonger task) {
                      			(new TwitlongerApi.TwitLongerErrorDialog(SendTweet.this, R.string.dialog_twitlonger_error_failed)).show();
                      		}
                      	}.execute(t);
                        
     
                }
            })
            .setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                }
            })	               
           .create();
         break;
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing; a reused progress dialog would otherwise keep the previous
		// service name as its title.
		if (mProgressDialog != null) {
			if (id == DIALOG_PHOTO_PROGRESS) {
				mProgressDialog.setTitle(customDialogTitle);
			}
		}
	}

	public void showSpinner(boolean show) {
		try {
			if (show) {
				// Both the window's progress bar and the layout's spinner are toggled; hiding the
				// spinner uses GONE, while onCreate starts it as INVISIBLE.
				setProgressBarVisibility(true);
				actvitySpinner.setVisibility(View.VISIBLE);
			} else {
				setProgressBarVisibility(false);
				actvitySpinner.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
		}
	}
	
	public TwitterApiPlus getCachedApi() {
        	// The first call from any instance creates the shared object, and later instances get
        	// the same one; prefs are created here if they are still missing.
        	if (capi != null) {
			return capi;
        	} else {
        		if (prefs == null) {
        			prefs = new GalvibexPreferences(this);
        		}
        		capi = TwitterApiPlus.getInstance(this);
        		
        		return capi;
        	}
        }
	

	void startcamera() {
		// Take picture into a new media store entry
		ContentValues values = new ContentValues();
		// A media store row is inserted first to get a URI that the capture app can write into,
		// passed as EXTRA_OUTPUT.
		values.put(MediaStore.Images.Media.TITLE, "Image");
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "galvibex");
		values.put(MediaStore.Images.Media.DESCRIPTION,
				"Image capture by Galvibex");
		mPhotoVideoUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent i = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
		// An EXTRA_VIDEO_QUALITY of 1 asks for high quality.
		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(i, ACTIVITY_GET_PICTURE);
	}

	void startvideocamera() {
		// Record video into a new media store entry
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "Image");
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "galvibex");
		values.put(MediaStore.Images.Media.DESCRIPTION,
				"Image capture by Galvibex");
		// Same as startcamera, but the row goes into the video table, and the same request code
		// routes the result.
		mPhotoVideoUri = getContentResolver().insert(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

		Intent i = new Intent(
				MediaStore.ACTION_VIDEO_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(i, ACTIVITY_GET_PICTURE);
	}

	protected void setHasPhoto(String photoUrl, boolean recount) {
		// Only the name is stored; uploadImage's success path calls this with null to clear it.
		photoFilename = photoUrl;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)    
		{
	    Log.i(TAG, "TwidroydActivity.onActivityResult: " + requestCode + " / " + resultCode);
	    // A non-OK plugin result returns before super.onActivityResult is reached.
	    if (requestCode == 84) {
	        if (resultCode != RESULT_OK)
	        	return;
	    	// Coordinates count only when both latitude and longitude are present; a place id
	    	// alone also turns location on.
	    	if (data.hasExtra("latitude") && data.hasExtra("longitude")) {
	    		postLocation = true;
				current_latitude = data.getDoubleExtra("latitude", 0);
				current_longitude = data.getDoubleExtra("longitude", 0);
				Toast.makeText(SendTweet.this, R.string.info_location_added_to_tweet, Toast.LENGTH_LONG).show();	    			
	    	}

            if (data.hasExtra("place_id")) {                    
                    postLocation = true;
                    current_place_id = data.getLongExtra("place_id", 0);
            }

	    	try {
	    		Uri returnUri = data.getData();
	    		
	    		// Title, subject and text are appended in that order, each followed by a space; a
	    		// result with no data URI then throws at getScheme, which is caught after the text
	    		// has been added.
	    		if (data.hasExtra(Intent.EXTRA_TITLE)) {
	    			addTweetText(data.getStringExtra(Intent.EXTRA_TITLE)+" ");
	    		}
	    		if (data.hasExtra(Intent.EXTRA_SUBJECT)) {
	    			addTweetText(data.getStringExtra(Intent.EXTRA_SUBJECT)+" ");
	    		}
	    		if (data.hasExtra(Intent.EXTRA_TEXT)) {
	    			addTweetText(data.getStringExtra(Intent.EXTRA_TEXT)+" ");
	    		}
	    		// An http URI is appended as a link, while a content URI becomes an upload,
	    		// through the caption dialog or directly, depending on the preference.
	    		if (returnUri.getScheme().equals("http") ) {
	    			addTweetText(returnUri.toString());
	    			return;
	    		}
	    		else if (returnUri.getScheme().equals("content")) {
					activity_result_upload_image_path = returnUri.toString();
					if (prefs.isEnableCaptionsForUploads()) {
						myShowDialog(379);
					}
					else {
						uploadImage(accountSpinner.getSelectedAccount(), returnUri.toString(), null);
					}
					textMessage.requestFocus();
				}
	    	}
	    	catch (Exception ex) {
	    		
	    	}	    
	    }

	    if (requestCode == 17881) {
	    	// This result is only logged.
	    	Log.i(TAG, "Youtube Result " + data.toURI() + " / " + data);
	    }

	    if (requestCode == 8) {
	    	try {
	    		// The whole result intent in URI form serves as the upload path, and this branch
	    		// always shows the caption dialog, whatever the captions preference.
	    		String filename = data.toURI();
	    		Log.i(prefs.getStringPref("image_provider2", "tweetphoto"),"Got Filename + " + filename);

		    	if (resultCode == RESULT_OK)  {           
		           
		           if ( (filename != null) && filename.length() > 0) {
		        	   activity_result_upload_image_path = filename;
		        	   myShowDialog(379);
		        	   textMessage.requestFocus();
		           } 
		           
		    	}
	    	}
	    	catch (Exception ex) {
	    		Log.i(TAG, "Nothing returned from gallery picker");
	    	}
	    }

	    if (requestCode == ACTIVITY_GET_PICTURE) {
	    	try {
	    		String filename = mPhotoVideoUri.toString();
	    		Log.i(TAG, "Got MediaURI + " + filename);

		    	// Any result other than cancelled counts as success, and the path comes from the
		    	// row created before the capture, not from the result intent.
		    	if (resultCode != RESULT_CANCELED)  {           
		           
		           if ( (filename != null) && filename.length() > 0) {
		        	   activity_result_upload_image_path = filename;
		        	   myShowDialog(379);
		        	   textMessage.requestFocus();
		           } 
		           
		    	}
	    	}
	    	catch (Exception ex) {
	    		Log.i(TAG, "Nothing returned from " + prefs.getStringPref("image_provider2", "tweetphoto"));
	    	}
	    }
        // Reached only when none of the branches above returned early.
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivity Result called");

	}

        public void addTweetText(String tweed_text) {
              // Appending rebuilds the whole text as a plain string, so any spans already on it,
              // such as the oversize marking, are lost.
              textMessage.setText(textMessage.getText() + tweed_text);
        }
	
        public void uploadImage(TwitterAccount selected_account, final String photoFilename, final String caption) {
                // The shared API must point at an account that can sign uploads; a non-Twitter
                // selection is replaced by the default Twitter account from the database.
                getCachedApi().getTwitterApi().setAccount(selected_account);

                // photo provider needs a twitter account to upload it. Check if the current selected account is one.
                if (!getCachedApi().getTwitterApi().getAcount().isTwitter()) {
                        Log.i(TAG, "Current account is no twitter account");
                        // get default twitter account
                        TwitterAccount account = TwitterAccount.getDefaultTwitterAccount(TwitterApiPlus.getDB(getBaseContext()));
        
                        // Without any Twitter account, an error dialog is shown and nothing is
                        // uploaded.
                        if (null == account) {
                                Log.i(TAG, getText(R.string.twitter_account_needed).toString());
                                popupMessage = getText(R.string.twitter_account_needed).toString();
                                myShowDialog(DIALOG_ERROR);
                                return;
                        }
                        else {
                                Log.i(TAG, "Using existing Twitter Account");
                                // The capi field can be used directly here because getCachedApi
                                // was called just above.
                                capi.getTwitterApi().setAccount(account);
                        }
                }
                // the upload goes out as the account set above: the selected one, or the default twitter account
                final TwitterAccount upload_account = getCachedApi().getTwitterApi().getAcount();
        
                // Video paths go to the video provider from preferences; everything else goes to
                // the photo provider, with the image quality setting.
                if (YFrogVideo.isVideo(photoFilename)) {
                        Log.i(TAG, "Video found");
                        photoapi = YFrogVideo.getInstance(upload_account, prefs.getStringPref("video_provider", "yfrogvideo"));
                }
                else {
                        Log.i(TAG, "photo provider: "+prefs.getStringPref("image_provider2", "tweetphoto"));
                        photoapi = PhotoProvider.getInstance(upload_account, prefs.getStringPref("image_provider2", "tweetphoto"), prefs.getImageQuality());
                }
    	    	
                // The title is set and the progress dialog created before uploading, so
                // mProgressDialog is not null when it is handed to uploadPhoto.
                customDialogTitle = photoapi.getServiceName();	
                myShowDialog(DIALOG_PHOTO_PROGRESS);	
    	    	
                // Providers that need the front end upload on this UI thread and handle their own
                // result; failures here are only printed.
                if (photoapi.requireFrontendTask()) {
                        try {
    	                	// OAuth accounts pass signature headers, built as XML when the
    	                	// provider asks for it; other accounts pass null.
    	                	if (upload_account.isOAUTH())
    	                	{
    	                		photoapi.uploadPhoto(photoFilename, this, prefs, mHandler, textMessage, mProgressDialog, caption, capi.getTwitterApi().getSignatureHeaders(upload_account, photoapi.needXMLSignature()));
    	                	}
    	                	else
    	                	{
    	                		photoapi.uploadPhoto(photoFilename, this, prefs, mHandler, textMessage, mProgressDialog, caption, null);
    	                	}
                        }   catch (TwitterException e) {
                        	e.printStackTrace();
                        } catch (IOException e) {
                        	e.printStackTrace();
                        }				
                } else {
                	// Background uploads restart the bar at 0, and the provider reports progress
                	// through mHandler.
                	mProgressDialog.setProgress(0);
                    new Thread(new Runnable() {
                      public void run() {
                        try {
                        	if (upload_account.isOAUTH())
                        	{	
                        		uploaded_photo_url = photoapi.uploadPhoto(photoFilename, SendTweet.this, prefs, mHandler, textMessage, mProgressDialog, caption, capi.getTwitterApi().getSignatureHeaders(upload_account, photoapi.needXMLSignature()));
                        	}
                        	else
                        	{
                        		uploaded_photo_url = photoapi.uploadPhoto(photoFilename, SendTweet.this, prefs, mHandler, textMessage, mProgressDialog, caption, null);
                        	}
                        	is_sending = false;
                        	
    	                    // A null URL means nothing is appended and no toast is shown, though
    	                    // the cleanup runnable below still runs.
    	                    if (uploaded_photo_url != null) {
    	                    	mHandler.post(new Runnable() { 
    	                            	public void run()
    	                            	{
    	                            		textMessage.setText(textMessage.getText()+" "+uploaded_photo_url);
    	                            		setHasPhoto(null, false);
    	                            		Toast.makeText(SendTweet.this, getText(R.string.photo_uploaded), Toast.LENGTH_LONG).show();
    	                            	}
    	                             });
    	                    }
                        } catch (TwitterException e) {
                        	Log.i(TAG, ": "+e.toString());

                            popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
                            e.printStackTrace();
                            mHandler.post(new Runnable() { 	
                            	public void run()  { 
                            		myShowDialog(DIALOG_PHOTROID_ERROR);
                            		is_sending = false;
                            	}
                            });
                        } catch (SocketTimeoutException e) {
                        	// SocketTimeoutException is a subclass of IOException, so its catch
                        	// has to come before the IOException one; both show the same provider
                        	// error.
                        	Log.i(TAG, ": "+e.toString());
                            e.printStackTrace();
                            popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
                            mHandler.post(new Runnable() { 	public void run()
                    			{ 	myShowDialog(DIALOG_PHOTROID_ERROR);
                    			is_sending = false;
                    			}
                            });
                        } catch (IOException e) {
                        	Log.i(TAG, ": "+e.toString());
                            e.printStackTrace();
                            popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
                            mHandler.post(new Runnable() { 	public void run()
				                {
				                	myShowDialog(DIALOG_PHOTROID_ERROR);
				                	is_sending = false;}
			                });
                            }
                        // Posted after every outcome to hide the spinner, close the progress
                        // dialog and reset the flag.
                        mHandler.post(new Runnable() {
		                         public void run() {
                            		showSpinner(false);
                    				mProgressDialog.dismiss();
                    				is_sending = false;
                                }
	                   });
    	               // The analytics event is logged from the worker thread after every upload
    	               // attempt, whether it succeeded or not.
    	               FlurryAgent.onEvent("attach", HttpTransport.asMap("service", photoapi.getServiceName()));
                      }
                }).start();
        	
        	}
        }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The flag is true only when the hardware keyboard is reported as not hidden.
		isKeyBoardOpen = newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO ? true : false;
		super.onConfigurationChanged(newConfig);
	}

	public class CharKeyCounterOnFocusChangeListener implements
			View.OnFocusChangeListener {
		/**
		 * Without focus on version_view the counter is cleared; with focus it shows 140 minus the
		 * trimmed length, so "  hi  " shows 138.
		 */
		public void onFocusChange(View v, boolean hasFocus) {
			Log.i(TAG, "CharKeyCounterOnFocusChangeListener::onFocusChange");
			if (!version_view.hasFocus()) {
				version_view.setText("");
			} else {
				version_view.setText(new Integer(140
						- textMessage.getText().toString().trim().length())
						.toString());

			}
		}
	}

	public void myShowDialog(int id) {
		try {
			// Any exception from showDialog is logged and not rethrown, so listeners and posted
			// runnables that call this carry on.
			showDialog(id);
		} catch (Exception ex) {
			Log.i(TAG, "Show dialog failed "+id);
		}
	}
	
	
	/**
	 * Track start of SendTweet activity 
	 * in Flurry.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Location reporting is turned off, and the fix timeout and coarse, low-power criteria are
		// set before the session starts.
		FlurryAgent.setLocationFixTimeoutMillis(1);
		FlurryAgent.setReportLocation(false);
		Criteria c = new Criteria();
		c.setPowerRequirement(Criteria.POWER_LOW);
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		FlurryAgent.setLocationCriteria(c);       
        FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);
	}

	/**
	 * Track stop of SendTweet activity 
	 * in Flurry.
	 */
    @Override
    public void onStop() {
    	super.onStop();
    	// Ends the session that onStart opened.
    	FlurryAgent.onEndSession(this);
    }

	/**
	 * Outcome of sending an attached medium: done, failed, or still to wait for.
	 */
	public enum MEDIA_SENDER_RESULT { SUCCESS, FAIL, WAIT }

	/**
	 * Preview size for the image filters: 480 px at medium density, 320 px at low density, else 640.
	 */
	public static int determineFilterPreviewSizeForCurrentDisplaySize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Only exact medium and low densities are matched, so, for example, a densityDpi of 240
		// gets 640.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			return 480;
		} else if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			return 320;
		}
		return 640;
	}

	/**
	 * A frame of the video at the path or http(s) URL, for its thumbnail.
	 */
	public static Bitmap retriveVideoFrameFromVideo(String videoPath) throws Throwable {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Both http and https paths use the overload that takes a headers map, here an empty
			// one; anything else is read as a local path.
			if (videoPath.startsWith("http")) {
				retriever.setDataSource(videoPath, new HashMap<String, String>());
			} else {
				retriever.setDataSource(videoPath);
			}
			return retriever.getFrameAtTime();
		} catch (Exception e) {
			// Any failure is rethrown as a Throwable that names the path and keeps the original
			// cause.
			throw new Throwable("Cannot read a frame of " + videoPath, e);
		} finally {
			// The retriever is released whether a frame was returned or an exception was thrown.
			retriever.release();
		}
	}

	/**
	 * An attached photo or video. The original file stays; the working copy (full path), which
	 * may be a generated preview, is the file that filters are applied beside.
	 */
	public static class MediaModel {
		private final Uri mOriginUri;
		private final String mOriginalPath;
		private final String mFullPath;
		private final boolean mIsOrigin;
		private final boolean mIsVideo;
		private Bitmap mImage;
		/**
		 * 0 until setAppliedFilter records a filter.
		 */
		private int mAppliedFilter = 0;
		/**
		 * The sent flag and the uploaded URL start unset and are filled in only through their
		 * setters.
		 */
		private boolean mIsSent;
		private String mUploadedUrl;

		/**
		 * @param isOrigin the working copy is the user's own file, not a generated one to delete
		 */
		public MediaModel(Uri originUri, String originalPath, Bitmap image, String fullPath, boolean isOrigin, boolean isVideo) {
			mOriginUri = originUri;
			mOriginalPath = originalPath;
			mImage = image;
			mFullPath = fullPath;
			mIsOrigin = isOrigin;
			mIsVideo = isVideo;
		}

		public Uri getOriginUri() { return mOriginUri; }
		/**
		 * Returns the same field as getOriginUri.
		 */
		public Uri getmOriginUri() { return mOriginUri; }
		public String getOriginalPath() { return mOriginalPath; }
		public String getFullPath() { return mFullPath; }
		/** The local copy of an original that is a URL. */
		public String getmTmpPath() { return mFullPath; }

		/** Folder of the working copy, ending with a separator. */
		public String getPath() {
			// Keeps everything up to and including the last slash: "/pics/a.jpg" gives "/pics/",
			// and a path with no slash gives "".
			return mFullPath.substring(0, mFullPath.lastIndexOf('/') + 1);
		}

		/** File name of the working copy without its extension. */
		public String getName() {
			String name = mFullPath.substring(mFullPath.lastIndexOf('/') + 1);
			int dot = name.lastIndexOf('.');
			// A dot at index 0 is not treated as an extension: "a.b.jpg" gives "a.b", and
			// ".hidden" stays ".hidden".
			return dot > 0 ? name.substring(0, dot) : name;
		}

		public boolean isOrigin() { return mIsOrigin; }
		public boolean isVideo() { return mIsVideo; }

		public boolean isGif() {
			// Either path ending in .gif in any letter case counts; null paths are skipped.
			return (mOriginalPath != null && mOriginalPath.toLowerCase().endsWith(".gif"))
					|| (mFullPath != null && mFullPath.toLowerCase().endsWith(".gif"));
		}

		public Bitmap getImage() { return mImage; }
		public void setImage(Bitmap image) { mImage = image; }
		public int getAppliedFilter() { return mAppliedFilter; }
		/**
		 * The Integer is unboxed into the int field, so it must not be null.
		 */
		public void setAppliedFilter(Integer filter) { mAppliedFilter = filter; }
		public boolean isSent() { return mIsSent; }
		public void setIsSent(boolean sent) { mIsSent = sent; }
		public String getUploadedUrl() { return mUploadedUrl; }
		public void setUploadedUrl(String url) { mUploadedUrl = url; }
	}
}
