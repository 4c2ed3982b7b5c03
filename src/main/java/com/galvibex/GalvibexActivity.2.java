package com.galvibex;

import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.MyEditText;
import com.galvibex.ui.MyImageButton;
import com.galvibex.ui.TweetAdapter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base screen for the tweet lists: builds the shared dock and grid menu, holds the reply box state
 * and schedules background updates.
 */
public class GalvibexActivity extends ListActivity implements SensorEventListener {

    static String TAG = "TwidroydActivity";
    static TwitterApiPlus capi = null;
    protected long jump_to_tweet_id = -1;
    protected boolean no_user_scroll_interaction = true;

    //**** the following variables "hold" various intent values used for interprocess communication
    private static String ipc_username = null;
    private static long ipc_tweet_id = -1;
    private static int ipc_account_id = -1;
    private static String ipc_listuri = null;
    private static boolean ipc_is_list_override = false;
    private static boolean ipc_opentweetbox_override = false;
    private static String ipc_reply_text = null;

    int last_visibleItem_position;
    protected String popupMessage = "Connection failed.";
    protected long TweetReplyToId = -1;
    boolean forceRefresh = false;
    AccountSpinner accountSpinner;
    public GalvibexPreferences prefs;
    public TwitterApiWrapper.Tweet currentStatus;
    MyEditText textMessage;        //the edit text for the message to sent
    TextView version_view;
    ArrayList<CharSequence> tweetlinkarr = new ArrayList<CharSequence>();
    TextView activityText;
    ProgressBar actvitySpinner;
    MyImageButton inboxButton;
    TweetAdapter listadapter;

