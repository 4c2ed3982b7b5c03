/*
 * Builds a UI theme from another installed package's Resources, looking each entry up by name
 * under com.ubersocial.theme plus a sub-package. The constructor resolves colors, flags, an
 * integer, int arrays, drawable ids and an XML config, and stores the results in fields, so later
 * getters only return a stored value or turn a stored id into a Drawable. ThemeConfig reads that
 * XML config in one pass and collects an OAuth key and secret, a theme name and an ordered list of
 * uberbar items. After the raw colors are read, a few derived colors swap one specific raw value
 * for a fixed substitute. Sound names are opened from the theme package's assets and passed to the
 * superclass player. When the Resources given are null, the constructor returns at once, leaving
 * every id 0 and the config null.
 */
package com.galvibex.ui.themes;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A theme whose values come from a separate package's Resources rather than this app's own. Each
 * instance is bound to one sub-package and one Resources object, both given to the constructor.
 */
public class ApkTheme extends UberSocialTheme {
    /**
     * Prefix for every resource lookup. composeResourceString joins it to the sub-package, so a
     * sub-package of "dark" gives the package "com.ubersocial.theme.dark".
     */
    public static final String THEMES_BASE_PACKAGE = "com.ubersocial.theme";
    public Resources themeResources;
    public static String THEME_CONSUMER_KEY = "theme_consumer_key";
    public static String THEME_CONSUMER_SECRET = "theme_consumer_secret";
    /**
     * Sub-package name from the caller. It becomes part of every resource name and is also what
     * getName returns.
     */
    private String themeSubPackage;

    private static final boolean DEBUG = false;
    private static final String TAG = "TwidroydApkTheme";

    /* Resources from external package (fields) */
    public int tweetBtnId;
    public int lightbgId;
    /**
     * Drawable resource ids resolved in the constructor. getIdentifier yields 0 for a name the
     * theme package does not define, and these ids stay 0 if the constructor returns early on null
     * Resources.
     */
    public int timelineDrawableId;
    /**
     * Uberbar icon ids. getUberbarIcons turns them into Drawables keyed by tab name.
     */
    private int iconDirects;
    private int iconTimeline;
    private int iconChannels;
    private int iconRetweets;
    private int iconFavorites;
    private int iconNearby;
    private int iconTrends;
    private int iconMentions;
    private int iconLists;
    private int iconProfile;
    private int iconSearch;
    private int iconMuted;
    private int iconPublictimeline;
    private int iconSuggestedUsers;
    private int iconDeals;
    private int iconList;
    private int iconNewTweet;
    public int composebg_logoId;
    /**
     * Compose-screen button ids. Each has a matching getter below that loads its Drawable.
     */
    public int fbBtnId, photoBtnId, videoBtnId, thDownBtnId, thUpBtnId, gpsOffId, gpsOnId;

    //others
    public int composeBgId;
    /**
     * Set to a fixed label only when Resources are present. getName does not return it.
     */
    public String moduleName;
    public int uberbarBgId;
    public int composeBgLogoId;
    /**
     * Layout and font defaults. The constructor leaves them unchanged, so each ApkTheme starts
     * with these values.
     */
    public boolean disableAvatars;
    public boolean useSmallAvatars;
    public boolean useBubbleLayout = true;
    public boolean displayRealNames = false;
    public int largefontSize = 18;
    public int fontSize = 14;
    public int smallfontSize = 10;

    /**
     * Parsed theme_config XML. It stays null when the constructor returned early on null
     * Resources.
     */
    private ThemeConfig config;

    /* Resource Names */
    public static class ThemeResourceNames {
        public static class Drawables {
            public static final String LIGHTBG                      = "timeline_bg";
            public static final String TWEET_BUTTON                 = "tweet_button";
            public static final String UBERBAR_BG                   = "ubersocial_bar_bg";
            public static final String UBER                         = "uber";
            public static final String PORTAL                       = "portal";
            public static final String SAVEDSEARCHES                = "savedsearches";
            public static final String RECCOMEND                    = "recommend";
            public static final String ICO_50CENT                   = "ico_50cent";
            public static final String U50                          = "u50";
            public static final String FACEBOOK_BUTTON              = "facebook_button";
            public static final String PHOTO_BUTTON                 = "photo_button";
            public static final String VIDEO_BUTTON                 = "video_button";
            public static final String THUMBSUP_BUTTON              = "thumbsup_button";
            public static final String THUMBSDOWN_BUTTON            = "thumbsdown_button";
            public static final String LOCATION_X                   = "location_x";
            public static final String LOCATION_RED                 = "location_red";
            public static final String LOCATION_ORANGE              = "location_orange";
            public static final String LOCATION_GREEN               = "location_green";
            public static final String G                            = "g";
            public static final String CONVERSATION                 = "conversation";
            public static final String COMPOSE_BG                   = "composebg";
            public static final String COMPOSE_BG_LOGO              = "composebg_logo";

