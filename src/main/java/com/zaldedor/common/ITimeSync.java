/*
 * Carries register and unregister calls for time sync callbacks across processes. On the service
 * side, Stub decodes each incoming transaction and calls the implementation's method. On the
 * client side, asInterface gives a Proxy that writes the same parcel and blocks until the reply
 * comes. The callback travels as a binder and is turned back into an ITimeSyncCallback with that
 * interface's asInterface, so the service can later call onTimeSync on it.
 */
package com.zaldedor.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of ZmqService's time sync, bound with the action "com.zaldedor.common.ITimeSync".
 * A registered ITimeSyncCallback gets every new clock offset.
 */
public interface ITimeSync extends IInterface
{
    void registerCallback(ITimeSyncCallback callback) throws RemoteException;
    void unregisterCallback(ITimeSyncCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ITimeSync
    {
        private static final String DESCRIPTOR = "com.zaldedor.common.ITimeSync";
        /**
         * Stub and Proxy both read these codes, so the numbering only has to agree within this
         * interface.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub()
        {
            // attachInterface makes queryLocalInterface return this object in its own process,
            // which is what lets asInterface skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** A binder of this process is returned as it is; any other is wrapped in a Proxy. */
        public static ITimeSync asInterface(IBinder obj)
        {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITimeSync)
                return (ITimeSync) iin;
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
                case TRANSACTION_registerCallback:
                    // enforceInterface checks the token the proxy wrote first; a parcel for
                    // another interface throws SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the caller becomes a null callback here, so the
                    // implementation must expect null.
                    this.registerCallback(ITimeSyncCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(ITimeSyncCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    // Unknown codes go to Binder.onTransact, which returns false for codes it does
                    // not handle.
                    return super.onTransact(code, data, reply, flags);
            }
            // Marks success in the reply so that readException on the proxy side returns normally.
            reply.writeNoException();
            return true;
        }

        /** Sends each call to the remote binder and waits for its reply. */
        private static class Proxy implements ITimeSync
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

            private void call(int code, ITimeSyncCallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows in this process an exception the service wrote into the reply.
                    _reply.readException();
                } finally
                {
                    // Recycled in finally so both parcels go back to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(ITimeSyncCallback callback) throws RemoteException
            {
                call(Stub.TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(ITimeSyncCallback callback) throws RemoteException
            {
                call(Stub.TRANSACTION_unregisterCallback, callback);
            }
        }
    }
}
