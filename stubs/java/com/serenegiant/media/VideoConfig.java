/*
 * Stand-in for the media library's VideoConfig, written from its callers (MySensorService,
 * AppConst, UVCSensor, H264PipelineEncoder, MP4FrameSavePipeline): video encoder parameters. n is the shared default
 * instance, m the largest bits-per-pixel the app offers; an instance holds a frame rate (a(int),
 * g()) and bits per pixel (a(float), e()), and getBitrate turns them into bits per second.
 */
package com.serenegiant.media;

public class VideoConfig {
	/** Shared default configuration. */
	public static final VideoConfig n = new VideoConfig();
	/** Largest bits per pixel. */
	public static float m = 0.5f;

	private int frameRate = 30;
	private float bpp = 0.15f;

	/** Sets the frame rate. */
	public VideoConfig a(final int frameRate) {
		this.frameRate = frameRate;
		return this;
	}

	/** Sets the bits per pixel. */
	public VideoConfig a(final float bpp) {
		this.bpp = bpp;
		return this;
	}

	/** Sets the longest recording in milliseconds, -1 for no limit; not kept, as nothing in the app reads it back. */
	public VideoConfig c(final long maxDurationMs) {
		return this;
	}

	/** Selects Android's MediaMuxer for the encoded output; not kept, as nothing in the app reads it back. */
	public VideoConfig a(final boolean useMediaMuxer) {
		return this;
	}

	/** The frame rate. */
	public int g() {
		return frameRate;
	}

	/** The bits per pixel. */
	public float e() {
		return bpp;
	}

	/** Settings of the muxer the recording is written with. */
	public Muxer.MuxerConfig getMuxerConfig() {
		return new Muxer.MuxerConfig();
	}

	/** Bits per second for width x height at frameRate frames per second and bpp bits per pixel. */
	public int getBitrate(final int width, final int height, final int frameRate, final float bpp) {
		return (int)(bpp * frameRate * width * height);
	}
}
