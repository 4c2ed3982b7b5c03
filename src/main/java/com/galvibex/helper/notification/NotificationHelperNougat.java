/*
 * Posts Android notifications for tweets, mentions, direct messages, follows, likes and retweets,
 * and on Android O and later keeps one notification channel per type. notify loads the sender's
 * avatar if avatars are enabled and then calls notifyTask, which picks title, text, actions and
 * group and posts through NotificationManager. Channel ids have the form TYPE_uuid and live in the
 * static idsHandler, shared by every instance and the static methods. The constructor creates
 * channels when none exist and then rebuilds the id map from the channels the system already
 * holds. reCreateChannels swaps every channel for a fresh id when sound or vibration settings
 * change.
 */
package com.galvibex.helper.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.galvibex.R;
import com.galvibex.SingleDirectMessageActivity;
import com.galvibex.SingleTweetActivity;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.broadcast.ServiceActionReceiver;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.helper.NotificationHelper.NOTIFICATION_TYPE;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.ImageCache;
import com.galvibex.ui.StringUrlSpan;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NotificationHelperNougat implements INotificationHelper {

	/**
	 * Shared map from type name to current channel id; notifyTask, reCreateChannels and
	 * createChannels all read or write it, so a new id recorded here takes effect on the next
	 * notification.
	 */
	public static IdsHandler idsHandler = new IdsHandler();
    /**
     * Key under which the RemoteInput on reply actions stores the typed text; the receiver of the
     * reply broadcast reads it back with this key.
     */
    public static final String TWEET_KEY_REPLY = "TWEET_KEY_REPLY";
    /**
     * Used both as the pre-O vibration on the notification itself and as the pattern given to
     * channels in setVibration.
     */
    private static long[] vibrationPattern = {
        0L,
        1000L,
        500L,
        1000L
};

	/**
	 * Runs createChannels first, then reloads ids from the system, so ids survive process restarts
	 * even though idsHandler starts empty each time.
	 */
	public NotificationHelperNougat() {
		Context context = UberSocialApplication.getApp().getApplicationContext();
		createChannels(context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) UberSocialApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
			List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();

			if (notificationChannels != null && !notificationChannels.isEmpty()) {
				for (NotificationChannel channel : notificationChannels) {
					String channelId = channel.getId();
					// Ids built by initId are the type name, an underscore and a UUID, and a UUID
					// has only hyphens, so such ids split into exactly two parts; the "groups"
					// channel and ids of any other shape are skipped.
					String[] split = channelId.split("_");
					if (split.length == 2) {
						NOTIFICATION_TYPE type = null;
						try {
							// valueOf throws for a prefix that is no enum constant; the exception
							// is swallowed so a foreign channel leaves type null and is ignored.
							type = NOTIFICATION_TYPE.valueOf(split[0]);
						} catch (Exception ignored) {
						}
						if (type != null) {
							idsHandler.setId(type, channelId);
						}
					} 
				}
			}
		}
	}

	/**
	 * Builds the group summary notification on the "groups" channel; its group key is the subText,
	 * the same string tryGroupMessages gives to the child, which lets the system bundle them. The
	 * type argument is not read.
	 */
	private NotificationCompat.Builder createHeaderBuilder(Context context, String subText, String type) {
		return new NotificationCompat.Builder(context, "groups")
			.setColor(ThemeHelper.getColorFromTheme(UberSocialApplication.getApp().getTheme(), R.attr.colorPrimary))
			.setSubText(subText)
			.setSmallIcon(R.drawable.ic_stat_notify)
			.setShowWhen(false)
			.setGroupSummary(true)
			.setSound(Uri.EMPTY)
			.setAutoCancel(true)
			.setGroup(subText);
	}

	/**
	 * Uses the ringtone saved in preferences when there is one; otherwise it falls back to the
	 * device's notification ringtone at cursor position 0 of RingtoneManager.
	 */
	private static Uri getRingtoneUri(UberSocialApplication app) {
		Uri sound;
		if (app.getPrefs().getRingtone() != null) {
			sound = Uri.parse(app.getPrefs().getRingtone());
		} else {
			RingtoneManager manager = new RingtoneManager(app);
			manager.setType(RingtoneManager.TYPE_NOTIFICATION);
			sound = manager.getRingtoneUri(0);
		}
		return sound;
	}

	/**
	 * Builds and posts one notification. userIconBm may be null, and then the app icon is used.
	 * notificationId is put into every action intent so the receiver can cancel this exact
	 * notification.
	 */
	private void notifyTask(int notificationId, CommunicationEntity message, NOTIFICATION_TYPE type, int unread_count,
							UberSocialApplication app, Bitmap userIconBm) {
		String text = "";
		String tcker = null;
		PendingIntent action_reply = null;
		PendingIntent action_retweet = null;
		PendingIntent action_favorite = null;

		NotificationManager notification_manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Context context = app.getApplicationContext();
		int header_res = 0;
		int replyResId = needDarkIcon() ? R.drawable.ic_reply_dark : R.drawable.ic_reply_light;
		int retweetResId = needDarkIcon() ? R.drawable.ic_retweet_dark : R.drawable.ic_retweet_light;
		int favoriteResId = needDarkIcon() ? R.drawable.ic_likes_dark : R.drawable.ic_likes_light;

		String replyToAll = "@" + message.getUser_screenname();
		Tweet.getReplyUsernames(message.getText());

		switch(type) {
		case DM:
			header_res = R.string.notification_unread_dms;
			// The data URI mixes elapsedRealtime and the id; PendingIntents compare Intents by
			// their data, so with request code 0 shared by all, this keeps each action distinct
			// and FLAG_UPDATE_CURRENT does not overwrite the extras of another notification's
			// action. FLAG_MUTABLE is needed so RemoteInput can add the reply text.
			action_reply = PendingIntent.getBroadcast(context, 0,
					new Intent(context, ServiceActionReceiver.class)
							.setAction("ubersocial.broadcast.service.Reply")
							.putExtra("extra_action", "reply_dm")
							.putExtra("EXTRA_ACTION_SCREENNAME", message.getUser_screenname())
							.putExtra("EXTRA_ACTION_RECIPIENT_ID", String.valueOf(message.getSender_id()))
							.putExtra("notification_id", notificationId)
							.putExtra("TabName", "TAB_DIRECT_MESSAGES")
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
							.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + notificationId)),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			break;
		case FOLLOW:
			header_res = R.string.notification_follow;
			break;
		case FAVORITE:
			header_res = R.string.notification_like;
			break;
		case RETWEET:
			header_res = R.string.notification_retweet;
			break;
		case TWEET:
		case MENTION:
			// TWEET and MENTION share their actions and differ only in the header string.
			if (type == NOTIFICATION_TYPE.TWEET) {
				header_res = R.string.notification_unread_tweets;
			} else {
				header_res = R.string.notification_unread_mentions;
			}
			action_reply = PendingIntent.getBroadcast(context, 0,
					new Intent(context, ServiceActionReceiver.class)
							.setAction("ubersocial.broadcast.service.Reply")
							.putExtra("extra_action", "reply_tweet")
							.putExtra("EXTRA_REPLY_STATUS_ID", message.getId())
							.putExtra(Intent.EXTRA_TEXT, "")
							.putExtra("notification_id", notificationId)
							.putExtra("TabName", "TAB_MENTIONS")
							.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + notificationId)),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			action_retweet = PendingIntent.getBroadcast(context, 0,
					new Intent(context, ServiceActionReceiver.class)
							.setAction("ubersocial.broadcast.service.Retweet")
							.putExtra("tweet_id", message.getId())
							.putExtra("notification_id", notificationId)
							.putExtra("TabName", "TAB_MENTIONS")
                            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + notificationId)),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			action_favorite = PendingIntent.getBroadcast(context, 0,
					new Intent(context, ServiceActionReceiver.class)
							.setAction("ubersocial.broadcast.service.Favourites")
							.putExtra("tweet_id", message.getId())
							.putExtra("notification_id", notificationId)
                            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + notificationId)),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			break;
		}

		// Falls back to the bare type name when no channel id has been recorded for the type yet.
		String channel_id = idsHandler.getId(type);
		boolean vibration = app.getPrefs().isEnableVibrate();
		boolean ringtone = app.getPrefs().isEnableRingtone();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel_id);

		// Has to run before the builder is built, since it may set the group on mBuilder; it also
		// posts the group summary first.
		tryGroupMessages(notification_manager, mBuilder, type, app);

		String author;
		if (app.getPrefs().isEnableRealNames()) {
			author = message.getUser_name();
		} else {
			author = "@" + message.getUser_screenname();
		}

		switch(type) {
			case FOLLOW:
				// The follow text replaces the message text; the title stays empty
				String followText = author + " " + CrashAvoidanceHelper.getString(context, header_res);
				message.setText(new StringUrlSpan(followText, ""));
				break;
			case RETWEET:
			case FAVORITE:
				String author1;
				if (app.getPrefs().isEnableRealNames()) {
					// RETWEET and FAVORITE assume message is a Tweet; any other entity would throw
					// ClassCastException here. The name shown is the retweeted user's, not the
					// sender's.
					author1 = ((Tweet) message).retweeted_username;
				} else {
					author1 = "@" + ((Tweet) message).retweeted_screenname;
				}
				text = author1 + " " + CrashAvoidanceHelper.getString(context, header_res);
				break;
			default:
				if (app.getPrefs().isEnableFullNotification()) {
					text = author;
				} else {
					// Example: with 3 unread mentions the title is "3 ", the unread-mentions
					// string and the notification_unread_s string, joined with nothing between the
					// last two; with 0 only the header string is shown.
					if (unread_count > 0) {
						text = unread_count + " " + CrashAvoidanceHelper.getString(context, header_res) + CrashAvoidanceHelper.getString(context, R.string.notification_unread_s);
					} else {
						text = CrashAvoidanceHelper.getString(context, header_res) + "";
					}
				}
				break;
		}

		// Default body is "author: text". FOLLOW drops the prefix since its text already names the
		// author, and full mode drops it because the title already shows the author.
		tcker = author + ": " + message.getText();

		if (type == NOTIFICATION_TYPE.FOLLOW) {
			tcker = message.getText();
		}

		if (app.getPrefs().isEnableFullNotification()) {
			tcker = message.getText();
		}

		PendingIntent pendingIntent = getIntentforType(app, type, message, app.getPrefs().isEnableFullNotification());
        mBuilder.setContentIntent(pendingIntent);
		// Decodes the bundled app icon when there is no avatar, either because avatars are off or
		// because loading failed.
		Bitmap largeIcon = (userIconBm != null) ? userIconBm : BitmapFactory.decodeResource(app.getResources(), R.drawable.appicon_ut);
 		mBuilder.setLargeIcon(largeIcon);
		mBuilder.setSmallIcon(R.drawable.ic_stat_notify);
		mBuilder.setColor(ThemeHelper.getColorFromTheme(UberSocialApplication.getApp().getTheme(), R.attr.colorPrimary));
		mBuilder.setContentTitle(text);
		mBuilder.setTicker(message.getText());
		mBuilder.setContentText(tcker);
		mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		mBuilder.setNumber(unread_count);

		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(tcker).setBigContentTitle(text));
		mBuilder.setAutoCancel(true);

		// Pre-O vibration comes from the builder; on O and later the channel's vibration setting
		// is what counts.
		if (vibration) {
			mBuilder.setPriority(4);
		    mBuilder.setVibrate(vibrationPattern);
		}

		if (type == NOTIFICATION_TYPE.TWEET || type == NOTIFICATION_TYPE.MENTION) {
			// RemoteInput lets the user type a reply inline; the text arrives in the reply
			// broadcast under TWEET_KEY_REPLY.
			RemoteInput remoteInput = new RemoteInput.Builder(TWEET_KEY_REPLY)
					.setLabel(CrashAvoidanceHelper.getString(context, R.string.menu_reply))
					.build();

			mBuilder.addAction(
					new NotificationCompat
							.Action
							.Builder(
                                    replyResId,
									CrashAvoidanceHelper.getString(context, R.string.menu_reply),
									action_reply != null ? action_reply : getIntentforType(app, type, message, true))
							.addRemoteInput(remoteInput)
							.build());

			mBuilder.addAction(
			        retweetResId,
					CrashAvoidanceHelper.getString(context, R.string.menu_retweet),
					action_retweet != null ? action_retweet : getIntentforType(app, type, message, true));

			mBuilder.addAction(
                    favoriteResId,
					CrashAvoidanceHelper.getString(context, R.string.menu_like),
					action_favorite != null ? action_favorite : getIntentforType(app, type, message, true));
		}
		
		// Direct messages get only the inline reply action; retweet and like would not apply.
		if (type == NOTIFICATION_TYPE.DM) {
			RemoteInput remoteInput = new RemoteInput.Builder(TWEET_KEY_REPLY)
					.setLabel(CrashAvoidanceHelper.getString(context, R.string.menu_reply))
					.build();

			mBuilder.addAction(
					new NotificationCompat
							.Action
							.Builder(
                                    replyResId,
                                    CrashAvoidanceHelper.getString(context, R.string.menu_reply),
                                    (action_reply != null) ? action_reply : getIntentforType(app, type, message, true))
							.addRemoteInput(remoteInput)
							.build());
		}

		// From O on the sound belongs to the channel and builder sounds are ignored, so it is set
		// here only for older versions; null gives silence.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (ringtone) {
				mBuilder.setSound(getRingtoneUri(app));
			} else {
				mBuilder.setSound(null);
			}
		}

		Notification notification = mBuilder.build();
		// Assigning replaces every flag the builder set with FLAG_AUTO_CANCEL alone; the lights
		// flag is then OR'ed on top.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		if (app.getPrefs().isEnableLight()) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// Cyan LED, 50 ms on and 2750 ms off, used only when the light preference is on.
			notification.ledARGB = 0xff00ffff;
			notification.ledOnMS = 50;
			notification.ledOffMS = 2750;
		}

		if (app.getPrefs().isEnableVibrate()) {
			notification.vibrate = vibrationPattern;
		}

		notification_manager.notify(notificationId, notification);
	}

	/**
	 * Deletes each type's channel and creates it again under a fresh id, since a channel's sound
	 * and vibration can't be changed by the app once it exists. sound null keeps the old channel's
	 * sound, Uri.EMPTY makes it silent, and any other value uses the preference ringtone if
	 * enabled; the given Uri itself is never applied. vibrate null keeps the old channel's
	 * setting.
	 */
	public static void reCreateChannels(Context context, Uri sound, Boolean vibrate) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) UberSocialApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
			// Posted notifications belong to channels about to be deleted, so all of them are
			// cleared first.
			notificationManager.cancelAll();

			NotificationHelper.NOTIFICATION_TYPE[] values = NotificationHelper.NOTIFICATION_TYPE.values();

			List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();

			for (NotificationHelper.NOTIFICATION_TYPE type : values) {
				// START and ERROR never get a channel of their own, matching createChannels.
				if (type.equals(NOTIFICATION_TYPE.START) || type.equals(NOTIFICATION_TYPE.ERROR)) {
					continue;
				}
				NotificationChannel notificationChannel = notificationManager.getNotificationChannel(idsHandler.getId(type));
				Uri soundUri = null;
				Boolean isVibrate = null;
				if (notificationChannel != null) {
                    // The old settings must be read before deleting, since they are the fallback
                    // when sound or vibrate is null.
                    soundUri = notificationChannel.getSound();
                    isVibrate = notificationChannel.shouldVibrate();

					notificationManager.deleteNotificationChannel(idsHandler.getId(type));
				}

				// initId gives a new UUID-based id and records it, so later notifyTask calls post
				// to the new channel; reusing the old id would bring back the deleted channel's
				// settings.
				notificationChannel = new NotificationChannel(idsHandler.initId(type), type.getType(context), NotificationManager.IMPORTANCE_DEFAULT);

				UberSocialApplication app = UberSocialApplication.getApp();
				if (sound != null) {
					if (sound.equals(Uri.EMPTY)) {
						setSound(notificationChannel, null);
					} else {
						if (app.getPrefs().isEnableRingtone()) {
							setSound(notificationChannel, getRingtoneUri(app));
						} else {
							setSound(notificationChannel, null);
						}
					}
				} else {
					if (soundUri != null) {
						setSound(notificationChannel, soundUri);
					}
				}

				if (vibrate != null) {
					setVibration(notificationChannel, vibrate);
				} else {
					if (isVibrate != null) {
						setVibration(notificationChannel, isVibrate);
					}
				}

				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}

	/**
	 * Zeroes the unread counter for a type, stored under the key prefix plus the enum ordinal;
	 * commit writes at once, so the counter is reset before the caller goes on.
	 */
	private static void resetNotificationCountForType(NotificationHelper.NOTIFICATION_TYPE type, SharedPreferences preferences) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("current_notification_count_for_type" + type.ordinal(), 0);
		edit.commit();
	}

	/**
	 * A null uri makes the channel silent; audio attributes are built only when there is a sound.
	 */
	public static void setSound(NotificationChannel notificationChannel, Uri uri) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel.setSound(
                    uri,
                    uri == null ? null :
                            new AudioAttributes
                                    .Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build());
        }
    }

	/**
	 * The pattern is set only when vibration is on; turning it off just disables vibration.
	 */
	public static void setVibration(NotificationChannel notificationChannel, boolean vibrate) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        notificationChannel.enableVibration(vibrate);
	        if (vibrate) {
                notificationChannel.setVibrationPattern(vibrationPattern);
            }
		}
	}

	/**
	 * Acts only in full notification mode, where each message gets its own notification: it posts
	 * a summary with id equal to the type's ordinal and puts the child into the same group.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private void tryGroupMessages(NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder,
									  NOTIFICATION_TYPE notificationType, UberSocialApplication app) {
		if (UberSocialApplication.getApp().getPrefs().isEnableFullNotification()) {
			String string = null;
			// Types not listed here leave string null, which gives the summary and child a null
			// group.
			switch (notificationType) {
				case TWEET:
					string = CrashAvoidanceHelper.getString(app.getApplicationContext(), R.string.notification_group_tweets);
					break;
				case MENTION:
					string = CrashAvoidanceHelper.getString(app.getApplicationContext(), R.string.notification_group_mentions);
					break;
				case DM:
					string = CrashAvoidanceHelper.getString(app.getApplicationContext(), R.string.notification_group_dms);
					break;
				case FAVORITE:
					string = CrashAvoidanceHelper.getString(app.getApplicationContext(), R.string.notification_group_likes);
					break;
				case FOLLOW:
					string = CrashAvoidanceHelper.getString(app.getApplicationContext(), R.string.notification_group_follows);
					break;
				case RETWEET:
					string = CrashAvoidanceHelper.getString(app.getApplicationContext(), R.string.notification_group_retweets);
					break;
			}
			NotificationCompat.Builder header = createHeaderBuilder(app.getApplicationContext(), string, idsHandler.getId(notificationType));
			notificationManager.notify(notificationType.ordinal(), header.build());
			notificationBuilder.setGroup(string);
		}
	}

	@Override
	public void clearAllCollapsedNotifications(Context context) {
		// Cancels the notification posted under each type's ordinal (the summary in full mode, the
		// single collapsed notification otherwise) and zeroes each type's unread counter.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (NOTIFICATION_TYPE type : NOTIFICATION_TYPE.values()) {
			int id = type.ordinal();
			// Both calls give back the ordinal: in full mode sanitize returns the ordinal, and
			// otherwise it keeps the low 32 bits of a small non-negative ordinal, which is the
			// same value.
			id = sanitizeMessageIdForNotification(type, id, preferences);
			id = sanitizeMessageIdForNotification(type, id, preferences);
			manager.cancel(id);
			resetNotificationCountForType(type, preferences);
		}
	}

	@Override
	public void clearAllNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	@Override
	public void clearNotification(Context context, int[] ids) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for(int id : ids) {
			manager.cancel(id);
		}
	}

	/**
	 * Runs only when the app has no channels at all. It creates the low-importance "groups"
	 * channel used by summaries, then one default-importance channel per type with sound and
	 * vibration from current preferences.
	 */
	public void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) UberSocialApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
			List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
			if (notificationChannels == null || notificationChannels.isEmpty()) {
				NotificationHelper.NOTIFICATION_TYPE[] values = NotificationHelper.NOTIFICATION_TYPE.values();

				NotificationChannel sysChannel = new NotificationChannel("groups", "UberSocial", NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(sysChannel);

				for (NotificationHelper.NOTIFICATION_TYPE type : values) {
					if (type.equals(NOTIFICATION_TYPE.START) || type.equals(NOTIFICATION_TYPE.ERROR)) {
						continue;
					}
					// For a type with no recorded id, getId returns the bare type name, which is
					// looked up here before a new UUID id is made.
					NotificationChannel notificationChannel = notificationManager.getNotificationChannel(idsHandler.getId(type));
					if (notificationChannel == null) {
						notificationChannel = new NotificationChannel(idsHandler.initId(type), type.getType(context), NotificationManager.IMPORTANCE_DEFAULT);

						UberSocialApplication app = UberSocialApplication.getApp();
                        setSound(notificationChannel, app.getPrefs().isEnableRingtone() ? getRingtoneUri(app) : null);
                        setVibration(notificationChannel, app.getPrefs().isEnableVibrate());

						notificationManager.createNotificationChannel(notificationChannel);
					} else {
					    // A channel that is already there keeps its settings; its id is only
					    // recorded in idsHandler.
					    idsHandler.setId(type, notificationChannel.getId());
					}
				}
			}
		}
	}

	@Override
	public PendingIntent getIntentforType(Context context, NOTIFICATION_TYPE type,
											 CommunicationEntity message, boolean reply) {
		PendingIntent pendingIntent;
		Tweet tweet;
		int account_id;
		switch (type) {
			case MENTION:
				tweet = ((Tweet) message);
				account_id = tweet.account_id;
				if (reply) {
					pendingIntent = PendingIntent.getActivity(context, 0,
							new Intent(context, SingleTweetActivity.class)
									.putExtra("EXTRA_TWEET", tweet)
									.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + message.id)),
							PendingIntent.FLAG_MUTABLE);
				} else {
					pendingIntent = PendingIntent.getActivity(context, 0,
							new Intent(context, GalvibexClient.class)
									.putExtra("TabName", "TAB_MENTIONS")
									.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
									.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + message.id)),
							PendingIntent.FLAG_MUTABLE);
				}
				break;
			case DM:
				DirectMessage dm = ((DirectMessage) message);
				long Id = dm.getId();
				// The DM intent carries the sender id twice under two keys and a fixed
				// notification id of 1, not the id the notification was posted under.
				pendingIntent = PendingIntent.getActivity(context, 0,
						new Intent(context, SingleDirectMessageActivity.class)
							.putExtra("EXTRA_MESSAGE_ID", Id)
							.putExtra("echofon.sender_id", dm.sender_id)
							.putExtra("EXTRA_ACTION_SCREENNAME", dm.getDisplayUserScreenName())
							.putExtra("EXTRA_ACTION_RECIPIENT_ID", dm.sender_id)
							.putExtra("notification_id", 1)
							.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + message.id)),
						PendingIntent.FLAG_IMMUTABLE);
				break;
			case TWEET:
				tweet = ((Tweet) message);
				account_id = tweet.account_id;
				if (reply) {
					pendingIntent = PendingIntent.getActivity(context, 0,
							new Intent(context, SingleTweetActivity.class)
									.putExtra("EXTRA_TWEET", tweet)
									.putExtra("galvibex.timestamp", System.currentTimeMillis())
									.putExtra("galvibex.account_user_id", account_id)
									.putExtra("tweet_id", tweet.id)
									.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + message.id)),
							PendingIntent.FLAG_MUTABLE);
				} else {
					pendingIntent = PendingIntent.getActivity(context, 0,
							new Intent(context, GalvibexClient.class)
									.putExtra("TabName", "TAB_TIMELINE")
									.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
									.putExtra("galvibex.timestamp", System.currentTimeMillis())
									.putExtra("galvibex.account_user_id", account_id)
                                    .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + message.id)),
							PendingIntent.FLAG_MUTABLE);
				}
				break;
			case FAVORITE:
				pendingIntent = PendingIntent.getActivity(context, 0,
						new Intent(context, SingleTweetActivity.class)
								.putExtra("EXTRA_STATUS_ID", message.id)
								.putExtra("EXTRA_TWEET", message)
								.putExtra("TabName", "TAB_FAVORITES")
								.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + message.id)),
						PendingIntent.FLAG_IMMUTABLE);
				break;
			case FOLLOW:
				// Opens the profile through GalvibexClient with the "profile" action; the user_id
				// extra holds the follower's screen name, not a numeric id.
				pendingIntent = PendingIntent.getActivity(context, 0,
						new Intent(context, GalvibexClient.class)
								.setAction("profile")
								.putExtra("open_from_notification", "profile")
								.putExtra("user_id", message.getUser_screenname())
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + message.id)),
						PendingIntent.FLAG_MUTABLE);
				break;
			case RETWEET:
				pendingIntent = PendingIntent.getActivity(context, 0,
						new Intent(context, SingleTweetActivity.class)
								.putExtra("EXTRA_STATUS_ID", message.id)
								.putExtra("EXTRA_RECIPIENT_USER_ID", ((Tweet) message).in_reply_to_user_id)
								.putExtra("EXTRA_TWEET", message)
								.putExtra("TabName", "TAB_MENTIONS")
								.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + message.id)),
						PendingIntent.FLAG_MUTABLE);
				break;
			// Covers every other type with the same timeline or single tweet intent as TWEET.
			default:
				tweet = ((Tweet) message);
				account_id = tweet.account_id;
				if (reply) {
					pendingIntent = PendingIntent.getActivity(context, 0,
							new Intent(context, SingleTweetActivity.class)
									.putExtra("EXTRA_TWEET", tweet)
									.putExtra("galvibex.timestamp", System.currentTimeMillis())
									.putExtra("galvibex.account_user_id", account_id)
									.putExtra("tweet_id", tweet.id)
                                    .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + message.id)),
							PendingIntent.FLAG_MUTABLE);
				} else {
					pendingIntent = PendingIntent.getActivity(context, 0,
							new Intent(context, GalvibexClient.class)
									.putExtra("TabName", "TAB_TIMELINE")
									.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
									.putExtra("galvibex.timestamp", System.currentTimeMillis())
									.putExtra("galvibex.account_user_id", account_id)
                                    .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime() + "/" + message.id)),
							PendingIntent.FLAG_MUTABLE);
				}
				break;
		}
		return pendingIntent;
	}

	@Override
	public void notify(int notificationId, CommunicationEntity message, NOTIFICATION_TYPE type, int unread_count,
					   UberSocialApplication app) {
		// Copies into final locals for capture by the anonymous listener, which may run later when
		// the avatar finishes loading.
		final int messageId = notificationId;
		final CommunicationEntity finalMessage = message;
		final NOTIFICATION_TYPE finalType = type;
		final int finalUnread_count = unread_count;
		boolean avatars_enabled = UberSocialApplication.getApp().getPrefs().isAvatarsEnabled();
		NetworkManager net = NetworkManager.getInstance();

		if (avatars_enabled) {
			// Both outcomes post the notification: on failure with no bitmap so the app icon is
			// used, so a failed avatar load never drops the notification. The avatar hash appended
			// to the cache path gives the cache file for this user.
			ImageCache.getImage(new ImageCache.OnImageLoadedListener() {

				@Override
				public void onFail() {
					notifyTask(messageId, finalMessage, finalType, finalUnread_count,
							UberSocialApplication.getApp(), null);
				}

				@Override
				public void onLoaded(Bitmap avatarImg) {
					notifyTask(messageId, finalMessage, finalType, finalUnread_count,
							UberSocialApplication.getApp(), avatarImg);
				}
			}, UberSocialPreferences.getImageCachePath() + message.getAvatarHash(),
					message.getUserAvatarForResolution(), 72, false, true, net.isNetworkAvailable());
		}
		else {
			notifyTask(messageId, finalMessage, finalType, finalUnread_count,
					UberSocialApplication.getApp(), null);
		}
	}

	@Override
	public int sanitizeMessageIdForNotification(NOTIFICATION_TYPE type, long messageId, SharedPreferences preferences) {
		int intMessageID = 0;
		if (UberSocialApplication.getApp().getPrefs().isEnableFullNotification()) {
			intMessageID = type.ordinal();
		} else {
			// keep only the low 32 bits of the message id
			intMessageID = (int) (messageId - (messageId >> 32 << 32));
		}
		return intMessageID;
	}

	@Override
	public void clearNotification(NOTIFICATION_TYPE type, int notification_id, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notification_id);
		resetNotificationCountForType(type, preferences);
	}

	@Override
	public boolean needDarkIcon() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
	}

	/**
	 * Maps enum names to channel ids. It is not synchronized, so concurrent use from the image
	 * loader callbacks and the main thread is not guarded.
	 */
	public static class IdsHandler {
        HashMap<String, String> channelIds = new HashMap<String, String>();

		public String getId(NOTIFICATION_TYPE type) {
			final String name = type.name();
			String channel = channelIds.get(name);
			// With no entry the bare type name is returned, which is a valid channel id only if a
			// channel was created under that name.
			return channel != null ? channel : name;
		}

		public String initId(NOTIFICATION_TYPE type) {
			String name = type.name();
			// A random UUID makes every recreated channel id new. The single underscore lets the
			// constructor split the id back into type and suffix.
			String id = name + "_" + UUID.randomUUID().toString();
			channelIds.put(name, id);
			return id;
		}

		/**
		 * Records an id found on the system; returns the id it replaced, or null when the type had
		 * none.
		 */
		public String setId(NOTIFICATION_TYPE type, String channelId) {
			String name = type.name();
			return channelIds.put(name, channelId);
		}
	}

}
