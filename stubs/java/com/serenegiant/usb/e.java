/*
 * Stand-in for the USB library's device-key helper (com.serenegiant.usb.e), written from its
 * callers (SensorService, MainActivity, DeviceInfo, DeviceInfoUVC, CameraConst, UVCSensor): a(device,
 * withNames) is an int key for a device that stays the same when it is plugged in again: a hash of
 * vendor id, product id, class, subclass and protocol, with withNames also of its manufacturer and
 * product names.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.os.Build;

public class e {
	public static int a(final UsbDevice device, final boolean withNames) {
		final StringBuilder sb = new StringBuilder();
		sb.append(device.getVendorId()).append('#').append(device.getProductId())
			.append('#').append(device.getDeviceClass()).append('#').append(device.getDeviceSubclass())
			.append('#').append(device.getDeviceProtocol());
		if (withNames && (Build.VERSION.SDK_INT >= 21)) {
			sb.append('#').append(device.getManufacturerName()).append('#').append(device.getProductName());
		}
		return sb.toString().hashCode();
	}
}
