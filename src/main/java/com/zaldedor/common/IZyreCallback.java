/*
 * Defines a Binder callback interface for status codes, errors and peer and group events, along
 * with the Android IPC classes that carry it between processes. A caller holding an IBinder passes
 * it to Stub.asInterface, which returns the object itself when it lives in the same process and
 * otherwise wraps it in a Proxy. Each Proxy method writes the interface token and its arguments
 * into a Parcel and sends them as a one-way transaction. On the receiving side, Stub.onTransact
 * switches on the transaction code, checks the token, reads the arguments back in the same order
 * and calls the matching method on the concrete subclass. Default gives every callback an empty
 * body.
 */
package com.zaldedor.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaldedor.zmq.ZmqError;

/**
 * Proxy sends every method one-way, so a caller never gets a result and never waits for the
 * receiver to finish. Only onError has no RemoteException throws clause, and its Proxy catches
 * that exception itself.
 */
public interface IZyreCallback extends IInterface
{
    /**
     * Carries one int, which Stub reads back with readInt.
     */
    void onStatus(int status) throws RemoteException;
    /**
     * A null error is allowed. Proxy sends a 0 marker in place of the parcelable, and Stub turns
     * that marker back into null.
     */
    void onError(ZmqError error);
    /**
     * The three strings travel in argument order. A null string survives the trip as null through
     * writeString and readString.
     */
    void onPeerEnter(String endpoint, String name, String headers) throws RemoteException;
    void onPeerJoin(String endpoint, String event) throws RemoteException;
    void onPeerLeave(String endpoint, String event) throws RemoteException;
    void onPeerExit(String endpoint, String event) throws RemoteException;
    void onWhisper(String endpoint, String event, String message) throws RemoteException;
    void onShout(String endpoint, String event, String message) throws RemoteException;
    void onPeerEvent(String endpoint, String message) throws RemoteException;

    /** Default implementation for IZyreCallback. */
    class Default implements IZyreCallback
    {
        @Override
        public void onStatus(int status) {}

        @Override
        public void onError(ZmqError error){}

        @Override
        public void onPeerEnter(String endpoint, String name, String headers) {}
        @Override
        public void onPeerJoin(String endpoint, String event) {}
        @Override
        public void onPeerLeave(String endpoint, String event) {}
        @Override
        public void onPeerExit(String endpoint, String event) {}
        @Override
        public void onWhisper(String endpoint, String event, String message) {}
        @Override
        public void onShout(String endpoint, String event, String message) {}
        @Override
        public void onPeerEvent(String endpoint, String message) {}

