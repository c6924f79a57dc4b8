/*
 * Encodes frames drawn onto a codec input Surface to H.264 with MediaCodec and hands each encoded
 * buffer to a PipelineSource. The caller runs prepare, takes getInputSurface, then calls
 * beginEncoding. An EncoderTask.VideoTask drains the codec and reports through codecCallback: its
 * format-change path stores the SPS/PPS parameter sets, and its frame path reshapes each buffer in
 * encodeFrame according to mode. An int state guarded by lock gates most steps, and stop, release
 * and callback errors lead back to releaseCodec.
 */
package com.serenegiant.usb.uvc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.media.CodecUtils;
import com.serenegiant.media.EncoderTask;
import com.serenegiant.media.VideoConfig;

import lib.common.utils.Bootstrap;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(18)
public class H264PipelineEncoder implements PipelineController {
    private static final String TAG = "e";

    static {
        Bootstrap.initialize();
    }

    private static final String MIME_TYPE = "video/avc";

    /**
     * Four-byte Annex B start code, written before the frame data when encodeFrame builds a new
     * buffer.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};

    @SuppressLint("InlinedApi")
    private final static int SYNC_FLAG = android.media.MediaCodec.BUFFER_FLAG_SYNC_FRAME;
    private final VideoConfig config;
    /**
     * Chooses how encodeFrame shapes output. 0 passes buffers unchanged. Any non-zero value
     * prepends parameter sets and a start code to key frames; bit 0b10 does that to every frame;
     * bit 0b100 adds a bare start code to the remaining frames.
     */
    private final int mode;
    private final EncoderListener listener;
    /**
     * Guards state, codec, inputSurface and encodeThread, and is notified on each state change.
     */
    private final Object lock = new Object();
    /**
     * Set by requestCodecConfig and cleared by the next encoded frame, so one request sends the
     * parameter sets once.
     */
    private AtomicBoolean configPending = new AtomicBoolean();
    /**
     * -1 after release, 0 after construction, 1 while prepare builds the codec, 2 once prepared or
     * after requestStop, 3 after beginEncoding.
     */
    private int state = -1;
    private PipelineSource pipelineSource = new PipelineSource();
    private MediaFormat outputFormat;
    /**
     * Duplicates of the format's csd-0 and csd-1 buffers; when only one exists it is kept in
     * spsBuffer.
     */
    private ByteBuffer spsBuffer;
    private ByteBuffer ppsBuffer;
    /**
     * Reused across frames and reallocated only when a combined frame needs more capacity.
     */
    private ByteBuffer outBuffer;
    /**
     * Sum of both parameter-set capacities. Zero means no config is known, which makes a non-zero
     * mode drop frames that need it.
     */
    private int configSize;
    private int width;
    private int height;
    private MediaCodec codec;
    private Surface inputSurface;
    private EncoderTask.VideoTask encodeThread;
    private final EncoderTask.Callback codecCallback = new EncoderTask.Callback() {
        @Override
        public void onStopped(final EncoderTask encoder) {
            // Codec and task are released before the listener hears of the stop; a listener
            // exception is ignored.
            releaseCodec();
            if (listener != null) {
                try {
                    listener.onStopped(H264PipelineEncoder.this);
                } catch (final Exception ignored) {
                }
            }
        }

        @Override
        public void onFormatChanged(final EncoderTask encoder, final MediaFormat format) {
            outputFormat = format;
            // Width and height from the output format are passed with every later frame queued to
            // the pipeline.
            width = format.getInteger("width");
            height = format.getInteger("height");
            // Refreshes the stored parameter sets so later key frames carry the values of this
            // format.
            handleCodecConfig(format);

            if (listener != null) {
                try {
                    listener.onFormatChanged(H264PipelineEncoder.this, format);
                } catch (final Exception ignored) {
                }
            }
        }

        @Override
        public void onError(final EncoderTask encoder, final Exception e) {
            // stop() runs on a new thread, so the task's callback returns without taking lock.
            stopAsync();
            Log.w(TAG, e);
        }

        @Override
        public void onFrameEncoded(final EncoderTask encoder,
                      final ByteBuffer byteBuffer, final MediaCodec.BufferInfo bufferInfo) {

            // Frames are dropped unless the source is running, state is 2 or 3, and the task
            // reports state 0.
            if (isEncoding()) {
                if (encoder.getState() == 0) {
                    // getAndSet clears the request atomically, so two frames cannot both send the
                    // config for one request.
                    if ((configSize > 0) && configPending.getAndSet(false)) {

                        // Sized to the full capacities, matching the clear() calls that expose
                        // each whole buffer. Example: a 20-byte SPS and an 8-byte PPS give a
                        // 28-byte buffer, flipped to limit 28.
                        final ByteBuffer configBuffer = java.nio.ByteBuffer.allocateDirect(configSize).order(ByteOrder.nativeOrder());
                        if (spsBuffer != null) {
                            ((Buffer) spsBuffer).clear();
                            configBuffer.put(spsBuffer);
                        }
                        if (ppsBuffer != null) {
                            ((Buffer) ppsBuffer).clear();
                            configBuffer.put(ppsBuffer);
                        }
                        ((Buffer) configBuffer).flip();
                        {
                            try {
                                // The parameter sets go out ahead of the frame, with its timestamp
                                // and flag value 0x2 instead of the codec's flags. If this fails,
                                // the frame itself is skipped too.
                                encodeFrame(configBuffer, configBuffer.limit(),
                                        width, height,
                                        bufferInfo.presentationTimeUs, 0x2 );
                            } catch (final Exception e) {
                                stopAsync();
                                Log.w(TAG, e);
                                return;
                            }
                        }
                    }

                    try {

                        encodeFrame(byteBuffer, bufferInfo.size,
                                width, height,
                                bufferInfo.presentationTimeUs, bufferInfo.flags);
                    } catch (final Exception e) {
                        stopAsync();
                        Log.w(TAG, e);
                    }
                }
            }
        }
    };

