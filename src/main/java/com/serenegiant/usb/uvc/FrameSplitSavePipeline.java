/*
 * Records raw frames of one chosen type into a data file and a parallel file of per-frame times in
 * seconds, and moves to a new pair of files once the bytes written pass a split size. Frames
 * arrive on the camera thread through mFrameCallback, are copied into pooled FrameBuffer objects
 * and offered to mQueue. A separate OutputTask thread polls the queue, writes each frame's bytes
 * and its offset-adjusted time, and then recycles the buffer. For H.264 and VP8 a split waits for
 * a key frame. start must run before frames flow, since it creates the writer thread and registers
 * the callback; stop cancels that thread, and only release clears the queue.
 */
package com.serenegiant.usb.uvc;

import android.content.Context;
import android.media.MediaCodec;
import android.util.Log;

import lib.common.utils.Clock;

import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.sensor.ISaver;
import com.zaldedor.sensor.RecordingInfo;
import com.zaldedor.timesync.ITimeSyncObject;
import com.serenegiant.camera.IFrameCallback;
import com.serenegiant.media.BufferPool;
import com.serenegiant.media.FrameBuffer;
import com.serenegiant.media.RecyclePool;
import com.serenegiant.media.Poolable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class FrameSplitSavePipeline extends FrameCallbackPipeline implements ITimeSyncObject, ISaver {
    
    private static final String TAG = FrameSplitSavePipeline.class.getSimpleName();
    /**
     * Chunk size in bytes for copying a frame from its ByteBuffer to the data stream; a 10000-byte
     * frame is written as 4096, 4096 and 1808 bytes.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Initial and maximum buffer counts for the BufferPool built when the constructor gets no
     * queue.
     */
    private static final int INI_POOL_NUM = 4;
    private static final int MAX_POOL_NUM = 1000;
    /**
     * Longest gap between split-size checks, 3 seconds in nanoseconds, for when fewer than 200
     * frames arrive in that time.
     */
    private static final long MAX_CHECK_INTERVALS_NS = 3000000000L;
    private static final boolean DEBUG = false;
    private final byte[] mBuffer = new byte[BUFFER_SIZE];
    private final RecyclePool mQueue;

    private final int mRawFrameType;
    private final long mSplitSize;
    private final RecordingInfo mInfo;

    private OutputTask mOutputTask;
    private volatile boolean mIsRunning;
    private volatile boolean mRequestStop;
    private boolean mReleased;

    private final WeakReference<Context> mWeakContext;

    /**
     * Set by setPtsOffset and read on the writer thread, so the fields are volatile; the offset in
     * seconds is added to every frame time written.
     */
    private volatile double mPtsOffsetSecs;
    private volatile double mPtsJitterSecs;

    protected Context getContext() {
        return mWeakContext.get();
    }

    @Override
    public RecordingInfo getInfo() {
        return mInfo;
    }

    public double getPtsJitter() {
        return mPtsJitterSecs;
    }

    @Override
    public double getPtsOffset() {
        return mPtsOffsetSecs;
    }

    private volatile Exception mLastException;

    /**
     * A null queue gets a new pool of 4 to 1000 buffers, and a splitSize of zero or less falls
     * back to 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    public FrameSplitSavePipeline(Context context, RecyclePool queue, RecordingInfo info, int rawFrameType, long splitSize, int ptsToPlay) {
        super(ptsToPlay);
        mInfo = info;
        synchronized (mSync) {
            mWeakContext = new WeakReference<>(context);
            mQueue = queue != null ? queue : new BufferPool(INI_POOL_NUM, MAX_POOL_NUM);
            mSplitSize = splitSize > 0 ? splitSize : 50 * 1024 * 1024;
            mRawFrameType = rawFrameType;
        }
    }



    @Override
    public boolean isRunning() {
        // True only while the writer is active and the base pipeline also runs; the writer thread
        // clears mIsRunning itself when it ends on its own.
        return mIsRunning && super.isRunning();
    }

    protected void onFrame(final ByteBuffer buffer, final int width, final int height, final long presentationTimeUs,
                           final int rawFrameType, final int meta) {
        // Copies the frame, its time and meta into a pooled buffer and queues it for OutputTask;
        // if obtain returns null or anything that is not a FrameBuffer, the frame is dropped.
        final Poolable frame = mQueue.obtain();
        if (frame instanceof FrameBuffer) {
            ((FrameBuffer)frame).set(buffer, 0, buffer.capacity(), presentationTimeUs, meta);
            mQueue.offer(frame);
        } 
    }
    
    @Override
    public void release() {
        // mReleased makes repeat calls skip stop and the queue clear, while super.release still
        // runs on each call.
        if (!mReleased) {
            mReleased = true;
            stop();
            mQueue.clear();
        }
        super.release();
    }

    public Exception lastException() {
        return mLastException;
    }

    @Override
    public Exception resetLastException() {
        final Exception result = mLastException;
        mLastException = null;
        cnt = 0;
        return result;
    }

    @Override
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        // Blocked so the internal callback cannot be replaced; start registers mFrameCallback
        // through super instead.
        throw new UnsupportedOperationException("can not call setFrameCallback");
    }

    @Override
    public double setPtsOffset(double offset, double jitter) {
        mPtsOffsetSecs = offset;
        mPtsJitterSecs = jitter;
        return mPtsOffsetSecs;
    }

    @Override
    public void start() {
        synchronized (mSync) {
            // Throws when released or already running, so each start has exactly one OutputTask;
            // the writer thread starts before the callback is registered, so frames from the first
            // callback already have a consumer.
            if (mReleased || mIsRunning) throw new IllegalStateException("already released or started");
            mIsRunning = true;
            mRequestStop = false;
            mOutputTask = new OutputTask();
            new Thread(mOutputTask, "OutputTask").start();
            super.setFrameCallback(mFrameCallback, mRawFrameType);
            super.start();
        }
    }
    
    @Override
    public void stop() {
        synchronized (mSync) {
            // Frame delivery stops first; the 30 ms wait on mSync gives up the lock meanwhile,
            // before the writer is flagged to stop.
            super.stop();
            try {
                mSync.wait(30);
            } catch (final InterruptedException e) {
            }
            if (mIsRunning) {
                mIsRunning = false;
                mRequestStop = true;
            }
            if (mOutputTask != null) {
                // mCancelled ends the writer loop on its next pass, and because it is set, run
                // leaves mIsRunning as stop set it.
                mOutputTask.mCancelled = true;
            }
            mOutputTask = null;
            mLastException = null;
        }
    }

    private final IFrameCallback mFrameCallback = new IFrameCallback() {

        @Override
        public void onFrame(ByteBuffer frame, int width, int height, long presentationTimeUs,
                            int rawFrameType, int meta) {
            // Drops frames of other raw types and any that arrive after stop has cleared
            // mIsRunning.
            if (mIsRunning && (mRawFrameType == rawFrameType)) {
                FrameSplitSavePipeline.this.onFrame(frame, width, height, presentationTimeUs, rawFrameType, meta);
            }
        }
    };

    private volatile int cnt;

    /**
     * Writer thread body; only this task opens, writes and closes outputStream and dataOutput.
     */
    private final class OutputTask implements Runnable {
        private final byte buffer[] = new byte[BUFFER_SIZE];
        private OutputStream outputStream;
        private DataOutputStream dataOutput;
        private volatile boolean mCancelled;

        /**
         * Flushes and closes each stream, logging a failure instead of throwing, and nulls the
         * field so later writes skip that stream.
         */
        private void closeStreams() {
            if (outputStream != null) {
                try
                {
                    try {
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
                outputStream = null;
            }
            if (dataOutput != null) {
                try
                {
                    try {
                        dataOutput.flush();
                    } finally {
                        dataOutput.close();
                    }
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
                dataOutput = null;
            }
        }

        /**
         * Copies the frame's remaining bytes in BUFFER_SIZE chunks, stopping early if mIsRunning
         * turns false, then writes one double: time in microseconds to seconds plus the offset,
         * e.g. 2,500,000 µs with a 0.1 s offset gives 2.6. Returns the FrameBuffer's size, which
         * feeds the split counter in run.
         */
        protected long writeFrame(final FrameBuffer frame) throws IOException {
            if (outputStream != null) {
                final ByteBuffer buf = frame.getBuffer();
                while (mIsRunning) {
                    final int bytes = Math.min(BUFFER_SIZE, buf.remaining());
                    if (bytes > 0) {
                        buf.get(buffer, 0, bytes);
                        outputStream.write(buffer, 0, bytes);
                    } else {
                        break;
                    }
                }
            }
            if (dataOutput != null) {
                dataOutput.writeDouble(frame.getPresentationTimeUs() / 1000000.0 + getPtsOffset());
            }
            return frame.getSize();
        }

        /**
         * Asks RecordingInfo for a new output record and opens its time and data files; an
         * IOException marks the pipeline stopped and is rethrown as a RecordingException, and a
         * lost Context throws too.
         */
        protected void openOutputs() throws RecordingException {
            try {
                final Context context = mWeakContext.get();
                if (context != null) {
                    RecordingInfo.OutputRec outputs = mInfo.createOutputRec(context);
                    dataOutput = new DataOutputStream(RecordingInfo.openOutputStream(context, outputs.timeFile));
                    outputStream = RecordingInfo.openOutputStream(context, outputs.dataFile);
                }  else {
                    throw new RecordingException("can't get context, already released?");
                }
            } catch (final IOException e) {
                mIsRunning = false;
                throw new RecordingException(e);
            }
        }

        /**
         * Closes any open pair before opening the next, so the first open in run and each split
         * take the same path.
         */
        protected void reopenOutputs() throws RecordingException {
            closeStreams();
            openOutputs();
        }

        @Override
        public void run() {
            if (getContext() != null) {
                try {
                    reopenOutputs();

                    // Only the H.264 and VP8 types wait for a key frame before a split; every
                    // other type can start a new file at any frame.
                    boolean isKeyFrameRequired = (mRawFrameType == IUVCCamera.RAW_FRAME_H264) ||
                            (mRawFrameType == IUVCCamera.RAW_FRAME_FRAME_H264) ||
                            (mRawFrameType == IUVCCamera.RAW_FRAME_VP8) ||
                            (mRawFrameType == IUVCCamera.RAW_FRAME_FRAME_VP8);

                    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    boolean split_pending = false;
                    long last_split_check = Clock.nanoTime();
                    int n = 0;
                    long written = 0;
                    // Runs until stop clears mIsRunning or cancels this task, or an error breaks
                    // out; the 10 ms poll timeout lets the loop see those flags while no frames
                    // arrive.
                    for (; mIsRunning && !mCancelled; ) {
                        Poolable o = null;
                        try {
                            o = mQueue.poll(10, TimeUnit.MILLISECONDS);
                        } catch (final InterruptedException e) {
                            mIsRunning = false;
                            break;
                        }
                        if (o instanceof FrameBuffer) {
                            final FrameBuffer buf = (FrameBuffer)o;

                            buf.fillBufferInfo(bufferInfo);

                            // A pending split takes effect on the first suitable frame: any frame
                            // for types with no key-frame need, otherwise one whose flags equal
                            // exactly the key-frame flag.
                            if (split_pending && (!isKeyFrameRequired || (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME))) {
                                // start the next files with this frame
                                try {
                                    reopenOutputs();
                                } catch (final RecordingException e) {
                                    // A failed reopen is kept for lastException and ends the loop;
                                    // the streams are closed after the loop.
                                    mLastException = e;
                                    break;
                                }
                                split_pending = false;
                                written = 0;
                            }
                            written += writeFrame(buf);
                            // Recycled only after writeFrame, which reads from the pooled buffer.
                            mQueue.recycle(o);

                            if (!split_pending) {

                                ++n;
                                // Checks the size every 200 frames or once more than 3 seconds
                                // have passed since the last check; at 30 fps the timer fires
                                // after about 90 frames, well before frame 200.
                                boolean now = (n % 200 == 0) || ((Clock.nanoTime() - last_split_check) > MAX_CHECK_INTERVALS_NS);
                                if (now) {
                                    last_split_check = Clock.nanoTime();
                                    // Once the size is reached, checks stop until the split
                                    // happens, and written restarts from zero in the new files.
                                    if (written >= mSplitSize) {
                                        split_pending = true;
                                    }
                                }
                            }
                        } else if (mRequestStop) {
                            mIsRunning = false;
                            break;
                        } else if (o != null) {
                            // Any queued object that is not a FrameBuffer is logged and stops the
                            // writer.
                            Log.w(TAG, "bug: unexpected buffer type," + o);
                            mIsRunning = false;
                            break;
                        }
                    } // end of for
                } catch (final IOException e) {
                    // A write failure is logged and kept for lastException; the streams are closed
                    // either way.
                    Log.w(TAG, e);
                    mLastException = e;
                }
                closeStreams();
            }
            // When the loop ended on its own rather than by cancel, mIsRunning is cleared so
            // isRunning reports false.
            if (!mCancelled) {
                mIsRunning = false;
            }
        }
    }

}
