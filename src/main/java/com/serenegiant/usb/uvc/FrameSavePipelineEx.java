/*
 * Extends the raw frame writer to record one timestamp per frame in a separate file and to report
 * errors to the recording framework. createInstance builds the output records from the
 * RecordingInfo, and the private constructor opens the data file through the parent and then the
 * timestamp stream. Each frame writes its data and then one double, its time in seconds plus the
 * current PTS offset. The first error, or an output directory found too large by the check every
 * 1000 frames, sets hasError and ends all writing for this instance.
 */
package com.serenegiant.usb.uvc;

import android.content.Context;
import android.util.Log;

import com.zaldedor.exceptions.ExceedMaxFileSizeException;
import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.sensor.ISaver;
import com.zaldedor.sensor.RecordingHelper;
import com.zaldedor.sensor.RecordingInfo;
import com.zaldedor.timesync.ITimeSyncObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * フレームバッファの内容をそのまま書き出すだけのパイプライン
 * フレームバッファにタイムスタンプを付けない
 */
public class FrameSavePipelineEx extends FrameSavePipeline
	implements ITimeSyncObject, ISaver {
	private static final boolean DEBUG = false;
	private static final String TAG = FrameSavePipelineEx.class.getSimpleName();

	private final RecordingInfo mInfo;
	private final AtomicInteger cnt = new AtomicInteger(0);

	private DataOutputStream timestampOutput;
	/**
	 * Volatile, so values set from another thread are seen by the frame writer.
	 */
	private volatile double mPtsOffsetSecs, mPtsJitterSecs;
	private volatile Exception mLastException;
	private boolean hasError;

	/**
	 * ファクトリーメソッド
	 * @param context
	 * @param pixel_format
	 * @return
	 * @throws IOException
	 */
	public static FrameSavePipelineEx createInstance(
		final Context context, final RecordingInfo info, final int pixel_format, final int previous_queue_num)
			throws IOException {

		RecordingInfo.OutputRec output = info.createOutputRec(context);
		return new FrameSavePipelineEx(context, info, output, pixel_format, previous_queue_num);
	}

	private FrameSavePipelineEx(final Context context,
		final RecordingInfo info, final RecordingInfo.OutputRec output, final int pixel_format, final int previous_queue_num)
			throws IOException {

		super(context, output.dataFile, pixel_format, previous_queue_num);
		mInfo = info;
		synchronized (mSync) {
			timestampOutput = new DataOutputStream(
				RecordingInfo.openOutputStream(context, output.timeFile));
		}
	}

	/**
	 * ISaversからRecordingInfo取得
	 * @return
	 */
	@Override
	public RecordingInfo getInfo() {
		return mInfo;
	}

	@Override
	public double setPtsOffset(final double ptsOffsetSecs, final double ptsJitterSecs) {
		mPtsOffsetSecs = ptsOffsetSecs;
		mPtsJitterSecs = ptsJitterSecs;
		// Returns the offset just stored; the jitter is kept only for getPtsJitter().
		return mPtsOffsetSecs;
	}

	@Override
	public double getPtsOffset() {
		return mPtsOffsetSecs;
	}

	public double getPtsJitter() {
		return mPtsJitterSecs;
	}

	@Override
	public void stop() {
		// The parent stop clears the callback under mSync first, so no frame is mid-write when the
		// timestamp stream is detached. That stream is then flushed and closed outside the lock.
		super.stop();

		final DataOutputStream _timestampOutput;
		synchronized (mSync) {
			_timestampOutput = timestampOutput;
			timestampOutput = null;
			mLastException = null;
		}

		if (_timestampOutput != null) {
			try {
				try {
					_timestampOutput.flush();
				} finally {
					_timestampOutput.close();
				}
			} catch (final IOException e) {
				Log.w(TAG, e);
			}
		}
	}

	public Exception lastException() {
		return mLastException;
	}

	@Override
	public Exception resetLastException() {
		final Exception result = mLastException;
		mLastException = null;
		// Zeroing the counter makes the next frame run the size check again; hasError stays set.
		cnt.set(0);
		return result;
	}

	@Override
	protected void onFrame(final ByteBuffer frame, final int width, final int height,
		final long presentationTimeUs, final int pixelFormat, final int frameType) {

		// Reached under mSync through the parent's callback.
		if (hasError) return;
		if (timestampOutput != null) {
			try {
				super.onFrame(frame, width, height, presentationTimeUs, pixelFormat, frameType);
				// Written only after the frame data succeeds: 2,500,000 µs with an offset of 0.1
				// gives 2.6 seconds.
				timestampOutput.writeDouble(presentationTimeUs / 1000000.0 + getPtsOffset());
			} catch (final Exception e) {
				hasError = true;
				// An existing RecordingException is kept; any other earlier exception is replaced.
				if (!(mLastException instanceof RecordingException)) {
					mLastException = new RecordingException(e);
					Log.w(TAG, e);
				}
			}
			// 0, 1000, 2000...のときだけ
			try {
				// The size check also runs on a frame that just failed, and an I/O error from it
				// replaces mLastException whatever its type.
				if ((cnt.getAndIncrement() % 1000) == 0) {
					if (RecordingHelper.isLargeFile(mInfo.getOutputDir())) {
						hasError = true;
						if (!(mLastException instanceof ExceedMaxFileSizeException)) {
							mLastException = new ExceedMaxFileSizeException();
						}
					}
				}
			} catch (IOException e) {
				hasError = true;
				mLastException = e;
			}
		}
	}

}
