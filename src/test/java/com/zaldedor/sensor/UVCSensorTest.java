/*
 * Drives one UVCSensor directly against a camera plugged through AppHost that plays frames the
 * test writes with AppHost.cameraInput. plug builds the device info, its delegater and the sensor
 * in the order SensorService uses, with a MySensorService whose getSensorById returns this test's
 * sensor, and attaches the local Controller, which queues every notification and published frame
 * for the tests to wait on. Tests open the sensor, change sizes and controls, record into a folder
 * made by RecordingHelper, or publish, then check the camera's stored preferences, private
 * pipeline fields read by reflection, the written files, and the queued notifications and frames.
 * tearDown releases the sensor and clears the pipeline's input property.
 */
package com.zaldedor.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Surface;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.serenegiant.camera.IFrameCallback;
import com.serenegiant.camera.Size;
import com.serenegiant.glutils.l;
import com.serenegiant.usb.c_2;
import com.serenegiant.usb.uvc.DistributePipeline;
import com.serenegiant.usb.uvc.FrameCallbackPipeline;
import com.serenegiant.usb.uvc.PreviewMode;
import com.serenegiant.usb.uvc.PreviewPipeline;
import com.serenegiant.usb.uvc.UVCPipeline;
import com.zaldedor.publishing.IPublishController;
import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.pupilmobile.AppHost;
import com.zaldedor.pupilmobile.GsonConst;
import com.zaldedor.pupilmobile.MySensorService;