    /**
     * active_icon 1 to 4 keeps the tweets, replies, inbox or search dock button lit; any other
     * value lights none.
     */
    protected void assignDockLayouts(int active_icon) {
        final GridView gridMenu = (GridView) findViewById(R.id.gridmenu);

        final RelativeLayout gridMenu_holder = (RelativeLayout) findViewById(R.id.gridmenu_holder);

        // On SDK_COMPAT_VERSION 4 or lower there is no animation, and the grid menu click checks
        // for null before starting it.
        final Animation gridAnimation = (GalvibexCustomization.SDK_COMPAT_VERSION > 4 ? AnimationUtils.loadAnimation(this, R.anim.boing) : null);

        final View title_layout = findViewById(R.id.screen);

        if ((title_layout != null) && (prefs != null)) {

            // index 0: dock background, index 1: divider
            TypedArray a = obtainStyledAttributes(null, R.styleable.DockHolder);

            title_layout.setBackgroundDrawable(a.getDrawable(0));
            findViewById(R.id.title_divider_view).setBackgroundDrawable(a.getDrawable(1));
            findViewById(R.id.title_divider_1).setBackgroundDrawable(a.getDrawable(1));
            findViewById(R.id.title_divider_2).setBackgroundDrawable(a.getDrawable(1));

            // The TypedArray must be recycled once the drawables are read.
            a.recycle();
        }

        if (gridMenu != null) {
            gridMenu.setAdapter(new AppsAdapter(this));
            gridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The menu closes before any item runs, including the ones that only open a
                    // dialog.
                    gridMenu_holder.setVisibility(View.GONE);

                    Intent i = null;
                    switch (position) {
                        case 0: //profile

                            // accountSpinner can still be null here, and then Profile does
                            // nothing.
                            if (accountSpinner != null)
                                showProfile(accountSpinner.getSelectedAccount().getUsername());
                            break;
                        case 1: //accounts
                            showAccounts();
                            break;
                        case 2: //outbox
                            if (GalvibexCustomization.PREMIUM_ENABLE) {
                                i = new Intent(GalvibexActivity.this, OutboxListing.class);
                                startActivity(i);
                            } else {
                                showUpgradeToProDialog(R.string.dialog_limit_outbox);
                            }
                            break;

                        case 3:

                            myShowDialog(87);
                            break;

                        case 4: //manage lists

                            if (GalvibexCustomization.PREMIUM_ENABLE) {
                                i = new Intent(GalvibexActivity.this, ListManager.class);
                                startActivity(i);
                            } else {
                                showUpgradeToProDialog(R.string.dialog_limit_managelists);
                            }

                            break;
                        case 5: //favorites

                            startFavorites();
                            break;
                        case 6: //follower requests

                            i = new Intent(GalvibexActivity.this, FollowerRequests.class);
                            startActivity(i);
                            break;
                        case 7: //twittersphere

                            i = new Intent(GalvibexActivity.this, TwitterSphere.class);
                            startActivity(i);
                            break;
                        case 8:
                            myShowDialog(877512);
                            break;

                        case 9: //twitter search
                            setIpc_showTrends(true);
                            startSearch();
                            break;
                        case 10: //settings
                            startSettingsDialog();
                            break;
                        case 11: //quit
                            exitApplication(false);
                            break;
                        default:
                    }

                }
            });
        }


        if (prefs.isInvertBackground()) {
            // With a black list background, a cache hint of 0 stops the list from drawing its
            // default color while it scrolls.
            getListView().setCacheColorHint(0);
            getListView().setBackgroundColor(Color.BLACK);
            if (getListView().getEmptyView() != null)
                getListView().getEmptyView().setBackgroundColor(Color.BLACK);
        }

        getListView().setSmoothScrollbarEnabled(false);

        //***************************************************************************


        final MyImageButton button7 = (MyImageButton) findViewById(R.id.tweet);
        button7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens GalvibexClient only when checkStartwithListOnDefault returns false.
                if (!checkStartwithListOnDefault()) {
                    Intent i = new Intent(GalvibexActivity.this, GalvibexClient.class);
                    startActivity(i);
                }
            }
        });
        if (active_icon == 1)
            button7.setAlwaysActive();
        //********************************************************************************************
        final MyImageButton button5 = (MyImageButton) findViewById(R.id.replies);
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(GalvibexActivity.this, GalvibexMentions.class);
                startActivity(i);
            }
        });
        if (active_icon == 2)
            button5.setAlwaysActive();
        //********************************************************************************************
        //setup tweet button
        final MyImageButton tweet_button = (MyImageButton) findViewById(R.id.tweetbutton);
        tweet_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTweetbox();
            }
        });
        //********************************************************************************************
        inboxButton = (MyImageButton) findViewById(R.id.inbox);
        inboxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSpinner(true);
                Intent i = new Intent(GalvibexActivity.this, DirectMessagesThreads.class);
                startActivity(i);
            }
        });
        if (active_icon == 3)
            inboxButton.setAlwaysActive();
        //********************************************************************************************
        final MyImageButton refresh_button = (MyImageButton) findViewById(R.id.reload);
        final MyImageButton grid_menu_button = (MyImageButton) findViewById(R.id.grid_menu_button);
        //********************************************************************************************
        final MyImageButton button6 = (MyImageButton) findViewById(R.id.search);
        button6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(GalvibexActivity.this, TwitterSearch.class);
                startActivity(i);
            }
        });
        if (active_icon == 4) button6.setAlwaysActive();


        grid_menu_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gridMenu != null) {
                    if (gridMenu_holder.getVisibility() == View.VISIBLE) {
                        gridMenu_holder.setVisibility(View.GONE);
                    } else {
                        gridMenu_holder.setVisibility(View.VISIBLE);
                        gridMenu_holder.requestFocus();
                        // Opening the grid menu closes the tweet box so the two are not shown
                        // together.
                        showTweetBox(false);
                        if (gridAnimation != null) gridMenu_holder.startAnimation(gridAnimation);
                    }

                }
            }
        });
        refresh_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before updateTweets so this load counts as forced. A TwitterException shows
                // dialog 1.
                forceRefresh = true;
                try {
                    updateTweets();
                } catch (TwitterException e) {
                    myShowDialog(1);
                }
            }
        });
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                last_visibleItem_position = firstVisibleItem;
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, any pending jump to a tweet is dropped, loading more is
                // turned back on and the user counts as having scrolled.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    jump_to_tweet_id = -1;
                    if (listadapter != null) {
                        if (!(listadapter.isLoadMore())) {
                            listadapter.setLoadMore(true);
                        }
                    }
                    no_user_scroll_interaction = false;
                }
            }
        });

    }

    /**
     * The saved draft is restored only once, because it is cleared right after it is read. Errors
     * are only logged.
     */
    public void restoreState() {
        try {
            if ((textMessage != null) && (prefs.getEditText(TwitterApiPlus.getDB(this)) != null))
                textMessage.setText(prefs.getEditText(TwitterApiPlus.getDB(this)));

            prefs.setEditText(TwitterApiPlus.getDB(this), null);
        } catch (Exception e) {
            Log.i(TAG, "TwidroydActivity.restoreState exception: " + e.toString());
        }
    }

    public void showSpinner(boolean busy) {
        // Errors are ignored, so calling this before the spinner views are assigned does nothing.
        try {
            if (busy) {

                activityText.setText("");
                setProgressBarVisibility(true);
                ((FrameLayout) actvitySpinner.getParent()).setVisibility(View.VISIBLE);
            } else {
                setProgressBarVisibility(false);
                ((FrameLayout) actvitySpinner.getParent()).setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    public void setPopUpMessage(String msg) {
        Log.i(TAG, "PopUp Message " + msg);
        popupMessage = msg;
    }

    public static boolean isIPCListOverride() {
        return ipc_is_list_override;
    }

    public static boolean isIPCTweetBoxOverride() {
        return ipc_opentweetbox_override;
    }

    public static void setIPCTweetBoxOverride(boolean val) {
        ipc_opentweetbox_override = val;
    }

    public static void setIPCListOverride(boolean val) {
        ipc_is_list_override = val;
    }

    public static String getIpc_listuri() {
        return ipc_listuri;
    }

    public static void setIpc_listuri(String ipc_listuri) {
        GalvibexActivity.ipc_listuri = ipc_listuri;
    }

    public static long getIpc_tweet_id() {
        return ipc_tweet_id;
    }

    public static void setIpc_tweet_id(long ipc_tweet_id) {
        GalvibexActivity.ipc_tweet_id = ipc_tweet_id;
    }

    public static String getIPCReplyText() {
        return ipc_reply_text;
    }

    public static void setIPCReplyText(String ipc_reply_text) {
        GalvibexActivity.ipc_reply_text = ipc_reply_text;
    }

    public static void setIPCUsername(String theusername) {
        ipc_username = theusername;
    }

    /**
     * Instance getter for a static value: every activity sees the last username set by any of
     * them.
     */
    public String getIPCUsername() {
        return ipc_username;
    }

    public static void setIPCAccountId(int account_id) {
        ipc_account_id = account_id;
    }

    public int getIPCAccountId() {
        return ipc_account_id;
    }

    public void showProfile(String username, int account_id) {
        Intent i = new Intent(this, GalvibexProfile.class);
        // The IPC values are set before startActivity so the profile screen can read them when it
        // starts.
        setIPCUsername(username);
        Log.i(TAG, "u1: " + username);
        setIPCAccountId(account_id);
        Uri userprofile = Uri.parse("http://twitter.com/" + username);
        i.setData(userprofile);
        startActivity(i);

    }

    public void setUpdateText(String status) {
        textMessage.setText(status + " ");
        textMessage.requestFocus();
        try {
            textMessage.setSelection(textMessage.getText().length(), textMessage.getText().length());
            if (version_view != null) {
                version_view.setText(new Integer(140 - textMessage.getText().toString().trim().length()).toString());
            }
        } catch (Exception e) {
        }
    }

    public void setTweetReplyToId(long i) {
        Log.i(TAG, "Reply To Message XID " + new Long(i));
        TweetReplyToId = i;
    }

    /**
     * Creates prefs if needed and reuses the static API only while its database is open; otherwise
     * it builds a new one. The tweet limit is copied from prefs each time.
     */
    public TwitterApiPlus getCachedApi() {

        if (prefs == null) {
            prefs = new GalvibexPreferences(this);
        }
        if (capi != null) {
            capi.setMaxTweets(prefs.getMaxTweets());
            if (TwitterApiPlus.getDB(getBaseContext()).isOpen())
                return capi;
            else {
                setTwitterApi();
                return capi;
            }
        } else {
            setTwitterApi();
            return capi;
        }
    }

    public void setTwitterApi() {
        capi = new TwitterApiPlus(getApplicationContext(), prefs.getMaxTweets());
    }

    public void setRecipient(String username) {

    }

    public void setReply(String username) {
        setUpdateText("@" + username);
        // If no provider is enabled or no fix is known, the exception is printed and the reply
        // goes on without a location.
        if (prefs.isEnableGPS()) {
            try {
                LocationManager mlocManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                Criteria crit = new Criteria();
                String best_provider = mlocManager.getBestProvider(crit, true);
                Location currentLocation = mlocManager.getLastKnownLocation(best_provider);
                setGeoLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        trackEvent("tweet", "reply");
        showTweetBox(true);
    }

    public void setReply() {
        setTweetReplyToId(currentStatus.id);
        // The account is picked from in_reply_to_user_id of the shown tweet, not from its author.
        accountSpinner.setAccountByUserId(currentStatus.in_reply_to_user_id);
        setUpdateText("@" + currentStatus.user_screenname);

        if (prefs.isEnableGPS()) {
            try {
                LocationManager mlocManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                Criteria crit = new Criteria();
                String best_provider = mlocManager.getBestProvider(crit, true);
                Location currentLocation = mlocManager.getLastKnownLocation(best_provider);
                setGeoLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        trackEvent("tweet", "reply");
        showTweetBox(true);

    }

    public void setReplyAll() {
        setTweetReplyToId(currentStatus.id);
        accountSpinner.setAccountByUserId(currentStatus.in_reply_to_user_id);

        String tweettext = "@" + currentStatus.user_screenname + " ";

        // Later @-names in the text are added after the author unless they match one of this
        // user's accounts. Example: "@alice " plus " @bob" gives "@alice  @bob".
        tweetlinkarr = new ArrayList<CharSequence>();
        Pattern p1 = TwitterApiPlus.USER_MATCHER;
        Matcher m = p1.matcher(currentStatus.getText());
        // The loop ends at the first match whose trimmed text is one character or less. It does
        // not skip that match and go on.
        while (m.find() && (m.group().trim().length() > 1)) {  // find next match
            String new_username = m.group();

            boolean is_my_username = false;
            for (TwitterAccount acc : getCachedApi().getAccounts()) {
                if (new_username.equals("@" + acc.getUsername())) {
                    is_my_username = true;
                }
            }

            if (!is_my_username)
                tweettext = tweettext + " " + new_username;

        }

        setUpdateText(tweettext);

        showTweetBox(true);
        trackEvent("tweet", "reply_all");


    }

    public void addTweetText(String status) {
        // Appends to the current draft. setUpdateText then adds a trailing space.
        setUpdateText(textMessage.getText() + status);
        showTweetBox(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key also goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            startSearch();
        }
        return super.onKeyDown(keyCode, event);
    }


    public void startBackgroundService() {

        // Nothing is scheduled when background updates are off and the outbox is empty. A waiting
        // outbox item still gets an alarm.
        if (!GalvibexCustomization.ENABLE_BACKGROUND_UPDATES && (getCachedApi().outboxCount() == 0))
            return;
        Intent intent = new Intent(this, BackgroundService.class);
        // Request code 0 and flags 0 give the same PendingIntent as stopBackgroundService, so that
        // method can cancel this alarm.
        PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, 0);
        // Clears any earlier alarm so intervals do not stack. This also removes every
        // notification, and showNotificationIcon puts the icon back below.
        stopBackgroundService();
        // The first run is one interval from now. For example, 15 minutes is 900,000 ms.
        long firstTime = System.currentTimeMillis() + (prefs.getUpdateInterval() * 1000 * 60);

        // Repeats only for an account with credentials and an interval under 10000 minutes, or
        // while the outbox holds items.
        if ((getCachedApi().getTwitterApi().getAcount().has_credentials() && prefs.getUpdateInterval() < 10000) || (getCachedApi().outboxCount() > 0)) {
            if (mAlarmSender == null) {
                Log.i(TAG, "::startBackgroundService alarmSender is NULL");
            }
            Log.i(TAG, "::startBackgroundService interval: " + prefs.getUpdateInterval());
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // 15, 30 and 60 minutes and one day match AlarmManager's inexact interval constants,
            // which lets the system batch these wakeups. Other values use an exact repeat.
            if ((prefs.getUpdateInterval() == 15) || (prefs.getUpdateInterval() == 30) || (prefs.getUpdateInterval() == 60) || (prefs.getUpdateInterval() == 24 * 60)) {
                Log.i(TAG, "using inexact repeating to save power");
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, prefs.getUpdateInterval() * 1000 * 60, mAlarmSender);
            } else
                am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, prefs.getUpdateInterval() * 1000 * 60, mAlarmSender);

            showNotificationIcon();
        }

    }

    public void stopBackgroundService() {
        Intent intent = new Intent(this, BackgroundService.class);
        PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, 0);
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNM = (NotificationManager) getSystemService(ns);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        am.cancel(mAlarmSender);
        mNM.cancel(R.string.info_new_directs);
        mNM.cancel(R.string.info_new_mentions);
        mNM.cancel(R.string.info_new_tweets);
        // cancelAll also removes the status icon. Only startBackgroundService and
        // cancelNotifications show it again.
        mNM.cancelAll();
    }

    public void cancelNotifications() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNM = (NotificationManager) getSystemService(ns);
        mNM.cancel(R.string.info_new_directs);
        mNM.cancel(R.string.info_new_mentions);
        mNM.cancel(R.string.info_new_tweets);

        // Other notifications are removed only when full notification is enabled. The icon is
        // shown again afterwards.
        if (prefs.isEnableFullNotification())
            mNM.cancelAll();
        showNotificationIcon();
    }

}
