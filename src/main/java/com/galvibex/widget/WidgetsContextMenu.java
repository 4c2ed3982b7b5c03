/*
 * Shows a list-style popup for one tweet or direct message tapped in a home-screen widget and runs
 * the chosen action. onCreate reads the mode and entity from the launching intent's extras and
 * collects the link spans of the entity's display text. It then builds the label array: Open and
 * Profile first, Share and Retweet next for tweets only, then one entry per link. onItemClick maps
 * the tapped position back to those slots, so the layout built in onCreate and the offsets used
 * there must stay in step. Actions close the menu with finish, either directly or, for retweet,
 * through the progress and error dialog callbacks.
 */
package com.galvibex.widget;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.galvibex.R;
import com.galvibex.SingleDirectMessageActivity;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.legacytasks.TwitterHandler;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.helper.UCLogger;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup menu shown when user clicks on a widget item (Tweet, DM). Menu contains following items:
 * - Open selected item
 * - Author profile
 * - Share and Retweet (tweets only)
 * - Links inside
 */
public class WidgetsContextMenu extends ListActivity implements AdapterView.OnItemClickListener {
    /**
     * Extra key whose serializable value selects the mode; only MODE.TWEET is checked for, so any
     * other value is handled as a direct message.
     */
    public static final String INTENT_MODE = "widget_context_menu_mode";
    /**
     * Tag for logging
     */
    private static final String TAG = "WidgetsContextMenu";
    /**
     * Mode shows what kind of Twitter object is shown:
     * - TWEET
     * - DM
     * - MENTION
     *
     */
    private MODE currentMode;
    /**
     * Status id read from the EXTRA_STATUS_ID extra in tweet mode; it is not set in direct-message
     * mode.
     */
    private long id;
    /**
     * The tweet or direct message the menu acts on, taken from EXTRA_TWEET or EXTRA_MESSAGE
     * depending on mode; open, share and retweet cast it to Tweet.
     */
    private CommunicationEntity tweet;
    /**
     * Labels shown in the list; the array index equals the click position handled in onItemClick.
     */
    private String[] menuItems;
    /**
     * Fixed slots: Open and Profile are used in both modes, Share and Retweet only in tweet mode,
     * which is why links start at 4 for tweets and at 2 otherwise.
     */
    private final int POSITION_OPEN = 0;
    private final int POSITION_PROFILE = 1;
    private final int POSITION_SHARE = 2;
    private final int POSITION_RETWEET = 3;
    /**
     * Links found in the display text, in span order; entry x is shown at position x + 4 for
     * tweets and x + 2 for direct messages.
     */
    private List<UrlEntry> urls = new ArrayList<UrlEntry>();
    /**
     * Tab name passed through from the launching intent to SingleDirectMessageActivity; it stays
     * null when the extra is missing.
     */
    private String tabExtra = null;

    /**
     * Pairs the text a link shows in the entity with the URL it opens; the first becomes the menu
     * label and the second is opened with ACTION_VIEW.
     */
    private class UrlEntry {
        private CharSequence displayUrl;
        private CharSequence targetUrl;

        public UrlEntry(CharSequence displayUrl, CharSequence targetUrl) {
            this.displayUrl = displayUrl;
            this.targetUrl = targetUrl;
        }

        public CharSequence getDisplayUrl() {
            return displayUrl;
        }

        public CharSequence getTargetUrl() {
            return targetUrl;
        }
    }

    public enum MODE {
        TWEET, DM, MENTION
    }

