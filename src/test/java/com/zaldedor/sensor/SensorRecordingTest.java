/*
 * Feeds IMU, location and key input through Robolectric's shadows into IMUSensor, LocSensor and
 * KeySensor, which write into a fresh recording folder. The tests then read back each sensor's
 * fixed-size little-endian records and its big-endian time file. drain waits for a sensor's worker
 * thread, and read waits until the file written on the recorder thread has reached its expected
 * size.
 */
package com.zaldedor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.common.utils.StorageUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * IMU, location and key sensors record the input fed through Robolectric's shadows into files of
 * the recording folder, driven by the sensors' own startCapture and setRecording(true) (= finish).
 */
@RunWith(RobolectricTestRunner.class)
public class SensorRecordingTest {
	private Application app;
	private DocumentFile dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION);
		StorageUtils.appDirName = "recorder";
		dir = RecordingHelper.createRecordingDocument(app, "trip", System.currentTimeMillis());
	}

	/** Waits until the sensor's worker thread has run everything posted so far. */
	static void drain(final BaseSensor sensor) throws InterruptedException {
		// Two rounds, so tasks that earlier tasks posted during the first round have also run
		// before it returns.
		for (int i = 0; i < 2; i++) {
			final CountDownLatch latch = new CountDownLatch(1);
			sensor.getAsyncHandler().post(latch::countDown);
			// Each latch must fire within 5 s, or the test fails.
			assertTrue(latch.await(5, TimeUnit.SECONDS));
		}
	}

	/** Waits until the recorder thread has written the file, then reads it. */
	private ByteBuffer read(final String name, final int size, final ByteOrder order) throws Exception {
		final File file = new File(dir.getUri().getPath(), name);
		for (int i = 0; (i < 100) && (!file.exists() || (file.length() < size)); i++) Thread.sleep(50);
		// After waiting up to 5 s for the size, 100 ms more lets a write in progress finish; the
		// exact length check then fails on short or extra bytes.
		Thread.sleep(100);
		final byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals(name, size, bytes.length);
		return ByteBuffer.wrap(bytes).order(order);
	}

	@Test
	public void imuEventsBecome32ByteRecords() throws Exception {
		final ShadowSensorManager sensors = shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		final Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sensors.addSensor(accel);
		sensors.addSensor(gyro);
		final IMUSensor sensor = new IMUSensor(app, new DeviceInfo(SensorType.IMU, 0x20000, "imu", null));
		sensor.startCapture(System.currentTimeMillis(), 0L, dir);
		// Gyro first, then two accelerometer events: each accelerometer event makes one 32-byte
		// record carrying the latest gyro values, so two records make 64 bytes.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setTimestamp(1L)
			.setValues(new float[] {0.5f, -0.25f, 2f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(2L)
			.setValues(new float[] {1f, 2f, 9.75f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(3L)
			.setValues(new float[] {-1f, 0f, 9.5f}).build());
		sensor.setRecording(true);
		final ByteBuffer imu = read("imu.imu", 64, ByteOrder.LITTLE_ENDIAN);
		final double t0 = imu.getDouble(0);
		final float[][] expected = {{1f, 2f, 9.75f, 0.5f, -0.25f, 2f}, {-1f, 0f, 9.5f, 0.5f, -0.25f, 2f}};
		for (int r = 0; r < 2; r++) {
			// Each record holds a double time at 0, then accelerometer x, y, z and gyro x, y, z as
			// floats from byte 8, addressed as r*32+8+v*4.
			for (int v = 0; v < 6; v++) assertEquals(expected[r][v], imu.getFloat(r * 32 + 8 + v * 4), 0f);
		}
		// The second record's time lies after the first.
		assertTrue(imu.getDouble(32) > t0);
		sensor.release();
	}

	@Test
	public void locationsBecome48ByteRecordsWithTimes() throws Exception {
		final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final LocSensor sensor = new LocSensor(app, new DeviceInfo(SensorType.LOCATION, 0x80000, "loc", null));
		sensor.startCapture(System.currentTimeMillis(), 0L, dir);
		final Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(13.25);
		location.setLatitude(52.5);
		location.setAltitude(34.5);
		location.setAccuracy(4f);
		location.setBearing(90f);
		location.setSpeed(1.5f);
		shadowOf(manager).simulateLocation(location);
		// The location update is handled on the sensor's worker, which is drained before the
		// recording is finished.
		drain(sensor);
		sensor.setRecording(true);
		final ByteBuffer loc = read("loc.loc", 48, ByteOrder.LITTLE_ENDIAN);
		// Six little-endian doubles: longitude, latitude, altitude, accuracy, bearing, speed; 6 ×
		// 8 = 48 bytes.
		final double[] expected = {13.25, 52.5, 34.5, 4, 90, 1.5};
		for (int i = 0; i < 6; i++) assertEquals(expected[i], loc.getDouble(i * 8), 0);
		// Unlike the data file, the time file is read big-endian.
		assertTrue(read("loc.time", 8, ByteOrder.BIG_ENDIAN).getDouble(0) > 0);
		sensor.release();
	}

	@Test
	public void keyBroadcastsBecome7ByteRecordsWithTimes() throws Exception {
		final KeySensor sensor = new KeySensor(app, new DeviceInfo(SensorType.KEY, 0x40000, "key", null));
		final CountDownLatch written = new CountDownLatch(1);
		sensor.addCallback(new KeySensor.SimpleKeyCallback() {
			@Override
			public void onKeyEvent(long timestampMillis, int action, int keyCode, int metaState, int utf8Char, char displayChar) {
				written.countDown();
			}
		});
		sensor.startCapture(System.currentTimeMillis(), 0L, dir);
		// Down time 1000 ms, event time 12345 ms.
		final KeyEvent event = new KeyEvent(1000L, 12345L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0,
			KeyEvent.META_SHIFT_ON);
		// Keys reach the sensor as a local broadcast carrying the KeyEvent; idling the main looper
		// delivers it.
		LocalBroadcastManager.getInstance(app).sendBroadcast(
			new Intent("APP_ACTION_ON_KEY_EVENT").putExtra("APP_EXTRA_KEY_EVENT", event));
		shadowOf(Looper.getMainLooper()).idle();
		// The callback firing shows the event was handled before the recording is finished.
		assertTrue(written.await(5, TimeUnit.SECONDS));
		sensor.setRecording(true);
		final ByteBuffer key = read("key.key", 7, ByteOrder.LITTLE_ENDIAN);
		// Each 7-byte record holds the display character at 0 (2 bytes), the meta state int at 2
		// and the action byte at 6.
		assertEquals(KeyCharacterMap.load(event.getDeviceId()).getDisplayLabel(KeyEvent.KEYCODE_A), key.getChar(0));
		assertEquals(KeyEvent.META_SHIFT_ON, key.getInt(2));
		assertEquals(KeyEvent.ACTION_UP, key.get(6));
		// The time is the event time in seconds: 12345 ms gives 12.345.
		assertEquals(12.345, read("key.time", 8, ByteOrder.BIG_ENDIAN).getDouble(0), 1e-9);
		sensor.release();
	}
}
