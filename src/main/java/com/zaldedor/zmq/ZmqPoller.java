/*
 * Wraps a native poller that watches registered sockets and reports their events to one listener.
 * register hands the socket's handle to native code and records the socket in a LongSparseArray.
 * The static onEvent entry looks a raw handle up in that map and forwards the event to the
 * listener. start passes a timeout to native code; release stops polling, destroys the handle and
 * zeroes it.
 */
package com.zaldedor.zmq;

import android.util.Log;
import android.util.LongSparseArray;

import java.io.IOException;

public class ZmqPoller extends Zmq {

	private static final boolean DEBUG = false;
	private static final String TAG = ZmqPoller.class.getSimpleName();

	/**
	 * Bit flags for the events mask, combined with OR; for example ZMQ_POLLIN | ZMQ_POLLOUT is 3.
	 */
	public static final int ZMQ_POLLERR = 4;
	public static final int ZMQ_POLLIN = 1;
	public static final int ZMQ_POLLOUT = 2;
	public static final int ZMQ_POLLPRI = 8;

	public interface ZmqPollerEventListener {

		void onSocketEvent(ZmqSocket socket, int events);

	}

	private final int mMaxItemNum;
	private final ZmqPollerEventListener mListener;
	private final LongSparseArray<ZmqSocket> mSockets = new LongSparseArray<>();

	public ZmqPoller(final int maxItemCnt, final ZmqPollerEventListener listener)
		throws IOException {

		super();
		mMaxItemNum = maxItemCnt;
		mListener = listener;
		mNativePtr = nativePollerCreate(maxItemCnt);
		// A zero handle means native creation failed, and this is reported as IOException.
		if (mNativePtr == 0L)
			throw new IOException();
	}

	@SuppressWarnings("unused")
	protected static final void onEvent(final ZmqPoller poller, final long _socket, final int event) {
		if (poller != null) {
			poller.callOnEvent(_socket, event);
		}
	}

	protected void callOnEvent(final long _socket, final int event) {
		ZmqSocket socket = null;
		synchronized (mSockets) {
			// Reads the map under its lock, since register and unregister change it under the same
			// lock. The listener itself is called outside the lock.
			socket = mSockets.get(_socket);
		}
		if (socket != null) {
			try {
				// Listener exceptions are logged, so they never propagate out of onEvent.
				mListener.onSocketEvent(socket, event);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	public void register(final ZmqSocket socket, final int events) {

		// The count check runs before checkReleased. With a limit of 4, a fifth register throws
		// ArrayIndexOutOfBoundsException.
		if (mSockets.size() >= mMaxItemNum)
			throw new ArrayIndexOutOfBoundsException("too many sockets");

		checkReleased();
		final long _socket = socket.mNativePtr;
		if (_socket == 0L)
			throw new IllegalStateException("already released");
		nativePollerRegister(mNativePtr, _socket, events);
		synchronized (mSockets) {
			mSockets.append(socket.getNativeSocket(), socket);
		}
	}

	@Override
	public void release() {
		// Stops polling before destroying the handle. Zeroing the handle afterwards turns later
		// stop and release calls into no-ops.
		stop();
		if (mNativePtr != 0L) {
			try {
				nativePollerDestroy(mNativePtr);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			mNativePtr = 0L;
		}
		super.release();
	}

	public void start(final long timeout) {
		nativePollerStart(mNativePtr, timeout);
	}

	public void stop() {
		try {
			if (mNativePtr != 0L)
				nativePollerStop(mNativePtr);
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * unregister socket from poller
	 */
	public void unregister(final ZmqSocket socket) {
		final long _socket = socket.mNativePtr;
		// Sockets whose handle is already 0 are skipped entirely.
		if (_socket != 0L) {
			synchronized (mSockets) {
				mSockets.remove(socket.getNativeSocket());
			}
			nativePollerUnRegister(mNativePtr, _socket);
		}
	}
}
