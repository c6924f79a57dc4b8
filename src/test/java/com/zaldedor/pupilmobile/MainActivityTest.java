/*
 * Drives MainActivity under Robolectric through AppHost, which launches it from an intent,
 * advances the main looper by a number of milliseconds (run) and retries a block of assertions
 * until the app's worker threads have caught up (await). Each test sets up the permissions it
 * needs on the application shadow before launching. It then checks what the activity produces: the
 * started service and notification, Home's rows, permission dialogs, recording files and the
 * message panel. The static helpers and ALL read Home and its dialogs and are also used by
 * PreviewTest.
 */
package com.zaldedor.pupilmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldedor.exceptions.HasNoSensorPermissionException;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.KeySensor;
import com.zaldedor.sensor.RecordingHelper;
import com.zaldedor.sensor.SensorType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.permission.PermissionDialogFragment;

/** The start, Home, recording, permissions and messages, through MainActivity as Android starts it (AppHost plays Android). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The four runtime permissions the tests grant; a test that grants only some of them sees the
	 * rationale dialog when it taps a row or button needing one of the rest.
	 */
	static final String[] ALL = {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * A new directory for each test, given to AppHost.cameraInput as the camera's input root;
	 * JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() {
		// Robolectric builds a new application for each test, so permissions granted in one test
		// are not present in the next.
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// An @After method also runs when a test fails, so AppHost.finish is reached after every
		// test.
		AppHost.finish();
	}

	/** Name and status of every row Home shows. */
	static List<String> rows(final MainActivity activity) {
		// Each entry is the row's title and status joined by a colon, for example "audio" and
		// "offline" give "audio:offline". An empty status leaves an entry ending in ":".
		final ViewGroup list = activity.findViewById(R.id.list);
		final List<String> result = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			final View row = list.getChildAt(i);
			result.add(((TextView) row.findViewById(R.id.title)).getText() + ":"
				+ ((TextView) row.findViewById(R.id.status1)).getText());
		}
		return result;
	}

	/**
	 * Returns the first row whose title starts with prefix, or null when there is none, which is
	 * how the unplug check sees a row disappear.
	 */
	static View row(final MainActivity activity, final String prefix) {
		final ViewGroup list = activity.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().startsWith(prefix)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Returns the dialog of the first attached fragment of the given type, or null when no such
	 * fragment is attached.
	 */
	static AlertDialog dialog(final MainActivity activity, final Class<? extends DialogFragment> type) {
		for (final androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (AlertDialog) ((DialogFragment) f).getDialog();
			}
		}
		return null;
	}

	/** The rationale's positive button: the app asks for the permission, which the user grants. */
	private void grantAfterRationale(final MainActivity activity, final String permission) {
		// The click posts the permission request, so the looper is advanced before reading what
		// the activity asked for.
		dialog(activity, PermissionDialogFragment.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(300);
		// Robolectric records the last requestPermissions call; its first entry shows which
		// permission the rationale led to.
		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(permission, request.requestedPermissions[0]);
		// The grant is made on the shadow first, so the activity's own permission checks agree
		// with the result delivered next.
		shadowOf(app).grantPermissions(permission);
		// Robolectric shows no system permission dialog, so the result is handed to the activity
		// directly with the request's own code.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] {PackageManager.PERMISSION_GRANTED});
	}

	@Test
	public void launchStartsServiceInForegroundAndHomeListsSensors() {
		shadowOf(app).grantPermissions(ALL);
		final ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent(), 1500);
		// getNextStartedService takes the earliest recorded startService intent.
		assertEquals(MySensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		boolean foreground = false;
		// The service counts as foreground when any posted notification carries
		// FLAG_FOREGROUND_SERVICE.
		for (final Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			foreground |= (n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0;
		}
		assertTrue(foreground);
		AppHost.await(() -> {
			final List<String> rows = rows(controller.get());
			assertEquals(rows.toString(), 4, rows.size());
			for (final String prefix : new String[] {"audio", "imu", "key", "location"}) {
				// An entry ending in ":" would be a row with an empty status, so each of the four
				// sensors must show one.
				assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith(prefix) && !r.endsWith(":")));
			}
		});
	}

	@Test
	public void usbAttachLaunchStartsServiceAndFinishes() {
		// A USB attach intent addressed to MainActivity: it still starts the service but finishes
		// instead of staying on Home.
		final ActivityController<MainActivity> controller = AppHost.launch(
			new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, MainActivity.class), 200);
		assertEquals(MySensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void cameraRowFollowsPlugPermissionAndUnplug() throws Exception {
		shadowOf(app).grantPermissions(ALL);
		AppHost.cameraInput(temp.getRoot());
		final ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent(), 1000);
		final MainActivity activity = controller.get();
		final UsbDevice camera = AppHost.plugCamera("Cam", false);
		AppHost.await(() -> assertNotNull(rows(activity).toString(), row(activity, "Cam")));
		final View row = row(activity, "Cam");
		final String before = rows(activity).toString();
		// Tapping a camera row that is not yet permitted asks for USB permission, and the activity
		// reports loading until the answer comes.
		row.performClick();
		AppHost.run(100);
		assertTrue(activity.isLoading());
		AppHost.answerUsbPermission(camera, true);
		// The rows are compared with the snapshot taken before the grant; they change once the
		// granted camera is opened.
		AppHost.await(() -> assertFalse(before + " " + rows(activity), before.equals(rows(activity).toString())));
		AppHost.unplug(camera);
		AppHost.await(() -> assertNull(rows(activity).toString(), row(activity, "Cam")));
	}

	@Test
	public void recordButtonAsksForStorageThenRecordsAndStops() throws Exception {
		// Storage is left out, so the first tap on the record button leads to the storage
		// rationale instead of a recording.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION);
		final ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent(), 1500);
		final MainActivity activity = controller.get();
		final View record = activity.findViewById(R.id.record_button);
		AppHost.await(() -> assertTrue(record.isEnabled()));	// once the worker has listed the sensors
		record.performClick();
		AppHost.run(300);
		assertFalse(activity.isRecording());
		grantAfterRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Thread.sleep(1000);	// the button ignores a second tap within a second
		record.performClick();
		final TextView time = activity.findViewById(R.id.recordingtime_textview);
		AppHost.await(() -> {
			assertTrue(activity.isRecording());
			assertEquals(View.VISIBLE, time.getVisibility());
			assertTrue(time.getText().length() > 0);
			// Recordings go into "local_recording" inside the save directory; the check expects a
			// single session folder that already holds files.
			final DocumentFile sessions = RecordingHelper.findSaveDirectory(app).findFile("local_recording");
			assertEquals(1, sessions.listFiles().length);
			assertTrue(sessions.listFiles()[0].listFiles().length > 0);
		});
		// Waits out the one-second guard again so the stop tap is not ignored.
		Thread.sleep(1000);
		record.performClick();
		AppHost.await(() -> assertFalse(activity.isRecording()));
	}

	@Test
	public void missingMicPermissionShowsRationaleThenRequestOrDenial() {
		// Only storage is granted, so both the audio row and the location row need a permission
		// when tapped.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent(), 1500);
		final MainActivity activity = controller.get();
		AppHost.await(() -> assertNotNull(rows(activity).toString(), row(activity, "audio")));	// the list is filled on the worker
		row(activity, "audio").performClick();
		AppHost.run(300);
		grantAfterRationale(activity, Manifest.permission.RECORD_AUDIO);
		// After the grant the audio row's status must no longer be "offline".
		AppHost.await(() -> assertFalse(rows(activity).toString(), rows(activity).stream().anyMatch(r -> r.startsWith("audio") && r.endsWith("offline"))));
		// the location row: Cancel leaves it denied and the panel says so
		row(activity, "location").performClick();
		AppHost.run(300);
		// The negative button declines the rationale without a request being made.
		dialog(activity, PermissionDialogFragment.class).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.await(() -> {
			assertEquals(View.VISIBLE, activity.findViewById(R.id.message_panel).getVisibility());
			assertEquals(activity.getString(R.string.permission_location),
				((TextView) activity.findViewById(R.id.message)).getText().toString());
		});
	}

	@Test
	public void messagePanelShowsAndHidesOnTimeOrTap() {
		shadowOf(app).grantPermissions(ALL);
		final ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent(), 1000);
		final MainActivity activity = controller.get();
		final View panel = activity.findViewById(R.id.message_panel);
		// A local broadcast carrying the message text and an auto-hide delay of 1000 ms.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("APP_ACTION_SHOW_MESSAGE")
			.putExtra("APP_EXTRA_KEY_MESSAGE", "hello").putExtra("APP_EXTRA_KEY_MESSAGE_AUTO_HIDE", 1000L));
		// After 500 ms the panel is shown and the 1000 ms delay has not yet passed.
		AppHost.run(500);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("hello", ((TextView) activity.findViewById(R.id.message)).getText().toString());
		AppHost.await(() -> assertEquals(View.GONE, panel.getVisibility()));	// the auto-hide runs on the worker
		final IBaseSensor imu = activity.getSensors(SensorType.IMU).iterator().next();
		// An error caused by a missing permission is reported through the panel with its own
		// message instead of the broadcast text.
		imu.reportError(0, 0, new HasNoSensorPermissionException("test"));
		AppHost.await(() -> {
			assertEquals(View.VISIBLE, panel.getVisibility());
			assertEquals(activity.getString(com.zaldedor.common.R.string.message_error_start_sensor_no_permission),
				((TextView) activity.findViewById(R.id.message)).getText().toString());
		});
		// Three seconds on, the error message is still shown, so only the tap that follows hides
		// it.
		AppHost.run(3000);
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.performClick();
		AppHost.run(500);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void keyPressReachesKeySensor() throws Exception {
		shadowOf(app).grantPermissions(ALL);
		final ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent(), 1000);
		final MainActivity activity = controller.get();
		AppHost.await(() -> assertFalse(activity.getSensors(SensorType.KEY).isEmpty()));	// added on the worker
		final KeySensor keys = (KeySensor) activity.getSensors(SensorType.KEY).iterator().next();
		final List<Integer> seen = new ArrayList<>();
		// The callback is called from the sensor's thread, so seen is guarded by the same lock
		// here and in the await below.
		keys.addCallback(new KeySensor.SimpleKeyCallback() {
			@Override
			public void onKeyEvent(final long timestamp, final int action, final int keyCode, final int metaState,
				final int utf8Char, final char displayChar) {
				synchronized (seen) {
					seen.add(keyCode);
				}
			}
		});
		activity.startRecording();
		// The key is pressed only once the sensor records, so the press ends up in the recording's
		// key file.
		AppHost.await(() -> assertTrue(keys.isRecording()));
		// The activity must report the event as handled.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		AppHost.await(() -> {
			synchronized (seen) {
				assertTrue(seen.toString(), seen.contains(KeyEvent.KEYCODE_A));
			}
		});
		activity.stopRecording();
		AppHost.await(() -> {
			assertFalse(activity.isRecording());
			final DocumentFile session = RecordingHelper.findSaveDirectory(app).findFile("local_recording").listFiles()[0];
			boolean keyFile = false;
			for (final DocumentFile f : session.listFiles()) {
				// The session must hold a non-empty file with the ".key" extension written by the
				// key sensor.
				keyFile |= f.getName().endsWith(".key") && (f.length() > 0);
			}
			assertTrue(keyFile);
		});
	}
}
