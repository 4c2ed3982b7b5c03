/*
 * Runs a periodic Twitter check on a worker thread started in onCreate, then turns what it found
 * into status-bar notifications when the service is destroyed. The worker either cancels the
 * service's alarm and clears notifications (empty outbox and background notifications off), or
 * pings the rate limit, fetches mentions, timeline and direct messages, filters and counts them
 * per preferences, broadcasts their ids, cleans the database and sends the outbox. It ends with
 * stopSelf, and onDestroy then reads the three shared lists to post either one notification per
 * item or one summary per kind, optionally playing a ringtone. getIntentforType indexes into the
 * same lists, so they must stay unchanged between the fetch and the notifications.
 */
package com.torviren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.torviren.misc.StringUtils;
import com.torviren.misc.TwitterApiPlus;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterApiWrapper.DirectMessage;
import com.torviren.misc.TwitterApiWrapper.Tweet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class BackgroundService extends Service {
	static final String TAG = "TwidroydBackgroundService";

	NotificationManager mNM;
	WifiManager manager;

	public GalvibexPreferences prefs;
	/**
	 * True only until the first notifyTweet of a batch has run, so the vibration plays once per
	 * batch rather than once per item; handleNotifications sets it back to true.
	 */
	boolean firstNotification = true;

	/**
	 * Items found by the latest check, filled by the worker thread and read in onDestroy; each
	 * fetch replaces the list object.
	 */
	List<Tweet> newReplies = new ArrayList<Tweet>(4);
	List<DirectMessage> newDirectMessages = new ArrayList<DirectMessage>(4);
	List<Tweet> newTweets = new ArrayList<Tweet>(4);

	/**
	 * Taken only after a failed network ping while Wi-Fi is enabled; has_wifi_lock records that
	 * acquire succeeded so release is attempted only then.
	 */
	WifiManager.WifiLock wifilock = null;
	boolean has_wifi_lock = false;

	@Override
	public void onCreate() {

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Network and database work runs on this thread so onCreate returns at once; the Runnable
		// field below is already initialised by the time onCreate runs.
		Thread thr = new Thread(null, mTask, "BackgroundService");
		thr.start();
	}

	/**
	 * The function that runs in our worker thread
	 */
	Runnable mTask = new Runnable() {
		public void run() {

			// prefs is first set here, and handleNotifications depends on it; the lists can only
			// be non-empty after this line, so onDestroy reaches prefs only once it is set.
			prefs = new GalvibexPreferences(BackgroundService.this);
			TwitterApiPlus mTwitter = new TwitterApiPlus(
					BackgroundService.this, prefs.getMaxTweets());

			// Outbox work keeps the service running even when notifications are off; only with an
			// empty outbox and notifications or background updates disabled does it unschedule
			// itself.
			if (mTwitter.outboxCount() == 0
					&& (!prefs.isEnableBackgroundNotifications() || !GalvibexCustomization.ENABLE_BACKGROUND_UPDATES)) {
				Log.i(TAG, "background notifications disabled - removing from alarmservice");

				// disabling the alarm
				Intent serviceIntent = new Intent(getBaseContext(),
						BackgroundService.class);
				// AlarmManager.cancel removes alarms whose intent matches this one (same service,
				// no data), so the matching request code 0 matters here.
				PendingIntent mAlarmSender = PendingIntent.getService(
						getBaseContext(), 0, serviceIntent, 0);

				NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				AlarmManager mAM = (AlarmManager) getSystemService(ALARM_SERVICE);

				mAM.cancel(mAlarmSender);
				mNM.cancel(R.string.info_new_directs);
				mNM.cancel(R.string.info_new_mentions);
				mNM.cancel(R.string.info_new_tweets);
				mNM.cancelAll();

			} else {
				// Stays 1 if both rate-limit pings fail, which is below the threshold of 10, so
				// the fetch is skipped and the "rate limit reached" message is logged instead.
				int rate_remaining = 1; // assume there is at least one...

				// entire code wrapped in one exception handler
				try {
					SimpleDateFormat file_timestamp = new SimpleDateFormat(
							"hh:mm a");

					Log.i("TwidroydBackgroundService", file_timestamp
							.format(System.currentTimeMillis())
							+ " Background Check started");

					// With background updates off, the code goes straight to cleanup and the
					// outbox; that path is only taken when the outbox is non-empty.
					if (GalvibexCustomization.ENABLE_BACKGROUND_UPDATES) {
						try {
							// First try; on failure the code takes a Wi-Fi lock if Wi-Fi is on,
							// waits 10 seconds and tries once more, then on a second failure waits
							// another 15 seconds and keeps the default of 1.
							rate_remaining = mTwitter.getTwitterApi()
									.getRateLimitStatusUncaught();
						} catch (Exception e1) {
							Log
									.i(
											"TwidroydBackgroundService",
											"::run Exception while pinging network. We'll wait 8seconds and try it again: "
													+ e1.toString());
							manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							if (manager.isWifiEnabled()) {
								Log
										.i("TwidroydBackgroundService",
												"No 3G/EDGE Connection - Trying to get WIFI lock");

								wifilock = manager
										.createWifiLock("TwidroydBackgroundService");
								try {
									if (wifilock != null) {
										wifilock.acquire();
										has_wifi_lock = true;
									}
								} catch (Exception e) {
									Log.i("TwidroydBackgroundService",
											"Wake Lock exception: "
													+ e.toString());
								}
							}

							try {
								Thread.sleep(10000);
							} catch (Exception e2) {
								Log.i("TwidroydBackgroundService",
										"::run sleep interrupted");
							}

							try {
								rate_remaining = mTwitter.getTwitterApi()
										.getRateLimitStatusUncaught();
							} catch (Exception e3) {
								try {
									Thread.sleep(15000);
								} catch (Exception e2) {
								}

							}
						}

						// Clearing first means that when a fetch below throws, its list stays
						// empty instead of holding items from an earlier run of this instance.
						newReplies.clear();
						newDirectMessages.clear();
						newTweets.clear();
						// Example: 150 calls left fetches everything; 10 or fewer skips all three
						// fetches but still releases the Wi-Fi lock and runs cleanup and outbox.
						if (rate_remaining > 10) {
							try {
								newReplies = mTwitter
										.updateAllMentions(true);
							} catch (Exception e) {
								Log.i("TwidroydBackgroundService",
										"::run update mentions failed "
												+ e.toString());
							}

							try {
								newTweets = mTwitter.updateAllMessages(true);
							} catch (Exception e) {
								Log
										.i("TwidroydBackgroundService",
												"::run update Tweets failed "
														+ e.toString());
							}

							// timezone change: reset a last check that lies in
							// the future
							GregorianCalendar now = new GregorianCalendar();
							// A stored check time later than the device clock would hide messages
							// sent before it, so it is replaced by the server time, but only when
							// a positive server timestamp is known.
							if (prefs
									.getLastDirectMessageCheck(TwitterApiPlus
											.getDB(BackgroundService.this)) > now
									.getTimeInMillis()) {
								Log
										.i(TAG,
												"Last Update Check in the future. Timezone changed? Resetting to present");
								if (TwitterApiWrapper.server_time_stamp > 0)
									prefs.setLastDirectMessageCheck(
											TwitterApiPlus
													.getDB(BackgroundService.this),
											TwitterApiWrapper.server_time_stamp);
							}

							try {
								newDirectMessages = mTwitter
										.UpdateAllDirectMessages(prefs
												.getLastDirectMessageCheck(TwitterApiPlus
														.getDB(BackgroundService.this)));
								// The server time seen during this fetch becomes the lower bound
								// for the next DM fetch; if the fetch throws, the old bound is
								// kept.
								if (TwitterApiWrapper.server_time_stamp > 0)
									prefs
											.setLastDirectMessageCheck(
													TwitterApiPlus
															.getDB(BackgroundService.this),
													TwitterApiWrapper.server_time_stamp);
							} catch (Exception e) {
								Log.i("TwidroydBackgroundService",
										"::run Update DM failed "
												+ e.toString());
							}

						} else
							Log
									.i("TwidroydBackgroundService",
											"::run Twitter Rate Limit reached!!!!: "
													+ rate_remaining);

						// make sure we release the wifi lock as soon as
						// possible
						try {
							// Released right after fetching, before notification work, so the lock
							// is held only for the network calls.
							if (has_wifi_lock) {
								try {
									if (wifilock != null) {
										wifilock.release();
									}
								} catch (Exception e) {
									Log.i("TwidroydBackgroundService",
											"Wake Lock exception: "
													+ e.toString());
								}
							}
						} catch (Exception e) {
							e.printStackTrace();

						}

						// Repeats the rate check so filtering, counting and broadcasts run only
						// after a fetch was attempted.
						if (rate_remaining > 10) {
							// drop the kinds the user doesn't want to be
							// notified of
							if (!prefs.isEnableTweetNotification())
								newTweets.clear();
							// Filtering happens before counting and broadcasting, so a disabled
							// kind is neither counted nor announced nor notified in onDestroy.
							if (!prefs.isEnableReplyNotification())
								newReplies.clear();
							if (!prefs.isEnableDMNotification())
								newDirectMessages.clear();

							// These add to stored running totals; handleSimpleNotification later
							// shows those totals, not just this check's sizes.
							prefs.addTweetsCount(BackgroundService.this,
									newTweets.size());
							prefs.addMentionsCount(BackgroundService.this,
									newReplies.size());
							prefs.addDirectCount(BackgroundService.this,
									newDirectMessages.size());

							// tell the activities about the new items
							if (newDirectMessages.size() > 0)
								notifyGalvibexUpdates(newDirectMessages);
							if (newTweets.size() > 0)
								notifyGalvibexUpdates("tweets", newTweets);
							if (newReplies.size() > 0)
								notifyGalvibexUpdates("replies", newReplies);

							// remember the latest item
							if (newDirectMessages.size() > 0) {
								DirectMessage last = newDirectMessages
										.get(newDirectMessages.size() - 1);
								GalvibexActivity.setIpc_user_id(last.sender_id);
								prefs.setLastTweet(BackgroundService.this,
										last.user_screenname + last.getText());
							} else if (newReplies.size() > 0) {
								Tweet last = newReplies
										.get(newReplies.size() - 1);
								prefs.setLastTweet(BackgroundService.this,
										last.user_screenname + last.text);
							} else if (newTweets.size() > 0) {
								Tweet last = newTweets
										.get(newTweets.size() - 1);
								prefs.setLastTweet(BackgroundService.this,
										last.user_screenname + last.text);
							}

							// Sent after the typed broadcasts as a general refresh signal with no
							// extras.
							notifyGalvibexUpdates();
						}
					}

					// DB Cleanup
					GregorianCalendar now = new GregorianCalendar();
					// Both sides are in milliseconds, so cleanup runs when the stored time is more
					// than 60 ms old; stored 1000 with now 1061 runs it, with now 1060 it skips.
					if (!((now.getTimeInMillis() - 60) > prefs
							.getLastCleanupCheck(TwitterApiPlus
									.getDB(BackgroundService.this)))) {

						// do nothing
					} else {
						Log.i("TwidroydBackgroundService", "cleanup start");
						try {
							try {
								mTwitter.cleanupdb();
							} catch (Exception e) {
								Log
										.i("TwidroydBackgroundService",
												"::run cleanupdb failed: "
														+ e.toString());
							}
							// The timestamp is saved even when cleanupdb threw, so a failing
							// cleanup is not retried until the next check.
							try {
								prefs
										.setLastCleanupCheck(
												TwitterApiPlus
														.getDB(BackgroundService.this),
												now.getTimeInMillis());
							} catch (Exception e) {
								Log
										.i("TwidroydBackgroundService",
												"::run saving prefs failed: "
														+ e.toString());
							}
						} catch (Exception e) {
							Log.i("TwidroydBackgroundService", " DB Cleanup failed: "
									+ e.toString());
						}
					}

					// process outbox tweets
					if (GalvibexCustomization.ENABLE_OUTBOX) {
						try {
							mTwitter.process_outbox(getBaseContext());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Lets the service be destroyed; onDestroy then posts notifications from the
					// lists filled above, so this must come after all fetching.
					stopSelf();
					Log.i("TwidroydBackgroundService", "background task finished");
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("TwidroydBackgroundService",
							"::run >> Exception in Background Service "
									+ e.toString());
				}
			}// else
		}// run
	};// Runnable

	/**
	 * Delegates every transaction to the default Binder handling, so binding clients get no
	 * service-specific calls.
	 */
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	/**
	 * Type 2 opens the mentions screen, type 3 the inbox for one message, and any other value (1
	 * is used) opens the client for the tweet at index in newTweets; linkdirect adds that tweet's
	 * id. The index must be valid for the list of that type. The data URI built from
	 * elapsedRealtime makes each intent differ, so PendingIntent.getActivity with request code 0
	 * does not hand back an earlier intent with old extras.
	 */
	PendingIntent getIntentforType(int notification_type, int index,
			boolean linkdirect) {
		PendingIntent contentIntent = null;
		switch (notification_type) {
		default:
			Tweet status = newTweets.get(index);
			int account_id = status.account_id;

			if (linkdirect) {
				Intent showtweet = new Intent(this, GalvibexClient.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP)
						.putExtra("galvibex.timestamp",
								System.currentTimeMillis()).putExtra(
								"galvibex.account_id", account_id).putExtra(
								"tweet_id", status.id).setData(
								Uri
										.parse("foobar://"
												+ SystemClock.elapsedRealtime()));
				contentIntent = PendingIntent.getActivity(this, 0, showtweet, 0);
			} else {

				Intent showtweet = new Intent(this, GalvibexClient.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP)
						.putExtra("galvibex.timestamp",
								System.currentTimeMillis()).putExtra(
								"galvibex.account_id", account_id).setData(
								Uri
										.parse("foobar://"
												+ SystemClock.elapsedRealtime()));
				contentIntent = PendingIntent.getActivity(this, 0, showtweet, 0);
			}
			break;

		case 2:
			Tweet status_reply = newReplies.get(index);

			int account_id_reply = status_reply.account_id;

			Intent showreply = new Intent(this, GalvibexMentions.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			contentIntent = PendingIntent.getActivity(this, 0, showreply, 0);
			break;

		// Passes the message id, account, sender id and sender name so the inbox can open this
		// conversation directly.
		case 3:
			DirectMessage status_messages = newDirectMessages.get(index);
			long message_id = status_messages.getId();
			int account_id_direct = status_messages.account_id;

			Intent showdirectmessage = new Intent(this,
					DirectMessageInbox.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP)
					.putExtra("galvibex.message_id", message_id).putExtra(
							"galvibex.account_id", account_id_direct).putExtra(
							"galvibex.sender_id", status_messages.sender_id)
					.putExtra("galvibex.sender_name",
							status_messages.user_screenname).setData(
							Uri
									.parse("foobar://"
											+ SystemClock.elapsedRealtime()));

			contentIntent = PendingIntent.getActivity(this, 0, showdirectmessage,
					0);
			break;

		}

		return contentIntent;
	}

	/**
	 * Broadcast errors are caught and printed so they cannot stop the worker before cleanup and
	 * stopSelf.
	 */
	public void notifyGalvibexUpdates() {
		try {
			Intent bc = new Intent("galvibex.broadcast");
			sendBroadcast(bc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Nothing is posted when the last check found nothing new, was rate-limited, or
			// filtered every kind out.
			if (newReplies.size() > 0 || newDirectMessages.size() > 0
					|| newTweets.size() > 0) {
				handleNotifications();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts one custom-layout notification per item, with the item id narrowed to int as the
	 * notification id, so a repeated id replaces the earlier notification rather than adding one.
	 * The date line uses hh:mm, e.g. 1:05 pm shows as "01:05 PM".
	 */
	private void notifyTweet(long notification_id, int index,
			long timestamp_millis, String sender_alias, String text,
			int notification_type) {

		SimpleDateFormat file_timestamp = new SimpleDateFormat("hh:mm a");

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();

		notification.contentIntent = getIntentforType(notification_type, index,
				true);

		// Plain assignment resets the flags; the light branch below assigns again with auto-cancel
		// kept.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// flashing light
		if (prefs.isEnableLight()) {
			notification.flags = (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS);
			notification.ledARGB = 0xff00ffff;
			// The LED blinks 50 ms on and 2750 ms off.
			notification.ledOnMS = 50;
			notification.ledOffMS = 2750;
		}

		// custom vibrate
		if (prefs.isEnableVibrate() && firstNotification) {
			// Pattern is wait 100 ms, vibrate 150 ms, pause 100 ms, vibrate 250 ms.
			notification.vibrate = new long[] { 100, 150, 100, 250 };
		}

		firstNotification = false;

		notification.icon = R.drawable.appicon_free;

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.tweet_notification);

		contentView.setTextViewText(R.id.date, file_timestamp
				.format(timestamp_millis));
		contentView.setTextViewText(R.id.sender, sender_alias);

		// unescape HTML
		if (prefs.limitNotificationLength()) {
			// HTML entities are unescaped before cutting, so the 100-character limit applies to
			// the displayed text.
			contentView.setTextViewText(R.id.text, StringUtils.cutString(StringUtils.unescapeHTML(text, 0), 100));
		} else {
			contentView.setTextViewText(R.id.text, StringUtils.unescapeHTML(text, 0));
		}

		if (prefs.isInvertNotificationTextColor()) {
			contentView.setTextColor(R.id.text, Color.WHITE);
			contentView.setTextColor(R.id.sender, Color.WHITE);
			contentView.setTextColor(R.id.date, Color.WHITE);
		}
		contentView.setImageViewResource(R.id.icon, R.drawable.appicon_free);

		notification.contentView = contentView;

		mNM.notify((int) notification_id, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Posts one summary per kind under a fixed id, so each check replaces the previous summary of
	 * that kind; count becomes the badge number. Vibration, lights and the ongoing flag are
	 * applied only when do_non_visual_notification is set, and the tap intent always refers to
	 * index 0 of the chosen list.
	 */
	public void notify(int id, String sender, String text, int type, int count,
			boolean do_non_visual_notification) {

		// ticker text
		String tickerText = text;

		Notification notification = new Notification(R.drawable.appicon_free,
				tickerText, System.currentTimeMillis());
		notification.number = count;

		if (do_non_visual_notification) {
			// custom vibrate
			if (prefs.isEnableVibrate()) {
				notification.vibrate = new long[] { 100, 150, 100, 250 };
			}

			// Only the tweets summary can be made ongoing and non-clearable, and only when the
			// icon preference is on.
			if (prefs.isShow_notification_icon() && id==R.string.info_new_tweets) {
				notification.flags |= Notification.FLAG_NO_CLEAR
						| Notification.FLAG_ONGOING_EVENT;
			}

			if (prefs.isEnableLight()) {
				// flashing light
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = 0xff00ffff;
				notification.ledOnMS = 50;
				notification.ledOffMS = 2750;
			}

		}

		notification.setLatestEventInfo(this, getText(R.string.galvibex_service_label) + " - " + sender, text,
				getIntentforType(type, 0, false));

		mNM.notify(id, notification);
	}

	/**
	 * Handles notification generation (new tweets / messages)
	 */
	public void handleSimpleNotification() {
		// Ensures that only the first summary posted, in the order direct messages, mentions,
		// tweets, vibrates or flashes. Example: with new DMs and new tweets, the DM summary
		// vibrates and the tweets summary is silent.
		boolean notification_sent = false;

		if (newDirectMessages.size() > 0) {
			// Title uses the stored running total, while the body is the text of the first new
			// message.
			notify(R.string.info_new_directs, GalvibexPreferences
					.getDirectCount(this)
					+ " " + getText(R.string.info_new_directs), newDirectMessages.get(0)
					.getText(), 3, GalvibexPreferences.getDirectCount(this),
					!notification_sent);
			notification_sent = true;
		}

		if (newReplies.size() > 0) {
			notify(R.string.info_new_mentions, GalvibexPreferences
					.getMentionsCount(this)
					+ " " + getText(R.string.info_new_mentions), newReplies
					.get(0).getText(), 2,
					GalvibexPreferences.getMentionsCount(this),
					!notification_sent);
			notification_sent = true;
		}

		if (newTweets.size() > 0) {

			notify(R.string.info_new_tweets, GalvibexPreferences
					.getTweetsCount(this)
					+ " " + getText(R.string.info_new_tweets), newTweets.get(0).getText(),
					1, GalvibexPreferences.getTweetsCount(this),
					!notification_sent);
		}
	}

	/**
	 * Handles notification generation (new tweets / messages)
	 */
	public void handleNotifications() {

		// Resets the flag so the first item of this batch may vibrate in notifyTweet.
		firstNotification = true;

		// process regular notifications
		if (prefs.isEnableFullNotification()) {

			int size = newTweets.size();

			for (int i = 0; i < size; i++) {

				Tweet nstatus = newTweets.get(i);

				notifyTweet(nstatus.getId(), i, nstatus.createdAt,
						nstatus.user_screenname, nstatus.text, 1);
			}
			size = newReplies.size();

			for (int i = 0; i < size; i++) {

				Tweet nstatus = newReplies.get(i);

				notifyTweet(nstatus.getId(), i, nstatus.createdAt,
						nstatus.user_screenname, nstatus.text, 2);
			}

			size = newDirectMessages.size();

			for (int i = 0; i < size; i++) {

				DirectMessage nstatus = newDirectMessages.get(i);

				notifyTweet(nstatus.getId(), i, nstatus.getCreatedAt(),
						nstatus.user_screenname, nstatus.getText(), 3);
			}
		} else {
			handleSimpleNotification();
			// The summary path does not use the flag; clearing it keeps any later notifyTweet call
			// from vibrating.
			firstNotification = false;
		}

		// process ringtone
		if (prefs.isEnableRingtone()) {
			Uri mNotificationSound = null;
			String preference = prefs.getRingtone();

			// A saved ringtone preference is used as a URI; without one, the first notification
			// ringtone listed by RingtoneManager is used.
			if (preference != null) {
				// custom ringtone was set
				mNotificationSound = Uri.parse(preference);
			} else {
				// use the default notification ringtone
				RingtoneManager rm = new RingtoneManager(this);
				rm.setType(RingtoneManager.TYPE_NOTIFICATION);
				mNotificationSound = rm.getRingtoneUri(0);
			}

			final MediaPlayer mMediaPlayer = new MediaPlayer();

			try {
				Ringtone defRing = RingtoneManager.getRingtone(this,
						mNotificationSound);

				// getRingtone is used only to check that the URI resolves; the sound itself is
				// played through MediaPlayer on the notification stream.
				if (defRing == null) {
					Log
							.i(TAG,
									"Can play ringtone. Ringtone Manager returned NULL");

				} else {

					TelephonyManager tm = (TelephonyManager) getBaseContext()
							.getSystemService(Context.TELEPHONY_SERVICE);

					// Call state 0 is idle, so no sound plays during a ringing or active call; a
					// null TelephonyManager counts as idle.
					if (mNotificationSound != null
							&& (tm == null || tm.getCallState() == 0)) {
						mMediaPlayer.setDataSource(this, mNotificationSound);
						mMediaPlayer.setLooping(false);
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
						mMediaPlayer.prepare();
						mMediaPlayer.start();

						// Checks every 2 seconds until playback ends, so the calling thread is
						// blocked for the length of the sound, rounded up to the next 2 seconds.
						do {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while (mMediaPlayer.isPlaying());
					}
				}
			} catch (IOException e) {
				Log.w(TAG, "Unable to play ringtone", e);
			}
		}
	}

	/**
	 * Intents to broadcast
	 * 
	 * @param what
	 *            kind of update, e.g. tweets or replies
	 * @param tweets
	 *            the new tweets
	 */
	public void notifyGalvibexUpdates(String what, List<Tweet> tweets) {
		// Receivers get action "galvibex.<what>" with the tweet ids under "ids", in list order.
		long[] ids = new long[tweets.size()];
		for (int i = 0; i < tweets.size(); i++)
			ids[i] = tweets.get(i).id;
		Intent bc = new Intent("galvibex." + what);
		bc.putExtra("ids", ids);
		sendBroadcast(bc);
	}

	/**
	 * Intents to broadcast
	 * 
	 * @param tweets
	 *            the new direct messages
	 */
	public void notifyGalvibexUpdates(List<DirectMessage> tweets) {
		// Same format as the tweet variant, sent under the action "galvibex.directs" with message
		// ids in list order.
		long[] ids = new long[tweets.size()];
		for (int i = 0; i < tweets.size(); i++)
			ids[i] = tweets.get(i).getId();
		Intent bc = new Intent("galvibex.directs");
		bc.putExtra("ids", ids);
		sendBroadcast(bc);
	}
}
