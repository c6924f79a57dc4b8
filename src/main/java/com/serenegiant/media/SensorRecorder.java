/*
 * Records sensor samples to a data file, and optionally to a timestamp file, on a background
 * thread. onData copies each sample into a pooled FrameBuffer and queues it while running and not
 * stopping. OutputTask polls the queue, writes and recycles each buffer, and reopens the files
 * once the bytes written pass maxBytes. stop() only raises stopping; the thread drains the queue
 * and then closes the streams. start() refuses while running or after release, and release() stops
 * the recorder and makes it unusable.
 */
package com.serenegiant.media;

import android.content.Context;
import android.util.Log;

import lib.common.utils.Clock;
import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.sensor.ISensorSaver;
import com.zaldedor.sensor.RecordingInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class SensorRecorder implements ISensorSaver {

	private static final String TAG = "h";
	
	private final RecordingInfo info;
	/**
	 * 録画データファイルサイズ上限
	 */
	private final long maxBytes;
	/** タイムスタンプを保存 */
	private final boolean writeTimestamps;
	private boolean released;
	private final WeakReference<Context> contextRef;
	private final RecyclePool bufferQueue;
	private volatile boolean running, stopping;
	private volatile double ptsOffset;
	private volatile Exception lastException;
	private OutputTask outputTask;

	public SensorRecorder(final Context context,
						  final RecordingInfo info,
						  final long maxMs, final boolean writeTimestamps) {

		this(context, new BufferPool(4, 1000), info, maxMs, writeTimestamps);
	}

	public SensorRecorder(final Context context,
						  final RecyclePool pool,
						  final RecordingInfo info,
						  final long maxMs, final boolean writeTimestamps) {

		contextRef = new WeakReference<>(context);
		// A null pool falls back to the same default pool the short constructor builds.
		this.bufferQueue = (pool != null ? pool : new BufferPool(4, 1000));
		this.info = info;
		// The maxMs argument is stored as the byte limit that triggers file rotation.
		this.maxBytes = maxMs;
		this.writeTimestamps = writeTimestamps;
	}

	protected Context getContext() {
		return contextRef.get();
	}

 //================================================================================
    /**
	 * ISensorSaver#onData
     * @param bytes
     * @param size
     * @param pts マイクロ秒
     */
    @Override
    public void onData(final ByteBuffer bytes, final int size, final long pts) {
		// Samples that arrive before start, while stopping, or after the thread ends are dropped.
		if (running && !stopping) {
			Poolable data = bufferQueue.obtain();
			// ここは実行時に型を識別しないと駄目
			if (data instanceof FrameBuffer) {
				final FrameBuffer buffer = (FrameBuffer) data;
				buffer.set(bytes, size, pts);
				bufferQueue.offer(data);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Releasing on collection stops recording if the owner never called release; the
			// released flag makes this a no-op after an explicit release.
			release();
		} finally {
			super.finalize();
		}
	}

 //================================================================================
	@Override
	public RecordingInfo getInfo() {
		return info;
	}

	@Override
    public double getPtsOffset() {
        return ptsOffset;
    }

    /**
	 * 最後に発生した例外を返す、なければnullを返す
	 * このメソッドを呼び出すとリセットされてnullになる
	 * @return
	 */
	@Override
	public Exception resetLastException() {
		final Exception result = lastException;
		lastException = null;
		return result;
	}

	@Override
	public void release() {
		// stop() runs first so the writer thread starts draining; released then blocks any later
		// start().
		if (!released) {
			stop();
			setState(10);
			released = true;
			setState(20);
		}
	}

	@Override
	public double setPtsOffset(final double ptsOffset, final double offset) {
		this.ptsOffset = ptsOffset;
		return this.ptsOffset;
	}

	@Override
	public synchronized void start() throws RecordingException {
		if (released || running) {
			throw new RecordingException("already released or started");
		}
		// running is set before the thread starts, so the loop in run() does not exit at once.
		running = true;
		stopping = false;
		setState(30);
		outputTask = new OutputTask();
		new Thread(outputTask, "OutputTask").start();
	}

	@Override
	public synchronized void stop() {
        // Stopping only sets a flag; the writer thread keeps writing queued buffers and exits once
        // the queue is empty.
        if (running && !stopping) {
			stopping = true;
			setState(50);
		}
		// Dropping this reference does not end the thread, which finishes on its own.
		outputTask = null;
		// Any pending error is cleared here, so resetLastException returns null unless the
		// draining thread records a new one.
		lastException = null;
	}

	/**
	 * 状態変更通知(何もしない)
	 */
	private void setState(final int state) {

	}

	/**
	 * データ保存用タスク
	 */
	private final class OutputTask implements Runnable {
		private DataOutputStream timestampStream;
		private OutputStream output;
		/**
		 * Scratch array for copying ByteBuffer contents to the stream, 2048 bytes at a time.
		 */
		private final byte[] buffer = new byte[2048];

		protected long writeBuffer(final FrameBuffer data) throws IOException {
			long size = 0;
			// データを書き込む
			if (output != null) {
				final ByteBuffer buf = data.getBuffer();
				// Copies the buffer in chunks; for example, 5000 bytes go out as 2048, 2048 and
				// 904. The loop stops early if running turns false, so the count can fall short of
				// the data.
				for (; running;) {
					final int reads = Math.min(buffer.length, buf.remaining());
					if (reads <= 0) break;
					buf.get(buffer, 0, reads);
					output.write(buffer, 0, reads);
					size += reads;
				}
			}
			// タイムスタンプを書き込む
			if (timestampStream != null) {
                // pts: マイクロ秒, オフセット: 秒
                timestampStream.writeDouble(data.getPresentationTimeUs() / 1000000.0 + getPtsOffset());
            }
			// Only data bytes count toward size; timestamp doubles do not.
			return size;
		}

		/**
		 * すべてのストリームを閉じる
		 */
		private void closeStreams() {
			// flush is attempted with close in finally, and failures are only logged. The fields
			// are nulled, so a repeated call does nothing.
			if (output != null) {
				try {
					try {
						output.flush();
					} finally {
						output.close();
					}
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
				output = null;
			}
			if (timestampStream != null) {
				try {
					try {
						timestampStream.flush();
					} finally {
						timestampStream.close();
					}
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
				timestampStream = null;
			}
		}

		/**
		 * ストリームを開く
		 */
		protected void openStreams() throws RecordingException {
			try {
				final Context context = getContext();
				if (context != null) {
					final RecordingInfo.OutputRec output = info.createOutputRec(context, writeTimestamps);
					// The timestamp stream opens only when timestamps were requested and the
					// output record supplies a time file.
					if (writeTimestamps && (output.timeFile != null)) {
						timestampStream = new DataOutputStream(RecordingInfo.openOutputStream(context, output.timeFile));
					}
					this.output = RecordingInfo.openOutputStream(context, output.dataFile);
				} else {
					throw new RecordingException("can't get context, already released?");
				}
			} catch (final IOException e) {
				// On an I/O failure, running is cleared so onData stops queueing samples.
				running = false;
				setState(20);
				throw new RecordingException(e);
			}
		}

		/**
		 * ストリームを開き直す
		 */
		protected void reopenStreams() throws RecordingException {
			closeStreams();
			openStreams();
		}

		@Override
		public void run() {
			setState(40);
			final Context context = getContext();
			if (context != null) {
				try {
					// On the first pass nothing is open, so this just opens fresh streams.
					reopenStreams();
					long startTime = Clock.nanoTime();
					// データを書き出す
					boolean doReset = false;
					long size = 0;
					int cnt = 0;
					for (; running;) {
						Poolable data;
						try {
							// The 10 ms timeout lets the loop recheck running and stopping even
							// when no data arrives.
							data = bufferQueue.poll(10, TimeUnit.MILLISECONDS);
						} catch (final InterruptedException e) {
							running = false;
							break;
						}
						if (data instanceof FrameBuffer) {
							// Rotation waits for the next buffer, so a new file is created only
							// when more data arrives.
							if (doReset) {
								try {
									reopenStreams();
									size = 0;
									doReset = false;
								} catch (final IOException e) {
									lastException = e;
									break;
								}
							}
							size += writeBuffer((FrameBuffer) data);
							// Reusableは使い終わったらbufferQueueへ戻す
							bufferQueue.recycle(data);
							// Size is checked every 200th frame, or once Clock.nanoTime() has moved
							// 5,000,000,000 past the last check.
							if (!doReset && (((++cnt % 200) == 0) || (Clock.nanoTime() - startTime > 5 * 1000 * 1000 * 1000L))) {
								// Restarting the timer here makes the time limit count from the
								// last check.
								startTime = Clock.nanoTime();
								// size counts bytes since the last open; for example, with
								// maxBytes 1,000,000 and 5,000-byte frames, the check at frame 200
								// sees 1,000,000 and flags a reset.
								if (size >= maxBytes) {
									doReset = true;
								}
							}
						} else if (stopping && bufferQueue.size() == 0) {
							// 既にstopping状態でキューの中身が0ならここで止める
							running = false;
							break;
						} else if (data != null) {
							// A null poll just loops again, but any other object type ends the
							// thread.
							Log.w(TAG, "bug: unexpected buffer type," + data);
							running = false;
							break;
						}
					}
				} catch (final Exception e) {
					// The error is logged and kept for resetLastException; the streams are still
					// closed below.
					Log.w(TAG, e);
					lastException = e;
				}
				setState(50);
				closeStreams();
			}
			setState(60);
			// Clearing running after the thread exits lets start() run again, unless the recorder
			// was released.
			running = false;
		}
	}
}
