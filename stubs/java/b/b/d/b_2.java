/*
 * Stand-in for the maker's network helper (b.b.d.b_2): this device's IPv4 address, as written in
 * the endpoints the sensors advertise. The system property endpoint.address, else the environment
 * variable ENDPOINT_ADDRESS, names the address to use instead (127.0.0.1 for runs on this machine).
 */
package b.b.d;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class b_2 {
	private static final String TAG = "b_2";

	private b_2() {
	}

	/**
	 * The address the setting names, else the IPv4 address of the first interface that is up and
	 * not loopback, else the loopback address.
	 */
	public static String a() {
		final String setting = System.getProperty("endpoint.address", System.getenv("ENDPOINT_ADDRESS"));
		if ((setting != null) && !setting.isEmpty()) {
			return setting;
		}
		try {
			for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback()) {
					for (final InetAddress address : Collections.list(ni.getInetAddresses())) {
						if (address instanceof Inet4Address) {
							return address.getHostAddress();
						}
					}
				}
			}
		} catch (final SocketException e) {
			Log.w(TAG, e);
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}
}
