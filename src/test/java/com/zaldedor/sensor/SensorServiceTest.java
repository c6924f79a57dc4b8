/*
 * Exercises the sensor service end to end under Robolectric: setUp binds MySensorService through
 * SensorClient with the network down, adds shadow accelerometer, gyroscope and GPS, a silent
 * microphone and a pass-through AAC encoder, waits for the binding, then registers a client
 * callback and a receiver for free-space broadcasts. Each test drives the client (resume, pause,
 * startRecording, cameras plugged through AppHost) and waits with await, which advances the main
 * looper's clock while the service's workers run in real time. Results are read from recordings on
 * disk under the public Movies folder, from notifications and from the client's sensor list.
 * tearDown lets pending work settle before it releases the client and clears the shadows' sources.
 */
package com.zaldedor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.serenegiant.usb.uvc.UVCPipeline;
import com.zaldedor.pupilmobile.AppHost;
import com.zaldedor.pupilmobile.MySensorService;

import lib.common.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The sensor service's jobs: MySensorService bound through SensorClient as MainActivity binds it (Robolectric
 * creates the bound service), the network reported down, input through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
	private Application app;
	private SensorClient client;
	/**
	 * Last rate from the free-space broadcast, -1 until one arrives; tests wait for it to rise
	 * above 0 (storage fine) or to fall to 0 (storage gone), and it is volatile because await
	 * reads it in a polling loop.
	 */
	private volatile float freeSpaceRate = -1;

	@Before
	public void setUp() throws Exception {
		// Set before SensorClient binds below, which is the step it affects.
		System.setProperty("robolectric.bindRealServices", "true");
		app = RuntimeEnvironment.getApplication();
		// Granted up front so the audio, location and storage work isn't stopped at a permission
		// check.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// No active network and an inactive default network; this is why the first test expects
		// the notification "Running, waiting for the network".
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setDefaultNetworkActive(false);
		// An accelerometer and a gyroscope in the shadow sensor manager are there for the IMU
		// sensor, as the enabled GPS provider below is for the location sensor.
		final ShadowSensorManager sensors = shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
			.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppHost.squareWaveMic(() -> 0);	// silence
		// An AAC encoder with 4096-byte buffers whose transform copies input straight to output,
		// so audio can be encoded and a recording gets its audio_00010000.mp4.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
			new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
		// The callbacks do nothing; the setup waits on client.service instead, which is non-null
		// once the binding has connected.
		client = new SensorClient(app, MySensorService.class, new SensorClient.Callback() {
			@Override public void onConnected() { }
			@Override public void onDisconnected() { }
		});
		await(() -> client.service != null);
		// MainActivity registers its callback once connected; that starts the free-space watch
		client.registerCallback(new ISensorCallback.SimpleSensorCallback());
		// The receiver sits on the app's LocalBroadcastManager, whose deliveries go through the
		// main looper, so they arrive while await advances it.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				freeSpaceRate = intent.getFloatExtra("app_extra_freespace_rate", -1);
			}
		}, new IntentFilter("app_action_freespace_changed"));
	}

	@After
	public void tearDown() {
		// Outstanding work finishes before anything is released; then the UVCPipeline input
		// property and the audio and codec shadow sources are cleared so the next test starts
		// without them.
		AppHost.settle();
		System.clearProperty(UVCPipeline.INPUT);
		client.release();
		AppHost.finish();
		ShadowAudioRecord.clearSource();
		ShadowMediaCodec.clearCodecs();
	}

	/** Runs the main looper in step with the clock (the workers run meanwhile) until the condition holds, 10 s at most. */
	private static void await(final BooleanSupplier condition) throws InterruptedException {
		// Each round advances the clock 20 ms (500 rounds make the 10 s) and then sleeps 17 ms of
		// real time so the worker threads, which don't follow the clock, get to run; a condition
		// still false afterwards fails through the last assertTrue.
		for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
			AppHost.run(20);
			Thread.sleep(17);
		}
		assertTrue(condition.getAsBoolean());
	}

	private List<SensorType> types() {
		final List<SensorType> result = new ArrayList<>();
		for (final IBaseSensor sensor : client.getAllSensors()) result.add(sensor.getType());
		// A null comparator sorts by SensorType's natural order, so the comparison with a fixed
		// list doesn't depend on the order getAllSensors returns.
		result.sort(null);
		return result;
	}

	private static boolean anyCapturing(final Collection<IBaseSensor> sensors) {
		for (final IBaseSensor sensor : sensors) {
			// Only an ISensor has isReady; any other IBaseSensor never counts as capturing here.
			if ((sensor instanceof ISensor) && ((ISensor) sensor).isReady()) return true;
		}
		return false;
	}

	/** The one recording folder below the session's folder, null before there is one. */
	private static File recording(final String session) {
		// listFiles gives null while the session folder is missing; more than one subfolder also
		// yields null, so callers wait for exactly one recording.
		final File[] dirs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
			StorageUtils.appDirName + "/" + session).listFiles();
		return (dirs != null) && (dirs.length == 1) ? dirs[0] : null;
	}

	private static List<String> infoCsv(final File dir) throws Exception {
		final File csv = new File(dir, "info.csv");
		// info.csv may be written after the stop call returns, so a missing or empty file (length
		// 0) is waited on rather than read.
		await(() -> csv.length() > 0);
		return Files.readAllLines(csv.toPath());
	}

	@Test
	public void bindingStartsTheServiceInTheForegroundWithItsSensors() throws Exception {
		final Notification notification = shadowOf(client.service).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals("Running, waiting for the network",
			notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Before resume there are exactly these four; the key sensor only appears once the client
		// resumes.
		assertEquals(Arrays.asList(SensorType.APP, SensorType.AUDIO, SensorType.IMU, SensorType.LOCATION), types());
		final List<Integer> keyActions = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Only the key sensor's device broadcasts are kept, in arrival order.
				if (((SensorStatus) intent.getParcelableExtra("app_extra_device_status")).getSensorType() == SensorType.KEY) {
					keyActions.add(intent.getIntExtra("app_extra_device_action_type", -1));
				}
			}
		}, new IntentFilter("app_action_device_changed"));
		client.resume();
		assertEquals(1, client.getSensors(SensorType.KEY).size());
		client.pause();
		// the key sensor goes on the worker while the main looper stands, so both broadcasts wait
		for (int i = 0; (i < 500) && !client.getSensors(SensorType.KEY).isEmpty(); i++) Thread.sleep(10);
		// A further real wait, then 100 ms of looper time delivers the queued add and remove
		// broadcasts.
		Thread.sleep(100);
		AppHost.run(100);
		assertEquals(1, (int) keyActions.get(0));	// added, then removed: each broadcast keeps its action
		assertTrue(keyActions.contains(2));
	}

	/** Plays two 1280x720 JPEG frames (the size a new camera opens with) from the camera stand-in's input file. */
	private UsbDevice plugCamera() throws Exception {
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 1280x720 bitmap compressed at quality 80 supplies the JPEG; the same bytes are
		// played as both frames.
		Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		AppHost.cameraInput(app.getCacheDir(), jpeg.toByteArray(), jpeg.toByteArray());
		return AppHost.plugCamera("Cam", true);
	}

	@Test
	public void aPluggedCameraIsASensorUntilUnplugged() throws Exception {
		final UsbDevice camera = plugCamera();
		await(() -> client.getSensor(camera) != null);
		AppHost.unplug(camera);
		await(() -> client.getSensor(camera) == null);
		// The UsbDevice of this second plug isn't kept: the first plug's object is used for the
		// lookup after it too.
		AppHost.plugCamera("Cam", true);
		await(() -> client.getSensor(camera) != null);
	}

	@Test
	public void recordingGoesToLocalRecordingAndEndsWithInfoCsv() throws Exception {
		client.resume();
		final UsbDevice camera = plugCamera();
		// The recording starts only after the camera streams; the file list below expects its
		// Cam.mjpeg and Cam.time.
		await(() -> (client.getSensor(camera) != null) && client.getSensor(camera).isStreaming());
		client.startRecording();
		// With no session name set, the recording folder goes under the session local_recording.
		await(() -> recording("local_recording") != null);
		final File dir = recording("local_recording");
		await(() -> anyCapturing(client.getAllSensors()));
		await(() -> notificationTexts().contains("Capturing"));
		client.stopRecording();
		final List<String> lines = infoCsv(dir);
		// Ten rows: a header, the recording's path as its name, and the software name and version
		// as the last two; the rows between aren't checked here.
		assertEquals(10, lines.size());
		assertEquals("key,value", lines.get(0));
		assertEquals("Recording Name," + dir.getPath(), lines.get(1));
		assertEquals("Recording Software,Gaze Recorder", lines.get(8));
		assertEquals("Recording Software Version,1.0", lines.get(9));
		final List<String> files = Arrays.asList(dir.list());
		assertTrue(files.toString(), files.containsAll(Arrays.asList("Cam.mjpeg", "Cam.time", "audio_00010000.mp4",
			"imu_00020000.imu", "key_00040000.key", "location_00080000.loc")));
		// a recording started again before the stop's notification goes keeps Capturing past its 3 s
		client.startRecording();
		await(() -> notificationTexts().contains("Capturing"));
		AppHost.run(3500);
		assertTrue(notificationTexts().contains("Capturing"));
		client.stopRecording();
	}

	@Test
	public void appSensorControlsNameAndStartTheRecording() throws Exception {
		await(() -> freeSpaceRate > 0);	// the app sensor takes commands once storage is known to be fine
		final IBaseSensor appSensor = client.getSensors(SensorType.APP).iterator().next();
		// The same set_control_value JSON a peer sends: the session name first, which becomes the
		// folder checked below, then local_capture true to start.
		appSensor.applyConfig(new JSONObject("{\"action\":\"set_control_value\",\"control_id\":\"capture_session_name\",\"value\":\"walk\"}"));
		appSensor.applyConfig(new JSONObject("{\"action\":\"set_control_value\",\"control_id\":\"local_capture\",\"value\":true}"));
		await(() -> anyCapturing(client.getAllSensors()));
		// The recording lands under the session folder walk instead of local_recording.
		final File dir = recording("walk");
		assertNotNull(dir);
		// local_capture false stops it, and the stop writes the info.csv read next.
		appSensor.applyConfig(new JSONObject("{\"action\":\"set_control_value\",\"control_id\":\"local_capture\",\"value\":false}"));
		assertEquals("key,value", infoCsv(dir).get(0));
	}

	@Test
	public void storageRunningOutStopsTheRecordingWithAnError() throws Exception {
		await(() -> freeSpaceRate > 0);
		client.startRecording();
		await(() -> anyCapturing(client.getAllSensors()));
		// the save folder's volume goes away (a file takes the folder's place): no free space to read
		final File folder = recording("local_recording").getParentFile().getParentFile();
		assertTrue(folder.renameTo(new File(folder.getPath() + ".gone")));
		assertTrue(folder.createNewFile());
		// First the free-space watch reports 0, then every capturing sensor stops, and the
		// notification left carries the storage-full message.
		await(() -> freeSpaceRate == 0);
		await(() -> !anyCapturing(client.getAllSensors()));
		final List<String> texts = notificationTexts();
		assertTrue(texts.toString(), texts.contains(app.getString(com.zaldedor.common.R.string.message_error_recording_storage_full)));
	}

	private List<String> notificationTexts() {
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<String> texts = new ArrayList<>();
		for (final Notification n : shadowOf(manager).getAllNotifications()) {
			// String.valueOf turns a notification without text into "null" instead of throwing.
			texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return texts;
	}

	@Test
	public void stoppingTheServiceReleasesEverySensor() {
		client.resume();
		// The collection is taken before release, so the same sensor objects are checked
		// afterwards.
		final Collection<IBaseSensor> sensors = client.getAllSensors();
		// Five: the four bound sensors plus the key sensor that resume adds.
		assertEquals(5, sensors.size());
		client.release();
		// 200 ms of looper time lets the release reach each sensor before they are checked.
		AppHost.run(200);
		for (final IBaseSensor sensor : sensors) {
			assertTrue(sensor.getName(), ((BaseSensor) sensor).isReleased());
		}
	}
}
