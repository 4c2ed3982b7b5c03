/*
 * Callbacks through which a stream hands its parsed messages and state changes to the app, each
 * tagged with the account the stream belongs to. They match SimpleTwitterStreamListener's
 * callbacks, except that streamError takes a StreamError instead of an int and none declares
 * RemoteException.
 */
package com.galvibex.net.api.twitter.streaming;

import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;

public interface TwitterStreamListener {
    void disconnect(TwitterAccount account, int code, String stream, String reason);
    void onNewTweet(TwitterAccount account, Tweet tweet);
    void onDirectMessage(TwitterAccount account, DirectMessage dm);
    void friendsList(TwitterAccount account, long[] friendIds);
    void scrubGeo(TwitterAccount account, long userId, long upToStatusId);
    void limit(TwitterAccount account, long track);
    void streamingStarted(TwitterAccount account);
    void streamingStopped(TwitterAccount account);
    void streamError(TwitterAccount account, StreamError stalled);
    void onUserStreamEvent(TwitterAccount account, UserStreamEvent event);
    void tweetDeleted(TwitterAccount account, long id, long userId);
}
