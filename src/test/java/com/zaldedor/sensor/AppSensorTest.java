/*
 * Feeds AppSensor set_control_value commands as JSON. The test checks that the session name is
 * cleaned and saved to preferences, and that local_capture true and then false reach the
 * listener's beginRecording and endRecording once each, in that order.
 */
package com.zaldedor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldedor.pupilmobile.AppConst;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSensorTest {

	/** set_control_value of the session name and of local_capture on/off reach the AppSensorListener. */
	@Test
	public void controlsCallTheListener() throws Exception {
		final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
		final AppSensor sensor = new AppSensor(RuntimeEnvironment.getApplication(), new AppSensor.AppSensorListener() {
			@Override public String beginRecording(final String sessionName) { calls.add("begin " + sessionName); return sessionName; }
			@Override public boolean isReady() { return false; }	// not capturing
			@Override public void endRecording() { calls.add("end"); }
			@Override public boolean isActive() { return true; }	// can record
		});
		sensor.applyConfig(new JSONObject("{\"action\":\"set_control_value\",\"control_id\":\"capture_session_name\",\"value\":\" day/one/ \"}"));
		// From " day/one/ " the spaces and the trailing slash are dropped and the inner slash
		// becomes an underscore, giving day_one.
		assertEquals("day_one", AppConst.getDefaultPrefs(RuntimeEnvironment.getApplication())
			.getString("app_key_recording_name", null));
		sensor.applyConfig(new JSONObject("{\"action\":\"set_control_value\",\"control_id\":\"local_capture\",\"value\":true}"));
		// poll waits up to 5 s, since the listener may be called on another thread; beginRecording
		// receives the saved, cleaned name.
		assertEquals("begin day_one", calls.poll(5, TimeUnit.SECONDS));
		sensor.applyConfig(new JSONObject("{\"action\":\"set_control_value\",\"control_id\":\"local_capture\",\"value\":false}"));
		assertEquals("end", calls.poll(5, TimeUnit.SECONDS));
		// No further calls are queued, so each command reached the listener exactly once.
		assertTrue(calls.isEmpty());
		sensor.release();
	}
}