            public static final String UBERBAR_ICON_DM              = "icon_directmessages";
            public static final String UBERBAR_ICON_MENTIONS        = "icon_mentions";
            public static final String UBERBAR_ICON_LIST            = "icon_list";
            public static final String UBERBAR_ICON_LISTS           = "icon_lists";
            public static final String UBERBAR_ICON_PROFILE         = "icon_profile";
            public static final String UBERBAR_ICON_SEARCH          = "icon_search";
            public static final String UBERBAR_ICON_CHANNELS        = "icon_channels";
            public static final String UBERBAR_ICON_TIMELINE        = "icon_timeline";
            public static final String UBERBAR_ICON_TRENDS          = "icon_trendingtopics";
            public static final String UBERBAR_ICON_RETWEET         = "icon_retweets";
            public static final String UBERBAR_ICON_MUTED           = "icon_mutedusers";
            public static final String UBERBAR_ICON_PUBLICTIMELINE  = "icon_publictimeline";
            public static final String UBERBAR_ICON_SUGGESTEDUSERS  = "icon_suggestedusers";
            public static final String UBERBAR_ICON_FAVS            = "icon_favorites";
            public static final String UBERBAR_ICON_DEALS           = "icon_deals";
            public static final String UBERBAR_ICON_NEARBY          = "icon_nearby";
            /**
             * Shares the value "conversation" with CONVERSATION, so both names resolve to the same
             * drawable.
             */
            public static final String UBERBAR_ICON_NEW_TWEET       = "conversation";
            public static final String UBERBAR_ICON_GIFT            = "gift";
            public static final String UBERBAR_ICON_MULTIUSERS      = "multiusers";


        }
        /**
         * The constructor assigns these same file names as literals to the inherited sound fields.
         */
        public static class Assets {
            public static final String BEFORE_TWEET = "beforeSend.mp3";
            public static final String AFTER_TWEET = "afterSend.mp3";
            public static final String FOLLOW = "follow.mp3";
            public static final String UNFOLLOW = "unfollow.mp3";
            public static final String BLOCK = "blocked.mp3";
            public static final String MUTE = "mute.mp3";
            public static final String SPAM = "spam.mp3";
            public static final String FAVORITE = "favorite.mp3";
            public static final String RETWEET = "retweet.mp3";
        }

        public static class Bools {
            public static final String ALLOW_BUBBLES = "allowBubbles";
            public static final String USE_SOLID_BUBBLES = "useSolidBubbles";
        }

