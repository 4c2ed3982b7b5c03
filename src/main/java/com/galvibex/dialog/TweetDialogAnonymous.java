/*
 * Shows a dialog of actions for one tweet, opened from an Activity: opening the author's profile,
 * copying, sharing, showing the tweet's coordinates on a map, and one button for each downloadable
 * image, link, mention, hashtag and phone number found in the tweet. onCreate sets the layout and
 * title. Each onStart clears the links container and fills it in a fixed order: prefix mentions,
 * then the image button, then text spans, then phone numbers. It then wires the fixed buttons.
 * Every button found through findViewById or built by addButton gets the preference font size,
 * computed once and cached in fontSize, and every action dismisses the dialog.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.UIHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.legacytasks.TwitterHandler;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.TweetEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.StringSpanInfo;

import java.util.regex.Matcher;

public class TweetDialogAnonymous extends AppCompatDialog {
    /**
     * Result codes for performedAction; within this class only the download button moves it away
     * from PERFORMED_NONE.
     */
    public static final int PERFORMED_NONE = 0x3000;
    public static final int PERFORMED_FAVOURITE = 0x3001;
    public static final int PERFORMED_UNFAVOURITE = 0x3002;
    public static final int PERFORMED_ITEM_DELETION = 0x3003;
    public static final int PERFORMED_IMAGE_SAVE = 0x3004;
    private static final String TAG = "TweetDialogAnonymous";
    /**
     * Public so the caller can read it after the dialog closes; it is set before dismiss() so the
     * value is already in place when dismissal is observed.
     */
    public int performedAction = PERFORMED_NONE;
    Activity activity;
    LinearLayout listLayout;
    Tweet tweet;
    UIInteractionListener listener;
    protected LayoutInflater inflater;
    /**
     * Cached button text size in pixels; -1 means not computed yet.
     */
    private int fontSize = -1;
    /**
     * Counts mention buttons added by both the prefix and text passes; nothing here resets it.
     */
    protected int mentionCount = 0;

    public TweetDialogAnonymous(Activity activity, Tweet tweet, UIInteractionListener listener) {
        super(activity);
        this.tweet = tweet;
        this.listener = listener;
        this.activity = activity;
        // If getting the inflater throws, the exception is only printed and inflater stays null;
        // addButton relies on it.
        try {
            this.inflater = LayoutInflater.from(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TweetDialogAnonymous(Activity activity, Tweet tweet, UIInteractionListener listener, int themeId) {
        super(activity, themeId);
        this.tweet = tweet;
        this.listener = listener;
        this.activity = activity;
        try {
            this.inflater = LayoutInflater.from(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addButton(LinearLayout lay, String string, View.OnClickListener action) {
        // Inflated buttons never pass through the findViewById override, so the font size is
        // applied here directly.
        Button button = (Button) inflater.inflate(R.layout.referencebutton, null);
        applyButtonFontSize(button);
        button.setIncludeFontPadding(false);
        button.setText(string);
        button.setOnClickListener(action);
        lay.addView(button);
    }

    /**
     * processImageLinks forces the download button even when no remote image is resolved; onStart
     * passes the result of clearLinksAndHasImage here.
     */
    protected void addLinkButtons(LinearLayout lay, boolean processImageLinks) {
        URLSpan[] spans = tweet.getDisplayText().getSpans();

        MediaEntity[] e = tweet.mediaEntities;
        // True only for exactly one media entity that is a VideoEntity; a lone video gets no
        // download button unless processImageLinks is set.
        final boolean isSingleVideo = (e.length == 1) && e[0] instanceof VideoEntity;
        ImagePreviewHelper.RemoteImage display = TweetActionsDialog.processMediaUrl(tweet);
        if (processImageLinks || (display != null && display != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && !isSingleVideo)) {
            addButton(lay, CrashAvoidanceHelper.getString(activity, R.string.menu_download_picture), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    performedAction = PERFORMED_IMAGE_SAVE;
                    TweetDialogAnonymous.this.dismiss();
                }
            });
        }

        for (URLSpan span : spans) {
            // Spans with separate display and click text show the display text but open clickLink;
            // plain spans are classified by their first character, and URLs with other prefixes
            // get no button here.
            if (span instanceof StringSpanInfo) {
                StringSpanInfo si = (StringSpanInfo) span;
                addButton(lay, si.display.toString(), new UrlClickListener(si.clickLink.toString()));
            } else {
                String url = span.getURL().toString();
                if (url.startsWith("@")) {
                    mentionCount++;
                    addButton(lay, url, new MentionClickListener(url));
                } else if (url.startsWith("#")) {
                    addButton(lay, url, new HashtagClickListener(url));
                }
            }

        }
        // stops at the first match that is too short to be a phone number
        Matcher m = MyLinkify.PHONE_PATTERN.matcher(tweet.getText() + " ");
        while (m.find() && m.group().trim().length() > 1) {
            addButton(lay, m.group().trim(), new PhoneClickListener(m.group().trim()));
        }
    }

    /**
     * Must run first in onStart, because removing all views prevents buttons from piling up each
     * time the dialog is started again.
     */
    protected boolean clearLinksAndHasImage(LinearLayout lay) {
        lay.removeAllViews();
        boolean hasOlderImage = false;
        MediaEntity[] entities = tweet.getMediaEntities();
        if (entities.length > 0) {
            TweetEntity entity = entities[0];

            // Only the first media entity decides: its type must be 3, 4 or 5, and it must not be
            // a VideoEntity.
            if ((entity.getType() == 3 || entity.getType() == 5 || entity.getType() == 4) && !(entity instanceof VideoEntity)) {
                hasOlderImage = true;
            }
        }
        return hasOlderImage;
    }

    protected void addPrefixMentionButtons(LinearLayout lay, boolean hasOlderImage) {
        StringUrlSpan prefix = tweet.getDisplayPrefix();
        if (prefix != null) {
            URLSpan[] spans = prefix.getSpans();

            for (URLSpan span : spans) {
                String url = span.getURL().toString();
                // Prefix spans may carry a leading space, so both forms are accepted; the label is
                // trimmed, and MentionClickListener trims again when clicked.
                if (url.startsWith("@") || url.startsWith(" @")) {
                    mentionCount++;
                    addButton(lay, url.trim(), new MentionClickListener(url));
                }
            }
        }
    }

    void applyButtonFontSize(Button btn) {
        // The preference value is converted from dp once per dialog instance; later calls reuse
        // the cached pixel value.
        if (fontSize == -1) {
            int textSize = UberSocialApplication.getApp().getPrefs().getFontSize();
            fontSize = UIHelper.dpValueToPixels(getContext(), textSize);
        }
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    @Nullable
    @Override
    public View findViewById(@IdRes int id) {
        // Every Button looked up through this method gets the preference font size, which is how
        // the fixed buttons in onStart are sized.
        View view = super.findViewById(id);
        if (view instanceof Button) {
            applyButtonFontSize((Button) view);
        }
        return view;
    }

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogLayout();
        setTitle(activity.getText(R.string.dialogtitle_tweet_options));
        // Because the layout is set in onCreate, onStart can assume the view ids exist.
        listLayout = (LinearLayout) findViewById(R.id.list);
    }

    protected void setDialogLayout() {
        setContentView(R.layout.dialog_tweet_anonymous);
    }

    @Override
    public void onStart() {
        // The same links container is looked up three times; each lookup re-applies nothing since
        // it is a LinearLayout, not a Button.
        boolean hasOlderImage = clearLinksAndHasImage((LinearLayout) findViewById(R.id.links));

        addPrefixMentionButtons((LinearLayout) findViewById(R.id.links), hasOlderImage);

        addLinkButtons((LinearLayout) findViewById(R.id.links), hasOlderImage);

        Button b_profile = (Button) findViewById(R.id.buttonProfile);
        b_profile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tweet != null) {
                    ActivityHelper.showProfile(activity, tweet.user_screenname, tweet.account_id);
                }
                TweetDialogAnonymous.this.dismiss();
            }
        });

        // tweet is copied to clipboard
        Button b_copy = (Button) findViewById(R.id.buttonCopy);
        b_copy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TwitterHandler.tweetCopyToClipBoard(activity, tweet);
                TweetDialogAnonymous.this.dismiss();
            }
        });

        // open location in maps
        Button b_map = (Button) findViewById(R.id.buttonMap);
        b_map.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The coordinates are placed into the query string as latitude,longitude.
                Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://" + "maps.google.com/maps?" + "q=" + tweet.latitude + "," + tweet.longitude + " "));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                myIntent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
                activity.startActivity(myIntent);
                TweetDialogAnonymous.this.dismiss();
                AnalyticsHelper.trackEvent("tweet", "show_map");

            }
        });

        // The map button shows only when both coordinates are non-zero; for example latitude 0
        // with longitude 10 hides it.
        if (tweet.latitude != 0 && tweet.longitude != 0) {
            b_map.setVisibility(View.VISIBLE);
        } else {
            b_map.setVisibility(View.GONE);
        }

        Button b_share = (Button) findViewById(R.id.buttonShare);
        b_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TwitterHandler.tweetShare(activity, tweet, listener);
                TweetDialogAnonymous.this.dismiss();

            }
        });

        b_profile.setVisibility(View.VISIBLE);

        // Scroll to the top!
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Resets the scroll position because onStart runs again each time the dialog is shown.
        scrollView.scrollTo(0, 0);
    }

    public Tweet getCurrentStatus() {
        return tweet;
    }

    private class PhoneClickListener implements View.OnClickListener {
        private String number;

        protected PhoneClickListener(String number) {
            this.number = number;
        }

        @Override
        public void onClick(View v) {
            TweetDialogAnonymous.this.dismiss();
            Intent i = new Intent(Intent.ACTION_DIAL);
            // The number is trimmed again before it is put into the tel: URI for the dialer.
            i.setData(Uri.parse("tel:" + number.trim()));
            activity.startActivity(i);
            AnalyticsHelper.trackEvent("tweetdialog", "phone", number);
        }
    }

    private class MentionClickListener implements View.OnClickListener {
        private String username;

        protected MentionClickListener(String text) {
            this.username = text;
        }

        @Override
        public void onClick(View v) {
            TweetDialogAnonymous.this.dismiss();

            // A plain mention such as "@bob" opens profile "bob". One containing a slash, such as
            // "@bob/friends", becomes "/bob/friends" and is opened as a list instead.
            if (!username.trim().contains("/")) {
                ActivityHelper.showProfile(activity, username.trim().substring(1), tweet.account_id);
                AnalyticsHelper.trackEvent("tweetdialog", "open_profile");
            } else {
                username = "/" + username.trim().substring(1);
                ActivityHelper.openList(getContext(), username);
                AnalyticsHelper.trackEvent("tweetdialog", "open_list");

            }
        }
    }

    private class HashtagClickListener implements View.OnClickListener {
        private String text;

        protected HashtagClickListener(String text) {
            this.text = text;
        }

        @Override
        public void onClick(View v) {
            TweetDialogAnonymous.this.dismiss();
            // The hashtag is searched with its leading '#' kept.
            ActivityHelper.performSearch(activity, text.trim());
            AnalyticsHelper.trackEvent("tweetdialog", "hashtag", text);

        }
    }

    private class UrlClickListener implements View.OnClickListener {

        private String link;

        protected UrlClickListener(String text) {
            this.link = text;
        }

        @Override
        public void onClick(View v) {
            TweetDialogAnonymous.this.dismiss();
            // For "mailto:x" the address after the seven-character prefix goes to a chooser, and
            // the method returns before any analytics event or view intent.
            if (link.startsWith("mailto:")) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", link.substring(link.indexOf("mailto:") + 7), null));
                activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.label_send)));
                return;
            }
            if (!link.startsWith("http")) {
                link = "http://" + link;
            }

            Uri uri = Uri.parse(link);
            AnalyticsHelper.trackEvent("tweetdialog", "url", link);

            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, uri);

            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UCLogger.d(TAG, "Following uri with realname " + uri.toString() + " but t.co: " + uri.toString());

            activity.startActivity(myIntent);
        }
    }
}
