/*
 * Reads the default accelerometer and gyroscope through Android's SensorManager and turns them
 * into 32-byte little-endian records: a double timestamp in seconds plus the sync offset, then
 * three accelerometer and three gyroscope floats. Gyroscope events only update the latest gyro
 * values, and each accelerometer event writes one record using them, so the record rate follows
 * the accelerometer. Records collect in an 80-record buffer; when it fills, a copy is dispatched
 * through postTask, while starting or finishing a recording flushes on the calling thread.
 * Publishing and recording attach an IMUPublisher or a SensorRecorder as data callbacks, and
 * IMUCallback listeners receive every accelerometer sample directly.
 */
package com.zaldedor.sensor;

import androidx.documentfile.provider.DocumentFile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import lib.common.utils.Bootstrap;
import lib.common.utils.Clock;

import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.publishing.IPublishController;
import com.serenegiant.media.SensorRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IMUSensor extends AbstractSensor {
	private static final String TAG = IMUSensor.class.getSimpleName();
	/**
	 * Last value returned by nextTimestamp, in microseconds; starting at -1 lets the first clock
	 * reading through unchanged.
	 */
	private long lastTimestamp = -1L;
	private android.hardware.SensorManager sensorManager;
	/**
	 * Lets handleAccel skip scanning callbacks when none is an IMUCallback. It is volatile because
	 * callback changes and sensor events may arrive on different threads.
	 */
	private volatile boolean hasImuCallbacks;
	private volatile float accelX, accelY, accelZ;
	/**
	 * The latest gyro values are paired with the next accelerometer record; until a gyro event
	 * arrives they stay 0.
	 */
	private volatile float gyroX, gyroY, gyroZ;
	/**
	 * Direct, little-endian, 32 * 80 = 2560 bytes; all access to it synchronizes on the buffer
	 * itself.
	 */
	private final ByteBuffer buffer;
	/**
	 * Microsecond timestamp of the first record in the current batch; 0 marks an empty batch.
	 * flushBuffer passes it to dispatchData.
	 */
	private long batchStartTime;
	private ISensorSaver saver;
	
	private final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
			// Only re-evaluates the callback flag, so a flag set by startStreamingDevice can be
			// reset here.
			updateImuCallbackFlag();
		}
		
		@Override
		public void onSensorChanged(final SensorEvent event) {
			// Other sensor types are ignored.
			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER: {
					handleAccel(event);
					break;
				}
				case Sensor.TYPE_GYROSCOPE: {
					handleGyro(event);
					break;
				}
			}
		}
		
		private void handleAccel(final SensorEvent event) {
			final long timestamp = nextTimestamp();
			if (batchStartTime <= 0) {
				batchStartTime = timestamp;
			}
			// Converts microseconds to seconds: a timestamp of 2,500,000 with a sync offset of 0.1
			// gives 2.6.
			final double ts = (timestamp) / 1E06 + getSyncOffsetValue();
			accelX = event.values[0];
			accelY = event.values[1];
			accelZ = event.values[2];
			synchronized (buffer) {
				if (buffer.remaining() >= 32) {
					buffer.putDouble(ts);
					buffer.putFloat(accelX);
					buffer.putFloat(accelY);
					buffer.putFloat(accelZ);
					buffer.putFloat(gyroX);
					buffer.putFloat(gyroY);
					buffer.putFloat(gyroZ);
				}
				// After the 80th record 0 bytes remain, so the buffer is flushed at once and is
				// empty again for the next event.
				if (buffer.remaining() < 32) {
					flushBuffer(false);
				}
			}
			// Listeners are called outside the buffer lock; an exception from one is logged and
			// the rest are still called.
			if (hasImuCallbacks) {
				for (final IBaseSensorCallback cb : callbacks) {
					if (cb instanceof IMUCallback) {
						try {
							((IMUCallback) cb).onImuData(accelX, accelY, accelZ, gyroX, gyroY, gyroZ);
						} catch (final Exception e) {
							Log.w(TAG, e);
						}
					}
				}
			}
		}
		
		private void handleGyro(final SensorEvent event) {
			gyroX = event.values[0];
			gyroY = event.values[1];
			gyroZ = event.values[2];
		}
	};
	
	IMUSensor(final Context context, final DeviceInfo deviceInfo) {
		super(context, deviceInfo);
		synchronized (lock) {
			sensorManager = (android.hardware.SensorManager) context.getApplicationContext()
				.getSystemService(Context.SENSOR_SERVICE);
		}
		// ByteBuffer.allocateDirect defaults to big-endian, so the order must be set before any
		// record is written.
		buffer = ByteBuffer.allocateDirect(32 * 80);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		setStatus(3);
	}
	
	@Override
	protected boolean isDeviceReady() {
		return true;
	}
	
	@Override
	protected void pollDevice() {
		// 無効
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void initDevice() {
		// Clears stale records and the batch start before the listener is registered, so the new
		// data does not follow old records.
		resetBuffer();
		synchronized (lock) {
			if (sensorManager == null) throw new IllegalStateException();
			final Sensor accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			final Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			// From KitKat on, 20000 is passed as the maximum report latency in microseconds, so
			// events may be batched for up to 20 ms; older releases use the overload without a
			// latency. Both deliver events on the async handler.
			if (Bootstrap.isKitKat()) {
				sensorManager.registerListener(sensorListener, accelSensor,
					android.hardware.SensorManager.SENSOR_DELAY_NORMAL, 20000, getAsyncHandler());
				sensorManager.registerListener(sensorListener, gyroSensor,
					android.hardware.SensorManager.SENSOR_DELAY_NORMAL, 20000, getAsyncHandler());
			} else {
				sensorManager.registerListener(sensorListener, accelSensor,
					android.hardware.SensorManager.SENSOR_DELAY_NORMAL, getAsyncHandler());
				sensorManager.registerListener(sensorListener, gyroSensor,
					android.hardware.SensorManager.SENSOR_DELAY_NORMAL, getAsyncHandler());
				
			}
			setValueAndCheck(16, -17);
		}
		updateImuCallbackFlag();
	}
	
	@Override
	protected void startDevice() {
		// 特に何もしない
	}
	
	@Override
	protected void startStreamingDevice() {
		// updateImuCallbackFlag overwrites this flag whenever callbacks change or accuracy changes.
		hasImuCallbacks = true;
	}
	
	
	@Override
	protected void startPublishingDevice() {
		// Creates the publisher only once, so repeated calls do nothing while one exists. It
		// throws if there is no publish controller. The publisher is registered as a data callback
		// and given the offsets before it starts.
		if (framePublisher == null) {
			final IPublishController publisher = getPublishController();
			if (publisher == null) throw new IllegalStateException();
			framePublisher = new IMUPublisher(publisher, getName());
			framePublisher.setPtsOffset(syncOffset, syncDrift);
			addDataCallback((OnDataCallback) framePublisher);
			framePublisher.start();
		}
	}
	
	@Override
	protected void startCalibrationDevice() {
	}
	
	@Override
	protected void stopDevice() {
		// 特に何もしない
	}
	
	@Override
	protected void stopStreamingDevice() {
		hasImuCallbacks = false;
	}
	
	@Override
	protected void stopPublishingDevice() {
		// Stops the publisher before it is detached and released, then clears the field so a later
		// publish creates a new one.
		if (framePublisher != null) {
			framePublisher.stop();
			removeDataCallback((OnDataCallback) framePublisher);
			framePublisher.release();
			framePublisher = null;
		}
	}
	
	@Override
	protected void stopCalibrationDevice() {
	}

	@Override
	protected void finishRecordingDevice() {
		if (saver != null) {
			// The remaining records are dispatched on this thread while the saver is still a data
			// callback, so the end of the recording reaches it before stop.
			flushBuffer(true);
			// 終了要求
			saver.stop();
			removeDataCallback(saver);
			saver.release();
			saver = null;
		}
	}
	
	@Override
	protected void releaseDevice() {
		synchronized (lock) {
			hasImuCallbacks = false;
			if (sensorManager != null) {
				// Unregisters the listener from both sensors at once.
				sensorManager.unregisterListener(sensorListener);
			}
		}
		resetBuffer();
	}
	
	private void resetBuffer() {
		synchronized (buffer) {
			buffer.clear();
			batchStartTime = 0;
		}
		// The first record after a reset carries zero values for any axis that has not reported
		// since.
		accelZ = accelY = accelX = 0;
		gyroZ = gyroY = gyroX = 0;
	}
	
	@Override
	public void addCallback(IBaseSensorCallback callback) {
		super.addCallback(callback);
		updateImuCallbackFlag();
	}
	
	@Override
	public void removeCallback(final IBaseSensorCallback callback) {
		super.removeCallback(callback);
		updateImuCallbackFlag();
	}
	
	@Override
	public void setOption(int key, boolean value) {
		// do nothing
	}

	/**
	 * Returns a strictly increasing timestamp in microseconds
	 */
	protected long nextTimestamp() {
		long timestamp = Clock.nanoTime() / 1000;
		if (timestamp <= lastTimestamp) {
			// Forces strict increase: a last value of 1,000,000 and a clock reading of 999,990
			// give 1,009,643.
			timestamp = lastTimestamp + 9643L;
		}
		lastTimestamp = timestamp;
		return timestamp;
	}
	
	private void updateImuCallbackFlag() {
		int cnt = 0;
		for (final IBaseSensorCallback cb : callbacks) {
			if (cb instanceof IMUCallback) {
				cnt++;
			}
		}
		// True if at least one registered callback is an IMUCallback.
		hasImuCallbacks = (cnt > 0);
	}

	@Override
	protected RecordingInfo prepareRecording(long syncStartTime, long tsNano, final DocumentFile recording) throws IOException {
		return new RecordingInfo(requireContext(),
			syncStartTime, tsNano, recording,
			"raw/*", getSensorName(),
			"imu");
	}

	@Override
	protected RecordingInfo createRecordingInfo() {
		synchronized (lock) {
			// Null whenever no recording is in progress.
			return saver != null ? saver.getInfo() : null;
		}
	}

	@Override
	protected void startRecordingDevice(RecordingInfo info) throws RecordingException {
		// Records gathered before this point go to the existing callbacks, because the saver is
		// added only afterwards.
		flushBuffer(true);
		// Start recording
		saver = new SensorRecorder(requireContext(),
				info, 50 * (1024 * 1024),
		false
		);
		// The saver is registered and given the sync offsets before start, so it receives the
		// first flush after recording begins.
		addDataCallback(saver);
		saver.setPtsOffset(syncOffset, syncDrift);
		saver.start();
	}
	
	private void flushBuffer(final boolean reset) {
		synchronized (buffer) {
			// Bytes written since the last clear: 10 records give 320.
			final int size = buffer.capacity() - buffer.remaining();
			if (size > 0) {
				final ByteBuffer out = ByteBuffer.allocateDirect(size);
				out.order(ByteOrder.LITTLE_ENDIAN);
				// Position 0 and limit size make put copy exactly the written records. The copy
				// lets a posted dispatch run later while the buffer is refilled.
				buffer.clear();
				buffer.position(size);
				buffer.flip();
				out.put(buffer);
				buffer.clear();
				final long start = batchStartTime;
				batchStartTime = 0;
				// When the buffer fills on the sensor thread, dispatch is posted as a task. The
				// reset path dispatches at once on the caller's thread while still holding the
				// buffer lock.
				if (!reset) {
					postTask(new Runnable() {
						@Override
						public void run() {
							dispatchData(out, size, start);
						}
					});
				} else {
					dispatchData(out, size, start);
				}
			}
		}
	}
	
	/**
	 * Callback of IMU data
	 */
	public interface IMUCallback extends ISensorCallback {
		/**
		 * Called once per accelerometer event on the sensor handler thread, with the gyro values
		 * last received.
		 */
		void onImuData(final float ax, final float ay, final float az,
									 final float gx, final float gy, final float gz);
	}
	
	/**
	 * Inherits no-op versions of every other callback, so a subclass needs to implement only
	 * onImuData.
	 */
	public abstract static class SimpleIMUCallback extends ISensorCallback.SimpleSensorCallback implements IMUCallback {
	}
}
