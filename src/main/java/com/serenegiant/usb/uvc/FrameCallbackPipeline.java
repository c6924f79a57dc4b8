/*
 * Java wrapper around a native pipeline stage that passes frames to an IFrameCallback and can
 * forward them to a next IPipeline. Each constructor creates the native instance with default,
 * single or double queue limits and keeps its handle in mNativePtr. Start, stop, callback setting
 * and release all act on that handle, mostly under mSync. The native state value decides whether a
 * callback or a next stage may still be set.
 */
package com.serenegiant.usb.uvc;

import android.util.Log;

import com.serenegiant.camera.IFrameCallback;

public class FrameCallbackPipeline extends IPipeline {
	private static final String TAG = FrameCallbackPipeline.class.getSimpleName();

	/**
	 * Subclasses take this same lock, for example while writing frames, so handle changes here and
	 * their work never overlap.
	 */
	protected final Object mSync = new Object();

	public FrameCallbackPipeline() {
		super(200);
		synchronized (mSync) {
			mNativePtr = nativeCreateDefault();
		}
	}

	public FrameCallbackPipeline(final int previous_queue_num) {
		super(200);
		synchronized (mSync) {
			mNativePtr = nativeCreateSanitary(previous_queue_num);
		}
	}

	public FrameCallbackPipeline(final int previous_queue_num, final int queue_num) {
		super(200);
		synchronized (mSync) {
			mNativePtr = nativeCreate(previous_queue_num, queue_num);
		}
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	@Override
	public void release() {
		synchronized (mSync) {
			// The handle is zeroed after destruction, so later calls pass 0 to the native side.
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
	}

	public void setFrameCallback(final IFrameCallback callback, final int pixel_format) {
		synchronized (mSync) {
			// 10以下は停止/解放済み
			if (getState() <= 10) {
				throw new IllegalStateException("already released");
			}
			nativeSetFrameCallback(mNativePtr, callback, pixel_format);
		}
	}

	/**
	 * 後段の次のパイプラインを設定
	 * @param next
	 */
	@Override
	public void setPipeline(final IPipeline next) {
		// 20未満は初期化前または解放済み
		if (getState() < 20) {
			// Linking a stage needs a state of at least 20, a stricter bound than the callback
			// check above.
			throw new IllegalStateException("already released");
		}
		nativeSetPipeline(mNativePtr, next);
	}

	@Override
	public void start() {
		synchronized (mSync) {
			// A nonzero native result fails start with an exception, whereas stop() below only
			// logs a nonzero result.
			final int result = nativeStart(mNativePtr);
			if (result != 0) {
				throw new IllegalStateException();
			}
		}
	}

	@Override
	public void stop() {
		synchronized (mSync) {
			final int result = nativeStop(mNativePtr);
			if (result != 0) {
				android.util.Log.w(TAG, "nativeStop returned " + result);
			}
		}
	}

	private final native long nativeCreateDefault();

	private final native long nativeCreateSanitary(final int max_num);

	private final native long nativeCreate(final int max_previous, final int max_output);

	private final native void nativeDestroy(final long id_native);

	private final native int nativeGetState(final long id_native);

	private final native int nativeSetPipeline(final long id_native, final IPipeline next);

	private static final native int nativeSetFrameCallback(final long id_native,
		final IFrameCallback callback, final int pixel_format);

	private static final native int nativeStart(final long id_native);

	private static final native int nativeStop(final long id_native);
}
