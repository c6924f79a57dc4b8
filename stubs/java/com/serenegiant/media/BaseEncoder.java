/*
 * Stand-in for the media library's recorder base (BaseEncoder), written from its
 * callers (MediaSaver, BaseRecordingEncoder, FileRecorder, MicSensor, UVCSensor): a
 * RecordingEncoder2 that runs its track encoders (registered by addEncoder) and muxes their
 * output into one Muxer (set by setMuxer). The muxer starts once every encoder has added its
 * track; samples before that are dropped. stop() ends the encoders; when the last one has
 * drained, the muxer stops and the listener hears onStopped.
 */
package com.serenegiant.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import androidx.documentfile.provider.DocumentFile;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseEncoder implements RecordingEncoder2 {
	private static final String TAG = "BaseEncoder";

	public static final int STATE_INITIALIZED = 0;
	public static final int STATE_PREPARED = 1;
	public static final int STATE_STARTED = 2;
	public static final int STATE_STOPPING = 3;
	public static final int STATE_STOPPED = 4;
	public static final int STATE_RELEASED = 5;

	private volatile WeakReference<Context> contextRef;
	private final RecordingEncoder2.EncoderListener listener;
	private final VideoConfig config;
	private final List<Encoder> encoders = new CopyOnWriteArrayList<>();
	private Encoder videoEncoder, audioEncoder;
	private volatile Muxer muxer;
	private volatile int state = STATE_INITIALIZED;
	private int tracks, runningEncoders;

	/**
	 * @param muxerFactory not used here: the muxer comes from setMuxer (MediaSaver's FileMuxer
	 * opens its segments itself)
	 */
	public BaseEncoder(final Context context, final RecordingEncoder2.EncoderListener listener,
		final VideoConfig config, final Muxer.MuxerFactory muxerFactory) {

		contextRef = new WeakReference<>(context);
		this.listener = listener;
		this.config = config;
	}

	/** The context, null once released. */
	public Context getContext() {
		return contextRef.get();
	}

	protected void setMuxer(final Muxer muxer) {
		this.muxer = muxer;
	}

	protected Muxer getMuxer() {
		return muxer;
	}

	/** Registers a track encoder (its constructor calls this): one video and one other at most. */
	public synchronized void addEncoder(final Encoder encoder) {
		if (isEncoderFull(encoder)) {
			throw new IllegalStateException("encoder already added");
		}
		if (encoder instanceof VideoEncoder) {
			videoEncoder = encoder;
		} else {
			audioEncoder = encoder;
		}
		encoders.add(encoder);
	}

	@Override
	public synchronized boolean isEncoderFull(final Encoder encoder) {
		return (encoder instanceof VideoEncoder) ? videoEncoder != null : audioEncoder != null;
	}

	@Override
	public Encoder getVideoEncoder() {
		return videoEncoder;
	}

	@Override
	public Surface getInputSurface() {
		return (videoEncoder instanceof SurfaceEncoder) ? ((SurfaceEncoder)videoEncoder).getSurface() : null;
	}

	@Override
	public VideoConfig getConfig() {
		return config;
	}

	@Override
	public void prepare() {
		try {
			for (final Encoder encoder: encoders) {
				encoder.prepare();
			}
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
		state = STATE_PREPARED;
		if (listener != null) listener.onPrepared(this);
	}

	@Override
	public void start() {
		synchronized (this) {
			if (state != STATE_PREPARED) throw new IllegalStateException("not prepared");
			state = STATE_STARTED;
		}
		for (final Encoder encoder: encoders) {
			encoder.start();
		}
		if (listener != null) listener.onStarted(this);
	}

	@Override
	public void stop() {
		final boolean drained;
		synchronized (this) {
			if ((state != STATE_STARTED) && (state != STATE_PREPARED)) return;
			state = STATE_STOPPING;
			drained = runningEncoders <= 0;
		}
		if (drained) {
			finishStop();
		} else {
			// not under the lock: the encoders' threads call back into this recorder
			for (final Encoder encoder: encoders) {
				encoder.stop();
			}
		}
	}

	private void finishStop() {
		synchronized (this) {
			if (state == STATE_STOPPED || state == STATE_RELEASED) return;
			state = STATE_STOPPED;
			final Muxer m = muxer;
			if (m != null) {
				try {
					m.stop();
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
		if (listener != null) listener.onStopped(this);
	}

	@Override
	public void release() {
		stop();
		for (final Encoder encoder: encoders) {
			encoder.release();
		}
		encoders.clear();
		synchronized (this) {
			state = STATE_RELEASED;
			if (muxer != null) {
				muxer.release();
				muxer = null;
			}
			contextRef = new WeakReference<>(null);
		}
	}

	@Override
	public boolean isRecording() {
		final Muxer m = muxer;
		return (state == STATE_STARTED) && (m != null) && m.isStarted();
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public boolean isStarted() {
		return state == STATE_STARTED;
	}

	@Override
	public synchronized int addTrack(final Encoder encoder, final MediaFormat format) {
		final Muxer m = muxer;
		if (m == null) throw new IllegalStateException("no muxer");
		final int result = m.addTrack(format);
		if (++tracks >= encoders.size()) {
			m.start();
		}
		return result;
	}

	@Override
	public void writeSampleData(final int trackIndex, final ByteBuffer buffer, final MediaCodec.BufferInfo bufferInfo) {
		final Muxer m = muxer;
		if ((m != null) && m.isStarted()) {
			m.writeSampleData(trackIndex, buffer, bufferInfo);
		}
	}

	@Override
	public synchronized void onEncoderStarted(final Encoder encoder) {
		runningEncoders++;
	}

	@Override
	public void onEncoderStopped(final Encoder encoder) {
		final boolean drained;
		synchronized (this) {
			drained = (--runningEncoders <= 0) && ((state == STATE_STARTED) || (state == STATE_STOPPING));
		}
		if (drained) finishStop();
	}

	@Override
	public void onEncoderReleased(final Encoder encoder) {
		encoders.remove(encoder);
	}

	/** Tells the listener of an error. */
	protected void callOnError(final Exception e) {
		if (listener != null) {
			try {
				listener.onError(e);
			} catch (final Exception e1) {
				Log.w(TAG, e1);
			}
		}
	}

	/** True once the output cannot take more (subclasses tell why). */
	protected boolean isFinished() {
		return false;
	}

	@Override
	public String getOutputPath() {
		return null;
	}

	@Override
	public DocumentFile getOutputFile() {
		return null;
	}
}
