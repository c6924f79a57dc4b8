/*
 * Sends encoder output through a FileMuxer that passes frames on to the RecordingMuxer. For each
 * frame it also writes the time in seconds plus the owner's offset as a double to the time file of
 * the current output record, and it retimes the video track from a PtsGenerator. MediaSaver
 * installs the muxer at construction and feeds it frame rates as tracks are added. Write and
 * storage errors come back from the muxer through lastException and callOnError. The file and path
 * getters throw, and the storage check uses the RecordingInfo's output directory.
 */
package com.serenegiant.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.zaldedor.exceptions.StorageFullException;
import com.zaldedor.sensor.ISaver;
import com.zaldedor.sensor.RecordingHelper;
import com.zaldedor.sensor.RecordingInfo;
import com.zaldedor.timesync.ITimeSyncObject;

import lib.common.utils.DocumentUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaSaver extends BaseEncoder implements ITimeSyncObject, ISaver {

    private static final String TAG = FileRecorder.class.getSimpleName();

    private final RecordingInfo info;
    private volatile double ptsOffset;
    private volatile Exception lastException;

    private int frameRate;

    public MediaSaver(final Context context, final RecordingEncoder2.EncoderListener listener,
                      final VideoConfig config, final Muxer.MuxerFactory muxerFactory,
                      final RecordingInfo info, final RecyclePool pool,
                      final long firstPreviewTicks, final int previewRate) throws IOException {
    	super(context, listener, config, muxerFactory);
    	// The preview rate serves as the frame rate until a video format supplies KEY_FRAME_RATE.
    	this.frameRate = previewRate;
        this.info = info;

        openOutput(context, pool, info, firstPreviewTicks);
    }

    private void openOutput(final Context context, final RecyclePool pool, final RecordingInfo info, final long firstPreviewTicks) throws IOException {
        // A null pool selects the RecordingMuxer constructor without a pool. Both pass the first
        // preview ticks as the start time.
        if (pool == null) {
            setMuxer(new FileMuxer(this, context, info, firstPreviewTicks));
        } else {
            setMuxer(new FileMuxer(this, context, pool, info, firstPreviewTicks));
        }
    }

    @Override
    public synchronized int addTrack(Encoder encoder, MediaFormat format) {
        int result = super.addTrack(encoder, format);
        Muxer muxer = getMuxer();
        // A video track hands its frame rate to the FileMuxer, which builds a generator for any
        // rate above 0 and drops it for 0 or less.
        if (encoder instanceof VideoEncoder) {
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE))
                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);

            if (muxer instanceof FileMuxer) {
                ((FileMuxer)muxer).setFrameRate(frameRate);
            }
        } else {
            // A non-video track passes rate 0, which removes the muxer's clock, unless a video track
            // was added before it and is still retimed.
            if ((muxer instanceof FileMuxer) && (((FileMuxer)muxer).videoTrackIndex < 0)) {
                ((FileMuxer)muxer).setFrameRate(0);
            }
        }

        return result;
    }

    @Override
    public androidx.documentfile.provider.DocumentFile getOutputFile() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public RecordingInfo getInfo() {
        return info;
    }

    @Override
    public String getOutputPath() {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getPtsOffset() {
        return ptsOffset;
    }

    @Override
    public boolean isFinished() {
        final Context context = getContext();
        // With no context, the saver is taken as released and reports finished.
        if (context == null) {
            return true;
        }

        // Finished when storage under the output directory is low. If reading the space throws,
        // the error is only logged and the saver also reports finished.
        try {
            return RecordingHelper.isStorageLow(DocumentUtils.getStorageSpace(context, info.getOutputDir()));
        } catch (final Exception e) {
            Log.w(TAG, e);
        }

        return true;
    }

    @Override
    public Exception resetLastException() {
        Exception result = lastException;
        lastException = null;
        return result;
    }

    @Override
    public double setPtsOffset(double offset, double pts) {
        ptsOffset = offset;
        return ptsOffset;
    }

    private static class FileMuxer extends RecordingMuxer {

        private static final String TAG = "v$a";
        /**
         * The owning saver, used for its offset and to record and report errors.
         */
        private final MediaSaver owner;
        private DataOutputStream output;

        /**
         * -1 means no video track. addTrack sets it, stop clears it, and only frames on this track
         * are retimed.
         */
        private int videoTrackIndex = -1;
        private PtsGenerator clock;

        public FileMuxer(final MediaSaver owner, final Context context, final RecordingInfo info, final long startMs) throws IOException {
            super(context, null, null,  null, info, startMs);
            this.owner = owner;
        }

        public FileMuxer(final MediaSaver owner, final Context context, final RecyclePool pool, final RecordingInfo info, final long startMs) throws IOException {
            super(context, null, null, pool, info, startMs);
            this.owner = owner;
        }

        @Override
        protected Muxer startOutput(RecordingInfo.OutputRec rec) throws IOException {
            synchronized (this) {
                // The time file is opened under the lock before the base starts output, so frames
                // written after that get their times recorded.
                output = new DataOutputStream(RecordingInfo.openOutputStream(getContext(), rec.timeFile));
            }

            return super.startOutput(rec);
        }

        @Override
        protected Muxer selectTrack(final Muxer muxer, final int trackIndex) throws IOException {
            // this should be same as regular method
            return super.selectTrack(muxer, trackIndex);
        }

        /**
         * A rate above 0 replaces any earlier generator with a new one. Otherwise the generator is
         * removed and frames keep their encoder times.
         */
        public void setFrameRate(int frameRate) {
            if (frameRate > 0)
                clock = new PtsGenerator(1000000L, frameRate);
            else
                clock = null;
        }

        @Override
        protected void closeOutput(Muxer muxer) throws IOException {
            // Close runs even if flush fails. An IOException from either is only logged, and the
            // stream is cleared before the base closes its own output.
            synchronized (this) {
                if (output != null) {
                    try {
                        try {
                            output.flush();
                        } finally {
                            output.close();
                        }
                    } catch (IOException e) {
                        Log.w(TAG, e);
                    }
                    output = null;
                }
            }

            super.closeOutput(muxer);
        }

        @Override
        protected void writeFrame(Muxer muxer, int trackIndex, ByteBuffer buffer, final MediaCodec.BufferInfo bufferInfo) {
            // Frames of every track write a time, not only video, and the time is taken before
            // retiming. For example, 1,000,000 us with an offset of 0.5 writes 1.5.
            final double timestamp = ((double)bufferInfo.presentationTimeUs) / (1000L * 1000L) + owner.getPtsOffset();

            synchronized (this) {
                if (output != null) {
                    try {
                        output.writeDouble(timestamp);
                    } catch (Exception e) {
                        owner.lastException = e;
                        owner.callOnError(e);
                    }
                }
            }

            if (videoTrackIndex == trackIndex) {
                // The generator is copied to a local so that a concurrent setFrameRate cannot null
                // it between the check and the call.
                final PtsGenerator frameClock = clock;
                if (frameClock != null)
                    bufferInfo.presentationTimeUs = frameClock.nextTimestamp();
            }

            super.writeFrame(muxer, trackIndex, buffer, bufferInfo);
        }

        @Override
        protected boolean checkStorage() {
            // A true result from the base is treated as full storage. A StorageFullException is
            // stored and reported, but not again while that error is still stored, that is, until
            // resetLastException clears it.
            boolean result = super.checkStorage();

            if (result && !(owner.lastException instanceof StorageFullException)) {
                owner.lastException = new StorageFullException();
                owner.callOnError(owner.lastException);
            }

            return result;
        }

        @Override
        public int addTrack(MediaFormat format) {
            int result = super.addTrack(format);

            // A MIME starting with video/, such as video/avc, marks the new track for retiming;
            // audio/mp4a-latm does not.
            if (format.containsKey(MediaFormat.KEY_MIME) && format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                videoTrackIndex = result;
            }

            return result;
        }

        @Override
        public void stop() {
            synchronized (this) {
                // The monitor is reentrant, so the inner block takes the same lock. The index is
                // cleared first, and the lock is held through the base stop as well.
                synchronized (this) {
                    videoTrackIndex = -1;
                }

                super.stop();
            }
        }
    }
}
