package com.galvibex;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.galvibex.image.PhotoProvider;
import com.galvibex.misc.TwitlongerApi;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.MyEditText;

/**
 * Base activity for the app's screens. It builds every numbered dialog, updates the followers list
 * in the background, and shows the ongoing status-bar icon.
 */
public class GalvibexActivity extends ListActivity implements SensorEventListener {

	static String TAG="TwidroydActivity";

	public GalvibexPreferences prefs;

	protected String popupMessage = "Connection failed.";
	ProgressDialog mProgressDialog;

	String upgradeToProMessage;

	/**
	 * Static, so one follower update at a time is shared by every instance of this activity.
	 */
	static boolean isUpdating = false;
	static TwitterApiPlus capi = null;

	public Handler mHandler;

	public TwitterApiWrapper.Tweet currentStatus;
	double current_latitude;
	double current_longitude;
	PhotoProvider photoapi;
	boolean postLocation = false;
	public boolean recoverable_error = true;
	public String twitlonger_id = null;

	String customDialogTitle = "Twidroyd";
	/**
	 * Any exception from showDialog is logged and dropped, so a failed dialog never propagates to
	 * the caller.
	 */
	public void myShowDialog(int id) {
		try {
			showDialog(id);
		} catch (Exception e) {
			Log.i(TAG, "Show dialog failed " + id);
		}
	}

	public void myShowDialog(int id, String customTitle) {
		// Set before showing, because the upload dialog (id 2) reads this title both when it is
		// built and in onPrepareDialog.
		customDialogTitle = customTitle;
		myShowDialog(id);

	}



	public void sendDirectMessage(String username) {

		Intent i = new Intent(this, DirectMessagesThreads.class);
		// The name is passed through a static setter rather than an intent extra, so it must be
		// set before startActivity.
		GalvibexActivity.setIPCUsername(username);
		startActivity(i);
	}

	boolean isKeyBoardOpen=false;



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// HARDKEYBOARDHIDDEN_NO means a physical keyboard is exposed.
		isKeyBoardOpen = (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
		super.onConfigurationChanged(newConfig);
	}


	ProgressBar actvitySpinner;
	AccountSpinner accountSpinner;
	MyEditText textMessage;

	public void setForceUpdate() {
		updateTweets();
	}


	/**
	 * Does nothing in this class, so setForceUpdate has no effect unless a subclass overrides it.
	 */
	void updateTweets() { };
	
	

