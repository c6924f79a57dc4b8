/*
 * Stand-in for the media library's PCM-to-AAC track encoder (MicSensor names it c0): a data
 * callback that feeds the 16-bit mono 44.1 kHz PCM packets into Android's MediaCodec
 * (audio/mp4a-latm) and writes the encoded output into its recorder (a BaseEncoder) as one track.
 */
package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.zaldedor.sensor.OnDataCallback;

import java.nio.ByteBuffer;

public class c0 implements Encoder, OnDataCallback {
	private static final String TAG = "c0";
	private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 1;
	private static final int BIT_RATE = 64000;
	private static final long TIMEOUT_US = 10000L;

	private final RecordingEncoder2 recorder;
	private final EncoderListener listener;
	private MediaCodec codec;
	private volatile boolean running;
	private boolean endQueued, draining;
	private long lastPtsUs;

	public c0(final RecordingEncoder2 recorder, final EncoderListener listener) {
		this.recorder = recorder;
		this.listener = listener;
		((BaseEncoder)recorder).addEncoder(this);
	}

	@Override
	public void prepare() throws Exception {
		final MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNELS);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		codec = MediaCodec.createEncoderByType(MIME);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		if (listener != null) listener.onPrepared(this);
	}

	@Override
	public synchronized void start() {
		codec.start();
		running = true;
		draining = true;
		endQueued = false;
		recorder.onEncoderStarted(this);
		new Thread(this::drain, TAG).start();
		if (listener != null) listener.onStarted(this, null, 0, false);
	}

	/** Queues a PCM packet into the codec; dropped when no input buffer frees up in time. */
	@Override
	public synchronized void onData(final ByteBuffer buffer, final int size, final long presentationTimeUs) {
		if (!running || endQueued) return;
		lastPtsUs = presentationTimeUs;
		for (int offset = 0; offset < size; ) {
			final int index = codec.dequeueInputBuffer(TIMEOUT_US);
			if (index < 0) {
				Log.w(TAG, "no input buffer, packet dropped");
				return;
			}
			final ByteBuffer input = codec.getInputBuffer(index);
			input.clear();
			final int n = Math.min(size - offset, input.remaining());
			final ByteBuffer src = buffer.duplicate();
			src.position(offset).limit(offset + n);
			input.put(src);
			codec.queueInputBuffer(index, 0, n,
				presentationTimeUs + (offset / (2L * CHANNELS)) * 1000000L / SAMPLE_RATE, 0);
			offset += n;
		}
	}

	@Override
	public void frameAvailableSoon() {
	}

	/** Ends the input; the drain thread then finishes the track. */
	@Override
	public synchronized void stop() {
		if (!running || endQueued) return;
		endQueued = true;
		final int index = codec.dequeueInputBuffer(TIMEOUT_US);
		if (index >= 0) {
			codec.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		} else {
			running = false;
		}
	}

	@Override
	public void release() {
		stop();
		synchronized (this) {
			// a codec that never ran; a running one is released by the drain thread
			if (!draining && (codec != null)) {
				codec.release();
				codec = null;
			}
		}
		recorder.onEncoderReleased(this);
	}

	private void drain() {
		final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int track = -1;
		try {
			while (running) {
				final int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					track = recorder.addTrack(this, codec.getOutputFormat());
				} else if (index >= 0) {
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						info.size = 0;	// already in the output format
					}
					if ((info.size > 0) && (track >= 0)) {
						recorder.writeSampleData(track, codec.getOutputBuffer(index), info);
					}
					codec.releaseOutputBuffer(index, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
				}
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
			if (listener != null) listener.onError(e);
		}
		synchronized (this) {
			running = false;
			draining = false;
			try {
				codec.stop();
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			codec.release();
			codec = null;
		}
		recorder.onEncoderStopped(this);
		if (listener != null) listener.onStopped(this);
	}
}
