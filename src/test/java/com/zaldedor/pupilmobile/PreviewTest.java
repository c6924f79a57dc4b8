package com.zaldedor.pupilmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.serenegiant.camera.Size;
import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.UVCSensor;
import com.zaldedor.settings.DeviceSettingIntSelector;
import com.zaldedor.settings.IntValueInfo;
import com.zaldedor.widget.SelectorAdapter;
import com.zaldedor.widget.SideMenuDeviceSettingAdapter;
import com.zaldedor.widget.SimpleChartSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** The previews, their header and side menu, by tapping as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private Application app;
	private ShadowSensorManager sensors;
	private Sensor accel, gyro;
	private volatile int amplitude;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(MainActivityTest.ALL);
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sensors.addSensor(accel);
		sensors.addSensor(gyro);
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		AppHost.finish();
	}

	private static MainActivity launch() {
		return AppHost.launch(AppHost.launcherIntent(), 1000).get();
	}

	/** Runs the looper (50 ms of clock per 100 ms of real time, so the app's threads keep up) until the condition holds, 20 s at most. */
	static boolean until(final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && (System.currentTimeMillis() < end)) {
			AppHost.run(50);
			try {
				Thread.sleep(45);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return condition.getAsBoolean();
	}

	static Fragment shown(final MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Taps the Home row whose name starts with prefix, once its device is open, and returns the preview it opened. */
	private static PreviewBaseFragment open(final MainActivity activity, final String prefix) {
		assertTrue(prefix, until(() -> (MainActivityTest.row(activity, prefix) != null) && device(activity, prefix, DeviceInfo::isOpen)));
		MainActivityTest.row(activity, prefix).performClick();
		assertTrue(until(() -> shown(activity) instanceof PreviewBaseFragment));
		AppHost.run(300);
		return (PreviewBaseFragment) shown(activity);
	}

	/** Launches, plugs the stand-in camera, taps its row and grants the permission the app asks for. */
	private MainActivity launchWithCamera() throws Exception {
		AppHost.cameraInput(temp.getRoot());
		final MainActivity activity = launch();
		assertTrue(until(() -> MainActivityTest.rows(activity).size() == 4));
		final UsbDevice camera = AppHost.plugCamera("Cam", false);
		// the row is there and the device has read what it can before it is opened
		assertTrue(until(() -> (MainActivityTest.row(activity, "Cam") != null)
			&& device(activity, "Cam", info -> info.findSetting("app_key_uvc_transcode_h264_enable") != null)));
		MainActivityTest.row(activity, "Cam").performClick();
		AppHost.run(300);
		AppHost.answerUsbPermission(camera, true);
		// the camera's settings are read from it once it is open
		assertTrue(until(() -> device(activity, "Cam", info -> info.findSetting("app_key_uvc_resolution") != null)));
		return activity;
	}

	/** Whether Home's device whose name starts with prefix passes the test. */
	private static boolean device(final MainActivity activity, final String prefix, final Predicate<DeviceInfo> test) {
		synchronized (activity.deviceList) {
			return activity.deviceList.stream().anyMatch(info -> info.getDeviceName().startsWith(prefix) && test.test(info));
		}
	}

	static <T extends View> T find(final View view, final Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Opens the drawer and returns the keys of the settings it lists. */
	private static List<String> drawer(final MainActivity activity) {
		((DrawerLayout) activity.findViewById(R.id.flickable)).openDrawer(Gravity.LEFT);
		AppHost.run(500);
		final SideMenuDeviceSettingAdapter adapter = (SideMenuDeviceSettingAdapter)
			((RecyclerView) activity.findViewById(R.id.side_menu)).getAdapter();
		final List<String> keys = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) keys.add(adapter.getItem(i).getKey());
		return keys;
	}

	/** The drawer's row of the setting with this key, scrolled into view. */
	private static View row(final MainActivity activity, final String key) {
		final int position = drawer(activity).indexOf(key);
		final RecyclerView menu = activity.findViewById(R.id.side_menu);
		menu.scrollToPosition(position);
		AppHost.run(200);
		return menu.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Taps the drawer row of the setting with this key and returns the editor's value view, which must be editorId's. */
	private static <T extends View> T edit(final MainActivity activity, final String key, final int editorId) {
		row(activity, key).performClick();
		assertTrue(key, until(() -> (activity.findViewById(editorId) != null)
			&& (activity.findViewById(editorId).getVisibility() == View.VISIBLE)));
		AppHost.run(300);
		return activity.findViewById(editorId).findViewById(R.id.value);
	}

	@Test
	public void imuPreviewChartsEventsAndBackReturnsHome() {
		final MainActivity activity = launch();
		assertTrue(open(activity, "imu") instanceof Preview6DOFFragment);
		final SimpleChartSurfaceView chart = activity.findViewById(R.id.imu_view);
		final float[] fed = {1f, 2f, 9.75f, 0.5f, -0.25f, 2f};
		final BooleanSupplier charted = () -> {
			for (int s = 0; s < 6; s++) {
				boolean found = false;
				for (final float p : (float[]) ReflectionHelpers.getField(chart.getSeries(s), "yValues")) found |= p == fed[s];
				if (!found) return false;
			}
			return true;
		};
		for (int i = 0; (i < 20) && !charted.getAsBoolean(); i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setTimestamp(i * 2 + 1)
				.setValues(new float[] {0.5f, -0.25f, 2f}).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(i * 2 + 2)
				.setValues(new float[] {1f, 2f, 9.75f}).build());
			AppHost.run(100);
		}
		assertTrue(charted.getAsBoolean());
		activity.onBackPressed();
		AppHost.run(300);
		assertTrue(shown(activity) instanceof HomeFragment);
	}

	@Test
	public void micPreviewLevelFollowsToneAndFallsForSilence() {
		AppHost.squareWaveMic(() -> amplitude);
		amplitude = 10000;
		final MainActivity activity = launch();
		assertTrue(open(activity, "audio") instanceof PreviewAudioFragment);
		final View level = activity.findViewById(R.id.audio_level_view);
		assertTrue(until(() -> (float) ReflectionHelpers.getField(level, "currentLevel") > 0.3f));
		amplitude = 0;
		assertTrue(until(() -> (float) ReflectionHelpers.getField(level, "currentLevel") < 0.01f));
	}

	@Test
	public void keyPreviewShowsFadingLabel() {
		final MainActivity activity = launch();
		assertTrue(open(activity, "key") instanceof PreviewKeyFragment);
		final Object[] keys = ReflectionHelpers.getField(activity.findViewById(R.id.key_view), "keys");
		final Object[] shown = new Object[1];
		// pressed until the sensor, which starts on its own thread, reports it
		assertTrue(until(() -> {
			for (final Object k : keys) if (ReflectionHelpers.getField(k, "text") != null) shown[0] = k;
			if (shown[0] == null) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
			}
			return shown[0] != null;
		}));
		assertEquals("a", ((String) ReflectionHelpers.getField(shown[0], "text")).trim().toLowerCase());
		final float alpha = ReflectionHelpers.getField(shown[0], "alpha");
		assertTrue(until(() -> (float) ReflectionHelpers.getField(shown[0], "alpha") < alpha));
	}

	@Test
	public void locationPreviewShowsFedLocation() {
		final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final MainActivity activity = launch();
		assertTrue(open(activity, "location") instanceof PreviewLocationFragment);
		final Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.5);
		location.setLongitude(13.25);
		shadowOf(manager).simulateLocation(location);
		final TextView view = activity.findViewById(R.id.location_view);
		assertTrue(until(() -> view.getText().toString().contains("52.5") && view.getText().toString().contains("13.25")));
	}

	@Test
	public void headerShowsNameStatusIconAndRecordingTime() throws Exception {
		final MainActivity activity = launch();
		activity.findViewById(R.id.record_button).performClick();
		assertTrue(until(() -> device(activity, "imu", info -> info.getStartTime() != 0)));
		final PreviewBaseFragment preview = open(activity, "imu");
		assertTrue(until(() -> preview.iconView.getDrawable().getLevel() > 0));
		assertEquals(preview.deviceInfo.getDeviceName(), preview.nameView.getText().toString());
		assertEquals(View.VISIBLE, preview.iconView.getVisibility());
		final TextView time = preview.getView().findViewById(R.id.recordingtime_textview);
		assertTrue(until(() -> (time.getVisibility() == View.VISIBLE) && (time.getText().length() > 0)));
		activity.stopRecording();
		AppHost.run(1500);
	}

	/** A finger swipe across the view, from fromX to toX in 30 ms. */
	static void swipe(final View view, final float fromX, final float toX) {
		final long t = SystemClock.uptimeMillis();
		final float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 3; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 3, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void flingMovesBetweenPreviewsAndIdleReturnsHome() throws Exception {
		final MainActivity activity = launch();
		// the level preview stays for 3 s of a user's session (until's pace) while its view animates
		assertTrue(open(activity, "audio") instanceof PreviewAudioFragment);
		for (final long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
			AppHost.run(50);
			Thread.sleep(45);
		}
		assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof PreviewAudioFragment);
		AppHost.run(21000);
		assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof HomeFragment);
		assertTrue(open(activity, "imu") instanceof Preview6DOFFragment);
		swipe(shown(activity).getView(), 300, 20);	// right to left: the next sensor
		assertTrue(until(() -> shown(activity) instanceof PreviewKeyFragment));
		AppHost.run(300);
		swipe(shown(activity).getView(), 20, 300);	// left to right: the previous one
		assertTrue(String.valueOf(shown(activity)), until(() -> shown(activity) instanceof Preview6DOFFragment));
	}

	/** The outputs of the sensor's preview renderer (the renderer stand-in counts them). */
	private static int outputs(final UVCSensor sensor) {
		final com.serenegiant.glutils.l renderer = ReflectionHelpers.getField(sensor, "renderer");
		return renderer != null ? renderer.c() : 0;
	}

	/** Opens the camera's preview, whose texture view then gets its surface; the surface is handed to the camera. */
	private static PreviewBaseFragment openCamera(final MainActivity activity) {
		final PreviewBaseFragment preview = open(activity, "Cam");
		assertTrue(String.valueOf(preview), preview instanceof PreviewUVCFragment);
		// the compositor gives the texture view its surface
		final TextureView view = find(preview.getView(), TextureView.class);
		final SurfaceTexture texture = new SurfaceTexture(0);
		view.setSurfaceTexture(texture);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
		assertTrue(until(() -> outputs((UVCSensor) activity.getSensorFor(preview.deviceInfo)) == 1));
		return preview;
	}

	@Test
	public void cameraPreviewTakesTheSurfaceAndFollowsResolutionAndFrameRate() throws Exception {
		final MainActivity activity = launchWithCamera();
		final PreviewBaseFragment preview = openCamera(activity);
		final UVCSensor sensor = (UVCSensor) activity.getSensorFor(preview.deviceInfo);
		// the stand-in camera has one size (its input's), so the resolution can only be shown
		final Spinner sizes = edit(activity, "app_key_uvc_resolution", R.id.value_resolution);
		assertEquals(sensor.getCurrentVideoSize().width, ((Size) sizes.getSelectedItem()).width);
		activity.onBackPressed();
		final Spinner rates = edit(activity, "app_key_uvc_current_size", R.id.value_frame_rate);
		final float rate = (Float) rates.getItemAtPosition(1);
		rates.setSelection(1);
		assertTrue(until(() -> sensor.getCurrentVideoSize().getCurrentFrameRate() == rate));
		activity.onBackPressed();
		AppHost.run(300);
		activity.onBackPressed();
		assertTrue(until(() -> outputs(sensor) == 0));
		assertTrue(shown(activity) instanceof HomeFragment);
	}

	@Test
	public void sideMenuEditsSettingsUpToTheCameraRange() throws Exception {
		final MainActivity activity = launchWithCamera();
		final PreviewBaseFragment preview = openCamera(activity);
		final UVCSensor sensor = (UVCSensor) activity.getSensorFor(preview.deviceInfo);
		final List<String> keys = drawer(activity);
		for (final String key : new String[] {"app_key_device_name", "app_key_uvc_resolution", "app_key_uvc_current_size",
			"app_key_bandwidth_factor", "app_key_uvc_transcode_h264_enable", "app_key_uvc_transcode_h264_target_fps",
			"app_key_uvc_transcode_h264_target_bpp", "app_key_uvc_setting-80000001"}) {
			assertTrue(key + " " + keys, keys.contains(key));
		}
		// text: the name, shown in the header
		this.<EditText>edit(activity, "app_key_device_name", R.id.value_text).setText("Front");
		assertTrue(until(() -> "Front".equals(preview.nameView.getText().toString())));
		activity.onBackPressed();
		// switch: H.264 transcoding on makes its frame rate editable, and the list shows it on
		// (the device rebuilds its settings on each status change, so they are looked up anew)
		final BooleanSupplier fpsEnabled = () -> preview.deviceInfo.findSetting("app_key_uvc_transcode_h264_target_fps").isEnabled();
		assertFalse(fpsEnabled.getAsBoolean());
		final String off = ((TextView) row(activity, "app_key_uvc_transcode_h264_enable").findViewById(R.id.summary)).getText().toString();
		edit(activity, "app_key_uvc_transcode_h264_enable", R.id.value_switch).performClick();
		assertTrue(until(fpsEnabled));
		activity.onBackPressed();
		final String on = ((TextView) row(activity, "app_key_uvc_transcode_h264_enable").findViewById(R.id.summary)).getText().toString();
		assertFalse(on, on.equals(off));
		assertEquals(preview.deviceInfo.findSetting("app_key_uvc_transcode_h264_enable").getSummary(activity), on);
		// drop-down: manual exposure reaches the camera
		final Spinner modes = edit(activity, "app_key_uvc_setting-00000002", R.id.value_dropdown);
		modes.setSelection(((SelectorAdapter) modes.getAdapter()).positionOfKey(1));
		assertTrue(until(() -> sensor.getExposureMode() == 1));
		activity.onBackPressed();
		// seek bar: brightness dragged to the bar's end reaches the camera's upper bound
		final SeekBar bar = edit(activity, "app_key_uvc_setting-80000001", R.id.value_seekbar);
		swipe(bar, bar.getWidth() / 2f, bar.getWidth());
		assertTrue(until(() -> sensor.getBrightness() == 64));
		assertEquals(64, preview.deviceInfo.findSetting("app_key_uvc_setting-80000001").getValue());
	}

	/** The editor's setting comes back from a Parcel, as its arguments do when the app is recreated, with its captions. */
	@Test
	public void aSelectorSettingKeepsItsCaptionsThroughAParcel() {
		final DeviceSettingIntSelector selector = new DeviceSettingIntSelector(app, 1, "app_key_test", "Mode", "%s", 1);
		selector.setValues(Collections.singletonMap(2, new IntValueInfo(2, "two")));
		final Parcel parcel = Parcel.obtain();
		selector.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals("two", DeviceSettingIntSelector.CREATOR.createFromParcel(parcel).formatValue(app, 2));
		parcel.recycle();
	}
}
