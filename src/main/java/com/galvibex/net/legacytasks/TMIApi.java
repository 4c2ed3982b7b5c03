/*
 * Talks to a long-tweet service over HTTP. post sends the full message with the account's username
 * and reply data, and parseResponse writes the returned id and short text back into the same
 * shortener object. get(String) recognizes a link to the service, fetches that post as JSON and
 * returns the full tweet text. If nothing matches or the request fails, it returns its input
 * unchanged. get(StringUrlSpan) wraps that lookup and re-links mentions, hashtags and web URLs in
 * the expanded text.
 */
package com.galvibex.net.legacytasks;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.HashtagHelper;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.ui.MyLinkify;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TMIApi extends TweetShortenerAPI {

    private static final String TAG = "TMIApi";

    private static final String API_NAME = "Twidroyd";
    private static final String API_KEY = "YOUR_TMI_API_KEY";
    /**
     * Group 3 holds the link id. Because of the $ anchor, the id must run to the end of the input,
     * so "tmi.me/abc more" does not match.
     */
    public static final Pattern TMI_API_PATTERN = Pattern.compile("\\b(http://)?(m\\.tmi\\.me|tmi\\.me)/([a-zA-Z0-9]+$)");
    public static final Pattern TMIApi_MATCHER_MOBILE = Pattern.compile("http://m.tmi.me/([A-Za-z0-9]+)");
    /**
     * Checked in this order by getLinkPrefix. A text ending in " ... " also ends in "... ", so the
     * earlier entry wins.
     */
    private String[] mSupportedPrefixes = new String[]{"\u2026.. ", " ... ", " .. ", "... ", ".. "};

    /**
     * Returns the separator that sits just before the first occurrence of linkEndsWith. If
     * linkEndsWith is absent, the end of the whole text is checked instead. A null or empty
     * argument, or no fitting separator, gives the empty string.
     */
    private CharSequence getLinkPrefix(SpannableStringBuilder ssb, String linkEndsWith) {
        if (ssb != null && !TextUtils.isEmpty(linkEndsWith)) {

            String ssbS = ssb.toString();

            int ind = ssbS.indexOf(linkEndsWith);
            if (ind >= 0) ssbS = ssbS.substring(0, ind);

            for (int i = 0; i < mSupportedPrefixes.length; i++) {
                if (ssbS.endsWith(mSupportedPrefixes[i])) {
                    return mSupportedPrefixes[i];
                }
            }

        }
        return "";
    }

    /**
     * Returns the whole matched link (group 0), not only the id. It tries the plain pattern first,
     * then the mobile one. Any exception, such as from a null input, yields the empty string.
     */
    private String getTmiId(String linkText) {
        try {
            Matcher matcher = TMI_API_PATTERN.matcher(linkText);
            if (matcher.find()) {
                return matcher.group();
            } else {
                matcher = TMIApi_MATCHER_MOBILE.matcher(linkText);
                if (matcher.find()) return matcher.group();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Reads the "id" and "short" fields of the JSON response into the shortener.
     */
    public static void parseResponse(String json, TweetShortenerAPI shortener) {
        try {
            UCLogger.i(TAG, "Response: " + json);
            final JSONObject jsonObject = new JSONObject(json);
            // message_id is set before "short" is read, so a response lacking "short" leaves
            // message_id updated when TwitterException is thrown.
            shortener.message_id = jsonObject.getString("id");
            shortener.messageText = jsonObject.getString("short");
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Returns the original long tweet text from the "tweet" field of the JSON response.
     */
    public static String parseResponseContent(String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getString("tweet");
        } catch (Exception e) {
            e.printStackTrace();
            throw new TwitterException(e);
        }
    }

    @Override
    public String getServiceName() {
        return "tmi.me";
    }

    @Override
    public void set(String content, long statusId, TwitterAccount accountId) {

    }

    @Override
    public String get(String url) {
        try {

            // Only group 3, the id, is reused to build the JSON request URL. Any HTTP or parse
            // exception is swallowed below, so url keeps its original value.
            Matcher matcher = TMI_API_PATTERN.matcher(url);
            if (matcher.find()) {
                final String tmi_id = matcher.group(3);
                url = parseResponseContent(HttpTransport.httpGetString("http://tmi.me/" + tmi_id + "?format=json", null, null));
            }
        } catch (Exception e) {
        }

        return url;
    }

    /**
     * replyToId defaults to -1, so in_reply is sent only for a positive id. in_reply_user is sent
     * only when a user name was given.
     */
    @Override
    public String post(TweetShortenerAPI api) {

        // create params
        Map<String, String> params = new HashMap();
        params.put("application", API_NAME);
        params.put("api_key", API_KEY);
        params.put("username", api.account.getUsername());
        params.put("message", api.messageText);
        params.put("direct_message", "0");

        if (api.replyToId > 0) {
            params.put("in_reply", String.valueOf(api.replyToId));
        }

        if (api.replyToUser != null) {
            params.put("in_reply_user", api.replyToUser);
        }

        String msg = null;
        try {
            final HttpTransport.HttpReturnCode httpReturnCode = new HttpTransport.HttpReturnCode();
            msg = HttpTransport.httpPost("http://tmi.me/api/new.php", params, null, httpReturnCode);
            // parseResponse overwrites api.messageText with the short text, which is then
            // returned. On any failure, both the return value and api.messageText become null,
            // which is the error signal TweetShortenTask checks.
            parseResponse(msg, api);
            msg = api.messageText;
        } catch (Exception ex) {
            msg = null;
            api.messageText = null;
            ex.printStackTrace();
        }
        return msg;
    }

    /**
     * A null or empty span is returned as is. Otherwise, if the lookup yields non-empty text that
     * differs from the link, that text is rebuilt as a spannable with user, hashtag and web URL
     * links added in that order. If the lookup changed nothing, the original span comes back.
     */
    public StringUrlSpan get(StringUrlSpan match) {
        String matchStr = match == null ? null : match.toString();
        if (TextUtils.isEmpty(matchStr)) return match;

        String longUrlStr = get(matchStr);
        if (!TextUtils.isEmpty(longUrlStr) && !longUrlStr.equals(matchStr)) {
            final SpannableStringBuilder ssb = new SpannableStringBuilder(longUrlStr);
            MyLinkify.addLinks(ssb, TwitterApiPlus.USER_MATCHER, "");
            MyLinkify.addLinks(ssb, HashtagHelper.HASHTAG_MATCHER, "");
            MyLinkify.addLinks(ssb, MyLinkify.WEB_URL_PATTERN, "");

            return StringUrlSpan.fromSpannable(ssb);
        }

        return match;
    }
}