    public H264PipelineEncoder(final int mode, final EncoderListener listener, final VideoConfig config) {
        super();
        this.mode = mode;
        this.listener = listener;
        this.config = (config != null) ? config : new VideoConfig();
        setState(0);
    }

    /**
     * Builds and configures, but does not start, a Surface-input AVC encoder. Bitrate comes from
     * config.getBitrate for the given size, rate and bpp. KEY_REPEAT_PREVIOUS_FRAME_AFTER is set
     * only when Bootstrap.isKitKat() and repeatAfterUs is positive, so the -1 from the short
     * prepare leaves it out. Throws IOException when CodecUtils finds no encoder.
     */
    @SuppressLint("InlinedApi")
    private static MediaCodec createCodec(
            final VideoConfig config,
            final int width, final int height,
            final int frameRate, final float bpp, final int gopSize, final long repeatAfterUs
    ) throws IOException {
        if (CodecUtils.findEncoder(MIME_TYPE) == null) {
            throw new IOException("Unable to find an appropriate codec for " + MIME_TYPE);
        }
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.getBitrate(width, height, frameRate, bpp));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gopSize);
        if (Bootstrap.isKitKat() && (repeatAfterUs > 0)) {
            format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, repeatAfterUs);
        }

        final android.media.MediaCodec mediaCodec = android.media.MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(format, null , null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);

        return mediaCodec;
    }


    /**
     * Wakes any thread waiting on lock after each change.
     */
    private void setState(final int state) {
        synchronized (lock) {
            this.state = state;
            lock.notifyAll();
        }
    }

    /**
     * Exposes the first length bytes: clear, position(length), then flip leaves position 0 and
     * limit length. Example: length 1000 gives limit 1000, whatever the codec left in position and
     * limit.
     */
    private void prepareBuffer(final ByteBuffer buf, final int length) {
        ((Buffer) buf).clear();
        ((Buffer) buf).position(length);
        ((Buffer) buf).flip();
    }

    /**
     * Acts only in state 3: it moves back to state 2 and signals end of input so the codec can
     * drain. In any other state it does nothing.
     */
    private void requestStop() {
        synchronized (lock) {
            if (state == 3) {
                setState(2);
                signalEndOfStream();
            }
        }
    }

    /**
     * Detaches codec, surface and task under lock, then releases them outside it, with the task
     * released before the codec it drains. A second call finds null fields and does nothing.
     */
    private void releaseCodec() {
        MediaCodec oldCodec;
        EncoderTask oldThread;
        synchronized (lock) {
            oldCodec = codec;
            codec = null;
            inputSurface = null;

            oldThread = encodeThread;
            encodeThread = null;
        }

        if (oldThread != null) {
            oldThread.release();
        }

        if (oldCodec != null) {
            try {
                oldCodec.release();
            } catch (final Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * signalEndOfInputStream applies to Surface-input encoders, as built by createCodec; failures
     * are logged, not thrown.
     */
    private void signalEndOfStream() {
        synchronized (lock) {
            if (codec != null) {
                try {
                    codec.signalEndOfInputStream();
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    /**
     * Its callers are codecCallback methods, which therefore do not block on lock while stop runs.
     */
    private void stopAsync() {
        final Thread stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
        stopThread.start();
    }

    /**
     * Wakes the drain task if one exists, and any thread waiting on lock.
     */
    public void wakeEncoder() {
        synchronized (lock) {
            if (encodeThread != null) {
                encodeThread.signal();
            }
            lock.notifyAll();
        }
    }

    public void prepare(final int width, final int height, final int framerate, final float bpp, final int gopSize) throws IOException {
        prepare(width, height,
                framerate, bpp, gopSize, -1 );
    }

    /**
     * Legal only from state 0, and holds state 1 while building the codec. MediaCodec requires the
     * input surface to be created after configure and before start. Success ends in state 2. An
     * IllegalStateException or IOException releases partial resources, restores state 0 and is
     * rethrown.
     */
    public void prepare(final int width, final int height,
                       final int framerate, final float bpp, final int gopSize, final long repeatAfterUs) throws IOException {

        synchronized (lock) {
            if (state != 0) {
                throw new IllegalStateException();
            }
            setState(1);
            try {
                codec = createCodec(getConfig(), width, height, framerate, bpp, gopSize, repeatAfterUs);
                inputSurface = codec.createInputSurface();
                codec.start();
                encodeThread = new EncoderTask.VideoTask(codec, codecCallback, width, height);


                setState(2);
            } catch (final IllegalStateException e) {
                releaseCodec();
                setState(0);
                throw e;
            } catch (final IOException e) {
                releaseCodec();
                setState(0);
                throw e;
            }
        }
    }

    /**
     * Reads csd-0 and csd-1 when present and stores them only if at least one exists, so a format
     * without either keeps the earlier config.
     */
    public void handleCodecConfig(final MediaFormat format) {
        ByteBuffer b0 = null;
        if (format.containsKey("csd-0")) {
            b0 = format.getByteBuffer("csd-0");
        }
        ByteBuffer b1 = null;
        if (format.containsKey("csd-1")) {
            b1 = format.getByteBuffer("csd-1");
        }
        if ((b0 != null) || (b1 != null)) {
            setCodecConfig(b0, b1);
        }
    }

    /**
     * Queues one frame to the pipeline after reshaping it by mode. encodedFrameSize is rewritten
     * to include any prefix, and queueFrame receives that total.
     */
    protected void encodeFrame(final ByteBuffer bytes, int encodedFrameSize,
                               final int width, final int height, final long presentationTimeUs,
                               final int flags) {
        ByteBuffer buf = bytes;
        prepareBuffer(bytes, encodedFrameSize);


        if (mode != 0) {
            // key frames, or every frame when mode bit 0b10 is set, get the codec config prepended
            if (((flags & SYNC_FLAG) != 0) || ((mode & 0b10) == 0b10)) {
                // With no parameter sets, a key frame is dropped rather than sent bare; so is any
                // frame when bit 0b10 is set.
                if (configSize <= 0) {
                    return;
                }

                final int encoderConfigSize = configSize;

                // Example: config 28, frame 1000 and start code 4 give 1032 bytes; outBuffer is
                // reallocated only if its capacity is below that.
                encodedFrameSize = encoderConfigSize + encodedFrameSize + START_CODE.length;
                if ((outBuffer == null) || (outBuffer.capacity() < encodedFrameSize)) {
                    outBuffer = java.nio.ByteBuffer.allocateDirect(encodedFrameSize).order(java.nio.ByteOrder.nativeOrder());
                }
                buf = outBuffer;
                ((Buffer) buf).clear();
                if (spsBuffer != null) {
                    ((Buffer) spsBuffer).clear();
                    buf.put(spsBuffer);
                }
                if (ppsBuffer != null) {
                    ((Buffer) ppsBuffer).clear();
                    buf.put(ppsBuffer);
                }
                buf.put(START_CODE);
                // prepareBuffer limited bytes to the codec's frame, so exactly those bytes are
                // copied.
                buf.put(bytes);
                ((Buffer) buf).flip();
            } else if ((mode & 0b100) == 0b100) {
                // only a start code is prepended
                encodedFrameSize = START_CODE.length + encodedFrameSize;

                if ((outBuffer == null) || (outBuffer.capacity() < encodedFrameSize)) {
                    outBuffer = java.nio.ByteBuffer.allocateDirect(encodedFrameSize).order(java.nio.ByteOrder.nativeOrder());
                }
                buf = outBuffer;
                ((Buffer) buf).clear();
                buf.put(START_CODE);
                buf.put(bytes);
                ((Buffer) buf).flip();
            }
        }

        // The frame is queued only if encoding is still live. The check runs under lock, so
        // release cannot null pipelineSource between the check and the call.
        synchronized (lock) {
            if (isEncoding()) {
                pipelineSource.queueFrame(
                        buf,
                        width, height, 20, presentationTimeUs,
                        flags,
                        encodedFrameSize
                );
            }
        }
    }

    /**
     * When sps is null, pps takes the first slot. The duplicates share content with the format's
     * buffers but keep their own position and limit, which later clear() calls reset. configSize
     * uses capacities; for example, 20 and 8 give 28.
     */
    public void setCodecConfig(final ByteBuffer sps, final ByteBuffer pps) {
        ByteBuffer first;
        ByteBuffer second;
        if (sps == null) {
            first = pps;
            second = null;
        } else {
            first = sps;
            second = pps;
        }

        spsBuffer = first != null ? first.duplicate() : null;
        ppsBuffer = second != null ? second.duplicate() : null;
        configSize = (spsBuffer != null ? spsBuffer.capacity() : 0) + (ppsBuffer != null ? ppsBuffer.capacity() : 0);
    }

    public VideoConfig getConfig() {
        return config;
    }

    /**
     * Available only in state 2, between prepare and beginEncoding; any other state throws.
     */
    public Surface getInputSurface() {
        synchronized (lock) {
            switch (state) {
                case 2:
                    return inputSurface;
            }
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the last format reported by the codec, but only in state 3; otherwise null.
     */
    public MediaFormat getOutputFormat() {
        synchronized (lock) {
            switch (state) {
                case 3:
                    return outputFormat;
            }
            return null;
        }
    }

    /**
     * After release pipelineSource is null, so this is false from then on.
     */
    public boolean isEncoding() {
        synchronized (lock) {
            return ((pipelineSource != null) && pipelineSource.isRunning())
                    && ((state == 2) || (state == 3));
        }
    }

    /**
     * The parameter sets are sent before the next frame that reaches onFrameEncoded, provided a
     * config is known.
     */
    public void requestCodecConfig() {
        configPending.set(true);
    }

    /**
     * Releases everything when the object is collected.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Requires state 2. Moving to 3 enables getOutputFormat and lets requestStop act. Listener
     * exceptions are ignored.
     */
    public void beginEncoding() {
        synchronized (lock) {
            if (state != 2) {
                throw new IllegalStateException();
            }
        }
        setState(3);
        if (listener != null) {
            try {
                listener.onStarted(this);
            } catch (final Exception ignored) {
            }
        }
    }

    /**
     * Stops under lock, marks state -1 and detaches the source so isEncoding turns false. The
     * source and the codec are then released outside the lock.
     */
    @Override
    public void release() {
        PipelineSource oldPipe;

        synchronized (lock) {
            stop();
            state = -1;
            oldPipe = pipelineSource;
            pipelineSource = null;
        }

        if (oldPipe != null) {
            try {
                oldPipe.release();
            } catch (final Exception e) {
                Log.w(TAG, e);
            }
        }

        releaseCodec();
    }

    /**
     * Accepted only while isEncoding is true; otherwise it throws.
     */
    @Override
    public void setPipeline(final IPipeline pipeline) {
        synchronized (lock) {
            if (!isEncoding()) {
                throw new IllegalStateException("already released");
            }
            pipelineSource.setPipeline(pipeline);
        }
    }


    @Override
    public void stop() {
        // Only requests the stop; requestStop acts just in state 3.
        requestStop();
    }

    /**
     * Exceptions thrown by these callbacks are caught and ignored by the encoder.
     */
    public interface EncoderListener {

        void onStarted(H264PipelineEncoder encoder);

        void onFormatChanged(H264PipelineEncoder encoder, MediaFormat format);

        void onStopped(H264PipelineEncoder encoder);
    }
}
