/*
 * Captures microphone audio and fans it out to recording, publishing and a level meter.
 * audioCallback copies each chunk into a pooled PacketBuffer on pendingBuffers. The
 * SoundDataCallback thread drains that queue and, only while recording, hands the data to
 * dispatchData, which reaches the saver's and publisher's data callbacks. While streaming,
 * previewSampler snapshots samples under previewLock, and the SoundCheck thread turns each
 * snapshot into a level posted to MicCallback listeners. initDevice must run first so that
 * audioSource and the reader thread exist.
 */
package com.zaldedor.sensor;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import lib.common.utils.PermissionUtils;

import com.zaldedor.exceptions.ExceedMaxFileSizeException;
import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.exceptions.StorageFullException;
import com.zaldedor.publishing.IPublishController;
import com.serenegiant.media.Encoder;
import com.serenegiant.media.c0;
import com.serenegiant.media.f;
import com.serenegiant.media.BaseEncoder;
import com.serenegiant.media.EncoderListener;
import com.serenegiant.media.AudioSampler;
import com.serenegiant.media.RecordingEncoder2;
import com.serenegiant.media.FileRecorder;
import com.serenegiant.media.MediaSaver;
import com.serenegiant.media.PacketBuffer;

import androidx.documentfile.provider.DocumentFile;

import data.audio.stream.StreamHandle;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 内蔵マイクを音声源としたセンサー
 */
public class MicSensor extends AbstractSensor {
	private static final String TAG = "MicSensor";

	/**
	 * Guards samples, sampleCount and the previewReady hand-off between the preview sampler and
	 * the SoundCheck thread.
	 */
	private final Object previewLock = new Object();
	private StreamHandle pendingStream = null;

	/**
	 * Keeps the SoundCheck loop alive; it is set and cleared under lock, but the thread reads it
	 * without the lock.
	 */
	private volatile boolean soundCheckRunning;
	private Thread soundCheckThread;

	private ISaver recorder;
	protected RecordingEncoder2 saver;
	private OnDataCallback dataCallback;
	private AudioSampler audioSource;

	private Thread dataThread;
	protected int bufferSize = 1024;
	/**
	 * Packets ready for reuse; bounded at MAX_POOL_SIZE, so an offer fails once 200 are queued.
	 */
	private final LinkedBlockingQueue<PacketBuffer> freeBuffers
		= new LinkedBlockingQueue<PacketBuffer>(MAX_POOL_SIZE);
	private final LinkedBlockingQueue<PacketBuffer> pendingBuffers
		= new LinkedBlockingQueue<PacketBuffer>(MAX_POOL_SIZE);

	/**
	 * Counts packets created on demand by obtainPacket. It is lowered when a recycled
	 * packet does not fit back into the free queue.
	 */
	private int allocatedBuffers = 0;
	private static final int MAX_POOL_SIZE = 200;
	/**
	 * Loop condition of audioReader; releaseDevice clears it before interrupting the reader
	 * thread.
	 */
	private volatile boolean audioRunning;

	/**
	 * コンストラクタ
	 */
	MicSensor(final Context context, final DeviceInfo info) {
		super(context, info);
		// The first value has bit 2 only when audio permission is held; pause and releaseDevice
		// recompute the same expression.
		setValueAndCheck((PermissionUtils.hasAudioPermission(context) ? 2 : 0) | 1, -3);
	}

	/**
	 * Reuses a free packet, or else allocates one while fewer than MAX_POOL_SIZE were created on
	 * demand. It returns null when both fail, and audioCallback then drops that chunk. Any packet
	 * returned is reset first.
	 */
	protected PacketBuffer obtainPacket() {
		PacketBuffer result = null;
		if (!freeBuffers.isEmpty()) {
			result = freeBuffers.poll();
		} else if (allocatedBuffers < MAX_POOL_SIZE) {
			result = new PacketBuffer(bufferSize);
			allocatedBuffers++;
		}
		if (result != null) {
			result.reset();
		}
		return result;
	}

	/** ダミーなのでいつもTrueを返す */
	@Override
	protected boolean isDeviceReady() {
		return true;
	}