    /**
     * Returns intent, that can be used to show this activity
     */
    public static Intent getIntent(Context context) {
        // Builds an explicit intent with NEW_TASK and CLEAR_TASK so the menu starts in a fresh
        // task; callers still have to add the mode and entity extras that onCreate reads.
        Intent i = new Intent(context, WidgetsContextMenu.class);
        i.setAction(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    /**
     * Used by both modes; shows the author's profile by screen name and closes the menu.
     */
    private void openProfile() {
        ActivityHelper.showProfile(this, tweet.user_screenname);
        finish();
    }

    private void retweet() {
        // The Runnable's fields are shared by the callbacks below: dialog holds the progress
        // dialog created in showLoadingBar, and errorShown records that an error dialog has taken
        // over closing the activity.
        Thread t = new Thread(new Runnable() {
            boolean errorShown = false;
            ProgressDialog dialog;

            public void run() {
                try {
                    // TwitterHandler drives the UI through this listener; only the loading-bar and
                    // error callbacks act here, and the rest are left empty.
                    TwitterHandler.tweetRetweet(UberSocialApplication.getApp(),
                            WidgetsContextMenu.this, (Tweet) tweet, new UIInteractionListener() {

                                public void hideLoadingBar() {
                                    // When an error dialog is up, finishing is left to its dismiss
                                    // listener so the message stays visible. Only the progress
                                    // dialog is dismissed here.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    if (!errorShown) {
                                        finish();
                                    }
                                }

                                // Prefers the exception text when present and otherwise looks up
                                // the message resource id.
                                public void showErrorDialog(int type, int message, String exMessage) {
                                    errorShown = true;
                                    String text;
                                    if (exMessage == null) {
                                        text = getTxt(message).toString();
                                    } else {
                                        text = exMessage;
                                    }

                                    AlertDialog.Builder ad = new AlertDialog.Builder(
                                            WidgetsContextMenu.this)
                                            .setIcon(R.drawable.appicon_ut)
                                            .setTitle(R.string.dialogtitle_error)
                                            .setMessage(text)
                                            .setPositiveButton(R.string.alert_dialog_ok,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).setOnDismissListener(
                                                    new DialogInterface.OnDismissListener() {

                                                        // Closing the error dialog, by OK or any other way,
                                                        // is what ends the activity after a failed retweet.
                                                        public void onDismiss(DialogInterface dialog) {
                                                            finish();
                                                        }
                                                    });
                                    ad.create().show();
                                }

                                public void showLoadingBar(int what, String text) {
                                    // Not cancelable, so the user cannot back out while the
                                    // retweet is sent; the what and text arguments are ignored in
                                    // favour of a fixed sending message.
                                    dialog = new com.galvibex.ui.widgets.ProgressDialog(WidgetsContextMenu.this);
                                    dialog.setMessage(getString(R.string.info_sending));
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }

                                // Resolves the string through the base context's resources.
                                public CharSequence getTxt(int res) {
                                    return getBaseContext().getResources().getString(res);
                                }

                                public void hideModalLoadingDialog() {
                                }

                                public void redrawTimeline() {
                                }

                                public void showMessage(int type, String message) {
                                }

                                public void showModalLoadingDialog(int type, String message) {
                                }

                                public void updateLoadingBarProgress(int progress) {
                                }

                                public void updateTimeline() {
                                }
                            });
                } catch (Exception ex) {
                    // Exceptions thrown by the call are only logged, and no dialog is shown for
                    // them.
                    UCLogger.e(TAG, "retweet error: ", ex);
                }
            }
        });
        t.run();
    }

    /**
     * Executes sharing Tweet via default android function
     */
    private void shareTweet() {
        // Builds the share text from the full tweet text plus quote and media URLs, then appends
        // the app's share signature only if it fits.
        Intent intent2 = new Intent(Intent.ACTION_SEND);
        String text1 = this.tweet.getTextWithoutShrinking() + TwitterHandler.getQuoteUrl((Tweet) this.tweet)
                + TwitterHandler.getPosibleMediaUrls((Tweet) this.tweet, this.tweet.getDisplayText());
        String text2 = "\n\n" + getString(R.string.dialog_button_share_text1);

        // The suffix is dropped once the combined length reaches 140: 130 characters of text and a
        // 20-character suffix give 150, so only the tweet text is shared.
        String shareText = text1 + ((text1.length() + text2.length()) >= 140 ? "" : text2);

        intent2.putExtra(Intent.EXTRA_TEXT, shareText);
        // The extras beyond EXTRA_TEXT carry the tweet's details for receivers that read them; the
        // uri extra points at the tweet's status page.
        intent2.putExtra("tweet", this.tweet.getText());
        intent2.putExtra("tweet_id", this.tweet.id);
        intent2.putExtra("name", this.tweet.user_name);
        intent2.putExtra("screenname", this.tweet.user_screenname);
        intent2.putExtra("avatar", this.tweet.getUserAvatarForResolution());
        intent2.putExtra("uri",
                "http://twitter.com/" + this.tweet.user_screenname + "/statuses/" + this.tweet.getId());
        intent2.setType("text/plain");
        // A null chooser title leaves the system default in place.
        startActivity(Intent.createChooser(intent2, null));

        // update stats
        AnalyticsHelper.trackEvent("tweet", "share");
        AnalyticsHelper.getInstance().trackTweetSent("widgetShare");

        // finish this activity
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before the content view exists, which for a ListActivity is created
        // when the list adapter is set below; the left icon set later depends on it.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        Intent intent = getIntent();
        if (intent != null) {
            // Only MODE.TWEET is recognised; MENTION or any other value is treated as a direct
            // message and read from EXTRA_MESSAGE.
            if (intent.getExtras().getSerializable(INTENT_MODE) == MODE.TWEET) {
                currentMode = MODE.TWEET;
                id = intent.getExtras().getLong("EXTRA_STATUS_ID");
                tweet = (CommunicationEntity) intent.getExtras().get("EXTRA_TWEET");
            } else {
                currentMode = MODE.DM;
                tweet = (CommunicationEntity) intent.getExtras().get("EXTRA_MESSAGE");
            }

            tabExtra = intent.getExtras().getString("TabName");
        }

        // creating a list of all urls in this string
        URLSpan[] spans = tweet.getDisplayText().getSpans();
        // Only StringSpanInfo spans are kept, since they carry the display text used as the label;
        // other URL spans are skipped.
        for (URLSpan span : spans) {
            if (span instanceof StringSpanInfo)
                urls.add(new UrlEntry(((StringSpanInfo) span).display, span.getURL()));
        }

        // menu items start with 2 base entries : open and profile
        menuItems = new String[currentMode == MODE.TWEET ? urls.size() + 4 : urls.size() + 2];
        // Size example: a tweet with 2 links needs 2 + 4 = 6 slots, and a direct message with 2
        // links needs 4.
        menuItems[POSITION_OPEN] = getString(R.string.widget_context_open);
        menuItems[POSITION_PROFILE] = getString(R.string.general_show_profile);

        if (currentMode == MODE.TWEET) {
            menuItems[POSITION_SHARE] = getString(R.string.dialog_button_share);
            menuItems[POSITION_RETWEET] = getString(R.string.dialog_retweet);
        }

        // adding all urls to menu
        for (int x = 0; x < urls.size(); x++) {
            // For tweets 1 + x + 3 equals x + 4, otherwise 1 + x + 1 equals x + 2, matching the
            // offsets subtracted in onItemClick.
            menuItems[1 + (currentMode == MODE.TWEET ? x + 3 : x + 1)] = urls.get(x).getDisplayUrl().toString();
        }

        Resources.Theme theme = getTheme();

        setListAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.list_item_simple,
                menuItems));

