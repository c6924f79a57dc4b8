/*
 * Stand-in for the media library's VideoMuxer and its factory: a Muxer over Android's MediaMuxer
 * writing MP4, opened on a file path or on a document (through its file descriptor).
 */
package com.serenegiant.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoMuxer implements Muxer {
	private static final String TAG = "VideoMuxer";

	private final MediaMuxer muxer;
	/** Kept open while the muxer writes into it; null for a path. */
	private final ParcelFileDescriptor pfd;
	private volatile boolean started;

	public VideoMuxer(final String path) throws IOException {
		pfd = null;
		muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	public VideoMuxer(final Context context, final DocumentFile output) throws IOException {
		pfd = context.getContentResolver().openFileDescriptor(output.getUri(), "rw");
		if (pfd == null) {
			throw new IOException("can't open " + output.getUri());
		}
		muxer = new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	@Override
	public int addTrack(final MediaFormat format) {
		return muxer.addTrack(format);
	}

	@Override
	public synchronized void start() {
		muxer.start();
		started = true;
	}

	@Override
	public synchronized void writeSampleData(final int trackIndex, final ByteBuffer buffer, final MediaCodec.BufferInfo bufferInfo) {
		if (started) {
			muxer.writeSampleData(trackIndex, buffer, bufferInfo);
		}
	}

	@Override
	public synchronized void stop() {
		if (started) {
			started = false;
			muxer.stop();
		}
	}

	@Override
	public synchronized void release() {
		try {
			stop();
		} finally {
			muxer.release();
			if (pfd != null) {
				try {
					pfd.close();
				} catch (final IOException e) {
					Log.w(TAG, e);
				}
			}
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	/** Opens VideoMuxers. */
	public static class VideoMuxerFactory implements MuxerFactory {
		@Override
		public Muxer createMuxer(final Context context, final MuxerConfig config, final DocumentFile output) throws IOException {
			return new VideoMuxer(context, output);
		}

		@Override
		public Muxer createMuxer(final MuxerConfig config, final String path) throws IOException {
			return new VideoMuxer(path);
		}
	}
}
