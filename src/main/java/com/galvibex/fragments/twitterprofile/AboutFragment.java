/*
 * Shows a profile's About page: tweet, follower and following counts, bio, location, website, time
 * zone, join date and mute state of one User. newInstance stores the user under the "user" key and
 * onCreate reads it back. fillUserInfo renders it once onViewCreated has bound every view and
 * built the style spans that fillUserInfo and styleCommonField rely on. Rows for missing fields
 * are hidden and their values set to "-", and links in the bio open a profile, a hashtag search or
 * a browser depending on their first character. updateUser swaps the user and redraws while the
 * fragment is attached.
 */
package com.galvibex.fragments.twitterprofile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.UberSocialProfile;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.HashtagHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.User;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.MyURLSpan;

import java.text.DateFormat;
import java.util.Date;

public class AboutFragment extends ProfileBaseFragment {


    /**
     * Contract the host activity must implement; onAttach casts the activity to it and fails if
     * the cast does not hold.
     */
    public interface PagerInteractionListener {
        public void setCurrentItem(int page, boolean smooth);
    }

    /**
     * Text that the location and time-zone checks treat, in any letter case, as an empty value.
     */
    public static final String NULL_STRING = "null";

    TextView bioLabel;
    TextView bio;

    TextView locationLabel;
    TextView location;

    TextView websiteLabel;
    TextView website;

    TextView tweetingSinceLabel;
    TextView tweetingSince;

    TextView timezoneLabel;
    TextView timezone;

    TextView languageLabel;
    TextView language;

    TextView followersLabel;
    TextView followers;

    TextView followingLabel;
    TextView following;

    TextView tweetsLabel;
    TextView tweets;

    TextView muted;

    TableLayout aboutTable;

    TableRow locationRow;
    TableRow webRow;
    TableRow followingRow;
    TableRow followersRow;
    TableRow tweetsRow;
    TableRow timezoneRow;
    TableRow sinceRow;
    TableRow bioRow;

    /**
     * Span templates built in onViewCreated from the tweet style preferences; they are attached
     * only through CharacterStyle.wrap, so one instance can style many ranges.
     */
    StyleSpan boldStyle;
    StyleSpan italicStyle;

    /**
     * Link colour taken from the theme's textColorLink attribute, plus a normal-weight style span;
     * both are applied to the website text, and the style span also to each bio link range.
     */
    private ForegroundColorSpan appHighlightColor;
    private StyleSpan appHighlightStyle;

    /**
     * Read from preferences in onViewCreated; each style field holds Typeface.BOLD or
     * Typeface.ITALIC when that option is on and Typeface.NORMAL when it is off.
     */
    private int fontSize;
    private int textStyleBold;
    private int textStyleItalic;

    private PagerInteractionListener mPagerListener = null;


    /**
     * Copies the current user into the views, returning early when there is no activity or no
     * user. It must run after onViewCreated, because it writes to the bound views and uses the
     * spans made there.
     */
    private void fillUserInfo() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (user == null) {
            return;
        }

        // Counts are ints turned into strings, e.g. 1520 followers shows as "1520" in the
        // preferred bold/italic style.
        tweets.setText(styleCommonField(String.valueOf(user.statuses_count)));
        followers.setText(styleCommonField(String.valueOf(user.followers_count)));
        following.setText(styleCommonField(String.valueOf(user.friends_count)));

        boolean bioHasContent = (user.description != null && user.description.length() > 0);

        // The row is made visible first so that a row hidden by an earlier call comes back once
        // the bio gains text.
        bioRow.setVisibility(View.VISIBLE);

