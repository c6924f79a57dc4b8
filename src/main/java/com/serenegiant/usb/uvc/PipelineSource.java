/*
 * Wraps a native frame source: the constructor creates the native object, queueFrame hands frames
 * to it, and setPipeline connects it to a downstream IPipeline. mNativePtr holds the native
 * handle; release destroys it and zeroes the field, which isRunning checks, and finalize calls
 * release. start and stop do nothing here.
 */
package com.serenegiant.usb.uvc;

import java.nio.ByteBuffer;

public class PipelineSource implements PipelineController {
	private static final String TAG = PipelineSource.class.getSimpleName();

	static {
		// Native libraries load when the class initializes, before any native method is called.
		NativeLibLoader.loadLibraries();
	}

	private final native long nativeCreate();
	private final native void nativeDestroy(final long id_native);
	private static final native int nativeQueueFrame(final long id_native,
		final ByteBuffer buf, final int width, final int height, final int rawFrameType, final long presentationTimeUs, final int meta, final int length);
	private final native int nativeSetPipeline(final long id_native, final IPipeline pipeline);

	protected long mNativePtr;

	public PipelineSource() {
		mNativePtr = nativeCreate();
	}

	@Override
	public void finalize() throws Throwable {
		try {
			release();
		} finally {
			super.finalize();
		}
	}

	public synchronized boolean isRunning() {
		return mNativePtr != 0L;
	}

	public void start() {
	}

	@Override
	public void stop() {
	}

	public synchronized void queueFrame(final ByteBuffer buf, final int width, final int height, final int rawFrameType, final long presentationTimeUs, final int meta, final int length) {
		final int result = nativeQueueFrame(mNativePtr, buf, width, height, rawFrameType, presentationTimeUs, meta, length);

		// Any nonzero native result becomes an IllegalStateException carrying that code.
		if (result != 0) {
			throw new IllegalStateException("failed to call nativeQueueFrame:err=" + result);
		}
	}

	@Override
	public synchronized void release() {
		stop();
		// Zeroing the handle makes repeat release calls, including the one from finalize, skip
		// nativeDestroy.
		if (mNativePtr != 0L) {
			nativeDestroy(mNativePtr);
			mNativePtr = 0L;
		}
	}

	@Override
	public synchronized void setPipeline(final IPipeline pipeline) {
		// Rejects the call once release has zeroed the handle.
		if (!isRunning()) {
			throw new IllegalStateException("already released");
		}
		nativeSetPipeline(mNativePtr, pipeline);
	}
}