        public static class Colors {
            public static final String TXT_COLOR = "txtColor";
            public static final String UBERBAR_TEXT_COLOR = "uberBarTextColor";
            public static final String SELECTED_COLOR = "selectedColor";
            public static final String BODY_BG_COLOR = "bodyBackgroundColor";
    		/**
    		 * From here on, each constant's name equals its value and also the inherited field the
    		 * constructor fills from it.
    		 */
    		public static final String bubbleBackgroundColor            = "bubbleBackgroundColor";
    		public static final String iconSepColor1                    = "iconSepColor1";
    		public static final String iconSepColor2                    = "iconSepColor2";
    		public static final String composeTweetTextColor            = "composeTweetTextColor";
    		public static final String tweetPlainTextColor              = "tweetPlainTextColor";
    		public static final String tweetUserNameColor               = "tweetUserNameColor";
    		public static final String tweetInvertedUserNameColor       = "tweetInvertedUserNameColor";
    		public static final String tweetSmallTextColor              = "tweetSmallTextColor";
    		public static final String tweetLinkColor                   = "tweetLinkColor";
    		public static final String invertedTweetLinkColor           = "invertedTweetLinkColor";
    		public static final String bubbleHelpColor                  = "bubbleHelpColor";
    		public static final String titleBarColor                    = "titleBarColor";
    		public static final String tweetInvertedSmallTextColor      = "tweetInvertedSmallTextColor";
    		public static final String buttonTextColor                  = "buttonTextColor";
    		public static final String buttonInvertedTextColor          = "buttonInvertedTextColor";
    		public static final String buttonLinkColor                  = "buttonLinkColor";
    		public static final String buttonInvertedLinkColor          = "buttonInvertedLinkColor";
    		public static final String textEditColor                    = "textEditColor";
    		public static final String labelColor                       = "labelColor";
    		public static final String tweetUserNameColorBubble         = "tweetUserNameColorBubble";
    		public static final String tweetInvertedUserNameColorBubble = "tweetInvertedUserNameColorBubble";
    		public static final String selectedColorBubble              = "selectedColorBubble";
    		public static final String tweetInvertedSmallTextColorBubble= "tweetInvertedSmallTextColorBubble";
    		public static final String tweetInvertedLinkColorBubble     = "tweetInvertedLinkColorBubble";
    		public static final String tweetPlainTextColorBubble        = "tweetPlainTextColorBubble";
    		public static final String tweetSmallTextColorBubble        = "tweetSmallTextColorBubble";
    		public static final String tweetLinkColorBubble             = "tweetLinkColorBubble";
    		public static final String normalBubbleColor                = "normalBubbleColor";
    		public static final String mentionBubbleColor               = "mentionBubbleColor";
    		public static final String dmBubbleColor                    = "dmBubbleColor";
    		public static final String fromMeBubbleColor                = "fromMeBubbleColor";
    		public static final String bubbleShadeColor                 = "bubbleShadeColor";
    		public static final String pressedButtonColor               = "pressedButtonColor";
    		public static final String outerFocusButtonColor            = "outerFocusButtonColor";
    		/**
    		 * Read only through calculateMiniIconBar and calculateLabelColor, never assigned
    		 * directly from getColor.
    		 */
    		public static final String miniIconBarColor            	    = "miniIconBarColor";
        }

        public static class Integers {
            /**
             * Must be an integer resource; the constructor reads it with getInteger into
             * gradientSize.
             */
            public static final String GRADIENT_SIZE = "gradientSize";
        }

        /**
         * Read with getIntArray, so each must be an integer-array resource. The resulting arrays
         * are stored as they come.
         */
        public static class IntArrays {
            public static final String UBERBAR_PATH_GRADIENT = "uberBarPathGradient";
            public static final String HIGHLIGHT_GRADIENT = "highlightGradient";
            public static final String LINE_PAIRS = "linePairs";
        }

        public static class Xml {
            /**
             * Names the XML resource that ThemeConfig parses; it must exist in the theme package,
             * because the constructor reads it unconditionally.
             */
            public static final String THEME_CONFIG = "theme_config";
        }

        public static class Strings {
        }
    }


    /* Xml config object */
    public static class ThemeConfig {

        /**
         * Element and attribute names the parser matches. Matching is case-sensitive, so the item
         * element must be spelled UberbarItem, while the other element names are lower case.
         */
        private static final String NAME_CONFIG = "config";
        private static final String NAME_OAUTH = "oauth";
        private static final String NAME_KEY = "consumerkey";
        private static final String NAME_SECRET = "consumersecret";
        private static final String NAME_UBERBAR = "uberbar";
        private static final String NAME_UBERBAR_ITEM = "UberbarItem";
        private static final String ATRIBUTE_NAME = "name";
        private static final String ATRIBUTE_TYPE = "type";
        private static final String ATRIBUTE_ICON = "icon";
        private static final String ATRIBUTE_VALUE = "value";
        private static final String NAME_THEME = "theme";

        /**
         * These stay null when the config lacks the element or attribute, because
         * getAttributeValue returns null for a missing attribute.
         */
        private String consumerKey;
        private String consumerSecret;
        private String themeName;

        /**
         * Filled in document order, so uberbar items keep the order in which the XML lists them.
         */
        private List<ThemeConfigItem> uberbarItems = new ArrayList<ThemeConfigItem>();

        public String getConsumerKey() { return consumerKey; }
        public String getConsumerSecret() { return consumerSecret; }
        public String getThemeName() { return themeName; }
        /**
         * Returns the list itself rather than a copy, so a caller's changes alter this config.
         */
        public List<ThemeConfigItem> getUberbarItems() { return uberbarItems; }

