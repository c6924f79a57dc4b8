/*
 * Stand-in for the media library's video decoder (VideoDecoder), written from its caller
 * (PreviewPipeline): decodes H.264 or VP8 frames with Android's MediaCodec onto a Surface. The
 * codec is made at the first frame, for that frame's type.
 */
package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {
	private static final String TAG = "VideoDecoder";
	private static final long TIMEOUT_US = 10000L;
	/** The size the codec is configured with; it takes the real one from the stream. */
	private static final int WIDTH = 1280, HEIGHT = 720;

	private final Surface surface;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private MediaCodec codec;

	private VideoDecoder(final Surface surface) {
		this.surface = surface;
	}

	public static VideoDecoder create(final Surface surface) {
		return new VideoDecoder(surface);
	}

	/** The MIME type of a frame type (IUVCCamera.RAW_FRAME_*), null for one it does not decode. */
	private static String mimeOf(final int type) {
		switch (type) {
		case 20: case 0x00030011: return MediaFormat.MIMETYPE_VIDEO_AVC;
		case 23: case 0x00040011: return MediaFormat.MIMETYPE_VIDEO_VP8;
		default: return null;
		}
	}

	/** Queues len bytes from offset and renders what the codec has decoded. */
	public synchronized void decode(final ByteBuffer buffer, final int offset, final int length,
		final long presentationTimeUs, final int type, final int flags) {

		try {
			if (codec == null) {
				final String mime = mimeOf(type);
				if (mime == null) return;
				codec = MediaCodec.createDecoderByType(mime);
				codec.configure(MediaFormat.createVideoFormat(mime, WIDTH, HEIGHT), surface, null, 0);
				codec.start();
			}
			final int in = codec.dequeueInputBuffer(TIMEOUT_US);
			if (in >= 0) {
				final ByteBuffer input = codec.getInputBuffer(in);
				final ByteBuffer src = buffer.duplicate();
				src.limit(offset + length).position(offset);
				input.clear();
				input.put(src);
				codec.queueInputBuffer(in, 0, length, presentationTimeUs, flags);
			}
			for (int out; (out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
				if (out >= 0) {
					codec.releaseOutputBuffer(out, true);
				}
			}
		} catch (final IOException | RuntimeException e) {
			Log.w(TAG, e);
			release();
		}
	}

	public synchronized void stop() {
		if (codec != null) {
			try {
				codec.stop();
			} catch (final RuntimeException e) {
				Log.w(TAG, e);
			}
			codec.release();
			codec = null;
		}
	}

	public synchronized void release() {
		stop();
	}
}
