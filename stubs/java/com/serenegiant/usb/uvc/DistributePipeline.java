/*
 * Stand-in for the camera library's fan-out stage (DistributePipeline), written from its callers
 * (UVCSensor): every frame pushed into it goes on to each stage added by addPipeline (or
 * setPipeline), while it runs. The native part is in stubs/native/uvc.
 */
package com.serenegiant.usb.uvc;

public class DistributePipeline extends IPipeline {

	/**
	 * The three numbers are the queue sizes of a buffered stage; frames pass straight through this
	 * one, so the stand-in does not use them.
	 */
	public DistributePipeline(final int previousQueueNum, final int queueNum, final int maxFrames) {
		super(300);
		mNativePtr = nativeCreate();
	}

	@Override
	public int getState() {
		return nativeGetState(mNativePtr);
	}

	@Override
	public synchronized void setPipeline(final IPipeline pipeline) {
		addPipeline(pipeline);
	}

	public synchronized void addPipeline(final IPipeline pipeline) {
		check(nativeAdd(mNativePtr, pipeline));
	}

	public synchronized void removePipeline(final IPipeline pipeline) {
		check(nativeRemove(mNativePtr, pipeline));
	}

	/** The number of stages frames go on to. */
	public int getCounts() {
		return nativeGetCounts(mNativePtr);
	}

	@Override
	public synchronized void start() {
		check(nativeStart(mNativePtr));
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

	private static void check(final int result) {
		if (result != 0) {
			throw new IllegalStateException("err=" + result);
		}
	}

	private native long nativeCreate();
	private static native void nativeDestroy(long id_native);
	private static native int nativeGetState(long id_native);
	private static native int nativeAdd(long id_native, IPipeline pipeline);
	private static native int nativeRemove(long id_native, IPipeline pipeline);
	private static native int nativeGetCounts(long id_native);
	private static native int nativeStart(long id_native);
	private static native int nativeStop(long id_native);
}
