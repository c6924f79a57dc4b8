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

public class c0 extends TrackEncoder implements OnDataCallback {
	private static final String TAG = "c0";
	private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 1;
	private static final int BIT_RATE = 64000;
	private static final long TIMEOUT_US = 10000L;

	private boolean endQueued;
	private long lastPtsUs;

	public c0(final RecordingEncoder2 recorder, final EncoderListener listener) {
		super(recorder, listener);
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
		endQueued = false;
		super.start();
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

	/** Ends the input; the drain then finishes the track. */
	@Override
	public synchronized void stop() {
		if (!running || endQueued) return;
		endQueued = true;
		final int index = codec.dequeueInputBuffer(TIMEOUT_US);
		if (index >= 0) {
			codec.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		} else {
			task.release();
		}
	}
}
