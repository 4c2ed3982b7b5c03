/*
 * Defines the Binder calls between the streaming service and its clients. Proxy, used by a client
 * in another process, writes the interface token and arguments into a Parcel and sends them with a
 * transaction code; Stub, extended by the service, reads them back in onTransact and calls the
 * matching method. startStreaming, stopStreaming, addListener and removeListener are one-way, so
 * the caller does not wait and gets no reply, while isStreamingActive blocks for a boolean. Both
 * sides must agree on the descriptor, the transaction codes and the order in which each argument
 * is written. Default does nothing and can be set as the fallback a Proxy uses when a transaction
 * is not handled.
 */
package com.galvibex.service;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * AIDL interface of the streaming service
 */
public interface IStreamingService extends IInterface {
    /**
     * Service side: a subclass implements the five methods, and onTransact dispatches incoming
     * calls to them.
     */
    abstract class Stub extends Binder implements com.galvibex.service.IStreamingService
    {
        /**
         * Written first by every Proxy call and checked by enforceInterface in onTransact, so a
         * parcel meant for another interface is refused.
         */
        private static final java.lang.String DESCRIPTOR = "com.galvibex.service.IStreamingService";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it when the
            // client runs in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.galvibex.service.IStreamingService interface,
         * generating a proxy if needed.
         */
        public static com.galvibex.service.IStreamingService asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // In the same process the Stub itself is returned and calls go straight to it without
            // parcelling; otherwise a Proxy wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.galvibex.service.IStreamingService))) {
                return ((com.galvibex.service.IStreamingService)iin);
            }
            return new com.galvibex.service.IStreamingService.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * Only one fallback can be set per process; a null argument changes nothing and returns
         * false.
         */
        public static boolean setDefaultImpl(com.galvibex.service.IStreamingService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        public static com.galvibex.service.IStreamingService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
        /**
         * Each case reads the arguments in the order the matching Proxy method wrote them.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the standard descriptor query so callers can check which interface
                    // this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startStreaming:
                {
                    // Throws if the parcel's token is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    com.galvibex.model.twitter.TwitterAccount _arg0;
                    // A leading 1 means an account follows; 0 stands for a null account, so null
                    // passes through as null.
                    if ((0!=data.readInt())) {
                        _arg0 = com.galvibex.model.twitter.TwitterAccount.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    // One-way call: nothing is written back, because the caller sent no reply
                    // parcel.
                    this.startStreaming(_arg0);
                    return true;
                }
                case TRANSACTION_stopStreaming:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.galvibex.model.twitter.TwitterAccount _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = com.galvibex.model.twitter.TwitterAccount.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.stopStreaming(_arg0);
                    return true;
                }
                case TRANSACTION_addListener:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.galvibex.service.ITwitterStreamListener _arg0;
                    // The listener arrives as a binder, which
                    // ITwitterStreamListener.Stub.asInterface turns back into a listener the
                    // service can call.
                    _arg0 = com.galvibex.service.ITwitterStreamListener.Stub.asInterface(data.readStrongBinder());
                    this.addListener(_arg0);
                    return true;
                }
                case TRANSACTION_removeListener:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.galvibex.service.ITwitterStreamListener _arg0;
                    _arg0 = com.galvibex.service.ITwitterStreamListener.Stub.asInterface(data.readStrongBinder());
                    this.removeListener(_arg0);
                    return true;
                }
                case TRANSACTION_isStreamingActive:
                {
                    data.enforceInterface(DESCRIPTOR);
                    com.galvibex.model.twitter.TwitterAccount _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = com.galvibex.model.twitter.TwitterAccount.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    boolean _result = this.isStreamingActive(_arg0);
                    // Marks success before the result, matching readException then readInt in the
                    // Proxy; the boolean is sent as 1 or 0.
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.galvibex.service.IStreamingService
        {
            /**
             * The remote binder every call is sent through.
             */
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void startStreaming(com.galvibex.model.twitter.TwitterAccount account) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same 1/0 presence marker that onTransact reads before the account.
                    if ((account!=null)) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns without waiting and with no reply parcel; a false status
                    // with a fallback set sends the call to the fallback instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startStreaming, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status &&  getDefaultImpl() != null) {
                        getDefaultImpl().startStreaming(account);
                        return;
                    }
                }
                finally {
                    // Parcels come from a pool, so each is recycled in finally even when transact
                    // throws.
                    _data.recycle();
                }
            }
            @Override public void stopStreaming(com.galvibex.model.twitter.TwitterAccount account) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((account!=null)) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stopStreaming, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status &&  getDefaultImpl() != null) {
                        getDefaultImpl().stopStreaming(account);
                        return;
                    }
                }
                finally {
                    _data.recycle();
                }
            }
            @Override public void addListener(com.galvibex.service.ITwitterStreamListener listener) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The listener is sent as its binder so the service can call back into this
                    // process; null is sent as a null binder.
                    _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_addListener, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status &&  getDefaultImpl() != null) {
                        getDefaultImpl().addListener(listener);
                        return;
                    }
                }
                finally {
                    _data.recycle();
                }
            }
            @Override public void removeListener(com.galvibex.service.ITwitterStreamListener listener) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_removeListener, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status &&  getDefaultImpl() != null) {
                        getDefaultImpl().removeListener(listener);
                        return;
                    }
                }
                finally {
                    _data.recycle();
                }
            }
            @Override public boolean isStreamingActive(com.galvibex.model.twitter.TwitterAccount account) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((account!=null)) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking call that waits for the service to fill _reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isStreamingActive, _data, _reply, 0);
                    if (!_status &&  getDefaultImpl() != null) {
                        return getDefaultImpl().isStreamingActive(account);
                    }
                    // Rethrows an exception the service wrote into the reply, before the boolean
                    // is read.
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * One fallback shared by all proxies in the process, set through Stub.setDefaultImpl.
             */
            public static IStreamingService sDefaultImpl;
        }
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in method order; changing one on only one
         * side sends calls to the wrong method.
         */
        static final int TRANSACTION_startStreaming = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopStreaming = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_addListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_removeListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_isStreamingActive = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    /**
     * One-way: returns at once, so the service may not have started streaming yet.
     */
    void startStreaming(com.galvibex.model.twitter.TwitterAccount account) throws RemoteException;

    void stopStreaming(com.galvibex.model.twitter.TwitterAccount account) throws RemoteException;

    void addListener(com.galvibex.service.ITwitterStreamListener listener) throws RemoteException;

    void removeListener(com.galvibex.service.ITwitterStreamListener listener) throws RemoteException;

    /**
     * The only call that waits for the service and returns a value.
     */
    boolean isStreamingActive(com.galvibex.model.twitter.TwitterAccount account) throws RemoteException;

    /**
     * Does nothing and reports no streaming; asBinder is null because it is not tied to any
     * Binder.
     */
    class Default implements com.galvibex.service.IStreamingService
    {
        @Override public android.os.IBinder asBinder() {
            return null;
        }
        @Override public void startStreaming(com.galvibex.model.twitter.TwitterAccount account) throws android.os.RemoteException
        {
        }
        @Override public void stopStreaming(com.galvibex.model.twitter.TwitterAccount account) throws android.os.RemoteException
        {
        }
        @Override public void addListener(com.galvibex.service.ITwitterStreamListener listener) throws android.os.RemoteException
        {
        }
        @Override public void removeListener(com.galvibex.service.ITwitterStreamListener listener) throws android.os.RemoteException
        {
        }
        @Override public boolean isStreamingActive(com.galvibex.model.twitter.TwitterAccount account) throws android.os.RemoteException
        {
            return false;
        }
    }
}