	@Override
	protected void pollDevice() {
		// Only RecordingException values from the recorder or saver are reported; other returned
		// exceptions are dropped, and a failure of the check itself is only logged.
		try {
			if (recorder != null) {
				final Exception e = recorder.resetLastException();
				if (e instanceof RecordingException) reportError(0, -2000, e);
			}
			if (saver instanceof ISaver) {
				final Exception e = ((ISaver)saver).resetLastException();
				if (e instanceof RecordingException) reportError(0, -2000, e);
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Returns null after timeout ms without data, so the reader loop can recheck audioRunning.
	 */
	protected PacketBuffer pollBuffer(final long timeout) throws InterruptedException {
		return pendingBuffers.poll(timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * 音声データをキューへ渡すコールバック
	 */
	private final AudioSampler.b_2 audioCallback
		= new AudioSampler.b_2() {
		@Override
		public void a(final Exception e) {
			Log.w(TAG, e);
		}
		@Override
		public void a(final ByteBuffer buffer, final int size,
			final long presentationTimeUs) {
			// A null packet means the pool is exhausted, and this chunk is discarded.
			final PacketBuffer packet = obtainPacket();
			if (packet != null) {
				packet.set(buffer, size, presentationTimeUs);
				pendingBuffers.offer(packet);
			}
		}
	};
	private final Runnable audioReader = new Runnable() {
		@Override
		public void run() {
			PacketBuffer packet;
			ByteBuffer buffer = null;
			int size;
			long presentationTimeUs;

			// Ends when audioRunning is cleared or the thread is interrupted; the 500 ms poll
			// bounds how long a stop goes unnoticed.
			for (; audioRunning;) {
				try {
					packet = pollBuffer(500);
				} catch (final InterruptedException e) {
					break;
				}
				// Outside recording, packets go straight back to the pool so the queue keeps
				// draining.
				if (isRecording() && (packet != null)) {
					size = packet.getSize();
					// The direct buffer is reused and grows only for a larger packet, e.g. a
					// 2048-byte packet after 1024-byte ones.
					if ((buffer == null) || (buffer.capacity() < size)) {
						buffer = ByteBuffer.allocateDirect(size);
						buffer.order(ByteOrder.nativeOrder());
					}
					((Buffer)buffer).clear();
					packet.copyTo(buffer);
					presentationTimeUs = packet.getPresentationTimeUs();
					// Recycled before dispatch because its contents are already copied, so the
					// packet is free again while callbacks run.
					recycleBuffer(packet);
					dispatchData(buffer, size, presentationTimeUs);
				} else if (packet != null) {
					recycleBuffer(packet);
				}
			}
		}
	};

	/**
	 * When freeBuffers is full, the packet is dropped and allocatedBuffers lowered, so
	 * obtainPacket may allocate a replacement later.
	 */
	protected void recycleBuffer(final PacketBuffer packet) {
		final boolean result = freeBuffers.offer(packet);
		if (!result) {
			allocatedBuffers--;
		}
	}

	/** 録音開始時の処理 */
	@Override
	protected RecordingInfo prepareRecording(final long sessionId, final long startTime,
			final DocumentFile recording) throws IOException {
		return new RecordingInfo(requireContext(), sessionId, startTime, recording, "audio/*", getSensorName(), "mp4");
	}

	/**
	 * Wraps an IOException as a RecordingException. It registers a c0 data callback around the new
	 * saver; finishRecordingDevice or a failed startRecorder removes it.
	 */
	protected BaseEncoder createSaver(final RecordingInfo info) throws RecordingException {
		final MediaSaver recorder;
		try {
			recorder = new MediaSaver(requireContext(), saverCallback, null, null, info,
				null, 52428800L, 1);
		} catch (final IOException e) {
			throw new RecordingException(e);
		}
		recorder.setPtsOffset(syncOffset, syncDrift);
		dataCallback = new c0(recorder, recorderCallback);
		addDataCallback(dataCallback);
		return recorder;
	}

	private short[] samples;
	private int sampleCount;

	private final PreviewSoundSamplerCallback previewSampler = new PreviewSoundSamplerCallback();
	private final CallOnPreviewDataTask previewDataTask = new CallOnPreviewDataTask();

	/**
	 * Maps the snapshot's root mean square to 30·log10(rms) − 30, truncated. An empty or silent
	 * snapshot gives rms 0, forced to 1, so the result is −30; rms 100 gives 30, and 32767 gives
	 * about 105. A squared short fits in an int.
	 */
	private int computeLevelDb() {
		final int num = sampleCount;
		short sample = 0;
		double sum = 0.0f;
		for (int i = 0; i < num; i++) {
			sample = samples[i];
			sum += sample * sample;
		}
		double rms = (num > 0 ? Math.sqrt(sum / num) : 0.0f);
		rms = (rms == 0 ? 1.0f : rms);
		return (int)(Math.log10(rms) * 30) - 30;
	}

	/**
	 * Cancels any level still queued before posting, so listeners get only the latest value;
	 * nothing is posted after release or once sound check stops.
	 */
	protected void schedulePreviewData(final int db) {
		if (!isReleased() && soundCheckRunning) {
			cancelTask(previewDataTask);
			previewDataTask.setLevel(db);
			postTask(previewDataTask);
		}
	}

	private final class CallOnPreviewDataTask implements Runnable {
		/**
		 * setLevel is called from the SoundCheck thread while run executes as a posted task, so
		 * both use the task's monitor.
		 */
		private int pendingValue;

		public void setLevel(final int db) {
			synchronized (this) {
				pendingValue = db;
			}
		}

		@Override
		public void run() {
			int db;
			synchronized (this) {
				db = pendingValue;
			}
			// Each listener is called separately, so one that throws does not keep the others from
			// the level.
			for (final IBaseSensorCallback callback: callbacks) {
				if (callback instanceof MicCallback) {
					try {
						((MicCallback)callback).onPreviewData(db);
					} catch (final Exception e) {
						Log.w(TAG, "failed to call onPreviewData", e);
					}
				}
			}
		}

	}

	/** プレビュー録音用コールバック */
	private final class PreviewSoundSamplerCallback implements AudioSampler.b_2 {
		private long lastTimestamp = 0;
		public PreviewSoundSamplerCallback() {
			synchronized (previewLock) {
				previewReady = false;
			}
		}

		@Override
		public void a(final Exception e) {
			Log.w(TAG, e);
		}

		/**
		 * 音声データが取得できたときのコールバック
		 * @param size PCMバッファのバイト数
		 */
		@Override
		public void a(final ByteBuffer buffer, final int size,
			final long presentationTimeUs) {
			// Takes a snapshot only when the previous one was consumed and at least 200000 µs have
			// passed. size counts bytes, so 2048 bytes give 1024 samples. samples only grows, and
			// notifyAll wakes the waiting SoundCheck thread.
			if (!previewReady && (presentationTimeUs - lastTimestamp) >= 200000) {
				synchronized (previewLock) {
					previewReady = true;
					lastTimestamp = presentationTimeUs;
					sampleCount = size / 2;
					final ShortBuffer sb = buffer.asShortBuffer();
					if ((samples == null) || (samples.length < sampleCount)) {
						samples = new short[sampleCount];
					}
					sb.get(samples, 0, sampleCount);
					previewLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Set by the sampler when a snapshot waits, cleared by the SoundCheck thread once its level is
	 * computed.
	 */
	private volatile boolean previewReady;
	private final Runnable soundCheckRunnable = new Runnable() {
		@Override
		public void run() {
			// Waits in 20 ms steps, and wait releases previewLock so the sampler can publish; the
			// interrupt from stopStreamingDevice ends the loop.
			for (; soundCheckRunning;) {
				synchronized (previewLock) {
					if (previewReady) {
						final int db = computeLevelDb();
						schedulePreviewData(db);
						previewReady = false;
					} else {
						try {
							previewLock.wait(20);
						} catch (final InterruptedException e) {
							break;
						}
					}
				}
			}
		}
	};

	private final EncoderListener recorderCallback = new EncoderListener() {
		@Override
		public void onPrepared(final Encoder encoder) {}

		@Override
		public void onStarted(final Encoder encoder,
			final Surface inputSurface, final int width, final boolean requestSync) {
		}

		@Override
		public void onStopped(final Encoder encoder) {
		}
		@Override
		public void onError(final Exception e) {
			finishRecordingDevice();
			reportError(0, -2000, new RecordingException(e));
		}
	};

	/**
	 * マイク音声を保存する際のコールバック
	 */
	protected RecordingEncoder2.EncoderListener saverCallback
		= new RecordingEncoder2.EncoderListener() {
		@Override
		public void onPrepared(final RecordingEncoder2 recorder) {
		}

		@Override
		public void onStarted(final RecordingEncoder2 recorder) {
			setValueAndCheck(128, -129);
		}

		@Override
		public void onStopped(final RecordingEncoder2 recorder) {
			// When a FileRecorder reports isFinished(), the error distinguishes a size-limit stop from a
			// full-storage stop.
			if ((recorder instanceof FileRecorder)
				&& ((FileRecorder)recorder).isFinished()) {
				final Exception error = RecordingHelper.isLargeFile(recorder.getOutputFile())
					? new ExceedMaxFileSizeException("File size exceed limit")
					: new StorageFullException("Free space is too low");
				reportError(0, -2000, error);
			}
			// saver is cleared at once, but the old instance is released 1000 ms later by a posted
			// task that then calls stopCalibrationSafely and prepare. If posting throws
			// IllegalStateException, all of that is skipped and only logged.
			final RecordingEncoder2 temp = saver;
			saver = null;
			try {
				postTaskDelayed(new Runnable() {
					@Override
					public void run() {
						if (temp != null) {
							try {
								temp.release();
							} catch (final Exception e) {
								Log.w(TAG, e);
							}
						}
						stopCalibrationSafely();
						prepare();
					}
				}, 1000);
			} catch (final IllegalStateException e) {
				Log.w(TAG, e);
			}
			if (isReady()) {
				finishRecording();
			}
		}

		@Override
		public void onError(final Exception e) {
			setValueAndCheck(0, -129);
			reportError(0, -2000, new RecordingException(e));
			prepare();
		}
	};

	@Override
	public void setOption(final int key, final boolean value) {
	}

	@Override
	public void pause() {
		// Compares permission before and after refreshing it. A gain runs pushControls before
		// super.pause. A loss runs super.pause, posts clearNotify and returns early, so
		// super.pause does not run twice.
		final boolean old_available = hasSensorPermission();
		setValueAndCheck((PermissionUtils.hasAudioPermission(getContext()) ? 2 : 0) | 1, -3);
		final boolean available = hasSensorPermission();
		if (available && !old_available) {
			pushControls();
		} else if (!available && old_available) {
			super.pause();
			postTask(new Runnable() {
				@Override
				public void run() {
					clearNotify();
				}
			});
			return;
		}
		super.pause();
	}

	@Override
	public void release() {
		// pendingStream is taken and cleared first, then released through runOnMain, followed by a
		// 10 ms sleep off the main thread. If anything throws, super.release still runs before the
		// rethrow.
		final StreamHandle stream = pendingStream;
		pendingStream = null;
		if (stream != null) {
			try {
				runOnMain(() -> stream.release());
				if (!isMainThread()) {
					try {
						Thread.sleep(10);
					} catch (final InterruptedException e) {
					}
				}
			} catch (final Throwable e) {
				super.release();
				throw e;
			}
		}
		super.release();
	}

	/** デバイスごとの初期化処理 */
	@Override
	protected void initDevice() {
		checkNotReleased();
		// The audio source is created only once and only with permission, otherwise a
		// SecurityException is thrown; setBufferSize refills the pool before audioCallback is
		// attached.
		synchronized (lock) {
			// ローカルマイクの準備
			if (audioSource == null) {
				if (PermissionUtils.hasAudioPermission(getContext())) {
					com.serenegiant.preference.PreferenceUtils.getBoolean(getPreferences(), "app_key_enable_ext_mic", false);
					setBufferSize(1024);
					// 音声ソース
					audioSource = new f(pendingStream != null ? 3 : 2, 1, 44100, 1024, 25);
					previewReady = false;
					// コールバック登録
					audioSource.addCallback(audioCallback);
				}
			}
			if (audioSource == null) throw new SecurityException("has no audio record permission");
			// The reader thread starts before the source, so there is a consumer from the first
			// chunk; a source already started is left alone.
			if (!audioSource.isStarted()) {
				audioRunning = true;
				dataThread = new Thread(audioReader, "SoundDataCallback");
				dataThread.start();
				audioSource.start();
				setValueAndCheck(16, -17);
			}
		}

	}

	@Override
	protected void startDevice() {
		// ダミーなので何もしない
	}


	@Override
	protected void startPublishingDevice() {
		// Needs a publish controller, else IllegalStateException; as a data callback, the
		// publisher gets the same dispatched audio as the saver.
		if (framePublisher == null) {
			final IPublishController pc = getPublishController();
			if (pc == null) {
				throw new IllegalStateException();
			}
			framePublisher = new MicPublisher(pc, getName());
			framePublisher.setPtsOffset(syncOffset, syncDrift);
			addDataCallback((OnDataCallback)framePublisher);
			framePublisher.start();
		}
	}

	/**
	 * Discards every queued packet, filled or free, and seeds freeBuffers with 8 packets of the
	 * new size.
	 */
	protected void setBufferSize(final int frames) {
		bufferSize = frames;
		pendingBuffers.clear();
		freeBuffers.clear();
		for (int i = 0; i < 8; i++) {
			freeBuffers.add(new PacketBuffer(frames));
		}
	}


	@Override
	protected void startStreamingDevice() {
		synchronized (lock) {
			// Starting twice does nothing. With lastTimestamp at 0, the first chunk stamped at
			// 200000 µs or later is sampled; the sampler is attached only if audioSource exists.
			if (!soundCheckRunning) {
				soundCheckRunning = true;
				soundCheckThread = new Thread(soundCheckRunnable, "SoundCheck");
				soundCheckThread.start();
				previewSampler.lastTimestamp = 0;
				// 録音されているかどうかを確認するためのコールバック追加
				if (audioSource != null) audioSource.addCallback(previewSampler);
			}

		}
	}

	@Override
	protected void startCalibrationDevice() {
	}

	@Override
	protected RecordingInfo createRecordingInfo() {
		synchronized (lock) {
			if (recorder != null) {
				return recorder.getInfo();
			} else if (saver instanceof ISaver) {
				return ((ISaver)saver).getInfo();
			} else {
				return null;
			}
		}
	}

	protected void startRecorder(final RecordingInfo info) throws RecordingException {
		// Does nothing when a saver already exists. saver is assigned only after prepare() and start()
		// succeed. On failure, the data callback is removed, any partly built recorder is stopped,
		// and the error is rethrown as RecordingException.
		if (saver == null) {
			RecordingEncoder2 recorder = null;
			try {
				recorder = createSaver(info);
				recorder.prepare();
				recorder.start();
				saver = recorder;
			} catch (final Exception e) {
				Log.w(TAG, "startRecorder:", e);
				if (dataCallback != null) {
					removeDataCallback(dataCallback);
					dataCallback = null;
				}
				if (recorder != null) {
					recorder.stop();
				}
				saver = null;
				throw new RecordingException(e);
			}
		}
	}

	@Override
	protected void startRecordingDevice(final RecordingInfo info) throws RecordingException {
		synchronized (lock) {
			startRecorder(info);
		}
	}

	@Override
	protected void finishRecordingDevice() {
		// saver is cleared before stopping. stop is called only if the recorder is recording or
		// started, and the data callback is then removed so dispatch no longer reaches it.
		final RecordingEncoder2 recorder = saver;
		saver = null;
		if (recorder != null) {
			if (recorder.isRecording() || recorder.isStarted()) {
				recorder.stop();
			}
		}
		if (dataCallback != null) {
			removeDataCallback(dataCallback);
			dataCallback = null;
		}
	}

	@Override
	protected void stopCalibrationDevice() {
	}

	@Override
	protected void stopStreamingDevice() {
		synchronized (lock) {
			// Detaches the sampler first, then interrupts the SoundCheck thread and waits up to
			// 1000 ms, ignoring an interrupt during the join.
			if (soundCheckRunning) {
				soundCheckRunning = false;
				if (audioSource != null) audioSource.removeCallback(previewSampler);
				// 録音されているかどうかを確認するためのコールバック削除
				if (soundCheckThread != null) {
					soundCheckThread.interrupt();
					try {
						soundCheckThread.join(1000);
					} catch (final InterruptedException e) {
					}
					soundCheckThread = null;
				}
			}
		}
	}

	@Override
	protected void stopPublishingDevice() {
		if (framePublisher != null) {
			framePublisher.stop();
			removeDataCallback((OnDataCallback)framePublisher);
			framePublisher.release();
			framePublisher = null;
		}
	}

	@Override
	protected void releaseDevice() {
		// Stops the reader loop and detaches both callbacks before releasing the source. It then
		// joins the reader for up to 1000 ms and recomputes the permission-based value as the
		// constructor does.
		synchronized (lock) {
			if (audioSource != null) {
				audioRunning = false;
				audioSource.removeCallback(audioCallback);
				audioSource.removeCallback(previewSampler);
				audioSource.release();
				audioSource = null;
				if (dataThread != null) {
					dataThread.interrupt();
					try {
						dataThread.join(1000);
					} catch (final InterruptedException e) {
					}
					dataThread = null;
				}
				setValueAndCheck((PermissionUtils.hasAudioPermission(getContext()) ? 2 : 0) | 1, -3);
			}
		}
	}

	@Override
	protected void stopDevice() {
		// 未実装
	}

	/**
	 * マイク用のインターフェース
	 */
	public interface MicCallback extends ISensorCallback {
		/**
		 * マイクのレベルを受け取るためのインターフェース
		 * @param db レベル(無音時は-30)
		 */
		public void onPreviewData(int db);
	}

	/**
	 * インターフェースを個別指定せずに#onPreviewDataをオーバーライドするだけで済ませるための実装
	 */
	public static abstract class SimpleMicCallback extends ISensorCallback.SimpleSensorCallback
		implements MicCallback {

	}

}
