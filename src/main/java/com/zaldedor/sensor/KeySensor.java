/*
 * Turns key events received as local broadcasts into a small binary record that goes to a
 * recording and a publisher, and passes them to registered key callbacks. initDevice registers the
 * broadcast receiver and starts a dispatch thread. The receiver fills pooled KeyData objects and
 * queues them. The thread polls that queue, packs each event and calls dispatchData, which reaches
 * whichever SensorRecorder or KeyPublisher is registered as a data callback. The pool is two
 * bounded queues of 20 plus a counter of created instances. releaseDevice clears the running flag,
 * unregisters the receiver, then interrupts and joins the thread.
 */
package com.zaldedor.sensor;

import androidx.documentfile.provider.DocumentFile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.publishing.IPublishController;
import com.serenegiant.media.SensorRecorder;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * publish key event
 */
@SuppressWarnings("unused")
public class KeySensor extends AbstractSensor  {
	private static final String TAG = KeySensor.class.getSimpleName();

	/**
	 * Obtained once from the context, so the same instance both registers and unregisters
	 * keyEventReceiver.
	 */
	private final LocalBroadcastManager broadcastManager;

	/**
	 * True while dispatched events should also go to KeyCallback listeners; volatile because it is
	 * written from callback and worker methods and read on the separate dispatch thread.
	 */
	private volatile boolean hasKeyCallbacks;

	/**
	 * Non-null only between startRecordingDevice and finishRecordingDevice; createRecordingInfo
	 * reads it under lock.
	 */
	private ISensorSaver recordingSaver;
	/**
	 * Loop condition of dispatchTask; releaseDevice clears it before the interrupt, so the loop
	 * also ends when the interrupt arrives outside the blocking poll.
	 */
	private volatile boolean running;
	private Thread keyThread;
	/**
	 * Recycled KeyData ready for reuse; at most 20 are kept here, and recycleKeyData discards any
	 * extra.
	 */
	private final LinkedBlockingQueue<KeyData> freeKeyDataQueue = new LinkedBlockingQueue<>(20);
	/**
	 * Filled events waiting for the dispatch thread; offer refuses an event when 20 are already
	 * waiting.
	 */
	private final LinkedBlockingQueue<KeyData> pendingKeyDataQueue = new LinkedBlockingQueue<>(20);
	/**
	 * Number of KeyData instances handed out or pooled. It is raised only when a new instance is
	 * created, and obtainKeyData keeps it at 20 or below.
	 */
	private int allocatedKeyDataCount = 0;

	/**
	 * Caches the LocalBroadcastManager for the given context and sets the initial status value
	 * before any device call.
	 */
	protected KeySensor(@NonNull final Context context, @NonNull final DeviceInfo deviceInfo) {
		super(context, deviceInfo);
		broadcastManager = LocalBroadcastManager.getInstance(context);
        setStatus(3);
	}

	@Override
	protected boolean isDeviceReady() {
		return true;
	}

	@Override
	protected void pollDevice() {}