import lib.common.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A stand-in USB camera plugged as Android announces one, made a sensor as
 * SensorService.getOrAddUvcSensor makes it, and driven by the sensor's own calls; the camera plays
 * JPEG (or H.264) frames this test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class UVCSensorTest {
	/**
	 * mjpeg writes FRAMES JPEGs, and publishedFramesCarryTheHeader polls FRAMES + 1 frames, so one
	 * input frame is published twice.
	 */
	private static final int FRAMES = 4;
	private Application app;
	private MySensorService service;
	private c_2 monitor;
	private UsbDevice device;
	private UVCSensor sensor;
	/**
	 * Shared by each test as the sensor's notification target and, where added, as its publishing
	 * controller.
	 */
	private final Controller controller = new Controller();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A static field, so this folder name holds for every later test as well.
		StorageUtils.appDirName = "recorder";
		// the service answers the delegater's question for the sensor, as it does once it holds it
		service = new MySensorService() {
			@Override
			public IBaseSensor getSensorById(final int key) {
				return sensor;
			}
		};
		// No listener callback does anything here.
		monitor = new c_2(app, new c_2.h() {
			@Override public void e(final UsbDevice d) {}
			@Override public void c(final UsbDevice d) {}
			@Override public void d(final UsbDevice d) {}
			@Override public void b(final UsbDevice d) {}
			@Override public void a(final UsbDevice d) {}
			@Override public void a(final UsbDevice d, final c_2.i block) {}
		});
	}

	@After
	public void tearDown() {
		if (sensor != null) sensor.release();
		System.clearProperty(UVCPipeline.INPUT);
	}

	/** One JPEG frame: its size in the SOF0 header, i in a comment and in the scan data. */
	private static byte[] jpeg(final int width, final int height, final int i) {
		// The comment segment holds i at index 6, which publishedFramesCarryTheHeader reads back
		// as payload[6]; height then width follow, each high byte first, so 720 is written as
		// 0x02, 0xd0 and 1280 as 0x05, 0x00. Each frame is 41 bytes.
		return new byte[] {(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xfe, 0, 3, (byte)i,
			(byte)0xff, (byte)0xc0, 0, 17, 8, (byte)(height >> 8), (byte)height, (byte)(width >> 8), (byte)width,
			3, 1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1,
			(byte)0xff, (byte)0xda, 0, 8, 1, 1, 0, 0, 0x3f, 0, (byte)i, 0x12, 0x34, (byte)0xff, (byte)0xd9};
	}

	private byte[][] mjpeg(final int width, final int height) throws Exception {
		final byte[][] frames = new byte[FRAMES][];
		for (int i = 0; i < FRAMES; i++) frames[i] = jpeg(width, height, i);
		// The frames become the camera's input and are also returned so tests can match recorded
		// bytes against them.
		AppHost.cameraInput(app.getCacheDir(), frames);
		return frames;
	}

	private UVCSensor plug(final String product) {
		return plug(product, null);
	}

	/**
	 * Plugs the camera and makes its sensor as SensorService.getOrAddUvcSensor does; a size given is
	 * stored first as the camera's current size, with brightness 20.
	 */
	private UVCSensor plug(final String product, final Size size) {
		// device must be set before prefs(), which looks the camera's preferences up from it; the
		// size is stored before the sensor exists, so the first open reads it.
		device = AppHost.plugCamera(product, true);
		if (size != null) {
			prefs().edit().putString("app_key_uvc_current_size", new Gson().toJson(size)).putInt(key(0x80000001), 20).commit();
		}
		final DeviceInfoUVC info = new DeviceInfoUVC(device);
		info.setDelegater(new DeviceInfoDelegaterUVC(app, info, service));
		info.updateDelegater(false);
		sensor = new UVCSensor(app, monitor, info);
		sensor.setNotificationController(controller);
		return sensor;
	}

	private SharedPreferences prefs() {
		return AppConst.getPrefsById(app, com.serenegiant.usb.e.a(device, true));
	}

	private static String key(final int code) {
		// Eight hex digits, zero-padded: key(0x80000001) gives "app_key_uvc_setting-80000001", the
		// entry these tests read brightness from.
		return String.format("app_key_uvc_setting-%08x", code);
	}

	private void command(final String controlId, final Object value) throws Exception {
		// The same set_control_value JSON a peer sends, applied without sockets; errors and
		// updates reach controller.
		sensor.applyConfig(new JSONObject().put("action", "set_control_value").put("control_id", controlId).put("value", value));
	}

	/** Closes the camera as the sensor's idle stop does, and opens it again. */
	private void reopen() {
		sensor.stopRecordingSafely();
		sensor.stopSensorInternal();
		sensor.startSensorSafely();
	}

	/** Waits until the device's delegater has (re)built its settings, the one of key among them. */
	private void settled(final String key) throws InterruptedException {
		final DeviceInfoDelegater delegater = sensor.getDeviceInfo().getDelegater();
		// Up to 250 × 20 ms; it returns without failing, so a timeout shows up in the assertions
		// that follow.
		for (int i = 0; (i < 250) && (delegater.isLoading() || (sensor.getDeviceSetting(key) == null)); i++) {
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T field(final String name) throws Exception {
		final Field f = UVCSensor.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(sensor);
	}

	/** The file of the recording folder, once the recorder has written and closed it. */
	private static File written(final DocumentFile dir, final String name) throws Exception {
		final File file = new File(dir.getUri().getPath(), name);
		// last starts at -1, so the length is read at least twice; the loop ends once the file is
		// non-empty and unchanged over 100 ms, or after 50 polls (5 s).
		for (long i = 0, last = -1; (i < 50) && ((file.length() == 0) || (file.length() != last)); i++) {
			last = file.length();
			Thread.sleep(100);
		}
		return file;
	}

	/** Asserts that bytes are whole frames of the input one after another; returns their number. */
	private static int assertPlayed(final byte[] bytes, final byte[]... frames) {
		// At each offset the frames are tried in order and the first that matches whole is
		// consumed; empty input gives 0, and a byte run that starts no frame fails the test.
		int n = 0, offset = 0;
		next:
		while (offset < bytes.length) {
			for (final byte[] frame : frames) {
				if ((offset + frame.length <= bytes.length)
					&& ByteBuffer.wrap(bytes, offset, frame.length).equals(ByteBuffer.wrap(frame))) {
					offset += frame.length;
					n++;
					continue next;
				}
			}
			fail("not a frame of the input at " + offset);
		}
		return n;
	}

	@Test
	public void openUsesStoredSizeAndControlsAndAFailedOpenClearsThem() throws Exception {
		mjpeg(640, 480);
		// Size(7, 0, 640, 480) with one rate of 15 fps is stored for the first camera; its open
		// must take the size, the rate and the stored brightness 20.
		final Size stored = new Size(7, 0, 640, 480);
		stored.fps = new float[] {15};
		plug("Cam", stored).startSensorSafely();
		assertEquals(640, sensor.getCurrentVideoSize().width);
		assertEquals(15f, sensor.getCurrentVideoSize().getCurrentFrameRate(), 0f);
		assertEquals(20, sensor.getBrightness());
		// Released before the next plug replaces the sensor field.
		sensor.release();

		stored.width = 320;	// a size this camera lacks
		stored.height = 240;
		plug("Cam2", stored);
		try {
			sensor.startSensorSafely();
			fail();
		} catch (final IllegalStateException e) {
			// could not open
		}
		assertFalse(prefs().contains(key(0x80000001)));
		assertFalse(prefs().contains("app_key_uvc_current_size"));
	}

	@Test
	public void previewSurfacesReachTheRenderer() throws Exception {
		mjpeg(1280, 720);
		plug("Cam").startSensorSafely();
		final Surface surface = new Surface(new SurfaceTexture(0));
		sensor.addSurface(surface, false, 30);
		SensorRecordingTest.drain(sensor);
		assertEquals(1, this.<l>field("renderer").c());
		assertTrue(this.<PreviewPipeline>field("previewPipeline").isPreviewing());
		sensor.removeSurface(surface);
		// Removing the only surface drops both the renderer and the preview pipeline, not just the
		// surface.
		assertNull(field("renderer"));
		assertNull(field("previewPipeline"));
	}

	@Test
	public void previewSizeIsSetSavedAndFramesOfItFlow() throws Exception {
		mjpeg(1280, 720);
		plug("Cam").startSensorSafely();
		final BlockingQueue<String> sizes = new LinkedBlockingQueue<>();
		// A frame-callback pipeline hung on the sensor's private distribute pipeline so frames can
		// be seen from here; it is removed and released at the end.
		final FrameCallbackPipeline tap = new FrameCallbackPipeline();
		tap.setFrameCallback(new IFrameCallback() {
			@Override
			public void onFrame(final ByteBuffer frame, final int width, final int height, final long pts, final int type, final int flags) {
				sizes.add(width + "x" + height);
			}
		}, 0);
		tap.start();
		this.<DistributePipeline>field("distributePipeline").addPipeline(tap);
		// Setting the size also saves it, frameType 7 included, as the current size in the
		// camera's preferences.
		sensor.setPreviewSize(PreviewMode.PREVIEW_MJPEG_GPU, 1280, 720, 30);
		final Size saved = new Gson().fromJson(prefs().getString("app_key_uvc_current_size", null), GsonConst.TYPE_OF_SIZE);
		assertEquals(1280, saved.width);
		assertEquals(720, saved.height);
		assertEquals(7, saved.frameType);
		// Sizes queued before this point are thrown away, so the poll waits up to 2 s for a frame
		// delivered afterwards.
		sizes.clear();
		assertEquals("1280x720", sizes.poll(2, TimeUnit.SECONDS));
		this.<DistributePipeline>field("distributePipeline").removePipeline(tap);
		tap.release();
	}

	@Test
	public void rawRecordingWritesTheFramesAndTheirTimes() throws Exception {
		final byte[][] frames = mjpeg(1280, 720);
		plug("Cam");
		// A recording folder for the session trip; no startSensorSafely comes before startCapture
		// here, yet the sensor reports ready.
		final DocumentFile dir = RecordingHelper.createRecordingDocument(app, "trip", System.currentTimeMillis());
		sensor.startCapture(System.currentTimeMillis(), 0L, dir);
		assertTrue(sensor.isReady());
		Thread.sleep(1000);
		sensor.release();	// as on detach: the recording stops, and its next part is kept for recovery
		assertEquals(dir.getUri(), RecordingHelper.loadRecordingInfo(app, sensor.getPriority()).getOutputDir().getUri());
		// The file must be whole input frames back to back; more than 3 means at least FRAMES
		// frames in about a second.
		final int n = assertPlayed(Files.readAllBytes(written(dir, "Cam.mjpeg").toPath()), frames);
		assertTrue("frames " + n, n > 3);
		// Cam.time holds 8 bytes per frame written.
		assertEquals(n * 8L, written(dir, "Cam.time").length());
	}

	/** SPS (320x240), PPS and IDR slice; then a slice of another picture. */
	private static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte)0xda, 5, 7, (byte)0xe4,
		0, 0, 0, 1, 0x68, (byte)0xce, 0x38, (byte)0x80, 0, 0, 0, 1, 0x65, (byte)0x88, (byte)0x84, 0x21, 0x43};
	private static final byte[] DELTA_FRAME = {0, 0, 0, 1, 0x41, (byte)0x9a, 0x11, 0x22, 0x33};

	@Test
	public void h264CameraRecordsMp4() throws Exception {
		AppHost.cameraInput(app.getCacheDir(), KEY_FRAME, DELTA_FRAME);
		// The stored Size(20, 0, 320, 240) at 30 fps matches the 320x240 stream the key frame
		// describes.
		final Size stored = new Size(20, 0, 320, 240);
		stored.fps = new float[] {30};
		plug("Cam", stored);
		final DocumentFile dir = RecordingHelper.createRecordingDocument(app, "trip", System.currentTimeMillis());
		sensor.startCapture(System.currentTimeMillis(), 0L, dir);
		Thread.sleep(1000);
		sensor.setRecording(true);
		final File time = written(dir, "Cam.time");
		final byte[] mp4 = Files.readAllBytes(written(dir, "Cam.mp4").toPath());
		// Robolectric's muxer writes the samples as they come, from the first key frame on
		assertTrue(ByteBuffer.wrap(mp4, 0, KEY_FRAME.length).equals(ByteBuffer.wrap(KEY_FRAME)));
		// Any sequence of the two whole frames passes, and Cam.time holds 8 bytes per sample.
		final int samples = assertPlayed(mp4, KEY_FRAME, DELTA_FRAME);
		assertTrue("samples " + samples, samples > 3);
		assertEquals(samples * 8L, time.length());
	}

	@Test
	public void controlsChangeTheCameraAndAreStored() throws Exception {
		mjpeg(1280, 720);
		plug("Cam").startSensorSafely();
		command("UVC_PU_BRIGHTNESS_CONTROL", 30);
		assertEquals(30, sensor.getBrightness());
		// Stored at once under key(0x80000001); pan below goes under key(16779264), which formats
		// as app_key_uvc_setting-01000800.
		assertEquals(30, prefs().getInt(key(0x80000001), 0));
		command("UVC_CT_PAN_ABSOLUTE_CONTROL", 45);
		assertEquals(45, sensor.getPan());
		assertEquals(45, prefs().getInt(key(16779264), 0));
		command("CAM_FRAME_RATE_CONTROL", 3);	// the fourth of the camera's rates
		assertEquals(15f, sensor.getCurrentVideoSize().getCurrentFrameRate(), 0f);
		command("CAM_RESOLUTION_CONTROL", 0);	// the camera's one size
		assertEquals(1280, new Gson().<Size>fromJson(prefs().getString("app_key_uvc_current_size", null),
			GsonConst.TYPE_OF_SIZE).width);
		// Waits until the delegater has the h264 setting, so publish_h264 finds it.
		settled("app_key_uvc_transcode_h264_enable");
		command("publish_h264", true);
		assertEquals(1, prefs().getInt("app_key_uvc_transcode_h264_enable", 0));
		// Older notifications are dropped so update reads the refresh's answers, not the earlier
		// commands' updates.
		controller.clear();
		sensor.applyConfig(new JSONObject().put("action", "refresh_controls"));
		final JSONObject brightness = controller.update("UVC_PU_BRIGHTNESS_CONTROL");
		assertEquals(30, brightness.getInt("value"));
		// Brightness spans -64 to 64 with default 0 on this camera.
		assertEquals(-64, brightness.getInt("min"));
		assertEquals(64, brightness.getInt("max"));
		assertEquals(0, brightness.getInt("def"));
		assertNotNull(controller.update("UVC_CT_ZOOM_ABSOLUTE_CONTROL"));
	}

	@Test
	public void aValueOutOfRangeIsRefused() throws Exception {
		mjpeg(1280, 720);
		plug("Cam").startSensorSafely();
		command("UVC_PU_BRIGHTNESS_CONTROL", 100);	// range -64..64
		final JSONObject error = controller.next("error", "UVC_PU_BRIGHTNESS_CONTROL");
		assertEquals(-1030, error.getInt("error_no"));
		// Nothing changed: the sensor keeps 0, and the default of 1 in getInt means the assertion
		// needs a stored 0, not an absent entry.
		assertEquals(0, sensor.getBrightness());
		assertEquals(0, prefs().getInt(key(0x80000001), 1));
	}

	@Test
	public void panTiltIsPanHighTiltLow() throws Exception {
		mjpeg(1280, 720);
		plug("Cam").startSensorSafely();
		// Pan goes in the high 16 bits and tilt in the low: (10 << 16) + 5 = 655365; reset returns
		// 0.
		assertEquals((10 << 16) + 5, sensor.setPanTilt(10, 5));
		assertEquals((10 << 16) + 5, sensor.getPanTilt());
		assertEquals(0, sensor.resetPanTilt());
	}

	@Test
	public void publishedFramesCarryTheHeader() throws Exception {
		// each frame shorter than the one before it, by a shorter comment segment
		final byte[][] frames = new byte[FRAMES][];
		for (int i = 0; i < FRAMES; i++) {
			final byte[] plain = jpeg(1280, 720, i);
			// Each frame grows by FRAMES - i zero bytes inserted after index 6, so of the 41-byte
			// plain frame, frame 0 becomes 45 bytes and frame 3 becomes 42; byte 5 is raised by
			// the same amount, and the first 7 bytes, i at index 6 included, are kept.
			frames[i] = new byte[plain.length + FRAMES - i];
			System.arraycopy(plain, 0, frames[i], 0, 7);
			System.arraycopy(plain, 7, frames[i], 7 + FRAMES - i, plain.length - 7);
			frames[i][5] = (byte)(3 + FRAMES - i);
		}
		AppHost.cameraInput(app.getCacheDir(), frames);
		plug("Cam");
		sensor.addController(controller);
		// An offset of 100.0, so each published timestamp comes out above 100.
		sensor.setPtsOffset(100.0, 0.0);
		sensor.startPublishing();
		final ByteBuffer[][] published = new ByteBuffer[FRAMES + 1][];
		// FRAMES + 1 frames, waiting up to 2 s for each.
		for (int i = 0; i < published.length; i++) published[i] = controller.frames.poll(2, TimeUnit.SECONDS);
		sensor.onReset();
		final ByteBuffer header = published[0][0], second = published[1][0];
		assertEquals(16, header.getInt(0));	// MJPEG
		assertEquals(1280, header.getInt(4));
		assertEquals(720, header.getInt(8));
		assertEquals(second.getInt(12), header.getInt(12) + 1);
		assertTrue(header.getDouble(16) > 100.0);
		assertTrue(second.getDouble(16) > header.getDouble(16));
		// each frame's length and hash are its own, also after a larger frame
		for (final ByteBuffer[] frame : published) {
			final byte[] payload = new byte[frame[1].remaining()];
			frame[1].get(payload);
			assertEquals(payload.length, frame[0].getInt(24));
			// payload[6] is the i written by jpeg, picking the input frame this payload must
			// equal.
			assertArrayEquals(frames[payload[6]], payload);
			// The hash is the MD5 digest read as an unsigned number and cut by intValue to its low
			// 32 bits, that is its last four bytes taken big-endian.
			assertEquals(new BigInteger(1, MessageDigest.getInstance("MD5").digest(payload)).intValue(), frame[0].getInt(28));
		}
	}

	@Test
	public void lostPermissionBringsBackTheCameraTypeDefaults() throws Exception {
		mjpeg(320, 240);
		plug("Pupil Cam1 ID0").startSensorSafely();	// an eye camera: its defaults set exposure 61
		assertEquals(61, sensor.getExposure());
		command("UVC_CT_EXPOSURE_TIME_ABSOLUTE_CONTROL", 200);
		reopen();
		assertEquals(200, sensor.getExposure());	// the stored value while permitted

		final UsbManager usb = (UsbManager)app.getSystemService(Context.USB_SERVICE);
		shadowOf(usb).revokePermission(device, app.getPackageName());
		sensor.pause();
		assertFalse(sensor.hasSensorPermission());
		shadowOf(usb).addOrUpdateUsbDevice(device, true);
		sensor.pause();
		// with permission back the sensor starts and stops itself 100 ms on, on its worker; the
		// reopen waits for that, as a start in the middle of the reopen leaves the camera closed
		final CountDownLatch due = new CountDownLatch(1);
		// Posted on the sensor's worker with the same 100 ms delay after the sensor's own task;
		// the 100 ms of looper time makes it due, and its countdown marks that the worker got past
		// that point.
		sensor.postTaskDelayed(due::countDown, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(due.await(5, TimeUnit.SECONDS));
		reopen();
		assertEquals(61, sensor.getExposure());
	}

	/** The controller side: notifications and published frames as they come. */
	private static class Controller implements ICommandNotificationController, IPublishController {
		/**
		 * Filled from the sensor's threads and drained by the tests with timed polls.
		 */
		final BlockingQueue<JSONObject> notes = new LinkedBlockingQueue<>();
		final BlockingQueue<ByteBuffer[]> frames = new LinkedBlockingQueue<>();

		@Override
		public void setConfig(final Object config) {
			try {
				// NotifyData carries the notification JSON in label; anything else is taken as a
				// published frame.
				if (config instanceof NotifyData) {
					notes.add(new JSONObject(((NotifyData)config).label));
				} else {
					final FrameData data = (FrameData)config;
					// Both buffers are copied before run, the header one ordered little-endian for
					// the tests' getInt and getDouble reads; sent is set before run.
					frames.add(new ByteBuffer[] {copy(data.directBuffer).order(ByteOrder.LITTLE_ENDIAN), copy(data.buffer)});
					data.sent = true;
					data.run();
				}
			} catch (final Exception e) {
				// setConfig declares no checked exception, so JSON errors are rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}

		private static ByteBuffer copy(final ByteBuffer buffer) {
			final ByteBuffer result = ByteBuffer.allocate(buffer.remaining());
			// duplicate leaves the source buffer's position untouched; flip readies the copy for
			// reading from 0.
			result.put(buffer.duplicate()).flip();
			return result;
		}

		/** Notifications taken from the queue but not asked for yet. */
		private final List<JSONObject> seen = new ArrayList<>();

		void clear() {
			notes.clear();
			seen.clear();
		}

		/** The first notification of the subject about the control. */
		JSONObject next(final String subject, final String controlId) throws Exception {
			// Already-seen notifications are checked first, and a new one is polled, up to 3 s,
			// only after all of them; notifications that don't match stay in seen for later calls,
			// and the match is removed.
			for (int i = 0; ; i++) {
				if (i == seen.size()) {
					final JSONObject note = notes.poll(3, TimeUnit.SECONDS);
					if (note == null) throw new AssertionError("no " + subject + " of " + controlId);
					seen.add(note);
				}
				if (subject.equals(seen.get(i).optString("subject")) && controlId.equals(seen.get(i).optString("control_id"))) {
					return seen.remove(i);
				}
			}
		}

		JSONObject update(final String controlId) throws Exception {
			// The changes object of that control's next update.
			return next("update", controlId).getJSONObject("changes");
		}

		/**
		 * Fixed answers: this controller is always active and running and reports no ports,
		 * sensors or subscribers.
		 */
		@Override public String getName() { return "controller"; }
		@Override public boolean isActive() { return true; }
		@Override public void wakeWaiters() {}
		@Override public boolean isRunning() { return true; }
		@Override public void release() {}
		@Override public void addSensor(final IBaseSensor sensor) {}
		@Override public void removeSensor(final IBaseSensor sensor) {}
		@Override public int getCommandPort() { return 0; }
		@Override public int getSensorCount() { return 0; }
		@Override public int getNotifyPort() { return 0; }
		@Override public int getSubscriberCount() { return 0; }
	}
}
