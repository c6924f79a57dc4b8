/*
 * Carries four client calls across processes: adding and removing an event callback, and sending a
 * message to one peer or to a group. Stub decodes each transaction on the service side and calls
 * the implementation. Proxy, on the client side, encodes the call and blocks until the reply
 * arrives. A single helper, call, writes both kinds of parcel: a callback binder for the first two
 * methods and two strings for the other two. onTransact must read each code back in that same
 * layout.
 */
package com.zaldedor.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of ZmqService's Zyre node, bound with the action "com.zaldedor.common.IZyre".
 * Clients add an IZyreCallback for the node's events and send messages through the node.
 */
public interface IZyre extends IInterface
{
    void addCallback(IZyreCallback callback) throws RemoteException;
    void removeCallback(IZyreCallback callback) throws RemoteException;
    /** Sends the message to one peer, named by its uuid. */
    void whisper(String peer, String message) throws RemoteException;
    /** Sends the message to every peer in the group. */
    void shout(String group, String message) throws RemoteException;

    abstract class Stub extends Binder implements IZyre
    {
        private static final String DESCRIPTOR = "com.zaldedor.common.IZyre";
        /**
         * Stub and Proxy share this numbering; its order follows the methods above: add, remove,
         * whisper, shout.
         */
        static final int TRANSACTION_addCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_removeCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_whisper = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_shout = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that asInterface in the same process
            // returns it without a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** A binder of this process is returned as it is; any other is wrapped in a Proxy. */
        public static IZyre asInterface(IBinder obj)
        {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IZyre)
                return (IZyre) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_addCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder. asInterface gives back the caller's own
                    // object when it lives in this process, a proxy to it otherwise, and null when
                    // the caller sent none.
                    this.addCallback(IZyreCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.removeCallback(IZyreCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_whisper:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first string read is the peer
                    // and the second the message, matching a then b in Proxy.call.
                    this.whisper(data.readString(), data.readString());
                    break;
                case TRANSACTION_shout:
                    data.enforceInterface(DESCRIPTOR);
                    this.shout(data.readString(), data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Written only after the method returns, so readException on the client side finds
            // success.
            reply.writeNoException();
            return true;
        }

        /** Sends each call to the remote binder and waits for its reply. */
        private static class Proxy implements IZyre
        {
            private final IBinder mRemote;

            Proxy(IBinder obj)
            {
                mRemote = obj;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            /** A callback call sends the callback's binder; a message call sends its two strings. */
            private void call(int code, boolean isCallback, IInterface callback, String a, String b) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // For example, whisper("abc", "hello") passes isCallback false and writes
                    // "abc" then "hello". addCallback writes only the binder, which is null for a
                    // null callback.
                    if (isCallback)
                        _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    else
                    {
                        _data.writeString(a);
                        _data.writeString(b);
                    }
                    // Flags 0 makes this a blocking call, so the client waits until the service's
                    // method has finished.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows here an exception the service reported in the reply.
                    _reply.readException();
                } finally
                {
                    // Recycled in finally so both parcels return to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addCallback(IZyreCallback callback) throws RemoteException
            {
                call(Stub.TRANSACTION_addCallback, true, callback, null, null);
            }

            @Override
            public void removeCallback(IZyreCallback callback) throws RemoteException
            {
                call(Stub.TRANSACTION_removeCallback, true, callback, null, null);
            }

            @Override
            public void whisper(String peer, String message) throws RemoteException
            {
                call(Stub.TRANSACTION_whisper, false, null, peer, message);
            }

            @Override
            public void shout(String group, String message) throws RemoteException
            {
                call(Stub.TRANSACTION_shout, false, null, group, message);
            }
        }
    }
}
