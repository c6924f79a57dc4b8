/*
 * Stand-in for the camera library's native library loader (NativeLibLoader), written from its
 * callers (IPipeline, PipelineSource, Utils, UACClient): loads the native camera and pipeline
 * stand-in, libuvcpipeline.so (stubs/native/uvc), once per class loader.
 */
package com.serenegiant.usb.uvc;

public class NativeLibLoader {
	/** A library already loaded by this class loader is not loaded again. */
	public static void loadLibraries() {
		System.loadLibrary("uvcpipeline");
	}

	public static void load() {
		loadLibraries();
	}
}
