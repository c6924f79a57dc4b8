/*
 * Stand-in for the camera library's pipeline stage base (IPipeline), written from its callers
 * (FrameCallbackPipeline, PreviewPipeline, FrameSplitSavePipeline, PipelinedVideoEncoder, UVCSensor):
 * the Java handle of one native stage. mNativePtr is the native object (0 once released); the
 * native state is 0 when released, 20 when ready and 40 (0x28) while running.
 */
package com.serenegiant.usb.uvc;

public abstract class IPipeline implements PipelineController {
	static {
		NativeLibLoader.loadLibraries();
	}

	protected long mNativePtr;

	/** kind: the stage kind number the subclasses pass; the stand-in does not use it. */
	protected IPipeline(final int kind) {
	}

	public abstract int getState();

	public abstract void start();

	public boolean isRunning() {
		return getState() == 40;
	}
}
