/*
 * Stand-in for the media library's Surface-input video encoder (UVCSensor names it h0), written from
 * its caller (UVCSensor, BaseEncoder.getInputSurface): an H.264 track of a recorder (a BaseEncoder)
 * fed through the input Surface of Android's MediaCodec (video/avc); its output goes into the
 * recorder as one track. Under Robolectric MediaCodec gives no input Surface.
 */
package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

public class h0 implements SurfaceEncoder {
	private static final String TAG = "h0";
	private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
	private static final long TIMEOUT_US = 10000L;

	private final RecordingEncoder2 recorder;
	private final EncoderListener listener;
	private int width, height, bitrate = -1, fps = 30, iFrameInterval = 10;
	private MediaCodec codec;
	private Surface surface;
	private volatile boolean running;

	public h0(final RecordingEncoder2 recorder, final EncoderListener listener) {
		this.recorder = recorder;
		this.listener = listener;
		((BaseEncoder)recorder).addEncoder(this);
	}

	@Override
	public void setVideoSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	/** bitrate -1: from the recorder's VideoConfig (bits per pixel) at this size and rate. */
	public void setVideoConfig(final int bitrate, final int fps, final int iFrameIntervalSecs) {
		this.bitrate = bitrate;
		this.fps = fps;
		this.iFrameInterval = iFrameIntervalSecs;
	}

	@Override
	public void prepare() throws Exception {
		final VideoConfig config = recorder.getConfig() != null ? recorder.getConfig() : VideoConfig.n;
		final MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate > 0 ? bitrate : config.getBitrate(width, height, fps, config.e()));
		format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
		codec = MediaCodec.createEncoderByType(MIME);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		surface = codec.createInputSurface();
		if (listener != null) listener.onPrepared(this);
	}

	@Override
	public Surface getSurface() {
		return surface;
	}

	@Override
	public synchronized void start() {
		codec.start();
		running = true;
		recorder.onEncoderStarted(this);
		new Thread(this::drain, TAG).start();
		if (listener != null) listener.onStarted(this, surface, 0, false);
	}

	@Override
	public void frameAvailableSoon() {
	}

	/** Ends the input; the drain thread then finishes the track. */
	@Override
	public synchronized void stop() {
		if (running) {
			codec.signalEndOfInputStream();
		}
	}

	@Override
	public void release() {
		stop();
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
					if (((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) && (info.size > 0) && (track >= 0)) {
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
			codec.stop();
			codec.release();
			surface.release();
		}
		recorder.onEncoderStopped(this);
		if (listener != null) listener.onStopped(this);
	}
}
