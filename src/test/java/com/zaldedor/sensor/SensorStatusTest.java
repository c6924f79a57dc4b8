/*
 * Checks the status word held by DeviceInfo and the sensors: how setStatus and updateStatus
 * combine bits, that a released status ignores later changes except the value 4099, and that an
 * IMU sensor sets and clears its started and calibration bits in step with its start, stop and
 * calibration calls.
 */
package com.zaldedor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorStatusTest {

	@Test
	public void statusBitsFollowBitsAndMaskUntilReleased() {
		final DeviceInfo info = new DeviceInfo(SensorType.IMU, 1, "imu", null);
		info.setStatus(0x83);
		info.updateStatus(0x40, 0x03);	// keeps the masked bits, ORs the new ones, clears the rest
		// Worked: 0x83 & 0x03 keeps 0x03, and OR 0x40 gives 0x43.
		assertEquals(0x43, info.getStatus());
		assertTrue(info.isRunning() && info.isPublishing() && !info.isCapturing());
		info.setStatus(0x802);	// released: only 4099 is taken from now on
		// Neither this update nor setStatus(3) changes the released 0x802, as the next assertion
		// shows.
		info.updateStatus(0x80, -1);
		info.setStatus(3);
		assertEquals(0x802, info.getStatus());
		info.setStatus(4099);
		assertEquals(4099, info.getStatus());
		assertFalse(info.isActive());
	}

	/** Stopping the device clears the started bit 0x200, stopping calibration the bit 0x20. */
	@Test
	public void stopClearsTheBitItsStartSet() {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
			.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		final IMUSensor sensor = new IMUSensor(app, new DeviceInfo(SensorType.IMU, 2, "imu", null));
		sensor.startSensorSafely();
		// The mask 0x220 reads just those two bits, whatever else the start set.
		assertEquals(0x200, sensor.getStatus().getStatus() & (0x200 | 0x20));
		sensor.stopRecordingSafely();
		assertEquals(0, sensor.getStatus().getStatus() & (0x200 | 0x20));
		sensor.startCalibration();
		assertEquals(0x20, sensor.getStatus().getStatus() & (0x200 | 0x20));
		sensor.stopCalibrationSafely();
		assertEquals(0, sensor.getStatus().getStatus() & (0x200 | 0x20));
		sensor.release();
	}
}
