/*
 * Stand-in for the camera library's timestamp stage (PtsCalcPipeline), written from its caller
 * (UVCSensor): frames pass through it to the next stage; while enabled it gives each frame the
 * monotonic clock time (microseconds) at which it passes, instead of the camera's time. The native
 * part is in stubs/native/uvc.
 */
package com.serenegiant.usb.uvc;

public class PtsCalcPipeline extends IPipeline {

	public PtsCalcPipeline() {
		super(400);
		mNativePtr = nativeCreate();
	}

	public synchronized void setEnable(final boolean enable) {
		nativeSetEnable(mNativePtr, enable);
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	@Override
	public synchronized void setPipeline(final IPipeline pipeline) {
		if (nativeSetPipeline(mNativePtr, pipeline) != 0) {
			throw new IllegalStateException("already released");
		}
	}

	@Override
	public synchronized void start() {
		if (nativeStart(mNativePtr) != 0) {
			throw new IllegalStateException("already released");
		}
	}

	@Override
	public synchronized void stop() {
		nativeStop(mNativePtr);
	}

	@Override
	public synchronized void release() {
		nativeDestroy(mNativePtr);
		mNativePtr = 0;
	}

	private native long nativeCreate();
	private static native void nativeDestroy(long id_native);
	private static native int nativeGetState(long id_native);
	private static native int nativeSetEnable(long id_native, boolean enable);
	private static native int nativeSetPipeline(long id_native, IPipeline pipeline);
	private static native int nativeStart(long id_native);
	private static native int nativeStop(long id_native);
}
