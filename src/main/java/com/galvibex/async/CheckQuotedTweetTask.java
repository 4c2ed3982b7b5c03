/*
 * Fetches, in the background, the tweet quoted by a given tweet. The id comes from the tweet's
 * quoted id or from a twitter.com status link. A weakly held listener is told when the fetch fails
 * with a TwitterException whose reason is 3. The fetched tweet is the task result but is not
 * passed to the listener.
 */
package com.galvibex.async;

import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.Tweet;
import com.solronex.async.AsyncTask;
import com.solronex.model.twitter.UrlEntity;
import com.solronex.net.api.twitter.TwitterException;

import java.lang.ref.WeakReference;

public class CheckQuotedTweetTask extends AsyncTask<Tweet, Void, Tweet> {

    private WeakReference<QuotedTwittNotFoundListener> listenerWeakReference;
    private TwitterException twitterException;

    public CheckQuotedTweetTask(QuotedTwittNotFoundListener listener) {
        super();
        listenerWeakReference = new WeakReference<>(listener);
    }

    @Override
    protected Tweet doInBackground(Tweet... tweets) {
        // Only the first argument is used; at least one tweet must be passed.
        Tweet tweet = tweets[0];
        long quotedId;
        if (tweet.getQuotedId() > 0) {
            quotedId = tweet.getQuotedId();
        } else {
            quotedId = parseTweetId(tweet);
        }
        // -1 is the failure marker returned by parseTweetId; no request is made in that case.
        if (quotedId == -1) {
            return null;
        }
        Tweet quotedTweet = null;
        try {
            quotedTweet = UberSocialApplication.getApp().getCachedApi().getTwitterApi().getTweet(quotedId);
        } catch (TwitterException e) {
            twitterException = e;
        } catch (Exception e) {
        }
        // Exceptions other than TwitterException leave the result null and never notify the
        // listener.
        return quotedTweet;
    }

    @Override
    protected void onPostExecute(Tweet tweet) {
        super.onPostExecute(tweet);
        QuotedTwittNotFoundListener listener = listenerWeakReference.get();
        if (listener != null && twitterException != null && twitterException.getReason() == 3) {
            listener.onTwittNotFound();
        }
    }

    private long parseTweetId(Tweet tweet) {
        UrlEntity[] urls = tweet.getUrls();
        if (urls != null && urls.length > 0) {
            for (UrlEntity urlEntity : urls) {
                String url = urlEntity.getExpandedUrl();
                try {
                    if (url.startsWith("https://twitter.com") && url.contains("status")) {
                        return Long.parseLong(url.substring(url.lastIndexOf("/") + 1));
                    }
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    public interface QuotedTwittNotFoundListener {
        void onTwittNotFound();
    }
}
