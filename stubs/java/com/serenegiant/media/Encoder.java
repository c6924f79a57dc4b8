/*
 * Stand-in for the media library's Encoder: one track encoder (MediaCodec) that feeds its output
 * into a recorder (RecordingEncoder2) as one track. Written from its callers (RecordingEncoder2,
 * EncoderListener, VideoEncoder, UVCSensor, PipelinedVideoEncoder, MicSensor).
 */
package com.serenegiant.media;

public interface Encoder {
	/** Creates and configures the codec; the listener's onPrepared follows. */
	public void prepare() throws Exception;

	/** Starts encoding; the recorder's onEncoderStarted follows. */
	public void start();

	/** Ends the input; once the codec has drained, the recorder's onEncoderStopped follows. */
	public void stop();

	public void release();

	/** Tells the encoder that new input is about to come. */
	public void frameAvailableSoon();
}
