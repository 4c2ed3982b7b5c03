/*
 * Shows the home timeline of tweets for the selected account, or for all accounts, reading it from
 * a local database and refreshing it from the network on background threads. onCreate wires the
 * views and listeners. onResume reads any tweet id to jump to, checks credentials and preferences,
 * and then calls showTweets. updateTweets fetches new messages under the isUpdating guard and
 * calls showTweets again when any arrive; showTweets loads the database list under the
 * in_showtweets guard and hands it to the adapter. Worker threads change the UI only by posting to
 * mHandler, and jump_to_tweet_id drives both highlighting and list positioning.
 */
package com.galvibex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.api.FlurryLogging;
import com.velratra.android.api.PostUpService;
import com.velratra.android.api.UberChannelsAPI;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterException;
import com.galvibex.activity.AskToFollow;
import com.galvibex.activity.ImagePreview;
import com.galvibex.activity.LicenseManager;
import com.galvibex.SendTweet;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.GalvibexPreferences;
import com.galvibex.misc.TwitterAccountManager;
import com.galvibex.tasks.TwidroydCheckInService;
import com.galvibex.ui.TweetAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class GalvibexHomeTimeline extends TimelineActivity {

    static final String TAG = "GalvibexHomeTimeline";

    /**
     * Menu item ids are offsets from Menu.FIRST and onOptionsItemSelected switches on them, so
     * each must differ from any id the superclass handles, or the superclass branch is never
     * reached for that id.
     */
    static final int ASKTOFOLLOW = Menu.FIRST + 21;
    private static final int JUMP_TO_TOP_MENU_ID = Menu.FIRST + 18;
    private static final int PURCHASE_SUBSCRIPTION_MENU_ID = Menu.FIRST + 19;

    /**
     * Set to the current time at the start of every updateTweets call, even when that call then
     * returns early because there are no accounts or an update is already running.
     */
    public static long lastUpdateTime = 0;
    private static final int LICENSE_MANAGER = Menu.FIRST + 23;
    /**
     * True while a showTweets loader thread is running; a showTweets call made while it is set
     * starts no second loader.
     */
    boolean in_showtweets = false;

    /**
     * Dialog id passed to myShowDialog; onCreateDialog builds the licence agreement dialog for it
     * when the superclass returns none.
     */
    static final int DIALOG_SHOW_EULA = 287712;

    /**
     * Sets the flags before the layout is wired; firstRefresh stays true until showTweets loads a
     * non-empty list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        isLivePreviewEnabled = true;
        firstRefresh = true;

        setContentView(R.layout.main_timeline);
        layoutAssigments();

        // Any failure while restoring saved state is only logged, so the activity still opens with
        // default state.
        try {
            restoreState();
        } catch (Exception e) {
            Log.i(TAG, "TwidroydClient.onCreate restoreState Exception:  " + e.toString());
        }

        // The hint box appears only while the preference says it has not been dismissed, the
        // compatibility level is above 4 and the layout contains the view; tapping it hides it and
        // stores the flag, so it is not shown again.
        if (!application.getPrefs().isLinkExplorerAdsShown() && GalvibexCustomization.SDK_COMPAT_VERSION > 4 && findViewById(R.id.hover_info_box) != null) {
            findViewById(R.id.hover_info_box).setVisibility(View.VISIBLE);
            findViewById(R.id.hover_info_box).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    findViewById(R.id.hover_info_box).setVisibility(View.GONE);
                    application.getPrefs().setLinkExplorerAdsShown();
                }
            });
        }

        initLivePreview();

        // isUpgrade is given the current version string; when it reports an upgrade, a tracking
        // event records the new version.
        if (application.getPrefs().isUpgrade(getText(R.string.version_info).toString()))
            FlurryLogging.trackEvent("install", "upgrade", getText(R.string.version_info).toString());
    }

    /**
     * The column title is the text of the account spinner's toString.
     */
    public void populateTitleBarDescription() {
        setTitle(R.string.activity_title_tweets);
        setColumnTitle(accountSpinner.toString());
    }

    /**
     * The tweet at the given adapter position becomes the current status first; super.selectItem
     * runs only when setCurrentStatus accepts that id.
     */
    public void selectItem(int position) {
        Tweet t = (Tweet) listadapter.getItem(position);
        if (this.setCurrentStatus(t.id)) {
            super.selectItem(position);
        }
    }

    /**
     * Needs accountSpinner and listadapter to exist already, because it attaches listeners and the
     * load-more callback to them; it also looks up the progress bar and progress text used by the
     * update code.
     */
    public void layoutAssigments() {
        assignHoverButtonLayouts(accountSpinner);
        this.showSpinner(false);
        actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
        activityText = (TextView) findViewById(R.id.progresstext);

        // Multi-account mode titles the column with the all-accounts text and turns load-more back
        // on; a single account uses its own text. Both paths then reload the list through
        // showTweets.
        accountSpinner.setOnChangeListener(new TwitterAccountManager.OnChangeListener() {
            public void onAccountChanges(int accountId, TwitterAccount account, boolean muliAccount, boolean switchedToMultiAccount) {

                if (muliAccount) {
                    setColumnTitle(getText(R.string.all_accounts));
                    setLoadMore(true);
                } else {
                    setColumnTitle(account.toString());
                }
                showTweets(true);
            }
        });


        getListView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    // The selected position is looked up in the list view's own adapter, which
                    // already counts any header rows.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                            && setCurrentStatus(getListView().getAdapter().getItemId(getListView().getSelectedItemPosition()))) {
                        // Opening the tweet dialog is posted to the handler, so it runs after the
                        // key event has been fully handled.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                myShowDialog(DIALOG_TWEET);
                            }
                        });

                    }
                    // D-pad center is consumed here, so the list does not also click the row.
                    return true;

                }
                return false;
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row id reported by the list is used as the tweet id. The stored index drops
                // the header rows: with one header, a click on position 3 stores item 2.
                if (setCurrentStatus(id)) {

                    selectable_item = position - getListView().getHeaderViewsCount();
                    myShowDialog(DIALOG_TWEET);
                    showLivePreviewWindow(false);
                }


            }
        });


        this.assignDockLayouts(1);

        // The adapter calls loadmore when it wants older tweets. While no_user_scroll_interaction
        // is true (onResume and a refresh set it), an empty list is returned and no network
        // request is made.
        this.listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
            @Override
            public List loadmore() {
                List newtweets = null;
                try {
                    if (no_user_scroll_interaction) {
                        newtweets = new ArrayList();
                    } else {
                        FlurryLogging.trackPageView("/mainview");
                        // The API is switched to the selected account before the request, so older
                        // tweets come from that account's session.
                        if (accountSpinner != null)
                            TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());


                        // Asks for up to MAX_LOAD_MORE tweets older than getMaxId from the
                        // selected account's user timeline.
                        newtweets = TwitterApiPlus.getInstance().getTwitterApi().getUserTimelineBefore(accountSpinner.getSelectedAccount().getUsername(), MAX_LOAD_MORE, getMaxId());
                    }

                } catch (TwitterException e) {
                    // On a network error, load-more is turned off and an empty list is returned,
                    // so the adapter stops asking until load-more is turned on again.
                    Log.i(TAG, "::loadmore$setLoadMoreAdapter Exception " + e.toString());
                    listadapter.setLoadMore(false);
                    newtweets = new ArrayList();
                }
                return newtweets;

            }
        });
    }


    /**
     * Shows the on-screen controls and schedules them to hide. The update receiver registered here
     * is unregistered in onStop.
     */
    @Override
    public void onStart() {

        super.onStart();
        showOnScreenControls();
        scheduleDismissOnScreenControls();
        firstRefresh = true;
        registerSNSUpdateReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list position is saved before the receiver is removed, so the next showTweets can
        // restore it when remembering is enabled.
        this.saveTimelineposition();
        this.unRegisterSNSUpdateReceiver();

    }

    /**
     * For request code 1, the stored accounts are counted again; with none and a back-key result,
     * the activity finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {

            Cursor c = TwitterAccount.getAccountsCursor(TwitterApiPlus.getDB(getBaseContext()));

            if (c.getCount() == 0) {
                c.close();
                if (resultCode == RESULT_BACK_KEY)
                    finish();

            }

            c.close();

            try {
                // The API takes the default account; if that fails, the storage error dialog is
                // shown and no refresh follows.
                TwitterApiPlus.getInstance().getTwitterApi().setAccount(TwitterApiPlus.getInstance().getAccount());
            } catch (Exception e1) {
                myShowDialog(DIALOG_SDCARD_ERROR);
                return;
            }


            // Prepares the connection-failed text that a later DIALOG_ERROR shows, prefixed by the
            // account's service name.
            popupMessage = TwitterApiPlus.getInstance().getTwitterApi().getAcount().serviceName() + " " + getText(R.string.alert_connection_failed) + ".";


            // Marks followers for refresh and applies the preferred maximum tweet count before any
            // new fetch starts.
            application.getPrefs().setUpdateFollowers(TwitterApiPlus.getDB(this), true);
            TwitterApiPlus.getInstance().setMaxTweets(application.getPrefs().getMaxTweets());

            // isUpdating is cleared first so updateTweets is not blocked by an earlier run. A
            // RESULT_OK return fetches from the network; any other result only reloads the stored
            // list.
            isUpdating = false;

            if (resultCode == RESULT_OK) {
                updateTweets();

            } else {
                showTweets(true);
            }
        }

        if (requestCode == ACTIVITY_ACCOUNTS) {
            Log.i(TAG, "Returned from account setup");
            // After the accounts screen returns, the spinner rereads the account list so added or
            // removed accounts appear.
            accountSpinner.updateAccounts();
        }

        // The progress spinner is hidden after every result, whatever the request code.
        mHandler.post(new Runnable() {
            public void run() {

                showSpinner(false);
            }
        });
    }


    /**
     * The superclass is asked first; only ids it does not know are built here. Returning null for
     * DIALOG_TWEET when there is no current status means no dialog is shown.
     */
    protected Dialog onCreateDialog(int id) {
        Log.i(TAG, "TwidroydClient.onCreateDialog: " + id);
        Dialog d = super.onCreateDialog(id);
        if (d == null) {
            Log.i(TAG, "TwidroydActivity.onCreateDialog: (not found in superclass) " + id);
            switch (id) {
                case DIALOG_SHOW_EULA:
                    d = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.appicon_ut)
                            .setTitle(R.string.info_eula_title)
                            .setMessage(R.string.info_eula)
                            .setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Accepting stores the agreement and sets the last
                                    // direct-message check to now; updateTweets passes that time
                                    // to the first-run direct-message fetch.
                                    GalvibexActivity.application.getPrefs().setEULAAcccept();
                                    GalvibexActivity.application.getPrefs().setLastDirectMessageCheck(TwitterApiPlus.getDB(GalvibexHomeTimeline.this), new GregorianCalendar().getTimeInMillis());
                                }
                            })
                            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Declining records a tracking event, explains by toast that
                                    // the app cannot run without acceptance, and exits the
                                    // application.
                                    FlurryLogging.trackEvent("eula", "denied");

                                    Toast.makeText(GalvibexHomeTimeline.this, GalvibexHomeTimeline.this.getText(R.string.info_existing_app_no_eula_accept), Toast.LENGTH_LONG).show();
                                    GalvibexHomeTimeline.this.exitApplication(false);
                                }
                            })
                            .create();
                    break;
                case DIALOG_ERROR:
                    // The message text is read from popupMessage when the dialog is built; callers
                    // set popupMessage before showing DIALOG_ERROR.
                    d = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.appicon_ut)
                            .setMessage(popupMessage)
                            .setTitle(getText(R.string.dialogtitle))
                            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                    break;

                case DIALOG_TWEET:
                    Log.i(TAG, "Open Dialog for Tweet");
                    // With no current status there is nothing to display, so no tweet dialog is
                    // created.
                    if (currentStatus == null) {
                        Log.i(TAG, "Open Dialog for Tweet failed - currentStatus is null");
                        d = null;
                    } else {
                        d = new TweetDialog(this);
                    }
                    break;

                default:
                    d = null;
            }
        }
        return d;
    }


    protected void onPause() {
        super.onPause();
        // The position is saved on every pause, so it survives the activity being stopped.
        saveTimelineposition();
    }

    protected void exitApplication() {

        saveTimelineposition();

        // The position is saved before the exit tab is opened.
        openTab(null, "exit");
    }

    /**
     * The order matters here: the update guard is cleared, the startup extras set the jump target
     * before showTweets runs, and setting no_user_scroll_interaction keeps load-more from fetching
     * while the list is rebuilt.
     */
    protected void onResume() {
        super.onResume();
        isUpdating = false;

        handleStartupParams(getIntent());
        no_user_scroll_interaction = true;

        accountSpinner.updateAccounts();
        TwitterApiPlus.getInstance().reloadAccounts();

        // Without credentials, the setup path is taken and none of the later steps run on this
        // resume.
        if ((!TwitterApiPlus.getInstance().reloadDefaultAccount().has_credentials()) && (!TwitterApiPlus.getInstance().reloadDefaultAccount().has_credentials())) {
            startSetupDialog();
        } else {
            // The agreement dialog is shown on every resume until it is accepted.
            if (!application.getPrefs().isEulaAccepted())
                myShowDialog(DIALOG_SHOW_EULA);


            this.checkForAlertMessage();
            if (!application.getPrefs().isSetupComplete()) {
                application.getPrefs().setSetupComplete();
            }


            // With always-refresh on, every resume starts a network update in addition to the
            // database reload below.
            if (application.getPrefs().isAlwaysRefresh()) {
                updateTweets();
            }

            setupDismissOnScreenControlRunnable();

            // finish only schedules the close, so the rest of this method still runs.
            if (isExiting)
                finish();

            WindowManager w = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
            Display d = w.getDefaultDisplay();
            // Link preview starts only when the display is wider than tall, the default account
            // has credentials, the compatibility level is above 4, the preference is on and the
            // device model is not the excluded one.
            if (!Build.MODEL.equals("MotoMB511") && TwitterApiPlus.getInstance().getDefaultAccount().has_credentials() && GalvibexCustomization.SDK_COMPAT_VERSION > 4 && d.getWidth() > d.getHeight() && application.getPrefs().isEnableLinkExplorer())
                startLinkPreview();

            FlurryLogging.trackPageView("/mainview");

            // The stored timeline is loaded before the run-permission check, and the orientation
            // lock is released at the end.
            showTweets(true);
            this.checkRunAllowed();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


    /**
     * When the preferences say the app may not run, shows the stored system message. OK opens
     * ImagePreview with the upgrade URL and exits the application; cancelling finishes this
     * activity.
     */
    private void checkRunAllowed() {
        if (!application.getPrefs().isAllowedToRun()) {

            AlertDialog d = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.appicon_ut)
                    .setMessage(application.getPrefs().getSystemMessage())
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent in = new Intent(GalvibexHomeTimeline.this, ImagePreview.class);
                            in.setData(Uri.parse(application.getPrefs().getUpgradeUrl()));

                            startActivity(in);

                            exitApplication(false);
                        }
                    })
                    .create();

            d.show();

            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });


        }
    }


    public void onConfigurationChanged(Configuration newConfig) {

        // The orientation is overwritten with portrait before super sees it, so the superclass
        // always handles a portrait configuration.
        newConfig.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
        super.onConfigurationChanged(newConfig);

        // The landscape test uses the display's width and height, not the configuration passed in;
        // the conditions are the same as in onResume.
        WindowManager w = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        if (!Build.MODEL.equals("MotoMB511") && TwitterApiPlus.getInstance().getDefaultAccount().has_credentials() && GalvibexCustomization.SDK_COMPAT_VERSION > 4 && d.getWidth() > d.getHeight() && application.getPrefs().isEnableLinkExplorer())
            startLinkPreview();
    }


    public void startSetupDialog() {

    }

    /**
     * Camera opens the tweet box in image mode and Search opens an empty search; both consume the
     * key. Back saves the position and, when the live preview is open, only closes it. All other
     * keys, and Back with no preview open, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            showTweetBox(null, -2, -1, -1, "image");
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            performSearch("");
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveTimelineposition();

            if (isLivePreviewWindowOpen()) {
                showLivePreviewWindow(false);
                return true;
            }
        }


        if (!ret) {
            ret = super.onKeyDown(keyCode, msg);
        }

        return ret;
    }

    /**
     * Only updates jump_to_tweet_id from the new intent; the list is positioned by the next
     * showTweets, for example the one onResume runs.
     */
    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");
        handleStartupParams(intent);
    }

    /**
     * Jump-to-top is added with order 6; the purchase entry is added only when premium is not
     * enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, JUMP_TO_TOP_MENU_ID, 6, this.getText(R.string.menu_jump_to_top)).setIcon(R.drawable.icon_jump_to_top);

        if (!application.getPrefs().isEnablePremium())
            menu.add(0, PURCHASE_SUBSCRIPTION_MENU_ID, 10, this.getText(R.string.purchase_subscription));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        Intent pv;

        switch (item.getItemId()) {
            case JUMP_TO_TOP_MENU_ID:
                jump_to_top();
                break;
            case PURCHASE_SUBSCRIPTION_MENU_ID:
                // Opens the purchase URL in a new task; the browser application-id extra lets the
                // browser reuse one window for this app.
                Intent i = new Intent(Intent.ACTION_VIEW, TwidroydCheckInService.getPurchaseUrl(getApplicationContext()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("com.android.browser.application_id", getPackageName());
                startActivity(i);
                break;
            case LICENSE_MANAGER:
                pv = new Intent(this, LicenseManager.class);
                startActivity(pv);
                break;
            case ASKTOFOLLOW:
                pv = new Intent(this, AskToFollow.class);
                startActivity(pv);
                break;


            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    /**
     * Returns without work when no accounts exist, when an update is already running, or when
     * there is no API instance. Otherwise it shows the spinner and runs the fetch on a new thread.
     */
    public void updateTweets() {

        lastUpdateTime = System.currentTimeMillis();
        if (TwitterAccount.getAccounts(TwitterApiPlus.getDB(getBaseContext())).size() == 0)
            return;

        if (isUpdating) {
            Log.i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            return;
        } else {
            // The guard is set on the calling thread before the worker starts, so a second call
            // made right away is refused. The worker clears it when it finishes and in its error
            // path.
            isUpdating = true;
        }

        if (TwitterApiPlus.getInstance() == null) {
            Log.i(TAG, "++Update Tweets canceled -> capi null");
            return;
        }

        mHandler.post(new Runnable() {
            public void run() {
                actvitySpinner.setProgress(0);

                showSpinner(true);
            }
        });


        new Thread(new Runnable() {
            public void run() {
                try {

                    checkExpiredVersion();
                    try {
                        setProgressAndMessage(4, getText(R.string.info_updating_tweets));

                        // The adapter gets the stored last-seen tweet timestamp before new
                        // messages are fetched.
                        listadapter.setTreatAsNewTweet(application.getPrefs().getLastSeenTweetTimeStamp(TwitterApiPlus.getDB(GalvibexHomeTimeline.this), "last.tweet.timestamp"));

                        // The shown list is reloaded only when updateAllMessages returns at least
                        // one message; otherwise the current list and scroll position stay.
                        boolean invalidate_shown_tweets = (TwitterApiPlus.getInstance().updateAllMessages(false).size() > 0);


                        mHandler.post(new Runnable() {
                            public void run() {
                                if (invalidate_shown_tweets) {
                                    // The position is saved and load-more is suppressed before
                                    // reloading, so placing the new list does not trigger a fetch
                                    // of older tweets.
                                    saveTimelineposition();
                                    no_user_scroll_interaction = true;
                                    showTweets(true);
                                }

                                checkMessageIndicators();

                                showSpinner(false);
                                // isUpdating is cleared here on the UI thread once the spinner is
                                // hidden, so the indicators and the update notice reflect the
                                // finished run.
                                isUpdating = false;

                                notifyGalvibexUpdates();

                            }
                        });

                        // The ad configuration is refreshed only when the preferences say it is
                        // due.
                        if (application.getPrefs().timeToUpdateAdsConfiguration())
                            PostUpService.updateAdConfiguration(getBaseContext());


                        setProgressAndMessage(100, getText(R.string.info_finishing));

                        checkDBCleanup();
                    } catch (TwitterException e) {
                        // Network errors go to the recoverable-error handler with code 1, unless
                        // the application status already reports an error.
                        if (!checkApplicationStatusIsError())
                            handleTwitterException_is_recoverable(e, 1);
                    } catch (Exception e1) {

                        // Any other failure puts the exception text into popupMessage, hides the
                        // spinner and shows DIALOG_ERROR on the UI thread. It refreshes the ad
                        // configuration, clears the guard and returns before the first-run
                        // fetches.
                        e1.printStackTrace();
                        popupMessage = e1.toString();
                        mHandler.post(new Runnable() {
                            public void run() {
                                showSpinner(false);

                                myShowDialog(DIALOG_ERROR);
                            }
                        });

                        PostUpService.updateAdConfiguration(getBaseContext());
                        isUpdating = false;
                        return;
                    }


                    // The static firstRun flag is cleared before fetching, so only the first
                    // update in the process fetches direct messages since the stored check time
                    // and mentions; later updates call checkForUpdates.
                    if (GalvibexActivity.firstRun) {
                        GalvibexActivity.firstRun = false;
                        TwitterApiPlus.getInstance().UpdateAllDirectMessages(application.getPrefs().getLastDirectMessageCheck(TwitterApiPlus.getDB(GalvibexHomeTimeline.this)));
                        TwitterApiPlus.getInstance().updateAllMentions(true);
                    } else {
                        checkForUpdates();
                    }
                } catch (TwitterException e) {
                    if (!checkApplicationStatusIsError())
                        handleTwitterException_is_recoverable(e, 1);
                }
                isUpdating = false;
            }
        }).start();


    }

    private void checkForUpdates() {
        // The threshold is one day in milliseconds: 1000*60*60*24 = 86,400,000, compared against
        // the stored last update-check time.
        if (System.currentTimeMillis() - 1000 * 60 * 60 * 24 > application.getPrefs().getLastUpdateCheck(TwitterApiPlus.getDB(this))) {
        }
    }

    /**
     * Parses a fixed cutoff with the pattern shown. When the cutoff is before now, it sets the
     * expired-version message and shows DIALOG_ERROR on the UI thread. A parse failure is printed
     * and the check is skipped. The update that called it carries on in either case.
     */
    private void checkExpiredVersion() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");

        try {
            Date endVersion = sdf.parse("13/09/2020");
            if (endVersion.before(new Date())) {
                setPopUpMessage(getText(R.string.alert_version_export).toString());
                mHandler.post(new Runnable() {
                    public void run() {
                        showSpinner(false);
                        myShowDialog(DIALOG_ERROR);
                    }
                });
                isUpdating = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private void checkDBCleanup() {
        GregorianCalendar current = new GregorianCalendar();
        // Runs when the stored last-cleanup time is below the current time minus 60: with a stored
        // 1000 and a current 1100, 1040 > 1000, so cleanup runs.
        if (current.getTimeInMillis() - 60 > application.getPrefs().getLastCleanupCheck(TwitterApiPlus.getDB(this))) {
            try {
                // Cleanup and saving the new time are tried separately, so a failed cleanup still
                // records the time and the next check compares against it.
                try {
                    TwitterApiPlus.getInstance().cleanupdb();
                } catch (Exception e1) {
                    Log.i(TAG, "::run cleanupdb failed: " + e1.toString());
                }

                try {
                    application.getPrefs().setLastCleanupCheck(TwitterApiPlus.getDB(this), current.getTimeInMillis());
                } catch (Exception e1) {
                    Log.i(TAG, "::run saving prefs failed: " + e1.toString());
                }
            } catch (Exception e) {
                Log.i(TAG, " DB Cleanup failed: " + e.toString());
            }
        }
    }

    private void checkAskToFollow() {

    }

    private boolean checkChangelogPopup() {
        // add changelog popup
        boolean returnVal = false;
        // The popup needs both the preference and a changelog text longer than 5 characters after
        // trimming. It is marked shown before being posted, so it appears at most once even if
        // building the dialog fails.
        if (application.getPrefs().canShowChangelogPopup() && getText(R.string.changelog_text).toString().trim().length() > 5) {
            application.getPrefs().setShowChangelogPopupShown();

            mHandler.post(new Runnable() {

                public void run() {
                    try {
                        Dialog d = DialogFactory.createWhatsNewPopUp(getContext(), application.getPrefs());
                        d.show();
                    } catch (Exception e) {
                    }
                }
            });
            // Returns true when the popup was posted, false when nothing was shown.
            returnVal = true;
        }
        return returnVal;
    }

    private void startAskToFollow() {
        // Marks the prompt as shown before starting it for a result, with request code 100.
        application.getPrefs().setAskToFollowShown();
        Intent pv = new Intent(this, AskToFollow.class);
        startActivityForResult(pv, 100);
    }

    public void showTweets(final boolean jump_to_timeline) {
        // When the stored consumer key differs from the default passed to getString, the old key
        // is recorded and the reauthorize dialog is shown. Otherwise the follow prompt runs once.
        if (!application.getPrefs().getPreferences().getString("consumerKey", "YOUR_CONSUMER_KEY").equals("YOUR_CONSUMER_KEY")) {
            application.getPrefs().setOldConsumerKey();
            application.getPrefs().setAskToFollowShown();
            myShowDialog(DIALOG_REAUTHORIZE);
        } else if (!application.getPrefs().isAskToFollowShown()) {
            application.getPrefs().setAskToFollowShown();
            startAskToFollow();
        }


        // Nothing loads while another loader runs or before the adapter exists; the flag is set on
        // the calling thread before the worker starts.
        boolean ret = in_showtweets || (listadapter == null);
        if (!ret) {
            in_showtweets = true;

            new Thread(new Runnable() {
                public void run() {

                    try {

                        try {
                            // With no API instance, the flag is cleared and loading stops; an
                            // exception from that check shows the storage error dialog instead.
                            if (TwitterApiPlus.getInstance() == null) {
                                in_showtweets = false;
                                return;
                            }
                        } catch (Exception e1) {
                            in_showtweets = false;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    myShowDialog(DIALOG_SDCARD_ERROR);
                                }
                            });
                            return;
                        }

                        // A jump id of 0 or less clears the highlight with -1. An id that
                        // setCurrentStatus cannot find is fetched from the network while a loading
                        // dialog is shown, and the dialog is hidden afterwards.
                        if (jump_to_tweet_id <= 0) {
                            listadapter.setHighLightTweetId(-1);

                        } else if (!setCurrentStatus(jump_to_tweet_id)) {
                            Log.i(TAG, "Tweet id " + jump_to_tweet_id + " not found in database. Will try to get it from the network.");
                            final CharSequence tmpLoadText = getText(R.string.info_loading);
                            mHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        showLoadingDialog(tmpLoadText.toString());

                                    } catch (Exception e) {
                                    }
                                }
                            });
                            TwitterApiPlus.getInstance().getRemoteTweet(jump_to_tweet_id);
                            mHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        showSpinner(false);
                                        hideLoadingDialog();
                                    } catch (Exception e) {
                                    }
                                }
                            });

                        } else {
                            Log.i(TAG, "Tweet id " + jump_to_tweet_id + " found in database. Load and position list...");
                        }

                        // The target tweet is highlighted whether it was already stored or just
                        // fetched.
                        if (jump_to_tweet_id > 0) {
                            listadapter.setHighLightTweetId(jump_to_tweet_id);
                        }

                        // A selected column of -1 queries with account id -1; any other column
                        // queries the current account id. Both pass the jump id to the database
                        // query.
                        if (accountSpinner.getSelectedColumn() == -1) {

                            tweetlists = TwitterApiPlus.getInstance().DBgetTimeline(-1, jump_to_tweet_id, -1);
                        } else {
                            tweetlists = TwitterApiPlus.getInstance().DBgetTimeline(accountSpinner.getCurrentAccountId(), jump_to_tweet_id, -1);
                        }


                        // With an empty result, a network update starts unless one is already
                        // running, channel data is requested, and the empty list is still handed
                        // to the adapter so the spinner is hidden.
                        if (tweetlists.size() == 0) {

                            if (!isUpdating) {
                                updateTweets();

                                UberChannelsAPI.getAllTopicsAndChannels(GalvibexHomeTimeline.this, GalvibexPreferences.imageCachePath, application.getPrefs().getChannelUrl(), 3);
                            }

                            mHandler.post(new Runnable() {
                                public void run() {
                                    try {

                                        listadapter.setTweets(tweetlists);
                                        showSpinner(false);
                                    } catch (Exception e) {
                                    }

                                }
                            });


                        } else {


                            // A non-empty list replaces the adapter's data and resets the message
                            // counters on the UI thread; a failure there is only logged.
                            mHandler.post(new Runnable() {
                                public void run() {

                                    try {
                                        listadapter.setTweets(tweetlists);
                                        showSpinner(false);
                                        application.getPrefs().resetMessageCounters(GalvibexHomeTimeline.this);
                                    } catch (Exception e) {
                                        Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                                    }

                                }
                            });

                            // A jump target wins over the remembered position, which is used only
                            // when the preference enables it.
                            if (jump_to_tweet_id > 0)
                                jump_to_tweetid_position(jump_to_tweet_id);
                            else if (application.getPrefs().isEnableRememberTimeline()) {
                                jump_to_timeline_position();
                            }
                            // firstRefresh is cleared only after a non-empty list has been placed.
                            firstRefresh = false;
                        }


                        // The rating dialog appears when the preference allows it; it is marked
                        // shown right after show, and the positive button opens the store details
                        // page for the app's package.
                        if (application.getPrefs().canShowRateTwidroydDialog()) {
                            mHandler.post(new Runnable() {
                                public void run() {

                                    try {
                                        AlertDialog d = new AlertDialog.Builder(GalvibexHomeTimeline.this)
                                                .setIcon(R.drawable.appicon_ut)
                                                .setTitle(R.string.dialog_title_rate)
                                                .setMessage(R.string.dialog_text_rate)
                                                .setPositiveButton(R.string.dialog_button_rate, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GalvibexActivity.class.getPackage().getName().toString()));
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                    }
                                                })
                                                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                })
                                                .create();

                                        d.show();
                                        application.getPrefs().setRateTwidroydWindowShow();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        // The recommend prompt is checked before the changelog popup on every
                        // load.
                        checkShowRecommendTwidroyd();
                        if (!checkChangelogPopup()) {
                        }

                    } catch (TwitterException e) {

                        // On a network failure, only the spinner is hidden; the list keeps
                        // whatever it showed before.
                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    showSpinner(false);
                                } catch (Exception e) {
                                    Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                                }
                            }
                        });

                        e.printStackTrace();
                    }
                    // The loader flag is cleared at the end of the thread, including after a Twitter
                    // failure.
                    in_showtweets = false;
                }
            }).start();
        }
    }

    private void checkShowRecommendTwidroyd() {
        // Opens the tweet composer with the promo text, a title message and attach buttons
        // disabled. The prompt is marked shown only after startActivity returns without an
        // exception.
        if (application.getPrefs().canShowRecommenTwidroydDialog()) {
            mHandler.post(new Runnable() {
                public void run() {

                    try {
                        Intent intent = new Intent(GalvibexHomeTimeline.this, SendTweet.class);
                        intent.putExtra(Intent.EXTRA_TEXT, PostUpService.getPromoText(getText(R.string.recommend_twidroyd_text_alternative).toString()));
                        intent.putExtra("twidroyd_display_message", getText(R.string.recommend_twidroyd_title).toString());
                        intent.putExtra("twidroyd_disable_attach_buttons", true);
                        startActivity(intent);
                        application.getPrefs().setRecommendTwidroydWindowShow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * The list is ordered newest first (descending ids). The scan runs from the end toward index 0
     * and stops at the first tweet newer than the target; the row after it is the target's row.
     * Example: ids 50,40,30,20 with target 30 stop at index 1 (40), giving position 2. When no row
     * matches, position 0 is used.
     */
    public void jump_to_tweetid_position(final long tweet_id) {
        int i, p = 0;

        // find position of requested tweet id
        // status ids are in descending order

        for (i = tweetlists.size() - 1; i >= 0; i--) {
            if (((Tweet) tweetlists.get(i)).id > tweet_id) {
                p = i + 1;
                break;
            }
        }
        // Both position fields are set before any runnable is posted; the posted runnables read
        // selectable_item when they run, not when they are posted.
        last_visibleItem_position = p;
        selectable_item = p;

        // With the live preview open, the target row is also selected, so the preview follows the
        // jump.
        if (isLivePreviewWindowOpen()) {
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        selectItem(selectable_item);

                    } catch (Exception e) {
                    }
                }
            });
        }

        // setSelection is posted five times, at 40, 60, 80, 110 and 140 ms, each time in a new
        // try. This gives the list several chances to apply the position after the adapter update
        // posted earlier; a failure because the view has gone is only logged.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    getListView().setSelection(selectable_item);
                } catch (Exception e) {
                    Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                }
            }

        }, 40);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    getListView().setSelection(selectable_item);
                } catch (Exception e) {
                    Log.i(TAG, "Switched on/off very fast? View was not visible any more");

                }
            }

        }, 60);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    getListView().setSelection(selectable_item);
                } catch (Exception e) {
                    Log.i(TAG, "Switched on/off very fast? View was not visible any more");

                }
            }

        }, 80);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    getListView().setSelection(selectable_item);
                } catch (Exception e) {
                    Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                }
            }

        }, 110);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    getListView().setSelection(selectable_item);
                } catch (Exception e) {
                    Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                }
            }

        }, 140);

    }


    public void handleStartupParams(Intent intent) {
        // A tweet_id extra sets the jump target; extras without it leave the current target
        // unchanged.
        Bundle b = intent.getExtras();
        if (null != b) {
            if (b.containsKey("galvibex.timestamp")) {

            }
            if (b.containsKey("tweet_id")) {
                Log.i(TAG, "Received bundle with tweet_id: " + b.getLong("tweet_id"));
                jump_to_tweet_id = b.getLong("tweet_id");
            }
        }

        // A jump id stored in preferences takes priority over the intent extra and is reset to -1
        // once read, so it is used only once.
        if (GalvibexPreferences.getJumpToTweetId(getApplicationContext()) > 0) {
            jump_to_tweet_id = GalvibexPreferences.getJumpToTweetId(getApplicationContext());
            GalvibexPreferences.setJumpToTweetId(getApplicationContext(), -1);
        }
    }


    /**
     * The adapter is rebuilt over the current tweetlists so rows are drawn with the new theme,
     * then the list is reloaded and the themed list setup runs.
     */
    @Override
    public void onNewThemeLoadedDuringRuntime() {


        listadapter = new TweetAdapter(tweetlists, this, application, true);
        setListAdapter(listadapter);
        showTweets(true);
        themedListSetup();
    }
}
