/*
 * Records samples through the base encoder and also writes each sample's time, in seconds plus a
 * shared offset, as a double to a side stream. For the video track, it replaces the presentation
 * time with one from a PtsGenerator built at that track's frame rate. addTrack sets up the
 * generator and the video index, writeSampleData reads both under the object lock, and stop closes
 * the stream and clears the index before the base stop.
 */
package com.serenegiant.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.zaldedor.sensor.ISaver;
import com.zaldedor.sensor.RecordingHelper;
import com.zaldedor.sensor.RecordingInfo;
import com.zaldedor.timesync.ITimeSyncObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileRecorder extends BaseRecordingEncoder implements ITimeSyncObject, ISaver {

    private static final String TAG = "u";

    // strategy related values
    private volatile double ptsOffset;
    private volatile Exception lastException;
    private RecordingInfo info;
    private DataOutputStream output;
    private PtsGenerator clock;
    private int videoTrackIndex;
    private int frameRate;

    @Override
    public synchronized int addTrack(Encoder encoder, MediaFormat format) {
        // The base assigns the index. For a video encoder the format's frame rate is used if
        // present; otherwise the last value held is kept, which is 0 at first.
        int result = super.addTrack(encoder, format);

        if (encoder instanceof VideoEncoder) {
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE))
                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);

            clock = new PtsGenerator(1000000L, frameRate);
            videoTrackIndex = result;
        } else if (clock == null) {
            // A non-video track clears the clock and index only while no video clock exists, so a
            // video track added earlier keeps its retiming.
            clock = null;
            videoTrackIndex = -1;
        }

        return result;
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
                output = null;
            }
            // A sample is retimed only when its index equals this field, so -1 ends retiming
            // before the base encoder shuts down.
            videoTrackIndex = -1;
        }

        super.stop();
    }

    @Override
    public RecordingInfo getInfo() {
        return info;
    }

    @Override
    public double getPtsOffset() {
        return ptsOffset;
    }

    @Override
    public boolean isFinished() {
        final Context context = getContext();
        if (context == null) {
            Log.w(TAG, "already released?");
            return true;
        }

        // Finished once the file counts as too large. Otherwise storage is checked on the file's
        // parent, or on the entry itself if it is a directory, and a null file passes null to
        // isStorageLow.
        androidx.documentfile.provider.DocumentFile outputFile = getOutputFile();
        if (RecordingHelper.isLargeFile(outputFile)) {
            return true;
        }

        // check storage status of the output location
        return RecordingHelper.isStorageLow(outputFile != null
                ? RecordingHelper.getStorageInfo(context, !outputFile.isDirectory() ? outputFile.getParentFile() : outputFile)
                : null);
    }

    @Override
    public Exception resetLastException() {
        // Returns the stored error and clears it, so a second call with no new error returns null.
        Exception result = lastException;
        lastException = null;
        return result;
    }

    @Override
    public double setPtsOffset(double offset, double pts) {
        ptsOffset = offset;
        return ptsOffset;
    }

    @Override
    public void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Seconds plus offset: 2,500,000 us with an offset of 0.25 gives 2.75. This is taken
        // before any retiming, so the side stream keeps the encoder's own time.
        double timestamp = ((double) info.presentationTimeUs) / (1000L * 1000L) + getPtsOffset();
        int videoTrack;
        PtsGenerator frameClock;

        // The write and the snapshot of index and generator share the lock with addTrack and stop.
        // A write failure is stored for resetLastException and reported through callOnError, and
        // the sample still goes to the base encoder.
        synchronized (this) {
            if (output != null) {
                try {
                    output.writeDouble(timestamp);
                } catch (Exception e) {
                    lastException = e;
                    callOnError(e);
                }
            }
            videoTrack = videoTrackIndex;
            frameClock = clock;
        }

        if ((videoTrack == trackIndex) && (frameClock != null)) {
            info.presentationTimeUs = frameClock.nextTimestamp();
        }

        super.writeSampleData(trackIndex, buffer, info);
    }
}