	/** return pulled KeyData
	 * wait for incoming data till timeout in millisecond
	 *
	 * @param timeoutMs
	 * @return null on timeout
	 * @throws InterruptedException
	 */
	@Nullable
	@SuppressWarnings("WeakerAccess")
	protected KeyData pollKeyData(final long timeoutMs) throws InterruptedException {
		// Blocks the dispatch thread for at most timeoutMs, so running is rechecked at least that
		// often; an interrupt propagates and ends the loop.
		return pendingKeyDataQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	@Override
	public void setOption(final int key, final boolean value) {
		// do nothing here
	}

	@Override
	public void addCallback(final IBaseSensorCallback callback) {
		// The callback list has changed, so the KeyCallback flag is recomputed after the base
		// class has added the callback.
		super.addCallback(callback);
		updateKeyCallbackFlag();
	}

	/** return KeyData instance to object pool */
	protected void recycleKeyData(final KeyData data) {
		// If the free queue already holds 20, the instance is discarded and the created count
		// drops, so obtainKeyData may create a replacement later.
		if (!freeKeyDataQueue.offer(data)) {
			allocatedKeyDataCount--;
		}
	}

	/**
	 * Only copies the event into a pooled KeyData and queues it, leaving character lookup and
	 * packing to the dispatch thread; broadcasts with another action or without the event extra
	 * are ignored.
	 */
	private final BroadcastReceiver keyEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("APP_ACTION_ON_KEY_EVENT".equals(action)) {
				final KeyEvent event = intent.getParcelableExtra("APP_EXTRA_KEY_EVENT");
				if (event != null) {
					// get KeyData instance
					final KeyData data = obtainKeyData();
					if (data != null) {
						data.update(event);
						// add to pending queue
						pendingKeyDataQueue.offer(data);
					} else {
						// Reached when 20 instances exist and none are free; the event is dropped.
						Log.w(TAG, "failed to obtain KeyData");
					}
				}
			}
		}
	};

	@Override
	protected void startRecordingDevice(final RecordingInfo info) throws RecordingException {
        // Registered as a data callback, so every dispatchData call in dispatchTask writes to this
        // recorder; its presentation times are shifted by the current sync offset and drift.
        recordingSaver = new SensorRecorder(requireContext(), info, 52428800L, true);
        addDataCallback(recordingSaver);
        recordingSaver.setPtsOffset(syncOffset, syncDrift);
        recordingSaver.start();
	}

	/** obtain KeyData instance from object pool, null if the pool is exhausted */
	@SuppressWarnings("ConstantConditions")
	protected KeyData obtainKeyData() {
		final KeyData result;
		// Prefers a recycled instance, then a new one while fewer than 20 exist, else null; for
		// example, with 20 created and all still pending, the result is null.
		if (!freeKeyDataQueue.isEmpty()) {
			result = freeKeyDataQueue.poll();
		} else if (allocatedKeyDataCount < 20) {
			allocatedKeyDataCount++;
			result = new KeyData();
		} else {
			result = null;
		}
		return result;
	}

	@Override
	protected RecordingInfo prepareRecording(final long durationLimitMs, final long timestamp, final DocumentFile recording) throws IOException {
		// Describes the recording as raw data labelled with this sensor's name and "key".
		return new RecordingInfo(requireContext(), durationLimitMs, timestamp, recording,
				"raw/*", getSensorName(), "key");
	}

	@SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
	@Override
	public void removeCallback(final IBaseSensorCallback callback) {
		super.removeCallback(callback);
		// Recomputes the KeyCallback flag after the base class has removed the callback.
		updateKeyCallbackFlag();
	}

	@Override
	@WorkerThread
	protected RecordingInfo createRecordingInfo() {
		// Returns null when no recorder exists, that is, outside a recording.
		synchronized (lock) {
            return recordingSaver != null ? recordingSaver.getInfo() : null;
		}
	}

	@WorkerThread
	@Override
	protected void startDevice() {
		// do nothing for key sensor
	}

	@WorkerThread
	@Override
	protected void startStreamingDevice() {
		// Turns callback delivery on without counting callbacks; a later add or remove recomputes
		// it from the list.
		hasKeyCallbacks = true;
	}

	@WorkerThread
	@SuppressWarnings("deprecation")
	@Override
	protected void startPublishingDevice() {
		// start publishing thread
		if (framePublisher == null) {
			// Throws IllegalStateException when no controller is available; otherwise the
			// publisher is created once, attached to dispatchData and started.
			final IPublishController publishController = getPublishController();
			if (publishController == null) {
				throw new IllegalStateException();
			}
			framePublisher = new KeyPublisher(publishController, getName());
            framePublisher.setPtsOffset(syncOffset, syncDrift);
            addDataCallback((OnDataCallback)framePublisher);
			framePublisher.start();
		}
	}

	@WorkerThread
	@Override
	protected void initDevice() {
		// Receiver registration and thread start happen under the same lock releaseDevice takes; a
		// second call keeps the existing thread.
		synchronized (lock) {
			// register KeyEvent listener
			final IntentFilter filter = new IntentFilter("APP_ACTION_ON_KEY_EVENT");
			broadcastManager.registerReceiver(keyEventReceiver, filter);

			// start dispatch task
			running = true;
			if (keyThread == null) {
				keyThread = new Thread(dispatchTask, "KeyDataCallback");
				keyThread.start();
			}

			setValueAndCheck(16, -17);
		}

		// The flag is recomputed outside the lock from the current callback list.
		updateKeyCallbackFlag();
	}

	/**
	 * update flag whether any KeyCallback is registered
	 */
	private void updateKeyCallbackFlag() {
        // Counts KeyCallback entries only; any count above zero enables delivery, and other sensor
        // callbacks do not count.
        boolean enable = false;
        int n = 0;

		for (final IBaseSensorCallback callback: callbacks) {
			if (callback instanceof KeyCallback) {
			    n++;
			}
		}
		enable = n > 0;

		hasKeyCallbacks = enable;
	}

	@WorkerThread
	@Override
	protected void startCalibrationDevice() {
		// do nothing for key sensor
	}

	@WorkerThread
	@Override
	protected void stopDevice() {
		// do nothing for key sensor
	}

	@WorkerThread
	@Override
	protected void stopStreamingDevice() {
		// Stops KeyCallback delivery only; queued events are still packed and dispatched while
		// recording.
		hasKeyCallbacks = false;
	}

	@WorkerThread
	@Override
	protected void stopPublishingDevice() {
		// Reverse of startPublishingDevice: stop, detach from dispatchData, release and clear, so
		// publishing can start again.
		if (framePublisher != null) {
			framePublisher.stop();
            removeDataCallback((OnDataCallback)framePublisher);
            framePublisher.release();
			framePublisher = null;
		}
	}

	@SuppressWarnings("ConstantConditions")
	@WorkerThread
	@Override
	protected void finishRecordingDevice() {
	    // Same order as publishing: stop the recorder, detach it, release it and clear the field.
	    if (recordingSaver != null) {
            recordingSaver.stop();
            removeDataCallback(recordingSaver);
            recordingSaver.release();
            recordingSaver = null;
        }
	}

	@WorkerThread
	@Override
	protected void releaseDevice() {
		synchronized (lock) {
			// Flags are cleared first so the loop exits at its next check; the interrupt wakes a
			// blocked poll, and join waits at most 1000 ms, ignoring its own interruption, before
			// the field is dropped.
			hasKeyCallbacks = false;
			running = false;
			broadcastManager.unregisterReceiver(keyEventReceiver);
			if (keyThread != null) {
				keyThread.interrupt();
				try {
					keyThread.join(1000);
				} catch (final InterruptedException e) {
					// ignore
				}
				keyThread = null;
			}
		}
	}

	@WorkerThread
	@Override
	protected void stopCalibrationDevice() {
		// do nothing for key sensor
	}

	/**
	 * Keeps a per-device KeyCharacterMap cache and one reusable direct buffer, both local to the
	 * dispatch thread.
	 */
	private final Runnable dispatchTask = new Runnable() {
		@Override
		public void run() {
			final SparseArray<KeyCharacterMap> keyMaps = new SparseArray<>();
			int capacity = 16;
			ByteBuffer buf = null;
			char displayChar;
			int utf8Char;
			while (running) {
				final KeyData data;
				try {
					// poll key data from pending queue
					data = pollKeyData(500L);
				} catch (final InterruptedException e) {
					break;
				}
				// Events are packed, dispatched and passed to KeyCallback listeners only while
				// recording; otherwise each polled event goes straight back to the pool. A null
				// from a timed-out poll just loops.
				if (isRecording() && (data != null)) {
					// The buffer is reallocated only when absent or smaller than the capacity
					// target, which starts at 16 bytes.
					if ((buf == null) || (buf.capacity() < capacity)) {
						buf = ByteBuffer.allocateDirect(capacity);
						buf.order(ByteOrder.LITTLE_ENDIAN);
					}

					// convert and put KeyData to ByteBuffer instance
					KeyCharacterMap keyMap = keyMaps.get(data.deviceId);
					// KeyCharacterMap.load runs once per device id; later events from that device
					// reuse the cached map.
					if (keyMap == null) {
						keyMap = KeyCharacterMap.load(data.deviceId);
						keyMaps.put(data.deviceId, keyMap);
					}
					// get key char
					displayChar = (char)keyMap.getDisplayLabel(data.keyCode);
					// get unicode character
					utf8Char = keyMap.get(data.keyCode, data.metaState);
					// fill ByteBuffer instance
					buf.clear();
					// On BufferOverflowException this event is not dispatched, and the capacity
					// target doubles up to 256, taking effect from the next event.
					try {
						// Little-endian record: display label as a 2-byte char, metaState as a
						// 4-byte int and action as one byte, 7 bytes in all; flip limits the
						// dispatch to them. dispatchData gets eventTime times 1000, while
						// listeners get eventTime unchanged.
						buf.putChar(displayChar);
						buf.putInt(data.metaState);
						buf.put((byte)data.action);
						buf.flip();

						// dispatch key data
						dispatchData(buf, buf.limit(), data.eventTime * 1000L);
					} catch (final BufferOverflowException e) {
						// if buffer overflow happens, expand buffer size, but never exceed 256
						capacity = Math.min(capacity << 1, 256);
					}

					// callback
					if (hasKeyCallbacks) {
						// Each KeyCallback gets the key code, metaState, the character map's value
						// for that key and meta state, and the display label; an exception from
						// one listener is logged and the rest still run.
						for (final IBaseSensorCallback callback: callbacks) {
							if (callback instanceof KeyCallback) {
								try {
									((KeyCallback)callback).onKeyEvent(data.eventTime,
										data.action, data.keyCode, data.metaState,
										utf8Char, displayChar);
								} catch (final Exception e) {
									Log.w(TAG, e);
								}
							}
						}
					}

					// recycle key data to object pool
					recycleKeyData(data);
				} else if (data != null) {
					// not recording, return key data to object pool
					recycleKeyData(data);
				} // end of if (isRecording() && (data != null))
			} // end of while (running)
		}	// end of run

	};

	/**
	 * Called on the dispatch thread, and only while a recording is active and the callback flag is
	 * set.
	 */
	public interface KeyCallback extends ISensorCallback {
		void onKeyEvent(final long timestampMillis,
			final int action, final int keyCode, final int metaState,
			final int utf8Char, final char displayChar);
	}

	/**
	 * Joins SimpleSensorCallback with KeyCallback and declares no members of its own.
	 */
	@SuppressWarnings("WeakerAccess")
	public static abstract class SimpleKeyCallback extends ISensorCallback.SimpleSensorCallback
		implements KeyCallback {
	}

}
