/*
 * Has native code parse USB descriptors into a text file and returns that text. testParse creates
 * the directory, names the file after the current time in hex, runs nativeTestParse, reads the
 * file back whole and deletes it. The result is null if the directory cannot be written, the file
 * already exists, the native call writes nothing, or reading fails.
 */
package com.serenegiant.usb.uvc;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	static {
		// Native libraries load when the class is first used, before any native method runs.
		NativeLibLoader.loadLibraries();
	}

	public static String testParse(final UsbDeviceConnection connection, final String dirPath) {
		// Covers every raw descriptor byte of the connection, from 0 to capacity.
		final ByteBuffer descriptors = ByteBuffer.wrap(connection.getRawDescriptors());
		return testParse(descriptors, 0, descriptors.capacity(), dirPath);
	}

	public static String testParse(final ByteBuffer descriptors, final int offset, final int length, final String dirPath) {
		final String format_txt = "%08x.txt";
		final File dir = new File(dirPath);
		dir.mkdirs();
		final boolean canWrite = dir.canWrite();
		String result = null;
		if (canWrite) {
			// Example: a time of 255 ms would give 000000ff.txt; %08x pads to at least eight hex
			// digits and grows beyond them.
			final String FILE_NAME = String.format(Locale.US, format_txt, System.currentTimeMillis());
			final File file = new File(dir, FILE_NAME);
			if (!file.exists()) {
				try {
					// An IOException from native parsing is logged, and a file it left behind is
					// still read.
					nativeTestParse(
							descriptors, offset, length,
							file.getAbsolutePath());
				} catch (final IOException e) {
					Log.w(TAG, e);
				}

				if (file.exists()) {
					try {
						final BufferedReader reader
							= new BufferedReader(new FileReader(file));

						try {
							final StringBuilder sb
								= new StringBuilder(1024);
							final char[] buf = new char[512];
							// Reads 512-char chunks until read returns zero or -1, so an empty
							// file yields an empty string. If reading throws, result stays null.
							for (int read = 0; read >= 0;) {
								read = reader.read(buf);
								if (read <= 0) {
									break;
								}
								sb.append(buf, 0, read);
							}
							result = sb.toString();
						} finally {
							reader.close();
						}
					} catch (final FileNotFoundException e) {
						Log.w(TAG, e);
					} catch (final IOException e) {
						Log.w(TAG, e);
					}
					// The file is deleted here once its text has been read.
					file.delete();
				}
			} else {
				Log.w(TAG, "specific file is already exists:" + file);
			}
		} else {
			Log.w(TAG, "can not write to " + dirPath);
		}
		return result;
	}

	public static String testParse(final ByteBuffer descriptors, final String dirPath) {
		// Uses limit, not remaining, so bytes before the buffer's position are included from
		// offset 0.
		return testParse(descriptors, 0, descriptors.limit(), dirPath);
	}

	private static native void nativeStaticInit();
	private static native int nativeTestParse(ByteBuffer descriptors, int offset, int length, String path_str) throws IOException;

}
