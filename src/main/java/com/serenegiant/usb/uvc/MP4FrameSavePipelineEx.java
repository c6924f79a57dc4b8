/*
 * Adds to the MP4 muxing pipeline a separate timestamp file holding one double per frame: its time
 * in seconds plus a PTS offset set through setPtsOffset. newInstance asks RecordingInfo for an
 * output record whose data file goes to the muxer and whose time file becomes timestampOutput.
 * Errors writing that file are kept for lastException while recording goes on, and stop closes it.
 */
package com.serenegiant.usb.uvc;

import android.content.Context;
import android.util.Log;

import com.zaldedor.sensor.ISaver;
import com.zaldedor.sensor.RecordingInfo;
import com.zaldedor.timesync.ITimeSyncObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MP4FrameSavePipelineEx extends MP4FrameSavePipeline implements ITimeSyncObject, ISaver {

	private static final String TAG = MP4FrameSavePipelineEx.class.getSimpleName();
	private static final boolean DEBUG = false;

	private long startTimeNs = -1;
	private int cnt = 0;

	private DataOutputStream timestampOutput;

	/**
	 * Creates the output record first, so the data and time files come from the same record.
	 */
	public static MP4FrameSavePipelineEx newInstance(Context context, RecordingInfo info,
												   int rawFrameType, int targetFps)
			throws IOException {
		RecordingInfo.OutputRec rec = info.createOutputRec(context);
		return new MP4FrameSavePipelineEx(context, info, rec, rawFrameType, targetFps);
	}

	/** mime=MIME_VIDEO_RAWとして */
	private MP4FrameSavePipelineEx(final Context context, RecordingInfo info, RecordingInfo.OutputRec rec,
								 final int rawFrameType, final int targetFps)
			throws IOException {

		super(context, rec.dataFile, rawFrameType, targetFps);
		mInfo = info;
		synchronized (mSync) {
			// Opened after the muxer, so a failure here throws from construction with the muxer
			// already created.
			timestampOutput = new DataOutputStream(RecordingInfo.openOutputStream(context, rec.timeFile));
		}
	}

	private final RecordingInfo mInfo;
	private volatile double mPtsOffsetSecs;
	private volatile double mPtsJitterSecs;

	@Override
	public RecordingInfo getInfo() {
		return mInfo;
	}

	@Override
	public double getPtsOffset() {
		return mPtsOffsetSecs;
	}

	public double getPtsJitter() {
		return mPtsJitterSecs;
	}

	private volatile Exception mLastException;

	public Exception lastException() {
		return mLastException;
	}

	@Override
	public Exception resetLastException() {

		// Returns the stored error and clears it, so each error is returned once.
		final Exception result = mLastException;
		mLastException = null;
		return result;
	}

	@Override
	protected void onFrame(final ByteBuffer buffer, final int width, final int height, final long presentationTimeUs, final int rawFrameType, final int meta) {
		// The callback already holds mSync, which stop takes after this: taking this here as well
		// would let the two wait for each other.
		synchronized (mSync) {
			super.onFrame(buffer, width, height, presentationTimeUs, rawFrameType, meta);
			if (timestampOutput != null) {
				try {
					// Written after the sample, one double per call, e.g. 1,000,000 µs with a 0.25
					// s offset gives 1.25.
					timestampOutput.writeDouble(presentationTimeUs / 1000000.0 + getPtsOffset());
				} catch (Exception e) {
					// The error is kept for lastException and logged, and the frame loop goes on.
					mLastException = e;
					Log.d(TAG, "onFrame", e);
				}
			}
		}
	}

	@Override
	public double setPtsOffset(double offset, double jitter) {
		mPtsOffsetSecs = offset;
		mPtsJitterSecs = jitter;
		return mPtsOffsetSecs;
	}


	@Override
	public void stop() {
		// super.stop is synchronized on this object too; the 30 ms wait gives up this monitor
		// while it waits.
		synchronized (MP4FrameSavePipelineEx.this) {
			super.stop();
			try {
				MP4FrameSavePipelineEx.this.wait(30);
			} catch (final InterruptedException e) {
			}
		}
		synchronized (mSync) {
			// Nulling the stream after close makes a second stop and later frames skip it.
			if (timestampOutput != null) {
				try {
					timestampOutput.close();
				} catch (final IOException e) {
					Log.w(TAG, e);
				}
				timestampOutput = null;
			}
			mLastException = null;
		}
	}

}
