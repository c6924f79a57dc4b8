/*
 * Each test writes an input file through AppHost.cameraInput, which also points the
 * UVCPipeline.INPUT property at it. It then plugs a camera and opens it into a UVCPipelineEx
 * through the monitor built in setUp. Frames reach Frames callbacks or savers. Each downstream
 * pipeline is started before the camera gets it through setPipeline, and only then is the camera
 * started. A test that releases the camera itself nulls the field, so tearDown releases only what
 * is still open, and it releases that before the monitor.
 */
package com.serenegiant.usb.uvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import androidx.documentfile.provider.DocumentFile;

import com.serenegiant.camera.FuncMaxMinDef;
import com.serenegiant.camera.IFrameCallback;
import com.serenegiant.camera.Size;
import com.serenegiant.usb.c_2;
import com.zaldedor.pupilmobile.AppHost;
import com.zaldedor.sensor.RecordingHelper;
import com.zaldedor.sensor.RecordingInfo;

import lib.common.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in UVC camera opened as UVCSensor opens it (the USB monitor's control block into
 * UVCPipelineEx), playing an input file the test writes, into the first commit's pipeline stages.
 */
@RunWith(RobolectricTestRunner.class)
public class UVCPipelineTest {
	/**
	 * Each UVCPipelineEx is made with these modes. An MJPEG input can be set to the GPU mode, and
	 * an H.264 input reports the MediaCodec mode.
	 */
	private static final PreviewMode[] MODES = {PreviewMode.PREVIEW_H264_MEDIACODEC, PreviewMode.PREVIEW_MJPEG_GPU};

	private Application app;
	private c_2 monitor;
	private UVCPipelineEx camera;
	/**
	 * These are the three JPEGs from setUp and the default input; assertPlayed matches received
	 * frames against them in a cycle.
	 */
	private final List<byte[]> jpegs = new ArrayList<>();

	/** A frame as an IFrameCallback got it. */
	private static final class Frame {
		byte[] bytes;
		int width, height, type, meta;
		long pts;
	}

	/** Keeps the first n frames it gets. */
	private static final class Frames implements IFrameCallback {
		final List<Frame> frames = new ArrayList<>();
		/**
		 * The latch reaches zero with the n-th frame.
		 */
		final CountDownLatch done;

		Frames(final int n) {
			done = new CountDownLatch(n);
		}

		@Override
		public synchronized void onFrame(final ByteBuffer buffer, final int width, final int height,
			final long pts, final int type, final int meta) {
			// Frames after the n-th are dropped, so the list holds exactly n and the copy taken in
			// await cannot grow.
			if (done.getCount() == 0) return;
			final Frame f = new Frame();
			f.bytes = new byte[buffer.remaining()];
			buffer.get(f.bytes);
			f.width = width;
			f.height = height;
			f.pts = pts;
			f.type = type;
			f.meta = meta;
			frames.add(f);
			done.countDown();
		}

