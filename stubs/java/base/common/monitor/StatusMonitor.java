/*
 * Stand-in for the maker's status monitor (base.common.monitor.StatusMonitor) as SensorService
 * uses it: the network watch of lib.common.monitor.Muxer (ConnectivityManager) under this class's
 * names. Bit 2 of the status is set while a network is available; the listener hears the old status,
 * the new one and the bits that changed.
 */
package base.common.monitor;

import android.content.Context;

import lib.common.monitor.Muxer;

public class StatusMonitor {
	public static final int STATUS_NETWORK = Muxer.STATE_NETWORK;

	public interface StatusListener {
		void onStatusChanged(int oldStatus, int newStatus, int whatChanged);
	}

	/** The status the last created monitor saw; 0 once it is released. */
	private static volatile int status;
	private static volatile StatusMonitor current;
	private final Muxer muxer;

	private StatusMonitor(final Context context, final StatusListener listener) {
		muxer = Muxer.attach(context, (changed, oldStatus, newStatus) -> {
			status = newStatus;
			listener.onStatusChanged(oldStatus, newStatus, changed);
		});
	}

	/** Starts watching; the listener hears at once if a network is available. */
	public static StatusMonitor create(final Context context, final StatusListener listener) {
		status = 0;
		final StatusMonitor monitor = new StatusMonitor(context, listener);
		current = monitor;
		return monitor;
	}

	/** Whether a network is available. */
	public static boolean isRunning() {
		return (status & STATUS_NETWORK) != 0;
	}

	/** Whether a monitor is watching and has a network. */
	public static boolean isStarted() {
		return (current != null) && isRunning();
	}

	public void release(final Context context) {
		muxer.detach(context);
		if (current == this) {
			current = null;
			status = 0;
		}
	}
}