        /**
         * Returns null because a Default instance is a plain local object with no Binder behind
         * it, so it cannot be handed across processes.
         */
        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IZyreCallback
    {

        /**
         * Interface token that Proxy writes first and that enforceInterface checks in onTransact.
         * It is also the key for attachInterface and queryLocalInterface, so both processes must
         * use the same string.
         */
        private static final String DESCRIPTOR = "com.zaldedor.common.IZyreCallback";

        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, so onPeerExit is code 1 and onStatus
         * is code 9. Proxy and Stub share these constants, and if one side's value changed without
         * the other, calls would be dispatched to the wrong method.
         */
        static final int TRANSACTION_onPeerExit = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onShout = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPeerJoin = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onWhisper = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onPeerEnter = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onPeerEvent = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onPeerLeave = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onStatus = IBinder.FIRST_CALL_TRANSACTION + 8;

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on the same
            // Binder returns it. This lets asInterface skip the Proxy for callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.zaldedor.common.IZyreCallback interface,
         * generating a proxy if needed.
         */
        public static IZyreCallback asInterface(IBinder obj)
        {
            // A null binder gives a null interface, not a Proxy that wraps nothing.
            if ((obj == null))
                return null;

            // Non-null only when the Binder object lives in this process and was attached under
            // the same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IZyreCallback)))
                return ((IZyreCallback) iin);

            // A remote Binder gets a new Proxy on every call; nothing is cached here.
            return new IZyreCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Returns the fallback that Proxy uses when transact returns false. It is read from
         * Proxy's public static field, so every Proxy shares it.
         */
        public static IZyreCallback getDefaultImpl() {
            return IZyreCallback.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            String descriptor = DESCRIPTOR;

            switch (code)
            {
                // Answers the standard interface query by writing the descriptor into the reply,
                // so a caller can check which interface this Binder serves.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onPeerExit: {
                    // enforceInterface reads the token Proxy wrote first and throws
                    // SecurityException if it does not match, so it has to run before any argument
                    // is read.
                    data.enforceInterface(descriptor);
                    // Java evaluates arguments left to right, so the first readString gives the
                    // endpoint and the second the event. This matches the order in which Proxy
                    // wrote them.
                    this.onPeerExit(data.readString(), data.readString());
                    return true;
                }
                case TRANSACTION_onShout: {
                    data.enforceInterface(descriptor);
                    // Three readString calls in a row, matching the endpoint, name, message order
                    // written by Proxy.onShout.
                    this.onShout(data.readString(), data.readString(), data.readString());
                    return true;
                }
                case TRANSACTION_onPeerJoin: {
                    data.enforceInterface(descriptor);
                    this.onPeerJoin(data.readString(), data.readString());
                    return true;
                }
                case TRANSACTION_onWhisper: {
                    data.enforceInterface(descriptor);
                    this.onWhisper(data.readString(), data.readString(), data.readString());
                    return true;
                }
                case TRANSACTION_onPeerEnter: {
                    data.enforceInterface(descriptor);
                    this.onPeerEnter(data.readString(), data.readString(), data.readString());
                    return true;
                }
                case TRANSACTION_onPeerEvent: {
                    data.enforceInterface(descriptor);
                    this.onPeerEvent(data.readString(), data.readString());
                    return true;
                }
                case TRANSACTION_onPeerLeave: {
                    data.enforceInterface(descriptor);
                    this.onPeerLeave(data.readString(), data.readString());
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(descriptor);
                    ZmqError error;
                    // The leading int is the null marker Proxy wrote. Nonzero means a ZmqError
                    // parcelable follows; 0 means the sender passed null.
                    if ((0 != data.readInt())) {
                        error = ZmqError.CREATOR.createFromParcel(data);
                    } else {
                        error = null;
                    }
                    this.onError(error);
                    return true;
                }
                case TRANSACTION_onStatus: {
                    data.enforceInterface(descriptor);
                    this.onStatus(data.readInt());
                    return true;
                }
            }

            // Codes not handled above go to Binder's own handling, which returns false for codes
            // it does not know. Proxy treats a false result as its cue to try the default
            // implementation.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.zaldedor.common.IZyreCallback
        {
            /**
             * Remote Binder that every call is sent through; asBinder returns it so the interface
             * can be passed on.
             */
            private IBinder mRemote;

            /**
             * Public and static, so one fallback implementation serves every Proxy instance;
             * getDefaultImpl reads it.
             */
            public static com.zaldedor.common.IZyreCallback sDefaultImpl;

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
            public void onStatus(int status) throws RemoteException {
                // Parcels come from a shared pool. The finally block recycles this one on every
                // path, including when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);

                    // FLAG_ONEWAY sends the call without waiting for the receiver. That is why the
                    // reply Parcel is null and why no exception thrown by the receiver's method
                    // comes back here.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onStatus, _data, null, IBinder.FLAG_ONEWAY);
                    // The call is repeated locally only when transact returns false and a fallback
                    // is registered. The return inside try still runs the finally block, so the
                    // Parcel is recycled.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onStatus(status);
                        return;
                    }
                } finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void onPeerEnter(String endpoint, String name, String headers) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    // The token has to come first and the strings in this order, because Stub
                    // reads them back by position.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    _data.writeString(name);
                    _data.writeString(headers);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPeerEnter, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPeerEnter(endpoint,name,headers);
                        return;
                    }
                } finally
                {
                    _data.recycle();
                }
            }

        @Override
            public void onPeerJoin(String endpoint, String group) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    // Same layout as onPeerExit and onPeerLeave: the token and then two strings,
                    // which Stub reads in the same order.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    _data.writeString(group);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPeerJoin, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPeerJoin(endpoint,group);
                        return;
                    }
                } finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void onPeerLeave(String endpoint, String name) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    _data.writeString(name);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPeerLeave, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPeerLeave(endpoint,name);
                        return;
                    }
                } finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void onPeerExit(String endpoint, String name) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    _data.writeString(name);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPeerExit, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPeerExit(endpoint,name);
                        return;
                    }
                } finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void onShout(String endpoint, String name, String message) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    // Writes three strings in the order that the onShout case of onTransact reads
                    // them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    _data.writeString(name);
                    _data.writeString(message);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_onShout, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onShout(endpoint,name,message);
                        return;
                    }
                } finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void onWhisper(String endpoint, String name, String message) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    _data.writeString(name);
                    _data.writeString(message);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_onWhisper, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onWhisper(endpoint,name,message);
                        return;
                    }
                } finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void onPeerEvent(String endpoint, String name) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    // Two strings after the token, matching the two readString calls in the
                    // onPeerEvent case.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    _data.writeString(name);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPeerEvent, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPeerEvent(endpoint,name);
                        return;
                    }
                } finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void onError(ZmqError error)
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes a 1 marker before the parcelable, or a 0 in its place for null. This
                    // is the format the onError case of onTransact expects.
                    if ((error != null)) {
                        _data.writeInt(1);
                        // Flags of 0 write the error as an ordinary argument, without
                        // PARCELABLE_WRITE_RETURN_VALUE.
                        error.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onError, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onError(error);
                        return;
                    }
                } catch (RemoteException e)
                {
                    // A RemoteException from transact is printed and dropped, since onError
                    // declares no checked exception; the caller sees a normal return.
                    e.printStackTrace();
                } finally
                {
                    _data.recycle();
                }
            }

        }
    }
}
