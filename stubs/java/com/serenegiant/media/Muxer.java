/*
 * Stand-in for the media library's Muxer: the muxer interface the recorders write encoded tracks
 * into, with the factory that opens one on a file (MediaSaver, MP4FrameSavePipeline, UVCSensor).
 */
package com.serenegiant.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface Muxer {
	/** Adds a track before start(); returns its index. */
	public int addTrack(MediaFormat format);

	public void start();

	/** bufferInfo times are in microseconds. */
	public void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);

	public void stop();

	public void release();

	public boolean isStarted();

	/** Opens a muxer on an output. */
	public interface MuxerFactory {
		public Muxer createMuxer(Context context, MuxerConfig config, DocumentFile output) throws IOException;

		public Muxer createMuxer(MuxerConfig config, String path) throws IOException;
	}

	/** Settings a factory gets (VideoConfig.getMuxerConfig()); the MP4 muxer here needs none. */
	public static class MuxerConfig {
	}
}
