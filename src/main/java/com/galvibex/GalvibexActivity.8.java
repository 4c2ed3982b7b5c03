package com.galvibex;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.galvibex.misc.MyLinkify;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GalvibexActivity extends ListActivity implements SensorEventListener {
    static String TAG = "TwidroydActivity";
    static TwitterApiPlus capi = null;
    AccountSpinner accountSpinner;
    double current_latitude;
    double current_longitude;
    public Handler mHandler;
    public GalvibexPreferences prefs;
    private float z;

    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Handles horizontal swipes on the list to change the column shown in the account spinner.
         * A gesture counts only if it travels more than 120 px and moves faster than 200 px/s
         * horizontally. Anything else returns false so other handlers can still see it.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
            // The framework can pass a null start or end event. Returning false declines the
            // gesture instead of throwing.
            if (e1 == null || e2 == null) return false;

            // swipe left / right switches the column
            if (e1.getX() - e2.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
                // Finger moved right to left (start x minus end x > 120), so step to the previous
                // column and reload the tweets.
                accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
                accountSpinner.prevColumn();
                showTweets(true);
                return true;
            } else if (e2.getX() - e1.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
                // Finger moved left to right, so step to the next column and reload.
                accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
                accountSpinner.nextColumn();
                showTweets(true);
                return true;
            }
            return false;
        }
    }

    public interface ReadyListener {
        public void ready(boolean succeeded, boolean finished);
    }

    protected String popupMessage = "Connection failed.";

    ArrayList<CharSequence> tweetlinkarr = new ArrayList<CharSequence>();

    public TwitterApiWrapper.Tweet currentStatus;

    private class MyLocationListener implements LocationListener {

        /**
         * Updates the stored position on every fix. A fix without an accuracy value is recorded
         * here but never passed to setGeoLocation.
         */
        public void onLocationChanged(Location location) {
            // Initialize the location fields
            Log.i(TAG, "GPS Location changed:  " + location.getLatitude() + " / " + location.getLongitude());
            current_longitude = location.getLongitude();
            current_latitude = location.getLatitude();

            if (location.hasAccuracy()) {
                Log.i(TAG, "Location Accuracy: " + location.getAccuracy());
                setGeoLocation(current_latitude, current_longitude);
                // Location accuracy is in metres. Once a fix is within 20 m, further GPS updates
                // are not needed.
                if (location.getAccuracy() < 20) {
                    stopGPSListener();
                }
            }

        }

        public void onProviderDisabled(String provider) {
            Log.i(TAG, "GPS Provider disabled");
        }

        public void onProviderEnabled(String provider) {
            Log.i(TAG, "GPS Provider enabled");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "GPS Provider status changed");
        }

    }

    /**
     * Options dialog for currentStatus. currentStatus must be set before the dialog is shown,
     * because onStart dereferences it without a null check.
     */
    public class TweetDialog extends Dialog {

        Context ctx;
        LinearLayout layout;
        protected LayoutInflater mInflater;

        public TweetDialog(Context context) {
            super(context);
            ctx = context;
            mInflater = LayoutInflater.from(ctx);
        }

        public void populateLinks(LinearLayout buttonHolder) {

            LayoutInflater mInflater = LayoutInflater.from(GalvibexActivity.this.getBaseContext());
            // A new list on every call, so links from a previously shown tweet never carry over.
            tweetlinkarr = new ArrayList<CharSequence>();
            Pattern p1;
            Matcher m;

            p1 = MyLinkify.WEB_URL_PATTERN;
            m = p1.matcher(currentStatus.getText());
            m.matches();
            while (m.find()) {
                tweetlinkarr.add(m.group());
            }

            p1 = TwitterApiPlus.USER_MATCHER;
            m = p1.matcher(currentStatus.getText());
            // The loop ends at the first match whose trimmed text is one character or shorter,
            // such as a bare "@". No matches after it are collected.
            while (m.find() && m.group().trim().length() > 1) {
                tweetlinkarr.add(m.group());
            }

            p1 = TwitterApiPlus.HASHTAG_MATCHER;
            m = p1.matcher(currentStatus.getText());
            // Same early stop as the mention loop: a lone "#" ends collection of hashtags.
            while (m.find() && m.group().trim().length() > 1) {
                Log.i(TAG, "Matcher: " + m.group());
                tweetlinkarr.add(m.group());
            }

            // The holder is reused between shows, so old buttons and dividers are cleared before
            // adding new ones.
            buttonHolder.removeAllViews();

            Button b;
            View divider;
            for (Object mygroup : tweetlinkarr.toArray()) {
                Log.i(TAG, "Button Title: " + ((String) mygroup).trim());
                b = (Button) mInflater.inflate(R.layout.referencebutton, null);
                b.setText(((String) mygroup).trim());
                if (((String) mygroup).trim().startsWith("@")) b.setCompoundDrawablesWithIntrinsicBounds(GalvibexActivity.this.getBaseContext().getResources().getDrawable(
                        R.drawable.tweet_viewprofile), null, null, null);
                else b.setCompoundDrawablesWithIntrinsicBounds(GalvibexActivity.this.getBaseContext().getResources().getDrawable(
                        R.drawable.tweet_view), null, null, null);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog is dismissed before navigating, so it does not stay over the
                        // activity that gets started.
                        TweetDialog.this.dismiss();

                        removeDialog(81);
                        // open the profile, list, search or link behind the button
                        String group = ((Button) v).getText().toString();

                        if (group.trim().startsWith("@")) {
                            if (!group.trim().contains("/")) {
                                group = "twitter://com.galvibex.twidroidprofile/" + group.trim().substring(1);
                                showProfile(group, currentStatus.account_id);
                                GalvibexActivity.this.trackEvent("tweetdialog", "open_profile");
                            } else {
                                // A mention with a slash is a list. "@owner/name" is stored as
                                // "/owner/name" before ListTimeline starts, so that activity can
                                // read it.
                                setIpc_listuri("/" + group.trim().substring(1));
                                Intent intent = new Intent(GalvibexActivity.this, ListTimeline.class);
                                startActivity(intent);
                                GalvibexActivity.this.trackEvent("tweetdialog", "open_list");
                            }
                        }

                        else if (group.trim().startsWith("#")) {
                            performSearch(group.trim(), accountSpinner.getCurrentAccountId());
                            GalvibexActivity.this.trackEvent("tweetdialog", "hashtag", group);
                        }

                        else {
                            if (!group.startsWith("http")) group = "http://" + group;
                            Uri uri = Uri.parse(group);
                            GalvibexActivity.this.trackEvent("tweetdialog", "url", group);

                            // URL is a tweetphoto or plixi link? Show preview

                            if (group.contains("http://tweetphoto.com") || group.contains("http://plixi.com")) {
                                Intent a = new Intent(GalvibexActivity.this, PlixiPreview.class);
                                a.setData(uri);
                                startActivity(a);
                            } else if (prefs.isEnableInlineBrowser() && !uri.getScheme().equals("market")) {
                                Intent i = new Intent(GalvibexActivity.this, ImagePreview.class);
                                i.setData(uri);
                                startActivity(i);
                            } else {
                                // open in external browser
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // This extra is the key behind Browser.EXTRA_APPLICATION_ID. The
                                // browser reuses one window for all links opened with the same
                                // application id.
                                myIntent.putExtra("com.android.browser.application_id", GalvibexActivity.this.getPackageName());
                                startActivity(myIntent);
                            }
                        }
                    }
                });
                buttonHolder.addView(b);

                divider = new View(GalvibexActivity.this.getBaseContext());
                // Each divider copies the layout params of the template divider in the dialog
                // layout. If that view is removed, this call throws.
                divider.setLayoutParams(findViewById(R.id.referenceDivider).getLayoutParams());
                divider.setBackgroundResource(R.drawable.dock_bar_sep_gradient);
                buttonHolder.addView(divider);

                buttonHolder.invalidate();
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_tweet);

            this.setTitle(GalvibexActivity.this.getText(R.string.dialogtitle_tweet_options));

            layout = (LinearLayout) findViewById(R.id.list);

        }

        /**
         * Wires every button in the dialog to currentStatus and sets which buttons are visible for
         * this tweet.
         */
        @Override
        public void onStart() {

            // switch to the account the tweet belongs to
            if (!getCachedApi().setAccountByUserId((int) currentStatus.sender_id)) {
                // The sender is not one of the user's accounts. Fall back to the account the tweet
                // was loaded with. The spinner change is posted through mHandler, while the API
                // switch happens immediately. This switch must stay before the delete/spam check
                // below, which compares against the selected account.
                final int order_id = getCachedApi().getAccountOrderIdFromAccountId(currentStatus.account_id);
                if (accountSpinner != null) mHandler.post(new Runnable() {
                    public void run() {
                        accountSpinner.setSelection(order_id);
                    }
                });
                getCachedApi().setAccountById(order_id);
            }

            populateLinks((LinearLayout) findViewById(R.id.links));

            Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
            buttonProfile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentStatus != null) showProfile(currentStatus.user_screenname, currentStatus.account_id);
                    TweetDialog.this.dismiss();
                }
            });

            // Copy tweet to clipboard for pasting outside of galvibex
            Button buttonCopy = (Button) findViewById(R.id.buttonCopy);
            buttonCopy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetCopyToClipBoard();
                    TweetDialog.this.dismiss();
                }
            });

            Button buttonConversation = (Button) findViewById(R.id.buttonViewConv);
            buttonConversation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent conv = new Intent(GalvibexActivity.this, ConversationView.class);
                    setIpc_tweet_id(currentStatus.id);
                    setIPCAccountId(currentStatus.account_id);
                    startActivity(conv);

                    TweetDialog.this.dismiss();
                }
            });

            View buttonConversationDidvider = (View) findViewById(R.id.buttonViewConvDivider);
            // Only replies (in_reply_to_status_id > 0) have a conversation to show.
            if (currentStatus.in_reply_to_status_id > 0) {
                buttonConversation.setVisibility(View.VISIBLE);
                buttonConversationDidvider.setVisibility(View.VISIBLE);
            } else {
                buttonConversation.setVisibility(View.GONE);
                buttonConversationDidvider.setVisibility(View.GONE);
            }

            Button buttonMap = (Button) findViewById(R.id.buttonMap);
            buttonMap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Context ctx = GalvibexActivity.this.getBaseContext();
                    // For example, latitude 52.5 and longitude 13.4 produce q=52.5,13.4.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + currentStatus.latitude + "," + currentStatus.longitude + " "));
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.putExtra("com.android.browser.application_id", ctx.getPackageName());
                    startActivity(myIntent);
                    TweetDialog.this.dismiss();
                    GalvibexActivity.this.trackEvent("tweet", "show_map");
                }
            });

            View buttonMapDidvider = (View) findViewById(R.id.buttonMapDivider);
            // Zero is treated as "no location", so a tweet exactly on the equator or the prime
            // meridian gets no map button.
            if (currentStatus.latitude != 0 && currentStatus.longitude != 0) {
                buttonMap.setVisibility(View.VISIBLE);
                buttonMapDidvider.setVisibility(View.VISIBLE);
            } else {
                buttonMap.setVisibility(View.GONE);
                buttonMapDidvider.setVisibility(View.GONE);
            }

            Button buttonReTweet = (Button) findViewById(R.id.buttonReTweet);
            buttonReTweet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetRetweet();
                    TweetDialog.this.dismiss();

                }
            });

            Button buttonReTweetWithComment = (Button) findViewById(R.id.buttonReTweetwithComment);
            buttonReTweetWithComment.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetRetweetWithComment();
                    TweetDialog.this.dismiss();

                }
            });

            Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
            buttonDirect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendDirectMessage(currentStatus.user_screenname);
                    TweetDialog.this.dismiss();
                }
            });

            Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TweetDialog.this.dismiss();

                    // The account is selected again at click time, because destroyTweet acts for
                    // whichever account is current.
                    if (!getCachedApi().setAccountByUserId((int) currentStatus.sender_id)) {
                        final int order_id = getCachedApi().getAccountOrderIdFromAccountId(currentStatus.account_id);
                        if (accountSpinner != null) mHandler.post(new Runnable() {
                            public void run() {
                                accountSpinner.setSelection(order_id);
                            }
                        });
                        getCachedApi().setAccountById(order_id);
                    }

                    try {
                        // This call runs on the thread that handles the click. The cached copy is
                        // removed only after the server delete returns without an exception.
                        capi.getTwitterApi().destroyTweet(currentStatus.id);
                        deleteCachedTweet(currentStatus.id);
                        Toast toast = Toast.makeText(GalvibexActivity.this, getText(R.string.info_tweet_deleted), Toast.LENGTH_LONG);
                        toast.show();
                    } catch (TwitterException e) {
                        try {
                            // Only this server message replaces popupMessage. Any other
                            // TwitterException shows whatever popupMessage already holds.
                            if (e.toString().contains("You may not delete another user's status."))
                                popupMessage = getText(R.string.alert_cant_delete_others_tweets).toString();
                            myShowDialog(1);
                        } catch (Exception exc) {
                            // If showing the dialog directly fails, it is retried through
                            // mHandler. The method then returns without refreshing the timeline.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    myShowDialog(1);
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        // other errors are ignored
                    }
                    // Reached after a successful delete, and also after a TwitterException or any
                    // other exception. The timeline is reloaded in every case.
                    try {
                        trackEvent("tweet", "delete");
                        showTweets(true);
                    } catch (Exception e) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                myShowDialog(1);
                            }
                        });
                    }
                }
            });

            Button buttonSpam = (Button) findViewById(R.id.buttonSpam);
            buttonSpam.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    myShowDialog(376);

                    trackEvent("tweet", "report_spam");

                    TweetDialog.this.dismiss();
                }
            });

            Button buttonReply = (Button) findViewById(R.id.buttonReply);
            buttonReply.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setReply();
                    TweetDialog.this.dismiss();
                }
            });

            Button buttonReplyAll = (Button) findViewById(R.id.buttonReplyAll);
            buttonReplyAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setReplyAll();
                    TweetDialog.this.dismiss();
                }
            });
            View buttonReplyAllDivider = (View) findViewById(R.id.referenceDividerReplyAll);

            Button buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
            buttonFavorite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    makeFavorite(currentStatus);
                    TweetDialog.this.dismiss();
                }
            });

            Button buttonUnFavorite = (Button) findViewById(R.id.buttonUnFavorite);
            buttonUnFavorite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    destroyFavorite(currentStatus);
                    TweetDialog.this.dismiss();
                }
            });

            if (currentStatus.favorite) {
                buttonFavorite.setVisibility(View.GONE);
                buttonUnFavorite.setVisibility(View.VISIBLE);
            } else {
                buttonFavorite.setVisibility(View.VISIBLE);
                buttonUnFavorite.setVisibility(View.GONE);
            }

            Button buttonShareFacebook = (Button) findViewById(R.id.buttonShareFacebook);
            buttonShareFacebook.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetShareWithFacebook();
                    TweetDialog.this.dismiss();
                }
            });

            Button buttonShare = (Button) findViewById(R.id.buttonShare);
            buttonShare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetShare();
                    TweetDialog.this.dismiss();
                }
            });

            // get twitter account (to know your currently selected account)
            TwitterApiPlus account = getCachedApi();

            // Delete ONLY is my own tweet. Otherwise this button is "report spam"
            if (account.getAccount().getUser_id() == currentStatus.sender_id) {
                buttonDelete.setVisibility(View.VISIBLE);
                buttonSpam.setVisibility(View.GONE);
            } else {
                buttonDelete.setVisibility(View.GONE);
                buttonSpam.setVisibility(View.VISIBLE);
            }

            // Reply-all appears when the text contains at least one "@". For example, "hi @a"
            // splits into 2 parts. "hi @" splits into 1 part because the trailing empty string is
            // dropped.
            if (currentStatus.getText().split("@").length > 1) {
                buttonReplyAll.setVisibility(View.VISIBLE);
                buttonReplyAllDivider.setVisibility(View.VISIBLE);
            } else {
                buttonReplyAll.setVisibility(View.GONE);
                buttonReplyAllDivider.setVisibility(View.GONE);
            }

            if (currentStatus.is_public) {
                buttonReTweet.setVisibility(View.VISIBLE);
            } else {
                buttonReTweet.setVisibility(View.GONE);
            }

            buttonProfile.setVisibility(View.VISIBLE);
            buttonReTweet.setVisibility(View.VISIBLE);
            buttonDirect.setVisibility(View.VISIBLE);
            buttonReply.setVisibility(View.VISIBLE);
        }
    }
}
