/*
 * Stand-in for the media library's RecordingMuxer, the segmenting muxer MediaSaver's FileMuxer
 * extends: the tracks go into one output file (a Muxer from the factory, MP4 by default) per
 * segment of the RecordingInfo (name.ext, name_001.ext, ...). Past maxBytes the next sync point
 * (a video key frame, or any sample when there is no video track) starts a new segment. The
 * storage is checked once a second; when it is low, writing stops.
 */
package com.serenegiant.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.zaldedor.sensor.RecordingHelper;
import com.zaldedor.sensor.RecordingInfo;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RecordingMuxer implements Muxer {
	private static final String TAG = "RecordingMuxer";

	private final WeakReference<Context> contextRef;
	private final VideoConfig config;
	private final MuxerFactory factory;
	private final RecordingInfo info;
	private final long maxBytes;
	private final List<MediaFormat> formats = new ArrayList<>();
	private int videoTrack = -1;
	private Muxer current;
	private volatile boolean started;
	private boolean storageLow;
	private long segmentBytes;
	private long lastCheckNs;

	/**
	 * @param factory opens each segment; null for VideoMuxer's
	 * @param pool not needed: samples are written on the caller's thread
	 * @param maxBytes size of a segment
	 */
	public RecordingMuxer(final Context context, final VideoConfig config, final MuxerFactory factory,
		final RecyclePool pool, final RecordingInfo info, final long maxBytes) throws IOException {

		contextRef = new WeakReference<>(context);
		this.config = config;
		this.factory = factory != null ? factory : new VideoMuxer.VideoMuxerFactory();
		this.info = info;
		this.maxBytes = maxBytes;
	}

	protected Context getContext() {
		return contextRef.get();
	}

	@Override
	public synchronized int addTrack(final MediaFormat format) {
		if (started) throw new IllegalStateException("already started");
		formats.add(format);
		final String mime = format.getString(MediaFormat.KEY_MIME);
		if ((videoTrack < 0) && (mime != null) && mime.startsWith("video/")) {
			videoTrack = formats.size() - 1;
		}
		return formats.size() - 1;
	}

	@Override
	public synchronized void start() {
		if (!started) {
			try {
				current = startOutput(info.createOutputRec(getContext()));
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
			started = true;
		}
	}

	@Override
	public synchronized void writeSampleData(final int trackIndex, final ByteBuffer buffer, final MediaCodec.BufferInfo bufferInfo) {
		if (!started || storageLow || (current == null)) return;
		final long now = System.nanoTime();
		try {
			if ((lastCheckNs == 0) || (now - lastCheckNs >= 1000000000L)) {
				lastCheckNs = now;
				if (checkStorage()) {
					storageLow = true;
					closeOutput(current);
					current = null;
					return;
				}
			}
			if ((videoTrack < 0)
				|| ((trackIndex == videoTrack) && ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0))) {
				current = selectTrack(current, trackIndex);
			}
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
		writeFrame(current, trackIndex, buffer, bufferInfo);
	}

	/**
	 * The muxer that takes the next sample of trackIndex, called at sync points: once the current
	 * segment holds maxBytes, it is closed and the next one opened.
	 */
	protected Muxer selectTrack(final Muxer muxer, final int trackIndex) throws IOException {
		if (segmentBytes < maxBytes) {
			return muxer;
		}
		closeOutput(muxer);
		return startOutput(info.createOutputRec(getContext()));
	}

	/** Opens a segment's muxer with all tracks and starts it. */
	protected Muxer startOutput(final RecordingInfo.OutputRec rec) throws IOException {
		final Context context = getContext();
		if (context == null) throw new IOException("already released");
		final Muxer muxer = factory.createMuxer(context, config != null ? config.getMuxerConfig() : null, rec.dataFile);
		for (final MediaFormat format: formats) {
			muxer.addTrack(format);
		}
		muxer.start();
		segmentBytes = 0;
		return muxer;
	}

	protected void closeOutput(final Muxer muxer) throws IOException {
		muxer.release();
	}

	protected void writeFrame(final Muxer muxer, final int trackIndex, final ByteBuffer buffer, final MediaCodec.BufferInfo bufferInfo) {
		muxer.writeSampleData(trackIndex, buffer, bufferInfo);
		segmentBytes += bufferInfo.size;
	}

	/** True when the output's storage is low. */
	protected boolean checkStorage() {
		final Context context = getContext();
		DocumentFile dir = null;
		try {
			dir = info.getOutputDir();
		} catch (final IOException e) {
			Log.w(TAG, e);
		}
		return (context == null) || RecordingHelper.isStorageLow(RecordingHelper.getStorageInfo(context, dir));
	}

	@Override
	public synchronized void stop() {
		if (started) {
			started = false;
			if (current != null) {
				try {
					closeOutput(current);
				} catch (final IOException e) {
					Log.w(TAG, e);
				}
				current = null;
			}
		}
	}

	@Override
	public void release() {
		stop();
	}

	@Override
	public boolean isStarted() {
		return started;
	}
}
