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
import android.view.Surface;

public class h0 extends TrackEncoder implements SurfaceEncoder {
	private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;

	private int width, height, bitrate = -1, fps = 30, iFrameInterval = 10;

	public h0(final RecordingEncoder2 recorder, final EncoderListener listener) {
		super(recorder, listener);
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

	/** Ends the input; the drain then finishes the track. */
	@Override
	public synchronized void stop() {
		if (running) {
			codec.signalEndOfInputStream();
		}
	}
}
