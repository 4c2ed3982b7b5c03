/*
 * Runs one background poll per service start on a worker thread. The poll either unschedules
 * itself and clears notifications, or checks the rate limit, fetches new mentions, tweets and
 * direct messages, and stores counters and the last item's text. It then broadcasts the new ids,
 * cleans the database and sends the outbox. The worker thread fills the three shared lists and
 * then calls stopSelf. onDestroy then reads those lists to post either one notification per item
 * or one summary per category, and may play a ringtone. The lists must be filled before stopSelf
 * for anything to be shown.
 */
package com.galvibex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;

import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class BackgroundService extends Service {
    static final String TAG = "TwidroydBackgroundService";
    /**
     * Reassigned in notifyTweet; notify relies on the value set in onCreate.
     */
    NotificationManager mNM;
    /**
     * True until the first per-item notification of a batch is built, so only that one vibrates;
     * handleNotifications sets it back to true at the start of each batch.
     */
    boolean firstNotification = true;
    /**
     * The three lists are written by the worker thread in mTask and read in onDestroy and the
     * notification helpers. getIntentforType indexes into them by position, so their order must
     * not change between fetching and notifying.
     */
    List<TwitterApiWrapper.Tweet> newReplies = new ArrayList<TwitterApiWrapper.Tweet>(4);
    List<TwitterApiWrapper.DirectMessage> newDirectMessages = new ArrayList<TwitterApiWrapper.DirectMessage>(4);
    List<TwitterApiWrapper.Tweet> newTweets = new ArrayList<TwitterApiWrapper.Tweet>(4);
    /**
     * Only set when the first rate-limit ping fails and the retry path runs.
     */
    WifiManager manager;
    /**
     * Assigned at the start of mTask, so onDestroy and the notify helpers depend on mTask having
     * started before they run.
     */
    public GalvibexPreferences prefs;
    WifiManager.WifiLock wifilock = null;
    /**
     * Stays true once the lock is acquired; the final release also checks isHeld so a second
     * release is skipped.
     */
    boolean has_wifi_lock=false;

    /**
     * Runs off the main thread, started from onCreate, because it makes network calls and sleeps
     * for up to 25 seconds.
     */
    Runnable mTask = new Runnable() {
        public void run() {
            prefs = new GalvibexPreferences(BackgroundService.this);
            TwitterApiPlus api = new TwitterApiPlus(BackgroundService.this, prefs.getMaxTweets());
            // Unschedules only when nothing waits in the outbox and background checks are turned
            // off in prefs or in the build flag; pending outbox items keep the alarm alive even
            // with notifications off.
            if(api.outboxCount() == 0 && (!prefs.isEnableBackgroundNotifications() || !GalvibexCustomization.ENABLE_BACKGROUND_UPDATES)) {                
                Log.i(TAG, "background notifications disabled - removing from alarmservice");
                Intent intent=new Intent(getBaseContext(), BackgroundService.class);
                // Built from the same service intent with request code 0 and flags 0, so it
                // matches the alarm's PendingIntent and cancel removes the repeating check.
                PendingIntent mAlarmSender = PendingIntent.getService(getBaseContext(), 0, intent, 0);
                NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                AlarmManager mgr=(AlarmManager)getSystemService(ALARM_SERVICE);
                mgr.cancel(mAlarmSender);
                mNM.cancel(R.string.info_new_directs);
                mNM.cancel(R.string.info_new_mentions);
                mNM.cancel(R.string.info_new_tweets);
                mNM.cancelAll();
                stopSelf();
            } else {
                java.text.Format formatter;
                // 12-hour clock with AM/PM marker, used only for the log line.
                formatter = new SimpleDateFormat("hh:mm a");
                Log.i(TAG, formatter.format(System.currentTimeMillis()) + " Background Check started");
                // Stays 0 if both pings fail, which makes the rate_limit > 10 test below skip all
                // fetching.
                int rate_limit= 0;
                java.util.GregorianCalendar now;
                Exception failure= null;
                // Any break out of this labeled block jumps to the lock release and failure handling
                // below. It skips the database cleanup and the outbox.
                taskFail:
                {
                    if(GalvibexCustomization.ENABLE_BACKGROUND_UPDATES) {
                        try {
                            // The rate-limit call doubles as a connectivity test; an exception
                            // here starts the retry path.
                            rate_limit = api.getTwitterApi().getRateLimitStatusUncaught();
                        } catch (Exception e) {
                            try {
                                Log.i(TAG, "::run Exception while pinging network. We'll wait 8seconds and try it again: " + e.toString());
                                manager = (WifiManager)getSystemService(WIFI_SERVICE);
                                // With Wi-Fi on, a Wi-Fi lock is taken so the radio stays up for
                                // the retry and the fetches that follow.
                                if (manager.isWifiEnabled()){
                                    Log.i(TAG, "No 3G/EDGE Connection - Trying to get WIFI lock");
                                    wifilock = manager.createWifiLock("TwidroydBackgroundService");
                                    try {
                                        if (wifilock != null){
                                            wifilock.acquire();
                                            has_wifi_lock= true;
                                        }
                                    } catch (Exception ex){
                                        Log.i(TAG, "Wake Lock exception: " + ex.toString());
                                    }
                                }
                                try {
                                    // Waits 10 seconds before the single retry.
                                    Thread.sleep(10000);
                                } catch (Exception e1) {
                                    Log.i(TAG, "::run sleep interrupted");
                                }
                                try {
                                    // If this second ping also fails, the thread sleeps another 15
                                    // seconds and continues with rate_limit still 0.
                                    rate_limit=api.getTwitterApi().getRateLimitStatusUncaught();
                                } catch (Exception e2) {
                                    try {
                                        Thread.sleep(15000);
                                    } catch (Exception e3) {
                                    }
                                }
                            } catch (Exception failed) {
                                // Only failures outside the inner try blocks, such as getting the
                                // Wi-Fi service, end the poll here.
                                failure= failed;
                                break taskFail;
                            }
                        }
                        try {
                            // Cleared first so a category whose fetch throws below stays empty
                            // instead of keeping the previous run's items.
                            newReplies.clear();
                            newDirectMessages.clear();
                            newTweets.clear();
                            // Example: a remaining limit of 11 proceeds, while 10 or the 0 left by
                            // a failed ping only logs and fetches nothing.
                            if (rate_limit > 10) {
                                try {
                                    // Each fetch has its own try so a failure in one category
                                    // still lets the others run; on failure the list stays empty.
                                    newReplies = api.updateAllMentions(true);
                                } catch (Exception e) {
                                    Log.i(TAG, "::run update mentions failed " + e.toString());
                                }
                                try {
                                    newTweets = api.updateAllMessages(true);
                                } catch (Exception e) {
                                    Log.i(TAG, "::run update Tweets failed " + e.toString());
                                }
                                try {
                                    now = new GregorianCalendar();
                                    // Just in case timezone changed and we're in FUTURE
                                    if (prefs.getLastDirectMessageCheck(TwitterApiPlus.getDB(BackgroundService.this)) > now.getTimeInMillis()) {
                                        Log.i(TAG, "Last Update Check in the future. Timezone changed? Resetting to present");
                                        // The stored time is moved back only when a server time
                                        // stamp has been seen; otherwise the future value stays.
                                        if(TwitterApiWrapper.server_time_stamp>0)
                                            prefs.setLastDirectMessageCheck(TwitterApiPlus.getDB(BackgroundService.this), TwitterApiWrapper.server_time_stamp);
                                    }
                                } catch (Exception e) {
                                    failure= e;
                                    break taskFail;
                                }
                                try {
                                    // Fetches direct messages newer than the stored check time,
                                    // then advances that time to the server's time stamp so the
                                    // next run starts from there.
                                    newDirectMessages = api.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(TwitterApiPlus.getDB(BackgroundService.this)));
                                    if(TwitterApiWrapper.server_time_stamp>0) prefs.setLastDirectMessageCheck(TwitterApiPlus.getDB(BackgroundService.this), TwitterApiWrapper.server_time_stamp);
                                } catch (Exception e) {
                                    Log.i(TAG, "::run Update DM failed " + e.toString());
                                }
                                try {
                                    // Released as soon as the network work is done; the lock check
                                    // after the labeled block covers runs that break out earlier.
                                    if (has_wifi_lock){
                                        // Releasing WIFI lock
                                        try {
                                            if (wifilock != null){                                
                                                wifilock.release();
                                            }
                                        } catch (Exception ex){
                                            Log.i(TAG, "Wake Lock exception: " + ex.toString());
                                        }
                                    }
                                } catch (Exception e) {
                                    failure= e;
                                    break taskFail;
                                }
                                try {
                                    // Disabled categories are emptied before counting, so they add
                                    // nothing to the counters, get no broadcast, and give
                                    // onDestroy nothing to notify.
                                    if (!prefs.isEnableTweetNotification()) newTweets.clear();
                                    if (!prefs.isEnableReplyNotification()) newReplies.clear();
                                    if (!prefs.isEnableDMNotification()) newDirectMessages.clear();
                                    // Counters are cumulative in prefs; handleSimpleNotification
                                    // later shows these totals in its titles.
                                    prefs.addTweetsCount(BackgroundService.this, newTweets.size());
                                    prefs.addMentionsCount(BackgroundService.this, newReplies.size());
                                    prefs.addDirectCount(BackgroundService.this, newDirectMessages.size());
                                    // Typed broadcasts carry the new ids per category, and the
                                    // generic broadcast after them fires even when all lists are
                                    // empty.
                                    if(newDirectMessages.size()>0) notifyGalvibexUpdates(newDirectMessages);
                                    if(newTweets.size()>0) notifyGalvibexUpdates("tweets", newTweets);
                                    if(newReplies.size()>0) notifyGalvibexUpdates("replies", newReplies);
                                    // The stored last tweet takes the newest entry by list
                                    // position, preferring a direct message over a mention over a
                                    // tweet; only a direct message also sets the activity's IPC
                                    // user id to its sender.
                                    if (newDirectMessages.size()>0) {
                                        com.galvibex.GalvibexActivity.setIpc_user_id(newDirectMessages.get(newDirectMessages.size()-1).sender_id);
                                        prefs.setLastTweet(BackgroundService.this, newDirectMessages.get(newDirectMessages.size()-1).user_screenname + newDirectMessages.get(newDirectMessages.size()-1).getText());
                                    } else if(newReplies.size()>0){
                                        prefs.setLastTweet(BackgroundService.this, newReplies.get(newReplies.size()-1).user_screenname + newReplies.get(newReplies.size()-1).text);
                                    } else if(newTweets.size()>0){
                                        prefs.setLastTweet(BackgroundService.this, newTweets.get(newTweets.size()-1).user_screenname + newTweets.get(newTweets.size()-1).text);
                                    }
                                    notifyGalvibexUpdates();
                                } catch (Exception e) {
                                    failure= e;
                                    break taskFail;
                                }
                            } else {
                                Log.i(TAG, "::run Twitter Rate Limit reached!!!!: "+rate_limit);
                            }
                        } catch (Exception e) {
                            failure= e;
                            break taskFail;
                        }
                    }

                    // Database cleanup runs regardless of ENABLE_BACKGROUND_UPDATES
                    try {
                        now = new GregorianCalendar();
                        // Both values are in milliseconds, so cleanup runs once more than 60 ms
                        // have passed since the stored time; for example, stored 1000 and now 1061
                        // gives 1001 > 1000.
                        if ((now.getTimeInMillis()-60 > prefs.getLastCleanupCheck(TwitterApiPlus.getDB(BackgroundService.this)))) {
                            Log.i(TAG, "cleanup start");
                            try {
                                try {
                                    // A failed cleanup is only logged, and the check time below is
                                    // still saved, so the next attempt waits as if it had
                                    // succeeded.
                                    api.cleanupdb();
                                } catch (Exception fail) {
                                    Log.i(TAG, "::run cleanupdb failed: " + fail.toString());
                                }
                                try {
                                    prefs.setLastCleanupCheck(TwitterApiPlus.getDB(BackgroundService.this), now.getTimeInMillis());
                                } catch (Exception fail) {
                                    Log.i(TAG, "::run saving prefs failed: " + fail.toString());
                                }
                            } catch (Exception cleanupFail) {
                                Log.i(TAG, " DB Cleanup failed: " + cleanupFail.toString());
                            }
                        }
                    } catch (Exception e) {
                        failure= e;
                        break taskFail;
                    }

                    // Publishing messages in outbox
                    try {
                        // Reached on every run that doesn't break out, which is why a pending
                        // outbox keeps the alarm alive in the check at the top.
                        if(GalvibexCustomization.ENABLE_OUTBOX)
                            api.process_outbox(BackgroundService.this.getBaseContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Ends the service, which leads to onDestroy, where notifications for the
                        // filled lists are posted.
                        stopSelf();
                        Log.i(TAG, "background task finished");
                    } catch (Exception e) {
                        failure= e;
                    }
                }
                // Runs after the labeled block on every path, including breaks, so a lock taken in
                // the retry path is not left held.
                if (has_wifi_lock && wifilock != null && wifilock.isHeld()) {
                    wifilock.release();
                }
                if(failure!=null) {
                    failure.printStackTrace();
                    Log.i(TAG, "::run >> Exception in Background Service " + failure.toString());
                    // Stops the service on failure too; the lists may be partly filled, and
                    // onDestroy will notify for whatever they hold.
                    stopSelf();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        // Cached for notify; the poll itself starts once per service instance, on creation.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Thread thr= new Thread(null, mTask, "BackgroundService");
        thr.start();
    }

    /**
     * type 2 opens mentions, type 3 opens the DM inbox for that message, and any other value opens
     * the timeline; id is a position in the list for that type. Example: notify passes (3, 0,
     * false), so it uses newDirectMessages.get(0), and the list must not be empty.
     */
    PendingIntent getIntentforType(int type, int id, boolean link_direct) {
        int account_id;
        switch (type) {
            case 2:
                TwitterApiWrapper.Tweet t= newReplies.get(id);  
                account_id= t.account_id;
                // Mentions get a plain intent with no extras; account_id is read but not put into
                // the intent.
                return  PendingIntent.getActivity(this, 0, 
                        new Intent(this, GalvibexMentions.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            case 3:
                TwitterApiWrapper.DirectMessage m= newDirectMessages.get(id);
                long message_id= m.getId();
                account_id =m.account_id;
                return PendingIntent.getActivity(this, 0, 
                        new Intent(this, DirectMessageInbox.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("galvibex.message_id", message_id).putExtra("galvibex.account_id", account_id).putExtra("galvibex.sender_id", m.sender_id).putExtra("galvibex.sender_name", m.user_screenname).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0);
            default:
                t= newTweets.get(id);
                account_id=t.account_id;
                // link_direct adds the tweet id so the timeline can jump to that tweet; otherwise
                // only the account and timestamp go along.
                return link_direct ?  
                        PendingIntent.getActivity(this, 0, 
                                new Intent(this, GalvibexClient.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("galvibex.timestamp", System.currentTimeMillis()).putExtra("galvibex.account_id", account_id).putExtra("tweet_id", t.id).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0) :
                                    PendingIntent.getActivity(this, 0, new Intent(this, GalvibexClient.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("galvibex.timestamp", System.currentTimeMillis()).putExtra("galvibex.account_id", account_id).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0);
        }
    }

    public void notifyGalvibexUpdates() {
        try {
            // Generic change signal sent after every poll that fetched, whether or not anything
            // new arrived.
            Intent intent = new Intent("galvibex.broadcast");
            sendBroadcast(intent); 
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Notifications are posted from here, after mTask has filled the lists and called
            // stopSelf; no notification is built when all three lists are empty.
            if ((newReplies.size() > 0) || (newDirectMessages.size() > 0) || (newTweets.size() > 0)) handleNotifications(); 
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds one custom-layout notification per item in full-notification mode; the click target
     * comes from getIntentforType with the item's position and link_direct set.
     */
    private void notifyTweet(long tweet_id, int id, long created_at, String sender, String text, int type){
        Format formatter = new SimpleDateFormat("hh:mm a");
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notif = new Notification();
        notif.contentIntent=getIntentforType(type, id, true);
        // FLAG_AUTO_CANCEL is always set; the light branch replaces the whole flags value and
        // keeps it in.
        notif.flags=Notification.FLAG_AUTO_CANCEL;
        if (prefs.isEnableLight()) {
            //Switching LED
            notif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notif.ledARGB = 0xff00ffff;
            // Cyan LED blinking 50 ms on and 2750 ms off.
            notif.ledOnMS = 50;
            notif.ledOffMS = 2750;
        }
        // Vibration is added only to the first notification of the batch; firstNotification is
        // cleared after it whatever the pref says.
        if (prefs.isEnableVibrate() && firstNotification) {
            //Vibration
            long [] pattern = {100, 150, 100, 250};
            notif.vibrate = pattern;
        }
        firstNotification = false;

        notif.icon = R.drawable.appicon_free;
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.tweet_notification);
        contentView.setTextViewText(R.id.date, formatter.format(created_at));
        contentView.setTextViewText(R.id.sender, sender);
        if (prefs.limitNotificationLength() ) {
            // HTML entities are unescaped first, then the text is cut to 100 by
            // StringUtils.cutString when the length limit pref is on.
            contentView.setTextViewText(R.id.text, com.solronex.helper.util.StringUtils.cutString(com.solronex.helper.util.StringUtils.unescapeHTML(text,0), 100));  
        } else {
            contentView.setTextViewText(R.id.text, com.solronex.helper.util.StringUtils.unescapeHTML(text,0));
        }

        if (prefs.isInvertNotificationTextColor()) {
            contentView.setTextColor(R.id.text, Color.WHITE);
            contentView.setTextColor(R.id.sender, Color.WHITE);
            contentView.setTextColor(R.id.date, Color.WHITE);
        }

        contentView.setImageViewResource(R.id.icon, R.drawable.appicon_free);
        notif.contentView = contentView;

        // The notification id is the item id cast to int, keeping its low 32 bits, so items
        // sharing those bits replace each other.
        mNM.notify((int)tweet_id, notif);
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new Binder() {
        // Adds no transactions of its own and passes every code to Binder's default handling.
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    }; 

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same Binder instance.
        return mBinder;
    }

    /**
     * Posts one summary notification per category; the string resource id doubles as the
     * notification id, so each poll replaces that category's previous summary. number shows the
     * count on the icon.
     */
    public void notify(int notification_id, String title, String text, int type, int number, boolean do_non_visual_notification) {
        Notification notification = new Notification(R.drawable.appicon_free, text, System.currentTimeMillis());
        notification.number = number;
        // Vibration, the ongoing flag and the LED are all gated by this argument, so only the
        // first summary in a batch makes noise or light.
        if (do_non_visual_notification) {
            if (prefs.isEnableVibrate()) {
                long [] pattern = {100, 150, 100, 250};
                notification.vibrate = pattern;
            }
            // With the icon pref on, the tweet summary becomes ongoing and can't be cleared by the
            // user; other categories never get this.
            if ((prefs.isShow_notification_icon()) && notification_id == R.string.info_new_tweets) {
                notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            }
            if (prefs.isEnableLight()) {
                //Switching LED
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.ledARGB = 0xff00ffff;
                notification.ledOnMS = 50;
                notification.ledOffMS = 2750;
            }
        }
        // The title reads as the service label, a dash, then the given title; a click opens the
        // screen for type with position 0.
        notification.setLatestEventInfo(this, getText(R.string.galvibex_service_label)
                + " - " + title, text, getIntentforType(type, 0, false));
        mNM.notify(notification_id, notification);
    }

    //Simple notification sends one notification each for new direct messages, mentions and tweets
    public void handleSimpleNotification() {
        // Example: with new DMs and tweets but no mentions, the DM summary gets vibration and
        // light and the tweet summary is silent.
        boolean notification_sent = false;

        if (newDirectMessages.size() > 0) {
            // The title uses the stored running count, which mTask has already increased, while
            // the text shows the first new item; so 2 earlier plus 3 new shows 5.
            notify(R.string.info_new_directs, GalvibexPreferences.getDirectCount(this) + " " + getText(R.string.info_new_directs), 
                    newDirectMessages.get(0).getText(), 3, GalvibexPreferences.getDirectCount(this), !notification_sent);
            notification_sent = true;
        }

        if (newReplies.size() > 0) {
            notify(R.string.info_new_mentions, GalvibexPreferences.getMentionsCount(this) + " " + getText(R.string.info_new_mentions), 
                    newReplies.get(0).getText(), 2, GalvibexPreferences.getMentionsCount(this), !notification_sent);
            notification_sent = true;
        }

        if (newTweets.size() > 0) {
            notify(R.string.info_new_tweets, GalvibexPreferences.getTweetsCount(this) + " " + getText(R.string.info_new_tweets), 
                    newTweets.get(0).getText(), 1, GalvibexPreferences.getTweetsCount(this), !notification_sent);
        }
    }

    public void handleNotifications() {
        // Reset so the first per-item notification of this batch can vibrate.
        firstNotification = true;
        if(prefs.isEnableFullNotification()) {
            int size = newTweets.size();
            TwitterApiWrapper.Tweet nstatus;
            int i;
            // Per-item order is tweets, then mentions, then DMs; i is the position that
            // getIntentforType uses to find the item again.
            for (i=0; i < size; i++) {
                nstatus = newTweets.get(i);
                notifyTweet(nstatus.getId(), i, nstatus.createdAt, nstatus.user_screenname, nstatus.text, 1);
            }

            size = newReplies.size();
            for (i=0; i < size; i++) {
                nstatus = newReplies.get(i);
                notifyTweet(nstatus.getId(), i, nstatus.createdAt, nstatus.user_screenname, nstatus.text, 2);
            }

            size = newDirectMessages.size();
            for (i=0; i < size; i++) {
                TwitterApiWrapper.DirectMessage dmstatus = newDirectMessages.get(i);
                notifyTweet(dmstatus.getId(), i, dmstatus.getCreatedAt(), dmstatus.user_screenname, dmstatus.getText(), 3);
            }
        } else {
            handleSimpleNotification();
            // Cleared after summaries, which use their own first-only gate instead of this flag.
            firstNotification = false;
        }

        if (prefs.isEnableRingtone()) {
            Uri ringtoneUri;
            // The saved ringtone URI is used when set; otherwise the first notification sound from
            // RingtoneManager is used.
            if (prefs.getRingtone() != null) {
                ringtoneUri = Uri.parse(prefs.getRingtone());
            } else {
                RingtoneManager ringtoneManager = new RingtoneManager(this);
                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                ringtoneUri = ringtoneManager.getRingtoneUri(0);
            }

            MediaPlayer mMediaPlayer = new MediaPlayer();
            try {
                // The Ringtone object is only checked for null to confirm the URI resolves;
                // playback itself goes through MediaPlayer.
                Ringtone defRing = RingtoneManager.getRingtone(this, ringtoneUri);
                if (defRing == null) {
                    Log.i(TAG, "Can play ringtone. Ringtone Manager returned NULL");
                } else {
                    TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);
                    // Plays only when no call is active, or when there is no telephony service at
                    // all.
                    if (ringtoneUri != null && (tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
                        mMediaPlayer.setDataSource(this, ringtoneUri);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                        // Blocks the calling thread, polling every 2 seconds, until playback ends,
                        // so the release in finally runs only after the sound has finished.
                        do {
                            try{
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (mMediaPlayer.isPlaying() == true);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Unable to play ringtone", e);
            } finally {
                // Runs on every path, including a null ringtone, a busy call state or an
                // IOException during setup.
                mMediaPlayer.release();
            }
        }
    }

    /**
     * Sends "galvibex." + what, for example "galvibex.tweets" or "galvibex.replies", with the item
     * ids as a long[] in list order.
     */
    public void notifyGalvibexUpdates(String what, List<TwitterApiWrapper.Tweet> tweets) {
        // mTask calls this only with non-empty lists, but an empty list would still send a
        // broadcast with a zero-length array.
        long [] ids = new long[tweets.size()];
        for (int i = 0; i< tweets.size(); i++) {
            ids[i] = tweets.get(i).id;
        }

        Intent intent = new Intent("galvibex." + what);
        intent.putExtra("ids", ids);
        sendBroadcast(intent);
    }

    /**
     * Same layout as the tweet overload, but ids come from getId() on each message.
     */
    public void notifyGalvibexUpdates(List<TwitterApiWrapper.DirectMessage> tweets) {
        long [] ids = new long[tweets.size()];
        for (int i = 0; i< tweets.size(); i++) {
            ids[i] = tweets.get(i).getId();
        }

        // DM ids go out on "galvibex.directs" with the same "ids" extra layout as the tweet
        // broadcasts.
        Intent intent = new Intent("galvibex." + "directs");
        intent.putExtra("ids", ids);
        sendBroadcast(intent);
    }
}
