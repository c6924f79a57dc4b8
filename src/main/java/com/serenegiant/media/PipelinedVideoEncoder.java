/*
 * Feeds raw frames from a FrameCallbackPipeline into an AVC packet encoder. start() registers a
 * callback for this encoder's stream id and then starts the pipeline. The callback ignores frames
 * of other streams and hands each match to handleFrame, which encodes the whole buffer and then
 * calls frameAvailableSoon. stop() halts the pipeline and detaches the callback before the
 * superclass stops. release() does the same, then releases the pipeline and sets it to null, which
 * makes any later start() throw.
 */
package com.serenegiant.media;

import android.util.Log;

import com.serenegiant.camera.IFrameCallback;
import com.serenegiant.usb.uvc.FrameCallbackPipeline;
import com.serenegiant.usb.uvc.IPipeline;

import java.nio.ByteBuffer;

/**
 * 映像エンコーダー
 */
public class PipelinedVideoEncoder extends PacketEncoder {
	private static final String TAG = "k";

	private final int streamId;

	private FrameCallbackPipeline pipeline;
	private final IFrameCallback frameCallback = new IFrameCallback() {
		@Override
		public void onFrame(final ByteBuffer frame, final int width, final int height, final long ts,
				final int streamId, final int type) {
			
			// Several encoders can share one pipeline, so only frames tagged with this encoder's
			// stream id are encoded.
			if (PipelinedVideoEncoder.this.streamId == streamId) {
				PipelinedVideoEncoder.this.handleFrame(frame, width, height, ts, streamId, type);
			}
		}
	};

	public PipelinedVideoEncoder(final RecordingEncoder2 parent,
			final EncoderListener listener, final int streamId) {
		
		this(parent, listener, 2048, streamId, 16, 14);
	}

	public PipelinedVideoEncoder(final RecordingEncoder2 parent,
			final EncoderListener listener, final int format, final int streamId,
			final int width, final int height) {
		
		super("video/avc", parent, listener, format);
		this.streamId = streamId;
		this.pipeline = new FrameCallbackPipeline();
	}

	protected void handleFrame(final ByteBuffer frame, final int width, final int height,
			final long ts, final int streamId, final int type) {

		// Offset 0 and size limit() encode the whole filled region, whatever the buffer's current
		// position.
		encodeFrame(frame, 0, frame.limit(), ts, type);
		frameAvailableSoon();
	}

	@Override
	public boolean encodeFrame(final ByteBuffer buf, final int offset, final int size, final long presentationTimeUs, final int type) {
		// prepareInput is called on every frame, before the superclass encodes it.
		prepareInput();
		return super.encodeFrame(buf, offset, size, presentationTimeUs, type);
	}
	
	public IPipeline getPipeline() {
		return pipeline;
	}

	@Override
	public void release() {
		try {
			// A null pipeline marks this encoder as released, so a second release skips stop and
			// pipeline release; the finally block still runs super.release() every time.
			if (pipeline != null) {
				stop();
				pipeline.release();
				pipeline = null;
			}
		} finally {
			super.release();
		}
	}
	
 //================================================================================
	@Override
	public void start() {
		if (pipeline == null) {
			throw new IllegalStateException("already released");
		}
		super.start();
		// The callback is attached before pipeline.start(), so the pipeline runs only with a
		// receiver in place.
		pipeline.setFrameCallback(frameCallback, streamId);
		pipeline.start();
	}

	@Override
	public void stop() {
		try {
			if (pipeline != null) {
				if (pipeline.isRunning()) {
					pipeline.stop();
				}
				// Clearing the callback detaches this encoder. Exceptions here are only logged, so
				// super.stop() always runs.
				pipeline.setFrameCallback(null, 0);
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		super.stop();
	}

}
