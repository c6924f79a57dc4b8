/*
 * Stand-in for the media library's track encoder that PipelinedVideoEncoder extends, written from
 * its callers (PipelinedVideoEncoder, UVCSensor, BaseEncoder): a video track whose frames arrive
 * already coded in its MIME type (H.264 access units, Annex-B, from the camera or from
 * H264PipelineEncoder), so they are written into the recorder as they are. The track is added at
 * the first key frame once the parameter sets (SPS/PPS) are known, from a codec-config frame or
 * from inside a key frame; frames before that are dropped.
 */
package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class PacketEncoder implements VideoEncoder {
	private final String mime;
	private final RecordingEncoder2 parent;
	private final EncoderListener listener;
	private final int format;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private int width, height;
	private ByteBuffer sps, pps;
	private int track = -1;
	private boolean running;

	/** format: the input's frame type, reported to the listener's onStarted. */
	public PacketEncoder(final String mime, final RecordingEncoder2 parent, final EncoderListener listener, final int format) {
		this.mime = mime;
		this.parent = parent;
		this.listener = listener;
		this.format = format;
		((BaseEncoder)parent).addEncoder(this);
	}

	@Override
	public synchronized void setVideoSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void prepare() {
		if (listener != null) listener.onPrepared(this);
	}

	@Override
	public void start() {
		synchronized (this) {
			running = true;
		}
		parent.onEncoderStarted(this);
		if (listener != null) listener.onStarted(this, null, format, false);
	}

	/** Nothing to prepare: frames are written as they come. */
	protected void prepareInput() {
	}

	@Override
	public void frameAvailableSoon() {
	}

	/** Writes size bytes from offset as one sample; false when it was dropped. */
	public synchronized boolean encodeFrame(final ByteBuffer buf, final int offset, final int size, final long presentationTimeUs, final int flags) {
		if (!running) return false;
		final boolean config = (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
		if ((track < 0) && (config || ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0))) {
			findParameterSets(buf, offset, size);
			if (!config && (sps != null) && (pps != null)) {
				final MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, width, height);
				mediaFormat.setByteBuffer("csd-0", sps);
				mediaFormat.setByteBuffer("csd-1", pps);
				track = parent.addTrack(this, mediaFormat);
			}
		}
		if ((track < 0) || config) return false;
		final ByteBuffer sample = buf.duplicate();
		sample.limit(offset + size).position(offset);
		info.set(offset, size, presentationTimeUs, flags);
		parent.writeSampleData(track, sample, info);
		return true;
	}

	/** Keeps the SPS (NAL type 7) and PPS (8) units of an Annex-B buffer, each with its start code. */
	private void findParameterSets(final ByteBuffer buf, final int offset, final int size) {
		final int end = offset + size;
		int start = -1;
		for (int i = offset; i <= end; i++) {
			final boolean startCode = (i + 3 <= end) && (buf.get(i) == 0) && (buf.get(i + 1) == 0) && (buf.get(i + 2) == 1);
			if (startCode || (i == end)) {
				if (start >= 0) {
					final int type = buf.get(start + 3) & 0x1f;
					final int last = (startCode && (i > start + 3) && (buf.get(i - 1) == 0)) ? i - 1 : i;
					if ((type == 7) || (type == 8)) {
						final ByteBuffer unit = ByteBuffer.allocate(last - start + 1);
						unit.put((byte)0);
						for (int j = start; j < last; j++) unit.put(buf.get(j));
						unit.flip();
						if (type == 7) sps = unit; else pps = unit;
					}
				}
				start = i;
				i += 2;
			}
		}
	}

	@Override
	public void stop() {
		synchronized (this) {
			if (!running) return;
			running = false;
		}
		parent.onEncoderStopped(this);
		if (listener != null) listener.onStopped(this);
	}

	@Override
	public void release() {
		stop();
		parent.onEncoderReleased(this);
	}
}