        /**
         * Reads the whole document in one pass and is the only writer of these fields. A parse or
         * IO error is printed and ends the loop, and whatever was read before the failure is kept.
         * The caller owns the parser and closes it afterwards.
         */
        ThemeConfig(XmlResourceParser xmlParser) {

            try {
                int eventType = 0;
                // Steps off the parser's initial START_DOCUMENT event before the loop reads the
                // current event type.
                xmlParser.next(); // move to first tag

                eventType = xmlParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tag = xmlParser.getName();
                            // config, oauth and uberbar carry no values of their own. Because
                            // nesting is never checked, a consumerkey tag anywhere in the document
                            // sets the key.
                            if (tag.equals(ThemeConfig.NAME_CONFIG)) ;
                            if (tag.equals(ThemeConfig.NAME_OAUTH)) ;
                            // A later consumerkey tag overwrites an earlier one; the same holds
                            // for consumersecret and theme.
                            if (tag.equals(ThemeConfig.NAME_KEY))
                                consumerKey = xmlParser.getAttributeValue(null, ThemeConfig.ATRIBUTE_VALUE);
                            if (tag.equals(ThemeConfig.NAME_SECRET))
                                consumerSecret = xmlParser.getAttributeValue(null, ThemeConfig.ATRIBUTE_VALUE);
                            if (tag.equals(ThemeConfig.NAME_THEME))
                                themeName = xmlParser.getAttributeValue(null, ThemeConfig.ATRIBUTE_NAME);
                            if (tag.equals(ThemeConfig.NAME_UBERBAR)) ;
                            if (tag.equals(ThemeConfig.NAME_UBERBAR_ITEM)) {
                                String type = xmlParser.getAttributeValue(null, ThemeConfig.ATRIBUTE_TYPE);
                                String name = xmlParser.getAttributeValue(null, ThemeConfig.ATRIBUTE_NAME);
                                // Reads the icon attribute as a resource reference and gives 0
                                // when it is absent. getThemeDrawableById treats 0 as no icon.
                                int iconId = xmlParser.getAttributeResourceValue(null, ThemeConfig.ATRIBUTE_ICON, 0);
                                String value = xmlParser.getAttributeValue(null, ThemeConfig.ATRIBUTE_VALUE);
                                // Only the types list, url and channel produce an item. Any other
                                // type is dropped, and so is a missing one: the literal's equals
                                // returns false for null. Example: an UberbarItem with type "url",
                                // a name and a value but no icon adds an item whose icon is 0.
                                if ("list".equals(type)) {
                                    ThemeConfigItem item = new ThemeConfigItem();
                                    item.name = name;
                                    item.type = type;
                                    item.value = value;
                                    item.icon = iconId;
                                    uberbarItems.add(item);
                                } else if ("url".equals(type)) {
                                       ThemeConfigItem item = new ThemeConfigItem();
                                        item.name = name;
                                        item.type = type;
                                        item.value = value;
                                        item.icon = iconId;
                                        uberbarItems.add(item);

                                } else if ("channel".equals(type)) {
                                    ThemeConfigItem item = new ThemeConfigItem();
                                    item.name = name;
                                    item.type = type;
                                    item.value = value;
                                    item.icon = iconId;
                                    uberbarItems.add(item);
                                }

                            }

                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }

                    // Advances to the following event. Reaching END_DOCUMENT ends the loop.
                    eventType = xmlParser.next();
                }

            } catch (XmlPullParserException e) {
                // Errors are only printed here, so the constructor still returns normally with
                // partial data.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One uberbar entry as read from the XML. type is list, url or channel, value is the
     * type-specific text, and icon is a resource id in the theme package, or 0.
     */
    public static class ThemeConfigItem {
        public String name;
        public int icon;
        public String type;
        public String value;
    }


    /**
     * May return null when the theme was built with null Resources.
     */
    public ThemeConfig getConfig() { return config; }

    /**
     * Resolves everything up front, so each later getter is a field read or a single getDrawable
     * call. With null Resources it returns immediately, leaving all ids 0, the inherited color
     * fields untouched and config null.
     */
    public ApkTheme(String themeSubPackage, Resources themeResources) {
        this.themeSubPackage = themeSubPackage;
        // Each instance keeps its own Resources, read by playSound and all drawable getters.
        this.themeResources = themeResources;

        if (this.themeResources == null) {
            return;
        }
        moduleName = "Apk theme";

        uberbarBgId = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_BG);
        timelineDrawableId = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.LIGHTBG);

