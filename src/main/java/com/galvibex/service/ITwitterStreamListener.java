package com.galvibex.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.twitter.streaming.UserStreamEvent;

/**
 * AIDL interface of a listener to the streaming service: the service calls it, one way, for each
 * event of an account's stream.
 */
public interface ITwitterStreamListener extends IInterface {
    /**
     * Listeners extend Stub; calls from another process arrive through onTransact.
     */
    abstract class Stub extends Binder implements ITwitterStreamListener {
        private static final String DESCRIPTOR = "com.galvibex.service.ITwitterStreamListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object itself within the same process, else a proxy to the remote one.
         */
        public static ITwitterStreamListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITwitterStreamListener) {
                return (ITwitterStreamListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    int _code = data.readInt();
                    String _stream = data.readString();
                    String _reason = data.readString();
                    this.disconnect(_account, _code, _stream, _reason);
                    return true;
                }
                case TRANSACTION_onNewTweet: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    Tweet _tweet = (0 != data.readInt()) ? Tweet.CREATOR.createFromParcel(data) : null;
                    this.onNewTweet(_account, _tweet);
                    return true;
                }
                case TRANSACTION_onDirectMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    DirectMessage _directMessage = (0 != data.readInt()) ? DirectMessage.CREATOR.createFromParcel(data) : null;
                    this.onDirectMessage(_account, _directMessage);
                    return true;
                }
                case TRANSACTION_friendsList: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    long[] _friendIds = data.createLongArray();
                    this.friendsList(_account, _friendIds);
                    return true;
                }
                case TRANSACTION_scrubGeo: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    long _userId = data.readLong();
                    long _upToStatusId = data.readLong();
                    this.scrubGeo(_account, _userId, _upToStatusId);
                    return true;
                }
                case TRANSACTION_limit: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    long _track = data.readLong();
                    this.limit(_account, _track);
                    return true;
                }
                case TRANSACTION_streamingStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    this.streamingStarted(_account);
                    return true;
                }
                case TRANSACTION_streamingStopped: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    this.streamingStopped(_account);
                    return true;
                }
                case TRANSACTION_streamError: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    int _errorCode = data.readInt();
                    this.streamError(_account, _errorCode);
                    return true;
                }
                case TRANSACTION_onUserStreamEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    UserStreamEvent _event = (0 != data.readInt()) ? UserStreamEvent.CREATOR.createFromParcel(data) : null;
                    this.onUserStreamEvent(_account, _event);
                    return true;
                }
                case TRANSACTION_tweetDeleted: {
                    data.enforceInterface(DESCRIPTOR);
                    TwitterAccount _account = (0 != data.readInt()) ? TwitterAccount.CREATOR.createFromParcel(data) : null;
                    long _tweetId = data.readLong();
                    long _userId = data.readLong();
                    this.tweetDeleted(_account, _tweetId, _userId);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side for a listener in another process; each method writes its arguments in
         * the order onTransact reads them.
         */
        private static class Proxy implements ITwitterStreamListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void disconnect(TwitterAccount account, int code, String stream, String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(code);
                    _data.writeString(stream);
                    _data.writeString(reason);
                    mRemote.transact(Stub.TRANSACTION_disconnect, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onNewTweet(TwitterAccount account, Tweet tweet) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (tweet != null) {
                        _data.writeInt(1);
                        tweet.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onNewTweet, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDirectMessage(TwitterAccount account, DirectMessage directMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (directMessage != null) {
                        _data.writeInt(1);
                        directMessage.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onDirectMessage, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void friendsList(TwitterAccount account, long[] friendIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeLongArray(friendIds);
                    mRemote.transact(Stub.TRANSACTION_friendsList, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void scrubGeo(TwitterAccount account, long userId, long upToStatusId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeLong(userId);
                    _data.writeLong(upToStatusId);
                    mRemote.transact(Stub.TRANSACTION_scrubGeo, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void limit(TwitterAccount account, long track) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeLong(track);
                    mRemote.transact(Stub.TRANSACTION_limit, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void streamingStarted(TwitterAccount account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_streamingStarted, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void streamingStopped(TwitterAccount account) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_streamingStopped, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void streamError(TwitterAccount account, int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(errorCode);
                    mRemote.transact(Stub.TRANSACTION_streamError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUserStreamEvent(TwitterAccount account, UserStreamEvent event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (event != null) {
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onUserStreamEvent, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void tweetDeleted(TwitterAccount account, long tweetId, long userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeLong(tweetId);
                    _data.writeLong(userId);
                    mRemote.transact(Stub.TRANSACTION_tweetDeleted, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onNewTweet = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onDirectMessage = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_friendsList = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_scrubGeo = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_limit = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_streamingStarted = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_streamingStopped = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_streamError = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_onUserStreamEvent = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_tweetDeleted = (IBinder.FIRST_CALL_TRANSACTION + 10);
    }

    void disconnect(TwitterAccount account, int code, String stream, String reason) throws RemoteException;

    void onNewTweet(TwitterAccount account, Tweet tweet) throws RemoteException;

    void onDirectMessage(TwitterAccount account, DirectMessage directMessage) throws RemoteException;

    void friendsList(TwitterAccount account, long[] friendIds) throws RemoteException;

    void scrubGeo(TwitterAccount account, long userId, long upToStatusId) throws RemoteException;

    void limit(TwitterAccount account, long track) throws RemoteException;

    void streamingStarted(TwitterAccount account) throws RemoteException;

    void streamingStopped(TwitterAccount account) throws RemoteException;

    void streamError(TwitterAccount account, int errorCode) throws RemoteException;

    void onUserStreamEvent(TwitterAccount account, UserStreamEvent event) throws RemoteException;

    void tweetDeleted(TwitterAccount account, long tweetId, long userId) throws RemoteException;
}
