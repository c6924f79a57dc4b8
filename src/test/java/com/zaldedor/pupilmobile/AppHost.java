package com.zaldedor.pupilmobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.serenegiant.usb.uvc.UVCPipeline;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
		// The level and key views animate on their own threads' choreographers, and each of their
		// frames moves the shared clock on by the frame delay: at the default 15 ms the clock raced
		// ahead and the previews' 20 s idle time-out closed them within seconds.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		final ActivityController<MainActivity> controller
			= Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
		launched.add(controller);
		run(runMs);
		return controller;
	}

	/**
	 * For a test's @After: each launched activity still alive is paused, stopped and destroyed, and
	 * the looper runs (at most 10 s) until the services have unbound and been destroyed and
	 * ZmqService's worker, having released the Zyre node, has ended. Robolectric drops pending
	 * tasks between tests, which would leave the node running among the next test's nodes.
	 */
	public static void finish() {
		for (final ActivityController<MainActivity> controller : launched) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		launched.clear();
		final long end = System.currentTimeMillis() + 10000;
		do {
			run(100);
		} while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "ZmqService".equals(t.getName()))
			&& (System.currentTimeMillis() < end));
	}

	/** Runs the main looper for ms of clock time in 50 ms steps, letting the workers run between. */
	public static void run(final long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
			try {
				Thread.sleep(5);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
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