        if (bioHasContent) {
            bio.setText(styleCommonField(user.description));

            MyURLSpan.OnClickListener onIntentClickListener = new MyURLSpan.OnClickListener() {
                @Override
                public void onLinkClicked(View view, String url) {
                    String text = url.trim();

                    if (text.startsWith("@")) {
                        String name = text.substring(1);
                        Intent i = new Intent(getContext(), UberSocialProfile.class).setData(Uri.parse("http://twitter.com/" + name));
                        startActivity(i);
                    } else if (text.startsWith("#")) {
                        ActivityHelper.performSearch(getContext(), text);

                    } else {
                        if (!text.startsWith("http")) {
                            text = "http://" + text;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        final Activity hostActivity = getActivity();
                        i.putExtra(Browser.EXTRA_APPLICATION_ID, hostActivity.getPackageName());
                        // The intent is started only when some activity can handle it; otherwise,
                        // or if starting throws, a toast says the website could not be opened.
                        if (i.resolveActivity(hostActivity.getPackageManager()) != null) {
                            try {
                                startActivity(i);
                            } catch (Exception e) {
                                CrashAvoidanceHelper.showToast(hostActivity, R.string.error_open_website);
                            }
                        } else {

                            CrashAvoidanceHelper.showToast(hostActivity, R.string.error_open_website);
                        }
                    }
                }
            };

            // Mentions and hashtags are linked first, then web URLs, and every link goes to the
            // same click listener.
            MyLinkify.addCustomLinksAll(bio, TwitterApiPlus.USER_MATCHER, HashtagHelper.HASHTAG_MATCHER, null, null, null, onIntentClickListener);
            MyLinkify.addLinks(bio, MyLinkify.WEB_URL_PATTERN2, null, onIntentClickListener);

            CharSequence text = bio.getText();
            SpannableString ss = SpannableString.valueOf(text);

            // Each link range found in the bio receives the highlight style span.
            MyURLSpan[] spans = ss.getSpans(0, text.length(), MyURLSpan.class);
            for (MyURLSpan span : spans) {
                final int s = ss.getSpanStart(span);
                final int e = ss.getSpanEnd(span);
                styleSpannable(ss, appHighlightStyle, s, e);
            }

        } else {
            //hide row with bio
            bioRow.setVisibility(View.GONE);
            bio.setText("-");
        }

        // A location counts only when it is non-empty and is not the literal "null" in any case,
        // so "NULL" hides the row.
        boolean hasSpecifiedLocation = (user.location != null
                && user.location.length() > 0
                && !user.location.equalsIgnoreCase(NULL_STRING));

        if (hasSpecifiedLocation) {
            locationRow.setVisibility(View.VISIBLE);
            location.setText(styleCommonField(user.location));
        } else {
            location.setText("-");
            //hide row
            locationRow.setVisibility(View.GONE);
        }

        boolean hasWebSite = (user.getWebsite() != null && user.getWebsite().length() > 5);

        if (hasWebSite) {
            webRow.setVisibility(View.VISIBLE);
            website.setVisibility(View.VISIBLE);

            SpannableString ss = new SpannableString(user.getWebsite());

            final int length = ss.length();
            // wrap gives each range its own span object, so the shared span fields can be attached
            // to this string as well as to others.
            ss.setSpan(CharacterStyle.wrap(appHighlightColor), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(CharacterStyle.wrap(appHighlightStyle), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(CharacterStyle.wrap(boldStyle), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(CharacterStyle.wrap(italicStyle), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            website.setText(ss);

            website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getWebsite()));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.error_open_website, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            //hide row with website
            webRow.setVisibility(View.GONE);
            website.setText("-");
        }

        // As with the bio, the row is reset to visible before the check, and the same "null"
        // string rule as for the location applies.
        timezoneRow.setVisibility(View.VISIBLE);
        boolean hasTimeZone = (user.timezone != null && user.timezone.length() > 0 && !user.timezone.equalsIgnoreCase(NULL_STRING)) ? true : false;
        if (hasTimeZone) {
            timezone.setText(user.timezone);

        } else {
            //hide row with timezone
            timezoneRow.setVisibility(View.GONE);
            timezone.setText("-");
        }

        if (user.since != null) {
            sinceRow.setVisibility(View.VISIBLE);
            // Formats the join date with the device's locale-aware short date format.
            java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(getActivity());
            String stringDate = formatter.format(user.since);
            tweetingSince.setText(styleCommonField(stringDate));
        } else {
            //hide row with the tweeting-since date
            sinceRow.setVisibility(View.GONE);
            tweetingSince.setText("-");
        }

        // The mute is looked up by screen name and current account; difference is the number of
        // seconds until the mute expires, e.g. a timeout one hour ahead gives 3600.
        if (twitterApi.isMutedU(user.screenName, twitterApi.getAccount().getAccountId())) {
            long difference = (twitterApi.mutedUserTimeout(user.screenName, twitterApi.getAccount().getAccountId()) - System.currentTimeMillis()) / 1000;


            // More than 26,297,430 seconds left is shown as muted forever; anything shorter shows
            // "muted until" followed by the expiry as a long date and time.
            if (difference > 2629743 * 10) {
                muted.setText(styleCommonField(getString(R.string.profile_user_muted_forever)));
            } else {
                String time = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).
                        format(new Date(twitterApi.mutedUserTimeout(user.screenName, twitterApi.getAccount().getAccountId())));
                muted.setText(styleCommonField(activity.getText(R.string.muted_until) + " " + time));

            }
            muted.setTextColor(Color.RED);
            muted.setVisibility(View.VISIBLE);
        } else {
            // Cleared and hidden so that a refresh after unmuting removes the earlier notice.
            muted.setText("");
            muted.setVisibility(View.GONE);
        }
    }


    /**
     * Public no-argument constructor lets the framework recreate the fragment; all state comes
     * from the arguments bundle.
     */
    public AboutFragment() {

    }

    /**
     * Stores the user under "user", the key that onCreate reads.
     */
    public static AboutFragment newInstance(User user) {
        AboutFragment f = new AboutFragment();
        Bundle b = new Bundle();
        b.putParcelable("user", user);
        f.setArguments(b);

        return f;
    }

    /**
     * Sizes are applied in density-independent pixels.
     */
    private void setFontSize(int size, TextView... views) {
        for (TextView tv : views) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    // set weight for every row of the TableLayout
    private void setWeight(float weight) {
        for (int i = 0; i < aboutTable.getChildCount(); i++) {
            View v = aboutTable.getChildAt(i);
            if (v instanceof TableRow) {
                // Rows in a TableLayout carry TableLayout.LayoutParams, a subclass of
                // LinearLayout.LayoutParams, so the cast holds; children that are not rows are
                // skipped.
                LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) v.getLayoutParams();
                vp.weight = weight;
            }
        }
    }


    // on tablets, set the weight of each table row depending on the orientation
    private void setWeightForTablet(Configuration newConfig) {
        if (UberSocialPreferences.isTabletDevice(getActivity())) {
            // Splits the table's weightSum evenly over its children and halves each share in
            // portrait, e.g. weightSum 8 with 8 children gives 1 in landscape and 0.5 in portrait.
            // On non-tablets nothing changes.
            float weight = aboutTable.getWeightSum() / aboutTable.getChildCount();
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setWeight(weight/2);
            } else {
                setWeight(weight);
            }
        }
    }


