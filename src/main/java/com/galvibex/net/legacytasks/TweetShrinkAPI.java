/*
 * Rewrites a tweet's wording to be shorter through a JSON HTTP endpoint. post sends the text, and
 * parseResponse stores the response's "text" as the new messageText and its "difference" value in
 * message_id. get returns its input unchanged and set does nothing, so this variant only changes
 * outgoing text.
 */
package com.galvibex.net.legacytasks;

import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.net.HttpTransport;
import com.solronex.net.api.twitter.TwitterException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TweetShrinkAPI extends TweetShortenerAPI {
    public static final String TAG = "TweetShrinkAPI";

    @Override
    public String getServiceName() {
        return "tweetshrink.com";
    }

    /**
     * A missing "difference" or "text" key, or malformed JSON, is rethrown as TwitterException,
     * which post catches.
     */
    public static void parseResponse(String json, TweetShortenerAPI shortener) {
        try {
            final JSONObject jsonObject = new JSONObject(json);
            shortener.message_id = jsonObject.getString("difference");
            shortener.messageText = jsonObject.getString("text");
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    @Override
    public void set(String content, long statusId, TwitterAccount accountId) {
        return;
    }

    @Override
    public String get(String url) {
        return url;
    }

    @Override
    public String post(TweetShortenerAPI api) {
        // create params
        Map<String, String> params = new HashMap();
        params.put("format", "json");
        params.put("text", api.messageText);

        String msg = null;
        try {
            final HttpTransport.HttpReturnCode httpReturnCode = new HttpTransport.HttpReturnCode();
            msg = HttpTransport.httpPost("http://tweetshrink.com/shrink", params, null, httpReturnCode);
            // On any failure, post returns null and clears api.messageText so that
            // TweetShortenTask reports an error through the listener.
            parseResponse(msg, api);
            msg = api.messageText;
        } catch (Exception ex) {
            msg = null;
            api.messageText = null;
            ex.printStackTrace();
        }
        return msg;
    }

}