        // Sets the icon for the left feature requested at the start of onCreate.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.appicon_ut);

        // setting listener and theme stuff for ListView
        getListView().setOnItemClickListener(this);
        // The background and cache hint both use the theme's background colour, so the list
        // matches the theme and scrolling does not draw a different colour.
        getListView().setBackgroundColor(
                ThemeHelper.getColorFromTheme(theme, android.R.attr.colorBackground));
        getListView().setCacheColorHint(
                ThemeHelper.getColorFromTheme(theme, android.R.attr.colorBackground));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is an index into menuItems, so these branches mirror the layout built in
        // onCreate.
        if (currentMode == MODE.TWEET) {
            // clicked on OPEN button
            if (position == POSITION_OPEN) {
                ActivityHelper.openTweet((Tweet) tweet, this, null, false);
                finish();
            } else if (position == POSITION_PROFILE) {
                openProfile();

            } else if (position == POSITION_SHARE) {
                shareTweet();
            } else if (position == POSITION_RETWEET) {
                // clicked on RETWEET button
                retweet();

            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Positions from 4 on are links: position 5 opens urls.get(1).
                i.setData(Uri.parse(urls.get(position - 4).getTargetUrl().toString()));
                try {
                    // When no app can handle the link, the failure is logged and the menu still
                    // closes.
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    UCLogger.e(TAG, "No way to open this link", ex);
                }
                finish();
            }
        } else {
            // Direct-message mode has no Share or Retweet, so links start at position 2.
            if (position == POSITION_OPEN) {
                Intent intent = new Intent(this, SingleDirectMessageActivity.class);
                // Opens the message in its own screen and passes the tab name through when one was
                // supplied.
                intent.putExtra("EXTRA_MESSAGE", tweet);
                if (tabExtra != null) {
                    intent.putExtra("TabName", tabExtra);
                }
                startActivity(intent);
                finish();
            } else if (position == POSITION_PROFILE) {
                openProfile();
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Position 2 maps to urls.get(0).
                i.setData(Uri.parse(urls.get(position - 2).getTargetUrl().toString()));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    UCLogger.e(TAG, "No way to open this link", ex);
                }
                finish();
            }
        }
    }
}
