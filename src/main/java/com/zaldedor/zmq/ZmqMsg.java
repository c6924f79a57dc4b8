/*
 * Wraps a native message handle held in mNativePtr. Each constructor fills it from a String, a
 * ByteBuffer or a byte array slice, some also tagging a group, and toBytes or toText copy the
 * payload back out. getSize, toBytes and release are synchronized. release closes the handle and
 * zeroes it, so later size reads return 0 without reaching native code.
 */
package com.zaldedor.zmq;

import android.util.Log;

import java.nio.ByteBuffer;

public class ZmqMsg extends Zmq {

	private static final String TAG = ZmqMsg.class.getSimpleName();
	
	public ZmqMsg() {
		super();
		mNativePtr = nativeMsgCreate();
	}

	public ZmqMsg(final String data) {
		super();
		// Encodes the string as UTF8 and sends the whole wrapped array, using its capacity as the
		// length.
		final ByteBuffer _data = ByteBuffer.wrap(data.getBytes(UTF8));
		mNativePtr = nativeMsgCreateData(_data, 0, _data.capacity());
	}

	@DraftAPI
	public ZmqMsg(final String data, final String group) {
		super();
		final ByteBuffer _data = ByteBuffer.wrap(data.getBytes(UTF8));
		mNativePtr = nativeMsgCreateData(_data, 0, _data.capacity());
		nativeMsgSetGroup(mNativePtr, group);
	}

	public ZmqMsg(final ByteBuffer data) {
		super();
		// Passes offset 0 and a size equal to the buffer's limit.
		mNativePtr = nativeMsgCreateData(data, 0, data.limit());
	}

	public ZmqMsg(final ByteBuffer data, final int _offset, final int _size) {
		super();
		final int _limit = data.limit();
		// Clamps the size to what remains after the offset. With limit 10, offset 4 and size 8,
		// 4+8 exceeds 10, so size becomes 6. An offset past the limit makes the size negative,
		// which throws.
		final int size = _offset + _size <= _limit ? _size : _limit - _offset;
        if (size < 0)
            throw new IllegalArgumentException();
		mNativePtr = nativeMsgCreateData(data, _offset, size);
	}

	@DraftAPI
	public ZmqMsg(final ByteBuffer data, final int _offset, final int _size, final String group) {
		super();
		final int _limit = data.limit();
		final int size = _offset + _size <= _limit ? _size : _limit - _offset;
        if (size < 0)
            throw new IllegalArgumentException();
		mNativePtr = nativeMsgCreateData(data, _offset, size);
		nativeMsgSetGroup(mNativePtr, group);
	}

	@DraftAPI
	public ZmqMsg(final ByteBuffer data, final String group) {
		super();
		mNativePtr = nativeMsgCreateData(data, 0, data.limit());
		nativeMsgSetGroup(mNativePtr, group);
	}

	public ZmqMsg(final byte[] data) {
		super();
		final ByteBuffer _data = ByteBuffer.wrap(data);
		final int size = data.length;
		mNativePtr = nativeMsgCreateData(_data, 0, size);
	}

	public ZmqMsg(final byte[] data, final int _offset, final int _size) {
		super();
		final ByteBuffer _data = ByteBuffer.wrap(data);
		final int _limit = data.length;
		// Applies the same clamp as the ByteBuffer slice constructor, but measured against the
		// array length.
		final int size = _offset + _size <= _limit ? _size : _limit - _offset;
        if (size < 0)
            throw new IllegalArgumentException();
		mNativePtr = nativeMsgCreateData(_data, _offset, size);
	}

	@DraftAPI
	public ZmqMsg(final byte[] data, final int _offset, final int _size, final String group) {
		super();
		final ByteBuffer _data = ByteBuffer.wrap(data);
		final int _limit = data.length;
		final int size = _offset + _size <= _limit ? _size : _limit - _offset;
        if (size < 0)
            throw new IllegalArgumentException();
		mNativePtr = nativeMsgCreateData(_data, _offset, size);
		nativeMsgSetGroup(mNativePtr, group);
	}

	@DraftAPI
	public ZmqMsg(final byte[] data, final String group) {
		super();
		final ByteBuffer _data = ByteBuffer.wrap(data);
		mNativePtr = nativeMsgCreateData(_data, 0, data.length);
		nativeMsgSetGroup(mNativePtr, group);
	}

	/**
	 * Fills the given buffer from the native message and returns that same buffer.
	 */
	protected ByteBuffer readInto(final ByteBuffer bytes, final int offset) {
		nativeMsgGet(mNativePtr, bytes, offset);
		return bytes;
	}

	@DraftAPI
	public void setGroup(final String group) {
		nativeMsgSetGroup(mNativePtr, group);
	}

	public synchronized byte[] toBytes() {
		// Reads the size first so the array matches the payload. An empty message, or any failure
		// during the copy, yields null rather than an empty array.
		final int size = (int)getSize();
		byte[] bytes = null;
		if (size > 0) {
			try {
				final byte[] buf = new byte[size];
				readInto(ByteBuffer.wrap(buf), size);
				bytes = buf;
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
		return bytes;
	}
	
	public String toText() {
		final byte[] bytes = toBytes();
		// Decodes as UTF8 to match the String constructors. A null from toBytes passes through as
		// null.
		return bytes != null ? new String(bytes, UTF8) : null;
	}

	public synchronized long getSize() {
		try {
			// A released message (handle 0) reports size 0. Native errors are logged and also
			// reported as 0.
			return mNativePtr != 0 ? nativeMsgGetSize(mNativePtr) : 0;
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		return 0;
	}

	@Override
	public synchronized void release() {
		// Zeroing the handle after closing makes repeated release calls skip the native close.
		if (mNativePtr != 0) {
			try {
				nativeMsgClose(mNativePtr);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			mNativePtr = 0;
		}
		super.release();
	}
}
