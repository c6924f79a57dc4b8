/*
 * Stand-in for the USB library's DeviceFilter, written from its callers (MainActivity,
 * SensorService with res/xml/device_filter_uvc): the <usb-device> entries of an XML resource,
 * with Android's filter attributes vendor-id, product-id, class, subclass and protocol (a missing
 * one matches anything). class/subclass/protocol match the device's own or one of its interfaces'.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceFilter {
	private final int vendorId;
	private final int productId;
	private final int deviceClass;
	private final int subclass;
	private final int protocol;

	private DeviceFilter(final XmlPullParser parser) {
		vendorId = attr(parser, "vendor-id");
		productId = attr(parser, "product-id");
		deviceClass = attr(parser, "class");
		subclass = attr(parser, "subclass");
		protocol = attr(parser, "protocol");
	}

	/** The number in the attribute (decimal, or hex with 0x), -1 when it is missing. */
	private static int attr(final XmlPullParser parser, final String name) {
		final String value = parser.getAttributeValue(null, name);
		return value != null ? Integer.decode(value) : -1;
	}

	/** Every usb-device entry of the XML resource xmlRes. */
	public static List<DeviceFilter> getDeviceFilters(final Context context, final int xmlRes) {
		final List<DeviceFilter> result = new ArrayList<>();
		try (final XmlResourceParser parser = context.getResources().getXml(xmlRes)) {
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if ((type == XmlPullParser.START_TAG) && "usb-device".equals(parser.getName())) {
					result.add(new DeviceFilter(parser));
				}
			}
		} catch (final XmlPullParserException | IOException e) {
			throw new IllegalArgumentException(e);
		}
		return result;
	}

	private static boolean matches(final int want, final int value) {
		return (want < 0) || (want == value);
	}

	private boolean matchesClass(final int cls, final int sub, final int proto) {
		return matches(deviceClass, cls) && matches(subclass, sub) && matches(protocol, proto);
	}

	public boolean matches(final UsbDevice device) {
		if (!matches(vendorId, device.getVendorId()) || !matches(productId, device.getProductId())) {
			return false;
		}
		if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
			return true;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			final UsbInterface intf = device.getInterface(i);
			if (matchesClass(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
				return true;
			}
		}
		return false;
	}
}
