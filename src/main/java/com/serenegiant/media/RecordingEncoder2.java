/*
 * Contract for a recording encoder. prepare, start, stop and release drive it, and encoders
 * register tracks through addTrack, pass encoded samples to writeSampleData and report their own
 * start, stop and release back. EncoderListener receives prepared, started, stopped and error
 * callbacks.
 */
package com.serenegiant.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

public interface RecordingEncoder2 {
    void prepare();
    void start();
    void stop();
    void release();
    boolean isRecording();
    int getState();
    boolean isStarted();
    void writeSampleData(int trackIndex, ByteBuffer buffer, final MediaCodec.BufferInfo bufferInfo);
    boolean isEncoderFull(Encoder encoder);
    Encoder getVideoEncoder();
    Surface getInputSurface();
    VideoConfig getConfig();
    @Deprecated
    String getOutputPath();
    int addTrack(Encoder encoder, MediaFormat format);
    void onEncoderStarted(Encoder encoder);
    void onEncoderStopped(Encoder encoder);
    void onEncoderReleased(Encoder encoder);
    androidx.documentfile.provider.DocumentFile getOutputFile();

    public interface EncoderListener {
        public void onPrepared(RecordingEncoder2 encoder);
        public void onStarted(RecordingEncoder2 encoder);
        public void onStopped(RecordingEncoder2 encoder);
        public void onError(Exception e);
    }
}
