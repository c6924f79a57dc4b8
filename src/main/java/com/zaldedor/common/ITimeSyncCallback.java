/*
 * Delivers a clock offset and its jitter from the time sync service to a client. The service holds
 * a Proxy, which writes the two doubles and sends them without waiting. In the client process,
 * Stub reads them in the same order and calls onTimeSync.
 */
package com.zaldedor.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback for a new clock offset and its jitter, both in seconds. Proxy sends it one-way.
 */
public interface ITimeSyncCallback extends IInterface
{
    void onTimeSync(double offset_secs, double jitter_secs) throws RemoteException;

    abstract class Stub extends Binder implements ITimeSyncCallback
    {
        private static final String DESCRIPTOR = "com.zaldedor.common.ITimeSyncCallback";
        static final int TRANSACTION_onTimeSync = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub()
        {
            // Lets asInterface hand back this object itself when caller and callback share a
            // process, so onTimeSync is then a plain method call.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** A binder of this process is returned as it is; any other is wrapped in a Proxy. */
        public static ITimeSyncCallback asInterface(IBinder obj)
        {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITimeSyncCallback)
                return (ITimeSyncCallback) iin;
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
                case TRANSACTION_onTimeSync:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first double read is the
                    // offset and the second the jitter, the order the Proxy writes them.
                    this.onTimeSync(data.readDouble(), data.readDouble());
                    // No reply is written: the Proxy passes a null reply parcel and does not wait
                    // for one.
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITimeSyncCallback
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

            @Override
            public void onTimeSync(double offset_secs, double jitter_secs) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(offset_secs);
                    _data.writeDouble(jitter_secs);
                    // FLAG_ONEWAY makes transact return once the call is queued, so a slow or busy
                    // client does not hold up the sender.
                    mRemote.transact(Stub.TRANSACTION_onTimeSync, _data, null, IBinder.FLAG_ONEWAY);
                } finally
                {
                    // Only the data parcel needs recycling, since no reply parcel is obtained.
                    _data.recycle();
                }
            }
        }
    }
}