		List<Frame> await() throws InterruptedException {
			// The test fails if fewer than n frames arrive within 10 s.
			assertTrue(done.await(10, TimeUnit.SECONDS));
			// The list is written under this same lock on the camera's thread, so it is read under
			// it here.
			synchronized (this) {
				return new ArrayList<>(frames);
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Every monitor callback does nothing; the tests open each device themselves.
		monitor = new c_2(app, new c_2.h() {
			@Override public void e(UsbDevice device) {}
			@Override public void c(UsbDevice device) {}
			@Override public void d(UsbDevice device) {}
			@Override public void b(UsbDevice device) {}
			@Override public void a(UsbDevice device) {}
			@Override public void a(UsbDevice device, c_2.i ctrlBlock) {}
		});
		for (int i = 0; i < 3; i++) {	// three 64x48 frames of different grey
			final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			// For i = 0, 1 and 2 this gives the greys 0x000000, 0x404040 and 0x808080 under an
			// opaque alpha.
			bitmap.eraseColor(0xff000000 | (i * 0x404040));
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
			jpegs.add(out.toByteArray());
		}
	}

	@After
	public void tearDown() {
		if (camera != null) camera.release();
		monitor.a();
	}

	/** Writes the input, plugs a camera, opens it through the monitor into a new UVCPipelineEx. */
	private UVCPipelineEx open(final List<byte[]> input) throws IOException {
		AppHost.cameraInput(app.getCacheDir(), input.toArray(new byte[0][]));
		final UsbDevice device = AppHost.plugCamera("cam", true);
		// The field is set before open, so tearDown releases the camera even when open throws.
		camera = new UVCPipelineEx(app, MODES);
		camera.open(monitor.c(device), 2, 1, 1024, 0, 10);	// as UVCSensor.openPipeline
		return camera;
	}

	/** Opens the camera as open() does, and a recording of it, "cam" in a new "uvc" folder. */
	private RecordingInfo openRecording(final String extension) throws IOException {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StorageUtils.appDirName = "recorder";
		// The write permission and appDirName are set first, because the recording folder is
		// created with them.
		final DocumentFile dir = RecordingHelper.createRecordingDocument(app, "uvc", System.currentTimeMillis());
		final RecordingInfo info = new RecordingInfo(app, System.currentTimeMillis(), 0L, dir, null, "cam", extension);
		// This replaces the input property with the three JPEGs.
		open(jpegs);
		return info;
	}

	private static void assertPlayed(final List<byte[]> input, final List<Frame> frames, final int type) {
		for (int i = 0; i < frames.size(); i++) {
			final Frame f = frames.get(i);
			// Frame i must equal input i mod size because the input loops; with three JPEGs, frame
			// 4 is jpegs[1].
			assertArrayEquals("frame " + i, input.get(i % input.size()), f.bytes);
			assertEquals(type, f.type);
			// Timestamps must rise strictly from frame to frame.
			if (i > 0) assertTrue(f.pts > frames.get(i - 1).pts);
		}
	}

	@Test
	public void openReportsTheInputsSizeAndSetVideoSizePicksOne() throws Exception {
		open(jpegs);
		final List<Size> sizes = camera.getSupportedSizeList();
		assertEquals(1, sizes.size());
		assertEquals(64, sizes.get(0).width);
		assertEquals(48, sizes.get(0).height);
		assertEquals(IUVCCamera.RAW_FRAME_MJPEG, new JSONObject(camera.getSupportedSizeString())
			.getJSONArray("formats").getJSONObject(0).getInt("frame_type"));
		assertEquals("cam", new JSONObject(camera.getDescriptor()).getJSONObject("Device Descriptor").getString("iProduct"));

		// The input has only one size, 64x48, so that is the one found; the 15.5 fps asked is
		// reported as a whole 15.
		final Size found = camera.findVideoSize(PreviewMode.PREVIEW_MJPEG_GPU, 64, 48);
		camera.setVideoSize(PreviewMode.PREVIEW_MJPEG_GPU, found.width, found.height, 0.01f, 15.5f, 1.0f);
		assertEquals(15f, camera.getCurrentVideoSize().getCurrentFrameRate(), 0f);
		assertEquals(PreviewMode.PREVIEW_MJPEG_GPU, camera.getCurrentPreviewMode());
		try {
			// 640x480 is not among the input's sizes.
			camera.setVideoSize(PreviewMode.PREVIEW_MJPEG_GPU, 640, 480, 0.01f, 30f, 1.0f);
			fail("a size the input does not have");
		} catch (final IllegalArgumentException expected) {
		}
		camera.release();
		camera = null;

		// The property now names a file that does not exist. The next call to open() writes its
		// input again, so this path never reaches a later open.
		System.setProperty(UVCPipeline.INPUT, new File(app.getCacheDir(), "none").getPath());
		try {
			// This is a fresh pipeline opened as open() does, but with no input written.
			new UVCPipelineEx(app, MODES).open(monitor.c(monitor.c().get(0)), 2, 1, 1024, 0, 10);
			fail("no input file");
		} catch (final IOException expected) {
		}
	}

	@Test
	public void framesReachFrameCallbacksDirectlyAndThroughDistribute() throws Exception {
		open(jpegs);
		final FrameCallbackPipeline direct = new FrameCallbackPipeline();
		final Frames got = new Frames(5);
		direct.setFrameCallback(got, IUVCCamera.RAW_FRAME_MJPEG);
		direct.start();
		camera.setPipeline(direct);
		camera.start();
		final List<Frame> frames = got.await();
		assertPlayed(jpegs, frames, IUVCCamera.RAW_FRAME_MJPEG);
		assertEquals(64, frames.get(0).width);
		assertEquals(48, frames.get(0).height);
		camera.stop();
		direct.release();

		final DistributePipeline distribute = new DistributePipeline(2, 1, 1024);
		final FrameCallbackPipeline first = new FrameCallbackPipeline(), second = new FrameCallbackPipeline();
		final Frames got1 = new Frames(4), got2 = new Frames(4);
		first.setFrameCallback(got1, IUVCCamera.RAW_FRAME_MJPEG);
		second.setFrameCallback(got2, IUVCCamera.RAW_FRAME_MJPEG);
		first.start();
		second.start();
		distribute.addPipeline(first);
		distribute.addPipeline(second);
		distribute.start();
		// getCounts reports both downstream pipelines added.
		assertEquals(2, distribute.getCounts());
		camera.setPipeline(distribute);
		camera.start();
		// Each of the two pipelines gets every frame, in input order.
		assertPlayed(jpegs, got1.await(), IUVCCamera.RAW_FRAME_MJPEG);
		assertPlayed(jpegs, got2.await(), IUVCCamera.RAW_FRAME_MJPEG);
		camera.release();
		camera = null;
		distribute.release();
		first.release();
		second.release();
	}

	@Test
	public void frameSplitSavePipelineWritesFramesTimesAndANewSegment() throws Exception {
		final RecordingInfo info = openRecording("mjpeg");
		// The output folder's URI path is read as a local file path.
		final File path = new File(info.getOutputDir().getUri().getPath());
		// split past 1 byte: the saver checks the size every 3 s, so the first segment holds ~3 s
		final FrameSplitSavePipeline saver = new FrameSplitSavePipeline(app, null, info, IUVCCamera.RAW_FRAME_MJPEG, 1, 2);
		saver.start();
		camera.setPipeline(saver);
		camera.start();
		// This polls for up to 10 s (100 × 100 ms) until the second segment's file appears.
		for (int i = 0; (i < 100) && !new File(path, "cam_001.mjpeg").exists(); i++) Thread.sleep(100);
		camera.stop();
		saver.stop();
		// Only after the camera stops feeding is the saver stopped; the pause lets it finish
		// writing before release.
		Thread.sleep(200);
		saver.release();

		final byte[] data = Files.readAllBytes(new File(path, "cam.mjpeg").toPath());
		int frames = 0;
		// The first segment is the JPEGs laid end to end with no separator. Each frame is checked
		// at the current offset, and the offset then moves on by that frame's length. A frame cut
		// short at the end is padded with zeros by copyOfRange, so it fails the assertion.
		for (int offset = 0; offset < data.length; frames++) {
			final byte[] expected = jpegs.get(frames % jpegs.size());
			assertArrayEquals("frame " + frames, expected, Arrays.copyOfRange(data, offset, offset + expected.length));
			offset += expected.length;
		}
		assertTrue(frames > 30);
		// The time file holds 8 bytes for each frame saved, so 40 frames give 320 bytes.
		assertEquals(frames * 8, new File(path, "cam.time").length());
		assertTrue(new File(path, "cam_001.mjpeg").exists());
		assertTrue(new File(path, "cam_001.time").exists());
	}

	/** stop() while a frame is in the MP4 saver's callback ends, and the time file holds that frame. */
	@Test
	public void mp4SaverStopsWhileAFrameIsInItsCallback() throws Exception {
		final RecordingInfo info = openRecording("mp4");
		final File path = new File(info.getOutputDir().getUri().getPath());
		final MP4FrameSavePipelineEx saver = MP4FrameSavePipelineEx.newInstance(app, info, IUVCCamera.RAW_FRAME_MJPEG, 30);
		saver.start();
		final Thread stopper = new Thread(() -> {
			synchronized (saver) {	// as stop() holds it, while the next frame reaches the callback
				camera.setPipeline(saver);
				camera.start();
				try {
					Thread.sleep(500);
				} catch (final InterruptedException e) {
					return;
				}
				saver.stop();
			}
		});
		stopper.start();
		// The wait is at most 5 s; a thread still alive after it means stop() and the callback are
		// blocked on each other.
		stopper.join(5000);
		assertFalse("stop() and the frame callback wait for each other", stopper.isAlive());
		camera.stop();
		saver.release();
		// There must be at least one 8-byte entry, for the frame that was in the callback.
		assertTrue(new File(path, "cam.time").length() >= 8);
	}

	@Test
	public void everyControlSetsGetsResetsAndReportsItsRange() throws Exception {
		open(jpegs);
		for (final String x : new String[] {"Brightness", "Contrast", "Hue", "Saturation", "Sharpness", "Gamma",
			"WhiteBlance", "WhiteBlanceCompo", "BacklightComp", "Gain", "PowerlineFrequency", "DigitalMultiplier",
			"DigitalMultiplierLimit", "AnalogVideoStandard", "ExposureMode", "Exposure", "ExposurePriority",
			"Focus", "Iris", "Zoom", "Pan", "Tilt", "Roll"}) {
			final FuncMaxMinDef info = (FuncMaxMinDef) call("get" + x + "Info");
			// The test sets the maximum, or the minimum when the maximum equals the default, so
			// the value set differs from the default whenever the range is not a single value.
			// With max 255 and default 128, it sets 255.
			final int value = info.maxValue != info.defValue ? info.maxValue : info.minValue;
			// Each set returns the value it applied, and each reset returns the default.
			assertEquals(x, value, call("set" + x, value));
			assertEquals(x, value, call("get" + x));
			assertEquals(x, info.defValue, call("get" + x + "Def"));
			assertEquals(x, info.defValue, call("reset" + x));
			assertEquals(x, info.defValue, call("get" + x));
		}
		for (final String x : new String[] {"AutoFocus", "AutoWhiteBlance", "AutoWhiteBlanceCompo", "AutoHue",
			"AutoContrast", "Privacy", "ScanningMode", "AnalogVideoLockState"}) {
			final boolean def = (Boolean) call("get" + x + "Def");
			// Each boolean control is flipped from its default and then reset.
			assertEquals(x, !def, call("set" + x, !def));
			assertEquals(x, def, call("reset" + x));
		}
		for (final String x : new String[] {"ExposureRel", "FocusRel", "IrisRel"}) {
			assertEquals(x, 1, call("set" + x, 1));
			assertEquals(x, 0, call("reset" + x));
		}
		assertEquals(-1, camera.setPanRel(-1, 10));
		assertEquals(1, camera.setTiltRel(1, 10));
		assertEquals(1, camera.setRollRel(1, 10));
		assertEquals(0x101, camera.setZoomRel(5, true));
		// 10 << 16 is 655360, plus 20 gives 655380: pan in the high 16 bits, tilt in the low.
		assertEquals((10 << 16) + 20, camera.setPanTilt(10, 20));
		assertEquals(10, camera.getPan());
		assertEquals(0, camera.resetPanTilt());
		assertEquals(0, camera.resetZoomRel());

		final int brightness = camera.getBrightness();
		try {
			// One past the maximum must throw and must leave brightness as it was.
			camera.setBrightness(camera.getBrightnessInfo().maxValue + 1);
			fail("out of range");
		} catch (final IllegalArgumentException expected) {
		}
		assertEquals(brightness, camera.getBrightness());
		assertTrue(camera.checkSupportFlag(0x1000800));			// absolute pan, as the app's table names it
		assertTrue(camera.checkSupportFlag(0x80000001L));			// brightness
		assertFalse(camera.checkSupportFlag(1L << 20));
	}

	/**
	 * This finds the first public method with the given name and number of arguments, and invokes
	 * it with boxed arguments. An int result comes back as an Integer, so assertEquals compares it
	 * with the boxed expected value as objects. If nothing matches, the call throws
	 * NoSuchMethodException.
	 */
	private Object call(final String name, final Object... args) throws Exception {
		for (final Method m : UVCPipelineEx.class.getMethods()) {
			if (m.getName().equals(name) && (m.getParameterCount() == args.length)) {
				return m.invoke(camera, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void anH264InputIsSplitIntoAccessUnits() throws Exception {
		final byte[][] units = {
			{0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, (byte) 0xf4, 0x0a, 0x0f, (byte) 0xc8,	// SPS 320x240
				0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80,						// PPS
				0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, (byte) 0xa0},			// IDR slice
			{0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x1c},								// P slice
			{0, 0, 0, 1, 0x41, (byte) 0x9a, 0x04, 0x38, 0, 0, 1, 0x41, 0x42, 0x11}};	// two slices, one picture
		final List<byte[]> input = Arrays.asList(units);
		open(input);
		// The H.264 input alone makes the raw frame type H.264 and the preview mode MediaCodec.
		assertEquals(IUVCCamera.RAW_FRAME_H264, camera.getCurrentRawFrameType());
		assertEquals(PreviewMode.PREVIEW_H264_MEDIACODEC, camera.getCurrentPreviewMode());
		final FrameCallbackPipeline pipeline = new FrameCallbackPipeline();
		final Frames got = new Frames(4);
		pipeline.setFrameCallback(got, IUVCCamera.RAW_FRAME_H264);
		pipeline.start();
		camera.setPipeline(pipeline);
		camera.start();
		final List<Frame> frames = got.await();
		// Each access unit arrives as one frame; the third unit, with two slices, comes whole.
		assertPlayed(input, frames, IUVCCamera.RAW_FRAME_H264);
		// The size is checked on frame 1, after frame 0 has already come through.
		assertEquals(320, frames.get(1).width);
		assertEquals(240, frames.get(1).height);
		assertEquals(1, frames.get(0).meta);
		assertEquals(0, frames.get(1).meta);
		// Frame 3 is units[0] again (3 % 3 = 0), so it carries the same meta as frame 0.
		assertEquals(1, frames.get(3).meta);
		pipeline.release();
		// Once the pipeline is released, the camera still reports its current size.
		assertNotNull(camera.getCurrentVideoSize());
	}
}
