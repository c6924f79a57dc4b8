/*
 * Stand-in for the USB library's device monitor (com.serenegiant.usb.c_2), written from its callers
 * (SensorService, MainActivity, DeviceInfo, UVCSensor): works on Android's UsbManager. It lists
 * the attached devices its DeviceFilters match, asks for permission, opens devices into control
 * blocks (i) and tells its listener (h) about attach, detach, permission, open and close.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class c_2 {

	/** Listener of the monitor's events. */
	public interface h {
		/** A matching device is attached (also reported for each one present at e()), or its permission was granted. */
		void e(UsbDevice device);
		/** A matching device is detached. */
		void c(UsbDevice device);
		/** The permission request for the device was denied. */
		void d(UsbDevice device);
		/** A control block of the device was opened. */
		void b(UsbDevice device);
		/** A control block of the device was closed. */
		void a(UsbDevice device);
		/** The device was detached while the control block was open (reported before c). */
		void a(UsbDevice device, i ctrlBlock);
	}

	/** An opened device: its connection until a() closes it (the camera library's UsbCameraMonitor.UsbDevice2). */
	public class i implements Cloneable {
		private final UsbDevice device;
		private UsbDeviceConnection connection;

		private i(final UsbDevice device, final UsbDeviceConnection connection) {
			this.device = device;
			this.connection = connection;
		}

		/** The device key, as e.a(device, withNames). */
		public int a(final boolean withNames) {
			return e.a(device, withNames);
		}

		/** The connection, null once closed. */
		public synchronized UsbDeviceConnection b() {
			return connection;
		}

		/** The device key, as a(withNames). */
		public int getDeviceKey(final boolean withNames) {
			return a(withNames);
		}

		public UsbDevice getDevice() {
			return device;
		}

		/** Another control block of the same device, with its own connection. */
		@Override
		public i clone() {
			try {
				return c(device);
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Closes the connection, as a(). */
		public void release() {
			a();
		}

		public int getFileDescriptor() {
			final UsbDeviceConnection c = b();
			return c != null ? c.getFileDescriptor() : -1;
		}

		public int getVendorId() {
			return device.getVendorId();
		}

		public int getProductId() {
			return device.getProductId();
		}

		/** Closes the connection; the listener hears of it once. */
		public void a() {
			if (close()) {
				listener.a(device);
			}
		}

		private synchronized boolean close() {
			synchronized (opened) {
				opened.remove(this);
			}
			final boolean wasOpen = connection != null;
			if (wasOpen) {
				connection.close();
				connection = null;
			}
			return wasOpen;
		}
	}

	private final Context context;
	private final h listener;
	private final UsbManager usbManager;
	private final String permissionAction;
	private final List<DeviceFilter> filters = new ArrayList<>();
	private final List<i> opened = new ArrayList<>();
	private boolean registered;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if ((device == null) || !matches(device)) {
				return;
			}
			final String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				listener.e(device);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				for (final i ctrlBlock : openedOf(device)) {
					ctrlBlock.close();
					listener.a(device, ctrlBlock);
				}
				listener.c(device);
			} else if (permissionAction.equals(action)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					listener.e(device);
				} else {
					listener.d(device);
				}
			}
		}
	};

	public c_2(final Context context, final h listener) {
		this.context = context;
		this.listener = listener;
		usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		permissionAction = context.getPackageName() + ".USB_PERMISSION";
	}

	/** Sets the filters; no filter matches every device. */
	public synchronized void a(final List<DeviceFilter> filters) {
		this.filters.clear();
		if (filters != null) {
			this.filters.addAll(filters);
		}
	}

	private synchronized boolean matches(final UsbDevice device) {
		if (filters.isEmpty()) {
			return true;
		}
		for (final DeviceFilter filter : filters) {
			if (filter.matches(device)) {
				return true;
			}
		}
		return false;
	}

	/** Starts watching and reports each matching device already attached. */
	public void e() {
		synchronized (this) {
			if (registered) {
				return;
			}
			final IntentFilter filter = new IntentFilter(permissionAction);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(receiver, filter);
			}
			registered = true;
		}
		for (final UsbDevice device : c()) {
			listener.e(device);
		}
	}

	/** Stops watching. */
	public synchronized void f() {
		if (registered) {
			registered = false;
			context.unregisterReceiver(receiver);
		}
	}

	/** Whether it is watching (between e() and f()). */
	public synchronized boolean d() {
		return registered;
	}

	/** Stops watching and closes every open control block without telling the listener. */
	public void a() {
		f();
		final List<i> all;
		synchronized (opened) {
			all = new ArrayList<>(opened);
		}
		for (final i ctrlBlock : all) {
			ctrlBlock.close();
		}
	}

	/** The attached devices the filters match. */
	public List<UsbDevice> c() {
		final List<UsbDevice> result = new ArrayList<>();
		for (final UsbDevice device : usbManager.getDeviceList().values()) {
			if (matches(device)) {
				result.add(device);
			}
		}
		return result;
	}

	/** The number of attached devices the filters match. */
	public int b() {
		return c().size();
	}

	/** Whether the app may open the device; false for null. */
	public boolean b(final UsbDevice device) {
		return (device != null) && usbManager.hasPermission(device);
	}

	/** Asks the user for permission to open the device; the answer comes as h.e or h.d. */
	public void d(final UsbDevice device) {
		final Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
		usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
			Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
	}

	/** Opens the device into a new control block. */
	public i c(final UsbDevice device) throws IOException {
		final UsbDeviceConnection connection = usbManager.openDevice(device);
		if (connection == null) {
			throw new IOException("could not open " + device.getDeviceName());
		}
		final i result = new i(device, connection);
		synchronized (opened) {
			opened.add(result);
		}
		listener.b(device);
		return result;
	}

	private List<i> openedOf(final UsbDevice device) {
		final List<i> result = new ArrayList<>();
		synchronized (opened) {
			for (final i ctrlBlock : opened) {
				if (ctrlBlock.device.equals(device)) {
					result.add(ctrlBlock);
				}
			}
		}
		return result;
	}
}
