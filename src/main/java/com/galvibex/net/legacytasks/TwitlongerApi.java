/*
 * Works with a long-post service through its versioned JSON API. post uploads the full text with
 * reply data, signed with the account's OAuth headers plus an API key header, and keeps the
 * returned short tweet content and post id. set links a post id to a published tweet's status id
 * using the same headers. get resolves a short or long link to the stored full content, and
 * get(StringUrlSpan) re-links that content for display. TwitLongerErrorDialog shows a titled
 * message with an OK button that dismisses it.
 */
package com.galvibex.net.legacytasks;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.HashtagHelper;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.ui.StringUrlSpan;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.ui.MyLinkify;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TwitlongerApi extends TweetShortenerAPI {
    public static final Pattern TWITLONGER_MATCHER2 = Pattern.compile("http://www.twitlonger.com/show/([A-Za-z0-9]+)");
    public static final Pattern TWITLONGER_PATTERN = Pattern.compile("\\b(http://)?(tl\\.gd|www.twitlonger.com/show)/([a-zA-Z0-9_]+)");
    private static final String TAG = "TwitlongerApi";
    private static final String API_KEY = "YOUR_TWITLONGER_API_KEY";
    /**
     * Checked in this order by getLinkPrefix. " ... " is tried before "... ", which it also ends
     * with.
     */
    private String[] mSupportedPrefixes = new String[]{" ... ", " (cont) ", "... "};

    /**
     * Works like the TMIApi version: it returns the separator just before the first occurrence of
     * linkEndsWith, or the empty string.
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
     * Returns only the post id (group 3). It returns null when nothing matches or the input makes
     * the matcher throw.
     */
    private String getTwitlongerId(String linkText) {
        try {
            final Matcher matcher = TWITLONGER_PATTERN.matcher(linkText);
            if (matcher.find()) return matcher.group(3);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads the "tweet_content" and "id" fields of the JSON response into the shortener.
     */
    private static void parseResponse(String json, TweetShortenerAPI shortener) {
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // "tweet_content" is read first, so if "id" is missing, messageText has already been
            // replaced when TwitterException is thrown.
            shortener.messageText = jsonObject.getString("tweet_content");
            shortener.message_id = jsonObject.getString("id");
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Reads the full post text from the "content" field. Malformed JSON or a missing key becomes
     * TwitterException.
     */
    public static String parseResponseContent(String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json);
            String msg = jsonObject.getString("content");
            UCLogger.i(TAG, "final Message: " + msg);
            return msg;
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    @Override
    public String getServiceName() {
        return "Twitlonger";
    }

    @Override
    public void set(String id, long statusId, TwitterAccount accountId) {
        // The account's OAuth signature headers are added after the API key, so a same-named
        // header among them would replace the key entry.
        Map<String, String> headers = UberSocialApplication.getApp().getCachedApi().getTwitterApi().getSignatureHeaders(accountId);
        Map<String, String> availableHeaders = new HashMap<String, String>();
        availableHeaders.put("X-API-KEY", API_KEY); //add the api key header
        availableHeaders.putAll(headers); //add the oauth headers

        Map<String, String> params = new HashMap();
        params.put("twitter_status_id", String.valueOf(statusId));

        try {
            final HttpTransport.HttpReturnCode httpReturnCode = new HttpTransport.HttpReturnCode();
            // Exceptions are only printed, and set returns nothing, so callers get no result from
            // this call.
            HttpTransport.httpPut("https://api.twitlonger.com/2/posts/" + id, params, availableHeaders, httpReturnCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String get(String url) {
        try {

            Matcher matcher = TWITLONGER_PATTERN.matcher(url);
            if (matcher.find()) {
                final String tmi_id = matcher.group(3);

                // create headers
                Map<String, String> headers = new HashMap();
                headers.put("X-API-KEY", API_KEY);

                // This fetch sends only the API key header, with no OAuth headers. Any failure is
                // swallowed below, leaving url as given.
                url = parseResponseContent(HttpTransport.httpGetString("http://api.twitlonger.com/2/posts/" + tmi_id, headers, null));
            }
        } catch (Exception e) {
        }

        return url;
    }

    @Override
    public String post(TweetShortenerAPI api) {
        // Uses the same header merge as set: API key first, then the account's OAuth headers.
        Map<String, String> headers = UberSocialApplication.getApp().getCachedApi().getTwitterApi().getSignatureHeaders(api.account);
        Map<String, String> availableHeaders = new HashMap<String, String>();
        availableHeaders.put("X-API-KEY", API_KEY); //add the api key header
        availableHeaders.putAll(headers); //add the oauth headers

        // create params
        Map<String, String> params = new HashMap();
        params.put("content", api.messageText);
        // replyToId defaults to -1, so reply_to_id is sent only for a positive id, and
        // reply_to_screen_name only for a non-null name.
        if (api.replyToId > 0) params.put("reply_to_id", String.valueOf(api.replyToId));
        if (api.replyToUser != null) params.put("reply_to_screen_name", api.replyToUser);

        String msg = null;
        try {
            final HttpTransport.HttpReturnCode httpReturnCode = new HttpTransport.HttpReturnCode();
            msg = HttpTransport.httpPost("https://api.twitlonger.com/2/posts", params, availableHeaders, httpReturnCode);
            // On success, the returned value is the service's short tweet content. On any failure,
            // both it and api.messageText become null, which TweetShortenTask treats as an error.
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
     * A null or empty span is returned as is. Otherwise, expanded text that differs from the link
     * is rebuilt with user, hashtag and web URL links added in that order. If nothing changed, the
     * original span comes back.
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

    public static class TwitLongerErrorDialog extends AlertDialog {

        /**
         * errorMessage is a string resource id, resolved through the given context like the title
         * and button text.
         */
        public TwitLongerErrorDialog(Context context, int errorMessage) {
            super(context);

            setTitle(context.getText(R.string.dialog_twitlonger_error_title));
            setMessage(context.getText(errorMessage));
            setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.general_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
        }
    }

}
