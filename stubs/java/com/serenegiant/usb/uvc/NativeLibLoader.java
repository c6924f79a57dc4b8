/*
 * Stand-in for the camera library's native library loader (NativeLibLoader), written from its
 * callers (IPipeline, PipelineSource, Utils, UACClient): loads the native camera and pipeline
 * stand-in, libuvcpipeline.so (stubs/native/uvc), once per class loader.
 */
package com.serenegiant.usb.uvc;

public class NativeLibLoader {
	private static boolean loaded;

	public static synchronized void loadLibraries() {
		if (!loaded) {
			System.loadLibrary("uvcpipeline");
			loaded = true;
		}
	}

	public static void load() {
		loadLibraries();
	}
}
