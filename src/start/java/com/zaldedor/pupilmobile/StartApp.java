package com.zaldedor.pupilmobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.serenegiant.usb.uvc.UVCPipeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start, not a test: Robolectric is the app's host here, and this class does the host's part.
 * It gives the microphone a real-time source, launches MainActivity as the launcher does (which
 * starts MySensorService itself), plugs a stand-in camera when the camera input setting
 * (UVC_STANDIN_INPUT) is given, lets the app run for start.millis ms, and writes screen.png,
 * views.txt and log.txt into start.out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		final File out = new File(System.getProperty("start.out", "target/start"));
		final long millis = Long.getLong("start.millis", 3000L);
		out.mkdirs();
		try (PrintStream log = new PrintStream(new FileOutputStream(new File(out, "log.txt")), true, "UTF-8")) {
			ShadowLog.stream = log;
			if (Boolean.getBoolean("start.grant")) {
				// the user has granted the app's runtime permissions before (start.grant)
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivityTest.ALL);
			}
			// the device's microphone, delivering in real time as a device's does
			AppHost.squareWaveMic(() -> 1000);
			final ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent(), 500);
			final String input = System.getProperty(UVCPipeline.INPUT, System.getenv(UVCPipeline.INPUT));
			if ((input != null) && !input.isEmpty()) {
				final UsbDevice camera = AppHost.plugCamera("Stand-in camera", true);
				log.println("host: plugged " + camera.getProductName() + " playing " + input);
			}
			// start.millis of wall-clock time, so a peer started beside it can meet the app
			for (final long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
				AppHost.run(50);
			}
			final View root = controller.get().getWindow().getDecorView();
			final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			final StringBuilder tree = new StringBuilder();
			dump(root, "", tree);
			Files.write(new File(out, "views.txt").toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
			AppHost.finish();
			ShadowLog.stream = null;
		}
	}

	private static void dump(final View view, final String indent, final StringBuilder sb) {
		sb.append(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (final Exception e) {
				sb.append(" #").append(view.getId());
			}
		}
		sb.append(' ').append(view.getWidth()).append('x').append(view.getHeight());
		if (view.getVisibility() != View.VISIBLE) {
			sb.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
		}
		if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
			sb.append(" \"").append(((TextView) view).getText()).append('"');
		}
		sb.append('\n');
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), indent + "  ", sb);
			}
		}
	}
}
