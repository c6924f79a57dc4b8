/*
 * Stand-in for the media library's codec drain task (EncoderTask), written from its callers
 * (H264PipelineEncoder, and the track encoders c0 and h0 through TrackEncoder): a thread that
 * takes the output of a started MediaCodec encoder and hands it to the callback (format change,
 * each encoded frame), until the end of stream, release() or an error. getState() is 0 while it
 * drains, 1 once it is ending.
 */
package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public abstract class EncoderTask implements Runnable {
	private static final long TIMEOUT_US = 10000L;

	public interface Callback {
		void onStopped(EncoderTask encoder);
		void onFormatChanged(EncoderTask encoder, MediaFormat format);
		void onError(EncoderTask encoder, Exception e);
		void onFrameEncoded(EncoderTask encoder, ByteBuffer buffer, MediaCodec.BufferInfo info);
	}

	private final MediaCodec codec;
	private final Callback callback;
	private final Object sync = new Object();
	private volatile int state;

	protected EncoderTask(final MediaCodec codec, final Callback callback) {
		this.codec = codec;
		this.callback = callback;
		new Thread(this, getClass().getSimpleName()).start();
	}

	public int getState() {
		return state;
	}

	/** Wakes the thread to look for output now. */
	public void signal() {
		synchronized (sync) {
			sync.notifyAll();
		}
	}

	/** Ends the thread; the callback's onStopped follows. */
	public void release() {
		state = 1;
		signal();
	}

	@Override
	public void run() {
		final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		try {
			while (state == 0) {
				final int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					callback.onFormatChanged(this, codec.getOutputFormat());
				} else if (index >= 0) {
					// codec config also comes with the output format (csd-0/csd-1)
					if ((info.size > 0) && ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)) {
						callback.onFrameEncoded(this, codec.getOutputBuffer(index), info);
					}
					codec.releaseOutputBuffer(index, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
				} else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
					synchronized (sync) {
						if (state == 0) sync.wait(10);
					}
				}
			}
		} catch (final Exception e) {
			if (state == 0) callback.onError(this, e);	// not the codec released under a released task
		}
		state = 1;
		callback.onStopped(this);
	}

	/** The task of a video encoder of width x height. */
	public static class VideoTask extends EncoderTask {
		public VideoTask(final MediaCodec codec, final Callback callback, final int width, final int height) {
			super(codec, callback);
		}
	}
}
