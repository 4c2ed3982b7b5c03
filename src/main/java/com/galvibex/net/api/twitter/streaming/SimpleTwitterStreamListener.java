/*
 * Gives an empty body to every callback of the generated ITwitterStreamListener AIDL stub. A
 * subclass overrides only the events it cares about and the rest are silently ignored. Because it
 * extends Stub, an instance is a Binder and can receive these calls from another process, with
 * each callback declaring RemoteException as the interface requires.
 */
package com.galvibex.net.api.twitter.streaming;

import android.os.RemoteException;

import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.service.ITwitterStreamListener;

public class SimpleTwitterStreamListener extends ITwitterStreamListener.Stub {

    @Override
    public void disconnect(TwitterAccount account, int code, String stream, String reason) throws RemoteException {

    }

    @Override
    public void onNewTweet(TwitterAccount account, Tweet tweet) throws RemoteException {

    }

    @Override
    public void onDirectMessage(TwitterAccount account, DirectMessage directMessage) throws RemoteException {

    }

    @Override
    public void friendsList(TwitterAccount account, long[] friendIds) throws RemoteException {

    }

    @Override
    public void scrubGeo(TwitterAccount account, long userId, long upToStatusId) throws RemoteException {

    }

    @Override
    public void limit(TwitterAccount account, long track) throws RemoteException {

    }

    @Override
    public void streamingStarted(TwitterAccount account) throws RemoteException {

    }

    @Override
    public void streamingStopped(TwitterAccount account) throws RemoteException {

    }

    /**
     * Unlike TwitterStreamListener.streamError, the error arrives here as an int rather than a
     * StreamError.
     */
    @Override
    public void streamError(TwitterAccount account, int errorCode) throws RemoteException {

    }

    @Override
    public void onUserStreamEvent(TwitterAccount account, UserStreamEvent event) throws RemoteException {

    }

    @Override
    public void tweetDeleted(TwitterAccount account, long tweetId, long userId) throws RemoteException {

    }
}
