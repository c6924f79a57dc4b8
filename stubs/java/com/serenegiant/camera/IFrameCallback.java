/*
 * Stand-in for the camera library's frame callback (IFrameCallback), written from its callers
 * (FrameCallbackPipeline and its subclasses, PipelinedVideoEncoder, UVCPublisher): called from the
 * native pipeline thread with one frame. The buffer holds exactly the frame's bytes and is valid
 * only during the call.
 */
package com.serenegiant.camera;

import java.nio.ByteBuffer;

public interface IFrameCallback {
	/**
	 * rawFrameType is the frame's IUVCCamera.RAW_FRAME_* type, meta its MediaCodec buffer flags
	 * (BUFFER_FLAG_KEY_FRAME for a key frame).
	 */
	void onFrame(ByteBuffer frame, int width, int height, long presentationTimeUs, int rawFrameType, int meta);
}
