package com.solronex.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the parts of a text that match a pattern into MyURLSpan links, as android.text.util.Linkify
 * does with URLSpan, so a click can go to a MyURLSpan.OnClickListener.
 */
public class MyLinkify {

    public static final Pattern WEB_URL_PATTERN = Patterns.WEB_URL;
    public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
    public static final Pattern PHONE_PATTERN = Patterns.PHONE;

    /**
     * A web address without its scheme: host name, optional port and path, e.g. "twitpic.com/abc"
     * in "see http://twitpic.com/abc". Callers put "http://" in front of what it finds.
     */
    public static final Pattern WEB_URL_PATTERN2 = Pattern.compile(
            "\\b(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}\\b(?::\\d{1,5})?"
                    + "(?:/[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])?");

    /**
     * A photo page on Plixi or its earlier TweetPhoto addresses, e.g. "http://plixi.com/p/12345".
     */
    public static final Pattern PLIXI_IMAGE_URL_PATTERN = Pattern.compile(
            "http://(?:plixi\\.com/p|tweetphoto\\.com|tweetpho\\.to)/[A-Za-z0-9]+");

    /**
     * A photo page on TwitPic, e.g. "http://twitpic.com/abc12"; the group is the photo's id.
     */
    public static final Pattern TWITPIC_IMAGE_URL_PATTERN = Pattern.compile(
            "http://twitpic\\.com/([A-Za-z0-9]+)");

    private static final Pattern MENTION_PATTERN = Pattern.compile("@([A-Za-z0-9_]+)");
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("#[^\\s.,]+");

    /** Drops the '@' a mention starts with. */
    private static final Linkify.TransformFilter STRIP_AT = new Linkify.TransformFilter() {
        @Override
        public String transformUrl(Matcher match, String url) {
            return url.substring(1);
        }
    };

    /**
     * Links every match of pattern in text. The link is the matched text, with scheme in front
     * unless it already starts with it; a null or empty scheme adds nothing.
     *
     * @return whether any link was added
     */
    public static boolean addLinks(Spannable text, Pattern pattern, String scheme) {
        List<LinkSpec> links = new ArrayList<LinkSpec>();
        gatherLinks(links, text, pattern, scheme, null, null);
        applyLinks(links, text, null);
        return !links.isEmpty();
    }

    /**
     * As addLinks(Spannable, Pattern, String) on the text of a TextView, whose links then react
     * to clicks and report them to listener (null: open the link).
     */
    public static boolean addLinks(TextView text, Pattern pattern, String scheme, MyURLSpan.OnClickListener listener) {
        List<LinkSpec> links = new ArrayList<LinkSpec>();
        SpannableString s = SpannableString.valueOf(text.getText());
        gatherLinks(links, s, pattern, scheme, null, null);
        return setLinks(text, s, links, listener);
    }

    /**
     * As addLinks(TextView, Pattern, String, OnClickListener), with links that open their address.
     */
    public static boolean addLinks(TextView text, Pattern pattern, String scheme) {
        return addLinks(text, pattern, scheme, null);
    }

    /**
     * addCustomLinksAll with the plain patterns "@name" and "#tag": a mention links to scheme +
     * name (e.g. "@ann" to scheme + "ann"), unless transformFilter builds it otherwise.
     */
    public static boolean addCustomLinks(TextView text, String scheme, Linkify.MatchFilter matchFilter,
                                         Linkify.TransformFilter transformFilter) {
        return addCustomLinksAll(text, MENTION_PATTERN, HASHTAG_PATTERN, scheme, matchFilter,
                transformFilter != null ? transformFilter : STRIP_AT);
    }

    public static boolean addCustomLinksAll(TextView text, Pattern userPattern, Pattern hashtagPattern, String scheme,
                                            Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        return addCustomLinksAll(text, userPattern, hashtagPattern, scheme, matchFilter, transformFilter, null);
    }

    /**
     * Links user names and hashtags in the text of a TextView. A user link is built from the
     * match with matchFilter, transformFilter and scheme as in Linkify (e.g. "@ann" becomes
     * scheme + "ann" with a filter that strips the '@'); a hashtag link is the tag itself
     * ("#news"). Where two matches overlap, the one starting first (or the longer one) is kept.
     */
    public static boolean addCustomLinksAll(TextView text, Pattern userPattern, Pattern hashtagPattern, String scheme,
                                            Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter,
                                            MyURLSpan.OnClickListener listener) {
        List<LinkSpec> links = new ArrayList<LinkSpec>();
        SpannableString s = SpannableString.valueOf(text.getText());
        gatherLinks(links, s, userPattern, scheme, matchFilter, transformFilter);
        gatherLinks(links, s, hashtagPattern, null, null, null);
        pruneOverlaps(links);
        return setLinks(text, s, links, listener);
    }

    private static boolean setLinks(TextView text, SpannableString s, List<LinkSpec> links, MyURLSpan.OnClickListener listener) {
        if (links.isEmpty()) return false;
        applyLinks(links, s, listener);
        text.setText(s);
        MovementMethod movement = text.getMovementMethod();
        if (!(movement instanceof LinkMovementMethod) && text.getLinksClickable()) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return true;
    }

    private static void gatherLinks(List<LinkSpec> links, Spannable s, Pattern pattern, String scheme,
                                    Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            if (matchFilter == null || matchFilter.acceptMatch(s, start, end)) {
                String url = m.group(0);
                if (transformFilter != null) url = transformFilter.transformUrl(m, url);
                if (scheme != null && !url.regionMatches(true, 0, scheme, 0, scheme.length())) {
                    url = scheme + url;
                }
                LinkSpec spec = new LinkSpec();
                spec.start = start;
                spec.end = end;
                spec.url = url;
                links.add(spec);
            }
        }
    }

    private static void applyLinks(List<LinkSpec> links, Spannable s, MyURLSpan.OnClickListener listener) {
        for (LinkSpec link : links) {
            s.setSpan(new MyURLSpan(link.url, listener), link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static void pruneOverlaps(List<LinkSpec> links) {
        Collections.sort(links, new Comparator<LinkSpec>() {
            @Override
            public int compare(LinkSpec a, LinkSpec b) {
                if (a.start != b.start) return a.start < b.start ? -1 : 1;
                return b.end - a.end;
            }
        });
        for (int i = 0; i + 1 < links.size(); ) {
            if (links.get(i + 1).start < links.get(i).end) {
                links.remove(i + 1);
            } else {
                i++;
            }
        }
    }
}