	public void UpdateFollowers() {
		// A second call is ignored while an update runs, but only when capi exists.
		if (isUpdating && capi != null) {
			Log.i(TAG, "::updateInbox still updating");
			return;
		}
		isUpdating = true;

		showSpinner(true);
		actvitySpinner.setProgress(1);

		new Thread(new Runnable() {

			public void run() {

				try {

					// Progress message to mHandler, carrying the status text as obj.
					Message message = new Message();
					message = new Message();
					// progress bar update message
					message.what = 18888;
					message.arg1 = 1;
					message.obj = getText(R.string.updating_list_of_followers);
					mHandler.sendMessage(message);

					capi.UpdateFollowers(mHandler, getText(R.string.updating_list_of_followers));

					// Clears the flag only after capi.UpdateFollowers returns without a
					// TwitterException.
					prefs.setUpdateFollowers(TwitterApiPlus.getDB(GalvibexActivity.this), false);

					// Spinner changes are posted to mHandler, because this code runs off the UI
					// thread.
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
						}
					});
				} catch (TwitterException e) {
					Log.i(TAG, "::updateInbox " + e.toString());
					// The full rate-limit error text is replaced by the short "Rate limit" before
					// error dialog 1 shows it.
					if (e.toString().contains("Rate limit exceeded")) {
						setPopUpMessage("Rate limit");
					} else {
						setPopUpMessage(e.toString());
					}
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							myShowDialog(1);
						}
					});
				}
				// Reached after both the success path and the TwitterException path, so the next
				// call can start a new update.
				isUpdating = false;
			}
		}).start();

	}



	void showNotificationIcon() {

		// Called possibly before prefs is loaded, in which case no icon is shown.
		if (prefs == null)
			return;
		if (prefs.isShow_notification_icon()) {

			Intent notificationIntent = new Intent(this, GalvibexClient.class)
					.putExtra("forcerefresh", true).addFlags(4);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNM = (NotificationManager) getSystemService(ns);

			Notification notification = new Notification(
					R.drawable.icon_statusbar_i, null, System
							.currentTimeMillis());

			notification.setLatestEventInfo(this, getText(R.string.galvibex_service_label),
					null, contentIntent);
			// Ongoing and no-clear, so the user cannot swipe the icon away.
			notification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;
			// A fixed id, so each call replaces the earlier icon instead of adding another.
			mNM.notify(R.string.info_new_tweets, notification);
		}
	}




	/**
	 * Android builds each id once and reuses the dialog. Text read here, such as popupMessage,
	 * stays fixed unless onPrepareDialog updates it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {

		// feature suggestion
		case 877512:

			LayoutInflater factoryFeature = LayoutInflater
					.from(GalvibexActivity.this);
			final View textEntryView2 = factoryFeature.inflate(
					R.layout.simple_text_entry, null);

			dialog = new AlertDialog.Builder(GalvibexActivity.this).setIcon(
					R.drawable.appicon_free).setTitle(
					R.string.dialogtitle_suggest_feature).setView(
					textEntryView2).setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							EditText e = (EditText) (textEntryView2
									.findViewById(R.id.text_edit));

							submitFeatureSuggestion(e.getText().toString());

							// Clears the field because the cached dialog is shown again with the
							// same view.
							e.setText("");
						}
					}).setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
			break;


		// error
		case 1:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(popupMessage + "\n")
					.setTitle(getText(R.string.dialogtitle_error))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		// upload progress
		case 2:

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(customDialogTitle);
			mProgressDialog.setMessage(getText(R.string.info_uploading));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// A maximum of 100 means progress values are percentages.
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(0);
			mProgressDialog.setButton2(getText(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
			dialog = mProgressDialog;
			break;

		// photo info
		case 3:

			// Rebuilt each time this dialog is created. The provider key defaults to "tweetphoto"
			// when the preference is unset.
			photoapi = PhotoProvider.getInstance(
					getCachedApi().getDefaultAccount(),
					prefs.getStringPref(
							"image_provider2",
							"tweetphoto"),
					prefs.getImageQuality());

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(popupMessage)
					.setTitle(photoapi.getServiceName())
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

			break;
		// photo source list
		case 40:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_account_list_title)

					.setItems(R.array.dialog_photo_list_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Item 0 opens the gallery chooser, whose result comes back
									// with request code 8. Item 1 starts the camera.
									switch (which) {
									case 0:

										Intent i = new Intent(
												Intent.ACTION_GET_CONTENT);
										i.setType("image/*");
										startActivityForResult(Intent
												.createChooser(i, null),
												8);

										break;
									case 1:
										startcamera();
										break;
									}

								}
							}).create();

			break;

		// exit application
		case 38:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon).setTitle(
							R.string.dialog_exit_application_title).setMessage(
							R.string.dialog_exit_application_message)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									exitApplication(true);
								}
							}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									exitApplication(false);
								}
							}).create();

			break;

		// galvibex error
		case 61:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(popupMessage)
					.setTitle(
							getText(R.string.dialogtitle_galvibex_error))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

			break;

		// sd card issue
		case 35:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(getText(R.string.alert_sdcard_access_title))
					.setMessage(
							getText(R.string.alert_sdcard_access_failed))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// finish application
									GalvibexActivity.this.finish();

								}
							}).create();
			break;

		// geo notification
		case 34:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(getText(R.string.alert_determine_location))
							
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;

		// premium feature
		case 371:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(upgradeToProMessage)
					.setTitle(R.string.dialogtitle_limited)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		// message too long
		case 378:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.dialog_mesage_too_long)
					.setTitle(getText(R.string.dialogtitle_error))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		// twitlonger shorten question
		case 390:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.twitlonger_shorten_text_title)
					.setMessage(R.string.twitlonger_shorten_text)
					.setPositiveButton(R.string.alert_dialog_n_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cleared first so an id from an earlier shortening is not
									// kept. It stays null if the task fails.
									twitlonger_id = null;
									TwitlongerApi.TwitLonger t = TwitlongerApi
											.getInstance(
													GalvibexActivity.this,
													textMessage,
													accountSpinner
															.getSelectedAccount(),
													getTweetReplyToId(), null);
									new TwitlongerApi.TwitLongerShortenTask() {
										@Override
										public void onTwitLongerTaskError(
												TwitlongerApi.TwitLonger task) {
											new TwitlongerApi.TwitLongerErrorDialog(
													GalvibexActivity.this,
													R.string.dialog_twitlonger_error_failed)
													.show();

										}

										@Override
										public void onTwitLongerTaskFinished(
												TwitlongerApi.TwitLonger task) {
											twitlonger_id = task.message_id;

										}
									}.execute(t);

								}
							})
					.setNegativeButton(R.string.alert_dialog_n_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();

								}
							}).create();
			break;


		// tweet popup
		case 30:

			Log.i(TAG, "Open Dialog for Tweet");
			if (currentStatus == null) {
				Log.i(TAG, "Open Dialog for Tweet failed - currentStatus is null");
				dialog = null;
				break;
			}
			dialog = new TweetDialog(this);


			break;


		// tweet user popup
		case 788:


			dialog = new TweetUserDialog(this);


			break;


		// retweet as account
		case 373:


			dialog = new AccountDialog(this) {

				@Override
				public void onSelectListener(int account_id) {

					// account_id is not a list index. It is mapped to the account's order position
					// before the lookup.
					TwitterAccount acc = (TwitterAccount) getCachedApi().getAccounts()
							.get(getCachedApi().getAccountOrderIdFromAccountId(
									account_id));
					reTweet(acc, currentStatus.id);
					dismiss();

				}

			};


			break;
		// twitter lists
		case 87:


			dialog = new TwitterListDialog(this) {

				@Override
				public void onSelectListener(String listuri) {

					Toast.makeText(GalvibexActivity.this,
							"Opening List " + listuri, Toast.LENGTH_LONG)
							.show();

					// invoke startActivity with intent
					setIpc_listuri(listuri);
					Intent i = new Intent(GalvibexActivity.this,
							ListTimeline.class);
					i.setData(Uri.parse("http://com.galvibex.list" + listuri));

					startActivity(i);

					dismiss();

				}

			};



			break;


		// choose account for tweet
		case 379:


			dialog = new AccountCaptionDialog(this) {

			};


			break;


		// deferred tweet
		case 375:

			// Plain error unless premium, outbox and a recoverable error all hold. In that case
			// the user is offered "send later" instead.
			if (!GalvibexCustomization.PREMIUM_ENABLE || !GalvibexCustomization.ENABLE_OUTBOX || !recoverable_error)
					dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(popupMessage)
					.setTitle(getText(R.string.dialogtitle_error))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
					else {
					
						dialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setMessage(R.string.dialog_no_connection_error)
						.setTitle(getText(R.string.dialogtitle_error))
						.setPositiveButton(R.string.general_send_later,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								try {
									// A reply id that is not positive is sent as 0.
									getCachedApi().sendDeferred(getBaseContext(), getTweetReplyToId() > 0 ? getTweetReplyToId() : 0 , accountSpinner.getCurrentAccountId(), textMessage.getText().toString(), postLocation, current_latitude, current_longitude,null);
									
									ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(getApplicationContext());
								
									
									// Reached only if queuing and receiver registration did not
									// throw, so the text is kept on failure. The dialog is
									// dismissed either way.
									textMessage.setText("");

								} catch (Exception e) {
								}

								dialog.dismiss();
							}
						}).setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										dialog.dismiss();
									}
								}).create();
			
					}

			break;


		// retweet question
		case 380:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_retweet)

					.setMessage(R.string.dialog_are_you_sure)

					.setPositiveButton(R.string.alert_dialog_n_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									reTweet(null, currentStatus.id);
								}
							})
					.setNegativeButton(R.string.alert_dialog_n_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();
								}
							}).create();

			break;

		// report spam question
		case 376:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_reportspam)

					.setMessage(R.string.dialog_are_you_sure)

					.setPositiveButton(R.string.alert_dialog_n_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									
									doReportSpam();
									
									
								}
							})
					.setNegativeButton(R.string.alert_dialog_n_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();
								}
							}).create();

		
			break; 
			
			
		// user name autocomplete
		case 372:

			// The tweet box is shown before the autocomplete dialog, which edits its text.
			showTweetBox(true);

			AutoCompleteDialog aDialog = new AutoCompleteDialog(this) {

				public void onUserSelect(String user) {
					// Tests whether the second-to-last character is "@". For example, in "hi @j"
					// the characters at 3..4 are "@".
					if (textMessage.getText().length() > 1
							&& textMessage.getText().subSequence(
									textMessage.getText().length() - 2,
									textMessage.getText().length() - 1)
									.toString().equals("@")) {
						// Drops the last typed character and inserts the chosen name. For example,
						// "hi @j" becomes "hi @" + user + " ".
						setUpdateText(textMessage.getText().subSequence(0,
								textMessage.getText().length() - 1)
								+ user + " ");
					} else {
						addTweetText(user + " ");
					}
				};

				@Override
				public void onRefreshClick() {
					UpdateFollowers();
				}

			};
			aDialog.setShowRealName(prefs.isEnableRealNames());
			// The filter is only the last character, and only when the text has at least two
			// characters.
			if (textMessage.getText().length() > 1)
				aDialog.setText(textMessage.getText().subSequence(
						textMessage.getText().length() - 1,
						textMessage.getText().length()).toString());

			dialog = aDialog;

			break;


		// rate limit
		case 10:
                dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setMessage(getRateLimitMessage())
				.setTitle(R.string.alert_rate_limit_title)
				.setPositiveButton(R.string.alert_dialog_ok,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();

			break;





		default:
			dialog = null;
		}



		return dialog;

	}



	@Override
	public void onPrepareDialog(int id, Dialog dialog) {

		// The autocomplete dialog is built only once, so the real-name setting and filter are
		// refreshed on every showing.
		if (id == 372) {
			((AutoCompleteDialog) dialog).setShowRealName(prefs
					.isEnableRealNames());
			if (textMessage.getText().length() > 1)
				((AutoCompleteDialog) dialog).setText(textMessage.getText()
						.subSequence(textMessage.getText().length() - 1,
								textMessage.getText().length()).toString());
		}

		if (id == 2) {
			// Applies the title set by myShowDialog(int, String) to the reused upload dialog.
			dialog.setTitle(customDialogTitle);

		}

		if (id == 373) {
			dialog.setTitle(getText(R.string.dialog_title_retweet_as));
		}
	}

}