    /**
     * Returns the text as a SpannableString carrying the preference-driven bold and italic spans
     * over its full length.
     */
    @NonNull
    private SpannableString styleCommonField(String txt) {
        SpannableString ss = SpannableString.valueOf(txt);
        final int len = ss.length();
        styleSpannable(ss, boldStyle, 0, len);
        styleSpannable(ss, italicStyle, 0, len);
        return ss;
    }

    /**
     * Re-sets each view's current text with the common style; it does nothing when no views are
     * given.
     */
    private void styleFields(TextView... views) {
        if (views == null || views.length <= 0) {
            return;
        }
        for (TextView tv : views) {
            tv.setText(styleCommonField(tv.getText().toString()));
        }
    }


    /**
     * Keeps the host as the pager listener; a host that lacks the interface fails at once with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mPagerListener = (PagerInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PagerInteractionListener");
        }
    }

    /**
     * Recomputes the tablet row weights when the orientation changes.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setWeightForTablet(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the user that newInstance stored.
        user = getArguments().getParcelable("user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the transparent background lets whatever is behind the
        // fragment show through.
        ScrollView s =  (ScrollView) inflater.inflate(R.layout.fragment_profile_about, null);
        s.setBackgroundColor(Color.TRANSPARENT);
        return s;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);


        aboutTable = v.findViewById(R.id.about_table);

        // Row weights are set from the current configuration as soon as the table is found.
        setWeightForTablet(getResources().getConfiguration());

        locationRow = v.findViewById(R.id.locationRow);
        webRow = v.findViewById(R.id.webRow);
        tweetsRow = v.findViewById(R.id.tweetsRow);
        followersRow = v.findViewById(R.id.followersRow);
        followingRow = v.findViewById(R.id.followingRow);
        sinceRow = v.findViewById(R.id.sinceRow);
        timezoneRow = v.findViewById(R.id.timezoneRow);
        bioRow = v.findViewById(R.id.bioRow);

        bioLabel = v.findViewById(R.id.user_bio_label);
        bio = v.findViewById(R.id.user_bio);

        locationLabel = v.findViewById(R.id.user_location_label);
        location = v.findViewById(R.id.user_location);

        websiteLabel = v.findViewById(R.id.user_website_label);
        website = v.findViewById(R.id.user_website);

        tweetingSinceLabel = v.findViewById(R.id.user_tweetingsince_label);
        tweetingSince = v.findViewById(R.id.user_tweetingsince);
        timezoneLabel = v.findViewById(R.id.user_timezone_label);
        timezone = v.findViewById(R.id.user_timezone);
        languageLabel = v.findViewById(R.id.user_language_label);
        language = v.findViewById(R.id.user_language);

        followersLabel = v.findViewById(R.id.user_followers_label);
        followersLabel.setText(followersLabel.getText());

        followingLabel = v.findViewById(R.id.user_following_label);
        followingLabel.setText(followingLabel.getText());

        tweetsLabel = v.findViewById(R.id.user_tweets_label);
        tweetsLabel.setText(tweetsLabel.getText());

        following = v.findViewById(R.id.user_following);
        followers = v.findViewById(R.id.user_followers);
        tweets = v.findViewById(R.id.user_tweets);

        muted = v.findViewById(R.id.user_muted);


        UberSocialApplication app = UberSocialApplication.getApp();
        String theme = ThemeHelper.getCurrentThemeName(app);
        int color;
        //special case for 'Blue Raspberry' theme
        if (theme != null && theme.equalsIgnoreCase("Blue Raspberry")) {
            color = ContextCompat.getColor(getActivity(), R.color.black);
        } else {
            color = uberSocialTheme.getSmallTextColor();
        }


        // Only value views get this colour, black under that theme and the theme's small text
        // colour otherwise; labels keep their layout colours.
        uberSocialTheme.applyTextColor(color, bio, location, website, followers, following, tweets, tweetingSince, timezone, language);


        fontSize = prefs.getFontSize();
        textStyleBold = prefs.isBoldStyleSelectedForTweets() ? Typeface.BOLD : Typeface.NORMAL;
        textStyleItalic = prefs.isItalicStyleSelectedForTweets() ? Typeface.ITALIC : Typeface.NORMAL;

        // These spans must exist before fillUserInfo and styleFields run below, since both call
        // styleCommonField.
        boldStyle = new StyleSpan(textStyleBold);
        italicStyle = new StyleSpan(textStyleItalic);

        // set the same font size on all labels and values
        setFontSize(fontSize, bioLabel, bio, locationLabel, location,
                websiteLabel, website, followersLabel, followers, followingLabel,
                following, tweetsLabel, tweets, tweetingSinceLabel, tweetingSince,
                timezoneLabel, timezone, languageLabel, language);

        @ColorInt int highlightColor = ThemeHelper.getColorFromTheme(getActivity().getTheme(), android.R.attr.textColorLink);
        appHighlightColor = new ForegroundColorSpan(highlightColor);
        appHighlightStyle = new StyleSpan(Typeface.NORMAL);


        // Values are filled first, then the labels are restyled with the same bold/italic spans.
        fillUserInfo();
        styleFields(bioLabel, locationLabel,
                websiteLabel, followersLabel, followingLabel,
                tweetsLabel, tweetingSinceLabel, timezoneLabel, languageLabel);
    }

    /**
     * Swaps in a new user and redraws unless the fragment is detached.
     */
    public void updateUser(User user) {
        this.user = user;
        if (!isDetached()) {
            fillUserInfo();
        }
    }


    /**
     * Attaches a wrapped copy of style to the range s to e of ss.
     */
    private void styleSpannable(SpannableString ss, CharacterStyle style, final int s, final int e) {
        ss.setSpan(CharacterStyle.wrap(style), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public String getCaption() {
        // Returns an empty caption when not attached, because reading the string resource needs a
        // context.
        return getActivity() == null ? "" : getText(R.string.menu_profile).toString();
    }
}
