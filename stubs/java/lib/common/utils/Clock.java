/*
 * Stand-in for the maker's monotonic clock (lib.common.utils.Clock). One time base for sensor
 * timestamps, publishers and time sync: System.nanoTime (CLOCK_MONOTONIC on Android, the base of
 * MediaCodec and AudioRecord timestamps).
 */
package lib.common.utils;

public final class Clock {
	private Clock() {
	}

	/** Monotonic time in nanoseconds. */
	public static long nanoTime() {
		return System.nanoTime();
	}
}
