package com.zaldedor.pupilmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Choreographer;

import com.serenegiant.usb.uvc.UVCPipeline;

import base.common.service.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayEventReceiver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.imageio.ImageIO;

/**
 * Android's part for the app under Robolectric, shared by the UI tests and the start: MainActivity
 * launched as the launcher does, the services it binds created for real, the main looper run
 * while the app's worker threads get real time, and a stand-in USB camera plugged or unplugged.
 */
public final class AppHost {
	private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();
	/** The clock step of run(), and the frame delay: a frame at most each step. */
	private static final long STEP_MS = 50;

	private AppHost() {
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** create/start/resume/visible, then the looper runs for runMs. */
	public static ActivityController<MainActivity> launch(final Intent intent, final long runMs) {
		System.setProperty("robolectric.bindRealServices", "true");
		// Frames come as run() moves the clock, at most one a step. Unpaused, each frame moved the
		// shared clock on by the frame delay, and the frame loops of the level and key views on their
		// own threads raced it, so that the previews' 20 s idle time-out closed them within seconds.
		// The delay is run()'s step, as Robolectric moves a view's animation by it each frame.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(STEP_MS));
		ShadowChoreographer.setPaused(true);
		final ActivityController<MainActivity> controller
			= Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
		launched.add(controller);
		run(runMs);
		return controller;
	}

	/**
	 * Lets the app finish what it has begun before a test ends it, as a user who waits would: the
	 * main looper runs, the clock held, until it and every other looper are idle, none with a task
	 * due or running (at most 10 s). A service destroyed meanwhile tears down what its worker still
	 * uses: the controllers that a network change's restart is announcing the sensors to.
	 */
	public static void settle() {
		final long end = System.currentTimeMillis() + 10000;
		for (int idle = 0; (idle < 3) && (System.currentTimeMillis() < end); ) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			idle = ShadowLooper.getAllLoopers().stream().allMatch(looper -> shadowOf(looper).isIdle()) ? idle + 1 : 0;
		}
	}

