/*
 * Writes raw camera frames of one chosen type straight into a container file through a Muxer, with
 * no codec in between. The track is added and the muxer started on the first matching frame, since
 * only then are width and height known, and every frame is written as a sample marked as a key
 * frame. start registers the internal callback with the base pipeline, stop halts delivery and
 * then the muxer, and release frees the muxer. Frames are written under mSync, which also guards
 * the muxer field.
 */
package com.serenegiant.usb.uvc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import lib.common.utils.Bootstrap;
import lib.base.utils.HexBytes;
import androidx.documentfile.provider.DocumentFile;

import com.serenegiant.camera.IFrameCallback;
import com.serenegiant.media.VideoConfig;
import com.serenegiant.media.VideoMuxer;
import com.serenegiant.media.Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class MP4FrameSavePipeline extends FrameCallbackPipeline {

	private static final String TAG = MP4FrameSavePipeline.class.getSimpleName();

	/**
	 * Track MIME used by the constructors that take no mime argument.
	 */
	public static final String MIME_VIDEO_RAW = "video/raw";
	public static final String MIME_AUDIO_RAW = "audio/raw";

	@SuppressLint("InlinedApi")
	private static final int BUFFER_FLAG_KEY_FRAME;

	static {
		Bootstrap.initialize();
		// The key-frame flag that onFrame ORs into every sample's flags.
		BUFFER_FLAG_KEY_FRAME = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
	}

	private final Muxer.MuxerFactory mMuxerFactory = new VideoMuxer.VideoMuxerFactory();
	private final String mMime;
	private final int mRawFrameType;
	private final int mTargetFps;

	private Muxer mMuxer;
	private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private int mTrackIndex = -1;

	/**
	 * Filters by raw type before taking mSync, so frames of other types take no lock.
	 */
	private final IFrameCallback mFrameCallback = new IFrameCallback() {

		@Override
		public void onFrame(ByteBuffer frame, int width, int height, long presentationTimeUs,
							int rawFrameType, int meta) {
			if (mRawFrameType == rawFrameType) {
				synchronized (mSync) {
					MP4FrameSavePipeline.this.onFrame(frame, width, height, presentationTimeUs, rawFrameType, meta);
				}
			}
		}
	};

	public MP4FrameSavePipeline(final Context context, final DocumentFile output,
		final int rawFrameType, final int targetFps) throws IOException {

		this(context, MIME_VIDEO_RAW, output, rawFrameType, targetFps, null);
	}

	public MP4FrameSavePipeline(final Context context, final String mime, final DocumentFile output,
			final int rawFrameType, final int targetFps, VideoConfig config) throws IOException {
		
		// A null config falls back to a default VideoConfig; the muxer is created here, so its
		// IOException fails construction.
		if (config == null) {
			config = new VideoConfig();
		}
		synchronized (mSync) {
			mMime = mime;
			mRawFrameType = rawFrameType;
			mTargetFps = targetFps;
			mMuxer = mMuxerFactory.createMuxer(context, config.getMuxerConfig(), output);
		}
	}

	public MP4FrameSavePipeline(final String path,
		final int rawFrameType, final int targetFps) throws IOException {

		this(MIME_VIDEO_RAW, path, rawFrameType, targetFps, null);
	}

	public MP4FrameSavePipeline(final String mime, final String path,
			final int rawFrameType, final int targetFps, VideoConfig config) throws IOException {

		// Creates the parent directories of path before the muxer opens the file; a path with no
		// parent skips this.
		final File dir = new File(path).getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		if (config == null) {
			config = new VideoConfig();
		}
		synchronized (mSync) {
			mMime = mime;
			mRawFrameType = rawFrameType;
			mTargetFps = targetFps;
			mMuxer = mMuxerFactory.createMuxer(config.getMuxerConfig(), path);
		}
	}

	/**
	 * Builds the track format from the frame size and target fps with a key-frame interval of 1
	 * second; MJPEG also gets codec-specific data in csd-0 and csd-1.
	 */
	private MediaFormat createFormat(final int width, final int height) {
		final MediaFormat format = MediaFormat.createVideoFormat(mMime, width, height);
		format.setInteger("color-format", 19);
		format.setInteger("frame-rate", mTargetFps);
		format.setInteger("i-frame-interval", 1);
		if (mRawFrameType == IUVCCamera.RAW_FRAME_MJPEG) {
			// codec specific data for MJPEG
			format.setByteBuffer("csd-0",
				HexBytes.toByteBuffer("038080801B000100048080800D6C11000000000A1CB4000A1CB4068080800102"));
			format.setByteBuffer("csd-1",
				HexBytes.toByteBuffer("038080801B000100048080800D6C11000000000A1CB4000A1CB4068080800102"));
		}
		return format;
	}

	protected void onFrame(final ByteBuffer buffer, final int width, final int height,
		final long presentationTimeUs, final int rawFrameType, final int meta) {

		// On the first frame, adds the track once and starts the muxer; a failure is logged and
		// the frame dropped, and the next frame retries start without adding a second track.
		final Muxer muxer = mMuxer;
		if (muxer != null) {
			if (!muxer.isStarted()) {
				try {
					final MediaFormat format = createFormat(width, height);
					if (mTrackIndex < 0) {
						mTrackIndex = mMuxer.addTrack(format);
					}
					mMuxer.start();
				} catch (final Exception e) {
					Log.w(TAG, e);
					return;
				}
			}
			if (mMuxer.isStarted() && mTrackIndex >= 0) {
				// The sample spans buffer bytes 0 to limit, and the meta flags are OR-ed with the
				// key-frame flag, so every frame is marked as a key frame.
				mBufferInfo.set(0, buffer.limit(), presentationTimeUs, meta | BUFFER_FLAG_KEY_FRAME);
				mMuxer.writeSampleData(mTrackIndex, buffer, mBufferInfo);
			}
		}
	}

	@Override
	public void release() {
		// A muxer release error is logged so super.release still runs, and the nulled field makes
		// onFrame stop writing.
		synchronized (mSync) {
			if (mMuxer != null) {
				try {
					mMuxer.release();
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
				mMuxer = null;
			}
			super.release();
		}
	}

	@Override
	public void setFrameCallback(final IFrameCallback callback, final int rawFrameType) {
		// Throws so the callback registered in start cannot be replaced.
		throw new RuntimeException("FrameSavePipeline#setFrameCallback can not call");
	}

	@Override
	public synchronized void start() {
		synchronized (mSync) {
			super.setFrameCallback(mFrameCallback, mRawFrameType);
			super.start();
		}
	}

	@Override
	public synchronized void stop() {
		// Delivery stops first; the muxer then stops under mSync, the lock frames are written
		// under, so a frame being written completes before it.
		super.stop();
		synchronized (mSync) {
			if (mMuxer != null && mMuxer.isStarted()) {
				mMuxer.stop();
			}
		}
	}
}