        iconDirects = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_DM);

    	// Each getColor turns a name into an id and reads the color. getIdentifier gives 0 for an
    	// undefined name, and Resources.getColor(0) throws Resources.NotFoundException, which the
    	// constructor does not catch, so the theme package must define every color read here.
    	txtColor                    = getColor(ThemeResourceNames.Colors.TXT_COLOR);
    	uberBarTextColor            = getColor(ThemeResourceNames.Colors.UBERBAR_TEXT_COLOR);
    	selectedColor               = getColor(ThemeResourceNames.Colors.SELECTED_COLOR);
		bubbleBackgroundColor       = getColor(ThemeResourceNames.Colors.bubbleBackgroundColor);
		iconSepColor1               = getColor(ThemeResourceNames.Colors.iconSepColor1);
		iconSepColor2               = getColor(ThemeResourceNames.Colors.iconSepColor2);
		composeTweetTextColor       = getColor(ThemeResourceNames.Colors.composeTweetTextColor);
		tweetPlainTextColor         = getColor(ThemeResourceNames.Colors.tweetPlainTextColor);
		tweetUserNameColor          = getColor(ThemeResourceNames.Colors.tweetUserNameColor);
		tweetInvertedUserNameColor  = getColor(ThemeResourceNames.Colors.tweetInvertedUserNameColor);
		tweetSmallTextColor         = getColor(ThemeResourceNames.Colors.tweetSmallTextColor);
		tweetLinkColor              = getColor(ThemeResourceNames.Colors.tweetLinkColor);
		invertedTweetLinkColor      = getColor(ThemeResourceNames.Colors.invertedTweetLinkColor);
		bubbleHelpColor             = getColor(ThemeResourceNames.Colors.bubbleHelpColor);
		titleBarColor               = getColor(ThemeResourceNames.Colors.titleBarColor);
		tweetInvertedSmallTextColor = getColor(ThemeResourceNames.Colors.tweetInvertedSmallTextColor);
		buttonTextColor             = getColor(ThemeResourceNames.Colors.buttonTextColor);
		buttonInvertedTextColor     = getColor(ThemeResourceNames.Colors.buttonInvertedTextColor);
		buttonLinkColor             = getColor(ThemeResourceNames.Colors.buttonLinkColor);
		buttonInvertedLinkColor     = getColor(ThemeResourceNames.Colors.buttonInvertedLinkColor);
		textEditColor               = getColor(ThemeResourceNames.Colors.textEditColor);
		labelColor                  = getColor(ThemeResourceNames.Colors.labelColor);
		tweetUserNameColorBubble    = getColor(ThemeResourceNames.Colors.tweetUserNameColorBubble);
		tweetInvertedUserNameColorBubble    = getColor(ThemeResourceNames.Colors.tweetInvertedUserNameColorBubble);
		selectedColorBubble         = getColor(ThemeResourceNames.Colors.selectedColorBubble);
		tweetInvertedSmallTextColorBubble   = getColor(ThemeResourceNames.Colors.tweetInvertedSmallTextColorBubble);
		tweetInvertedLinkColorBubble        = getColor(ThemeResourceNames.Colors.tweetInvertedLinkColorBubble);
		tweetPlainTextColorBubble   = getColor(ThemeResourceNames.Colors.tweetPlainTextColorBubble);
		tweetSmallTextColorBubble   = getColor(ThemeResourceNames.Colors.tweetSmallTextColorBubble);
		tweetLinkColorBubble        = getColor(ThemeResourceNames.Colors.tweetLinkColorBubble);
		normalBubbleColor           = getColor(ThemeResourceNames.Colors.normalBubbleColor);
		mentionBubbleColor          = getColor(ThemeResourceNames.Colors.mentionBubbleColor);
		dmBubbleColor               = getColor(ThemeResourceNames.Colors.dmBubbleColor);
		fromMeBubbleColor           = getColor(ThemeResourceNames.Colors.fromMeBubbleColor);
		bubbleShadeColor            = getColor(ThemeResourceNames.Colors.bubbleShadeColor);
		pressedButtonColor          = getColor(ThemeResourceNames.Colors.pressedButtonColor);
		outerFocusButtonColor       = getColor(ThemeResourceNames.Colors.outerFocusButtonColor);

        // Same lookup rule as the colors: both bool resources must exist in the theme package.
        allowBubbles = getBoolean(ThemeResourceNames.Bools.ALLOW_BUBBLES);
        useSolidBubbles = getBoolean(ThemeResourceNames.Bools.USE_SOLID_BUBBLES);

        // Must follow the raw reads above. calculateLabelColor, calculateBubbleBackgroundColor and
        // calculateButtonTextColor overwrite values assigned there, and bodyBackgroundColor is set
        // only here.
        miniIconBarColor = calculateMiniIconBar();
        labelColor = calculateLabelColor();
        bubbleBackgroundColor = calculateBubbleBackgroundColor();
        bodyBackgroundColor = calculateBackgroundColor();
        buttonTextColor = calculateButtonTextColor();

		//sound files are looked up in the theme package's assets
        beforeSendTweetSound = "beforeSend.mp3";
        afterSendTweetSound = "afterSend.mp3";

        followSound = "follow.mp3";
        unfollowSound = "unfollow.mp3";
        blockSound = "blocked.mp3";
        muteSound = "mute.mp3";
        spamSound = "spam.mp3";
        favoriteSound = "favorite.mp3";
        retweetSound = "retweet.mp3";

		// A missing integer resource throws here, just as a missing color does.
		gradientSize                = getInteger(ThemeResourceNames.Integers.GRADIENT_SIZE);

        //icons
		iconTimeline                = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_TIMELINE);
		iconChannels                = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_CHANNELS);
		iconDirects                 = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_DM);
		iconRetweets                = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_RETWEET);
		iconFavorites               = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_FAVS);
        iconNearby                  = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_NEARBY);
		iconTrends                  = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_TRENDS);
		iconMentions                = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_MENTIONS);
		iconLists                   = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_LISTS);
		iconProfile                 = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_PROFILE);
		iconSearch                  = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_SEARCH);
		iconMuted                   = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_MUTED);
		iconPublictimeline          = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_PUBLICTIMELINE);
		iconSuggestedUsers          = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_SUGGESTEDUSERS);
        iconDeals                   = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_DEALS);

		iconList                    = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_LIST);
		// UBERBAR_ICON_NEW_TWEET resolves to the "conversation" drawable.
		iconNewTweet                = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.UBERBAR_ICON_NEW_TWEET);

        //compose screen
        composebg_logoId     = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.COMPOSE_BG_LOGO);
        tweetBtnId           = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.TWEET_BUTTON);
        fbBtnId              = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.FACEBOOK_BUTTON);
        photoBtnId           = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.PHOTO_BUTTON);
        videoBtnId           = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.VIDEO_BUTTON);
        thDownBtnId          = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.THUMBSDOWN_BUTTON);
        thUpBtnId            = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.THUMBSUP_BUTTON);
        gpsOffId             = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.LOCATION_X);
        // The GPS-on state uses the green location drawable.
        gpsOnId              = getDrawableID(themeSubPackage, ThemeResourceNames.Drawables.LOCATION_GREEN);

    	// Stored as the arrays getIntArray returns; their lengths are whatever the theme defines.
    	uberBarPathGradient  = getIntArray(ThemeResourceNames.IntArrays.UBERBAR_PATH_GRADIENT);
    	highlightGradient    = getIntArray(ThemeResourceNames.IntArrays.HIGHLIGHT_GRADIENT);
    	linePairs            = getIntArray(ThemeResourceNames.IntArrays.LINE_PAIRS);

        // The finally closes the parser even if building ThemeConfig throws. ThemeConfig itself
        // catches only parse and IO errors.
        XmlResourceParser resx = getXml(ThemeResourceNames.Xml.THEME_CONFIG);
        try {
            config = new ThemeConfig(resx);
        } finally {
            resx.close();
        }


    }

    /**
     * Builds a fully qualified name of the form package:type/entry, which getIdentifier accepts
     * when its type and package arguments are null. Example: sub-package "dark", type "color" and
     * name "txtColor" give "com.ubersocial.theme.dark:color/txtColor".
     */
    private String composeResourceString(String themeSubpackage, String resType, String resName) {
        String resourceString =
                THEMES_BASE_PACKAGE + "." +
                        themeSubpackage +
                        ":" + resType + "/" + resName;
        return resourceString;
    }

    /**
     * Takes the sub-package as a parameter, while the other lookups use the field. The constructor
     * always passes the field, so both forms resolve the same names.
     */
    private int getDrawableID(String themeSubPackage, String resName) {
        return themeResources.getIdentifier(composeResourceString(themeSubPackage, "drawable", resName), null, null);
    }

    /**
     * The single-argument getDrawable throws Resources.NotFoundException for id 0 or an unknown
     * id. getThemeDrawableById wraps this call to return null instead.
     */
    private Drawable getDrawableById(int id) {
        return themeResources.getDrawable(id);
    }

    /**
     * Like the other typed getters below, this resolves the name to an id and then reads it with
     * the matching Resources method; none of them handle an id of 0.
     */
    private int getColor(String name) {
        int resId = themeResources.getIdentifier(composeResourceString(themeSubPackage, "color", name), null, null);
        return themeResources.getColor(resId);
    }

    private boolean getBoolean(String name) {
        int resId = themeResources.getIdentifier(composeResourceString(themeSubPackage, "bool", name), null, null);
        return themeResources.getBoolean(resId);
    }

    private int getInteger(String name) {
        int resId = themeResources.getIdentifier(composeResourceString(themeSubPackage, "integer", name), null, null);
        return themeResources.getInteger(resId);
    }

    private int[] getIntArray(String name) {
        int resId = themeResources.getIdentifier(composeResourceString(themeSubPackage, "array", name), null, null);
        return themeResources.getIntArray(resId);
    }

    /**
     * Returns an open parser that the caller must close, as the constructor does.
     */
    private XmlResourceParser getXml(String name) {
        int resId = themeResources.getIdentifier(composeResourceString(themeSubPackage, "xml", name), null, null);
        return themeResources.getXml(resId);
    }

    @Override
    public String getName() {
        // Identifies the theme by its sub-package name, not by moduleName.
        return themeSubPackage;
    }

	/**
	 * Reads the raw mini icon bar color and swaps in a fixed replacement only when it equals
	 * opaque Color.BLACK. Any other color, including fully transparent 0, passes through
	 * unchanged.
	 */
	private int calculateMiniIconBar()
	{
		int miniIconBarColor;
		miniIconBarColor  = getColor(ThemeResourceNames.Colors.miniIconBarColor);
		if (miniIconBarColor == Color.BLACK) miniIconBarColor = -13421773; 	//Black
		return miniIconBarColor;
	}
	
	/**
	 * Re-reads the raw mini icon bar color rather than the substituted field, so the test sees the
	 * theme's own value. The label color is replaced only when the bar is exactly Color.BLACK and
	 * the label has one specific value; if either condition fails, the raw label color is kept.
	 */
	private int calculateLabelColor()
	{
		int labelColor;		
		int miniIconBarColor = getColor(ThemeResourceNames.Colors.miniIconBarColor);		
		labelColor  = getColor(ThemeResourceNames.Colors.labelColor);
		if(miniIconBarColor == Color.BLACK && labelColor == -15592940) labelColor = -2236959;			
		return labelColor;
	}
	
	/**
	 * Replaces one specific raw value with the same substitute calculateMiniIconBar uses; every
	 * other value passes unchanged.
	 */
	private int calculateButtonTextColor()
	{
		int buttonTextColor;		
		buttonTextColor  = getColor(ThemeResourceNames.Colors.buttonTextColor);
		if (buttonTextColor == -789517) buttonTextColor = -13421773;
		return buttonTextColor;
	}
	
	/**
	 * Same rule as calculateBackgroundColor: one specific raw value maps to the shared substitute,
	 * and other values pass unchanged.
	 */
	private int calculateBubbleBackgroundColor()
	{
		int bubbleBackgroundColor;		
		bubbleBackgroundColor  = getColor(ThemeResourceNames.Colors.bubbleBackgroundColor);
		if (bubbleBackgroundColor == -13619149) bubbleBackgroundColor = -13421773;
		return bubbleBackgroundColor;
	}

	/**
	 * The body background is read only through this method, from the bodyBackgroundColor entry.
	 */
	private int calculateBackgroundColor() {
	    int bgColor;
	    bgColor  = getColor(ThemeResourceNames.Colors.BODY_BG_COLOR);
	    if (bgColor == -13619149) bgColor = -13421773;
	    return bgColor;
    }

    @Override
    public Drawable getUberBarDrawable(Context context) {
        // Ignores the context and always loads from the theme package's Resources.
        return getDrawableById(uberbarBgId);
    }

    /**
     * These getters call getDrawableById directly, so an id that stayed 0 makes them throw rather
     * than return null.
     */
    public Drawable getFacebookBtnDrawable() {		return getDrawableById(fbBtnId);		}
    public Drawable getTimelineDrawable() {		    return getDrawableById(timelineDrawableId);		}
    public Drawable getPhotoBtnDrawable() {			return getDrawableById(photoBtnId);		}
    public Drawable getVideoBtnDrawable() {			return getDrawableById(videoBtnId);		}
    public Drawable getTweetBtnDrawable() {			return getDrawableById(tweetBtnId);		}

    public Drawable getComposerBg() {           	return getDrawableById(composebg_logoId);		}

    public Drawable getGpsOnDrawable() {			return getDrawableById(gpsOnId);		}
    public Drawable getGpsOffDrawable() {			return getDrawableById(gpsOffId);		}
    public Drawable getThumbsUpBtnDrawable() {		return getDrawableById(thUpBtnId);		}
    public Drawable getThumbsDownBtnDrawable() {	return getDrawableById(thDownBtnId);	}

    @Override
    public int getSmallTextColor() {
        return tweetSmallTextColor;
    }

    @Override
    public int getLinkColor() {
        return tweetLinkColor;
    }

    @Override
    public int getGlobalTextColor() {
        return tweetPlainTextColor;
    }

    @Override
    public int getBackgroundColor() {
        return bodyBackgroundColor;
    }

    @Override
    public StyleSpan getAppHighlightStyle() {
        // Returns a fresh span on each call, so each can be attached to a different text without
        // sharing one instance.
        return new StyleSpan(Typeface.BOLD);
    }

    @Override
    public ForegroundColorSpan getAppHighlightColor() {
        // Uses the plain tweetUserNameColor, not its bubble variant.
        return new ForegroundColorSpan(tweetUserNameColor);
    }

    @Override
    public Drawable getTweetBackgroundDrawable() {
        // The timeline background must be a bitmap resource, or this cast throws
        // ClassCastException.
        return (BitmapDrawable) getDrawableById(timelineDrawableId);
    }

    @Override
    public Drawable getWidgetBackgroundDrawable() {
        // Widgets reuse the uberbar background drawable.
        return getDrawableById(uberbarBgId);
    }

    /**
     * Static and independent of any theme instance; it always returns true.
     */
    public static boolean useBrightIconSet() {
        return true;
    }

    /**
     * Tolerant lookup for ids from outside, such as ThemeConfigItem.icon. An id of 0 or a missing
     * resource yields null instead of an exception.
     */
    public Drawable getThemeDrawableById(int id) {
        if (id == 0) return null;
        Drawable result = null;
        try {
            result = getDrawableById(id);
        } catch (Resources.NotFoundException e) {}
        return result;
    }

    public Map<String, Drawable> getUberbarIcons() {
        // Builds a new map with newly loaded Drawables on every call. The keys are mostly TAB_
        // names, plus profile, deals and newtweet. Because each entry goes through
        // getDrawableById, a theme lacking any of these 16 icons makes the whole call throw
        // Resources.NotFoundException.
        Map<String, Drawable> icons = new HashMap<String, Drawable>();
        icons.put("TAB_TIMELINE", getDrawableById(iconTimeline));
        icons.put("TAB_CHANNELS", getDrawableById(iconChannels));
        icons.put("TAB_DIRECT_MESSAGES", getDrawableById(iconDirects));
        icons.put("TAB_RETWEETS", getDrawableById(iconRetweets));
        icons.put("TAB_FAVORITES", getDrawableById(iconFavorites));
        icons.put("TAB_SEARCH_NEARBY", getDrawableById(iconNearby));
        icons.put("TAB_TRENDINGTOPICS", getDrawableById(iconTrends));
        icons.put("TAB_MENTIONS", getDrawableById(iconMentions));
        icons.put("TAB_LISTMANAGER", getDrawableById(iconLists));
        icons.put("profile", getDrawableById(iconProfile));
        icons.put("TAB_SEARCH", getDrawableById(iconSearch));
        icons.put("TAB_MUTEDUSERS", getDrawableById(iconMuted));
        icons.put("TAB_PUBLICTIMELINE", getDrawableById(iconPublictimeline));
        icons.put("TAB_SUGGESTED_USERS", getDrawableById(iconSuggestedUsers));
        icons.put("deals", getDrawableById(iconDeals));
        icons.put("newtweet", getDrawableById(iconNewTweet));

        return icons;
    }

    @Override
    protected void playAssetSound(Context ctx, String fileName) {
        if (fileName == null) return;
        try {
            AssetManager manager = themeResources.getAssets();
            AssetFileDescriptor descriptor = manager.openFd(fileName);
            playDescriptorSound(descriptor);
        } catch (IOException e) {
        }
    }
}