	/**
	 * For a test's @After: each launched activity still alive is paused and stopped, the app settles
	 * (what it had begun, and its worker's listing of the sensors that the pause changed, which reads
	 * the client that onDestroy releases), the activity is destroyed, and the looper runs (at most
	 * 10 s) until the services have unbound and been destroyed and ZmqService's worker, having
	 * released the Zyre node, has ended. Robolectric drops pending tasks between tests, which would
	 * leave the node running among the next test's nodes.
	 */
	public static void finish() {
		for (final ActivityController<MainActivity> controller : launched) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop();
				settle();
				controller.destroy();
			}
		}
		launched.clear();
		final long end = System.currentTimeMillis() + 10000;
		do {
			run(100);
			unbindLeaked();
		} while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "ZmqService".equals(t.getName()))
			&& (System.currentTimeMillis() < end));
	}

	/**
	 * Android undoes the bindings that a service it destroys still holds (a leaked ServiceConnection);
	 * Robolectric keeps them. A bind that SensorService made just before it went, as when the
	 * network came back, would keep ZmqService and its node.
	 */
	private static void unbindLeaked() {
		final Application app = RuntimeEnvironment.getApplication();
		for (final ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
			final Object owner;
			try {
				owner = ReflectionHelpers.getField(connection, "this$0");
			} catch (final RuntimeException e) {
				continue;
			}
			if ((owner instanceof NotificationService) && ((NotificationService) owner).isDestroyed()) {
				app.unbindService(connection);
			}
		}
	}

	/** Runs the main looper for ms of clock time in 50 ms steps, letting the workers run between. */
	public static void run(final long ms) {
		for (long t = 0; t < ms; t += STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, ms - t)));
			frameOtherThreads();
			try {
				Thread.sleep(5);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A paused choreographer's frame goes to one display-event receiver, the first made (the main
	 * thread's), so the choreographers of other threads, on which the level and key views animate,
	 * get theirs here: each that waits for a frame gets one at the clock's time.
	 */
	private static void frameOtherThreads() {
		if (!ShadowChoreographer.isPaused()) {
			return;
		}
		final Object registry = ReflectionHelpers.getStaticField(ShadowDisplayEventReceiver.class, "nativeObjRegistry");
		final List<Object> receivers;
		synchronized (registry) {
			receivers = new ArrayList<>(ReflectionHelpers.<Map<Long, Object>>getField(registry, "nativeObjToIdMap").values());
		}
		for (final Object receiver : receivers) {
			final Object frames = ReflectionHelpers.<WeakReference<?>>getField(receiver, "receiverRef").get();
			if ((frames != null) && (frames.getClass().getEnclosingClass() == Choreographer.class)) {
				final Choreographer choreographer = ReflectionHelpers.getField(frames, "this$0");
				if ((ReflectionHelpers.getField(choreographer, "mLooper") != Looper.getMainLooper())
					&& ReflectionHelpers.<Boolean>getField(choreographer, "mFrameScheduled")) {
					ReflectionHelpers.callInstanceMethod(receiver, "doVsync");
				}
			}
		}
	}

	/** An MJPEG input for the stand-in camera (frames of 1280x720, the cameras' default size), set as its setting. */
	public static File cameraInput(final File dir) throws IOException {
		final byte[][] frames = new byte[5][];
		for (int i = 0; i < 5; i++) {
			final BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
			image.getGraphics().setColor(new Color(i * 50, i * 50, i * 50));
			image.getGraphics().fillRect(0, 0, 1280, 720);
			final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			frames[i] = jpeg.toByteArray();
		}
		return cameraInput(dir, frames);
	}

	/** The stand-in camera's input file in dir, the frames one after another (MJPEG or H.264), set as its setting. */
	public static File cameraInput(final File dir, final byte[]... frames) throws IOException {
		final ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (final byte[] frame : frames) {
			all.write(frame);
		}
		final File file = new File(dir, "camera.in");
		Files.write(file.toPath(), all.toByteArray());
		System.setProperty(UVCPipeline.INPUT, file.getAbsolutePath());
		return file;
	}

	/**
	 * The microphone's input through ShadowAudioRecord: a square wave of the amplitude read for each
	 * sample, 16-bit mono, delivered in real time (44.1 kHz).
	 */
	public static void squareWaveMic(final IntSupplier amplitude) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInDirectBuffer(final ByteBuffer buffer, final int size, final boolean blocking) {
				buffer.order(ByteOrder.nativeOrder());
				for (int i = 0; i < size / 2; i++) {
					buffer.putShort((short) ((i & 1) == 0 ? amplitude.getAsInt() : -amplitude.getAsInt()));
				}
				try {
					Thread.sleep(size / 2 * 1000L / 44100);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/**
	 * Retries the assertions, running the looper in 50 ms steps, until they pass or 15 s of real
	 * time are up: what the app's worker threads do takes real time, which a loaded machine stretches.
	 */
	public static void await(final Runnable assertions) {
		final long end = System.currentTimeMillis() + 15000;
		for (;;) {
			try {
				assertions.run();
				return;
			} catch (final AssertionError | RuntimeException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			run(50);
			try {
				Thread.sleep(20);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Runs the looper until the condition holds, at most maxMs of clock time; returns the condition. */
	public static boolean runUntil(final BooleanSupplier condition, final long maxMs) {
		for (long t = 0; (t < maxMs) && !condition.getAsBoolean(); t += 100) {
			run(100);
		}
		return condition.getAsBoolean();
	}

	/** A UVC camera (video class 0xef/2/1) on the USB host, announced as Android does. */
	public static UsbDevice plugCamera(final String product, final boolean permitted) {
		final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
			0xef, 2, 1, "Stand-in", product, "1.0", new UsbConfiguration[0], "0001",
			false, false, false, false, true).build(new IUsbSerialReader.Stub() {
				@Override
				public String getSerial(final String packageName) {
					return "0001";
				}
			});
		final Context app = RuntimeEnvironment.getApplication();
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		return device;
	}

	public static void unplug(final UsbDevice device) {
		final Context app = RuntimeEnvironment.getApplication();
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** The system's permission dialog answered: the result broadcast the monitor asked for. */
	public static void answerUsbPermission(final UsbDevice device, final boolean granted) {
		final Context app = RuntimeEnvironment.getApplication();
		if (granted) {
			shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		}
		app.sendBroadcast(new Intent(app.getPackageName() + ".USB_PERMISSION").setPackage(app.getPackageName())
			.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}
}
