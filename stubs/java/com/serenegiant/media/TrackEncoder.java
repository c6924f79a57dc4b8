/*
 * The part that the stand-in track encoders c0 (AAC) and h0 (H.264) share: it starts the
 * configured MediaCodec, drains its output through an EncoderTask into the recorder as one track,
 * and once the stream has ended stops and releases the codec and tells the recorder and listener.
 */
package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

abstract class TrackEncoder implements Encoder, EncoderTask.Callback {
	protected final RecordingEncoder2 recorder;
	protected final EncoderListener listener;
	protected MediaCodec codec;
	/** the codec's input Surface, for a Surface-input encoder */
	protected Surface surface;
	protected volatile boolean running;
	/** drains the started codec; null before start and once drained */
	protected EncoderTask task;
	private int track = -1;

	protected TrackEncoder(final RecordingEncoder2 recorder, final EncoderListener listener) {
		this.recorder = recorder;
		this.listener = listener;
		((BaseEncoder)recorder).addEncoder(this);
	}

	@Override
	public synchronized void start() {
		codec.start();
		running = true;
		recorder.onEncoderStarted(this);
		task = new EncoderTask(codec, this) {};
		if (listener != null) listener.onStarted(this, surface, 0, false);
	}

	@Override
	public void frameAvailableSoon() {
	}

	@Override
	public void release() {
		stop();
		synchronized (this) {
			// a codec that never ran; a started one is released once drained
			if ((task == null) && (codec != null)) {
				codec.release();
				codec = null;
			}
		}
		recorder.onEncoderReleased(this);
	}

	@Override
	public void onFormatChanged(final EncoderTask encoder, final MediaFormat format) {
		track = recorder.addTrack(this, format);
	}

	@Override
	public void onFrameEncoded(final EncoderTask encoder, final ByteBuffer buffer, final MediaCodec.BufferInfo info) {
		if (track >= 0) {
			recorder.writeSampleData(track, buffer, info);
		}
	}

	@Override
	public void onError(final EncoderTask encoder, final Exception e) {
		Log.w(getClass().getSimpleName(), e);
		if (listener != null) listener.onError(e);
	}

	@Override
	public void onStopped(final EncoderTask encoder) {
		synchronized (this) {
			running = false;
			task = null;
			try {
				codec.stop();
			} catch (final Exception e) {
				Log.w(getClass().getSimpleName(), e);
			}
			codec.release();
			codec = null;
			if (surface != null) surface.release();
		}
		recorder.onEncoderStopped(this);
		if (listener != null) listener.onStopped(this);
	}
}
